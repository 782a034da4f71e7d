package cn.fenvolin.rpg.anheijianxia.battle;

import android.os.Handler;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.anim.ActionQueue;
import cn.fenvolin.rpg.anheijianxia.battle.anim.Animator;
import cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.BattleState;
import cn.fenvolin.rpg.anheijianxia.model.item.BagEntry;
import cn.fenvolin.rpg.anheijianxia.state.Actor2;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.Category;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

import java.util.ArrayList;
import java.util.List;

public final class BattleController implements BattleCallbacks.BattleListener {

    private final ServiceHub actionApplier;
    private final GameState battleContext;

    public final Animator battleStats = new Animator();
    public final BuffList battleFlags = new BuffList();
    private BattleUnit current = null;
    private final ArrayList<BagEntry> pending = new ArrayList<>();
    private int sequence = 0;
    private boolean aborted = false;
    private int retries = 0;
    private final Handler handler;
    public final ActionQueue actionQueue = new ActionQueue();

    public AttackResult battleResult;

    private AttackResult resolveSecondaryAttack(BattleUnit attacker, BattleUnit defender, List items) {
        if (attacker == null || defender == null) {
            resetBattle(true);
            return AttackResult.NO_HIT;
        }

        // The fixed indices 5, 6, 11, 12 and 22 mean the list needs at least 23 entries. Each
        // entry is parsed as a float and then truncated, so "3.9" counts as 3, and a non-numeric
        // entry throws.
        int attackerNineFireCount = (int) Float.parseFloat(items.get(5).toString());
        int attackerFlameCount = (int) Float.parseFloat(items.get(6).toString());
        // The parsed value is thrown away, but a non-numeric entry at index 11 still throws here.
        Float.parseFloat(items.get(11).toString());
        int vampiricDamage = (int) Float.parseFloat(items.get(12).toString());
        String skillText = items.get(22).toString();

        int hitChance = calcRetaliationRate(attacker, defender);
        if (!RandomUtils.chancePercent(hitChance)) {
            if (defender.getKind() != Category.Kind.mtiaozhan) {
                defender.getKind();
            }
            if ((defender.getKind() == Category.Kind.mtiaozhan || defender.getKind() == Category.Kind.ghost)
                    && vampiricDamage > 0) {
                // On a miss against these kinds, the defender heals by roll × 0.06 ×
                // vampiricDamage. For example, a roll of 100 with vampiricDamage 5 heals 30.
                int vampiricHp = (int) (RandomUtils.roll(attacker.getSecondaryAttack()) * 0.06F * vampiricDamage);
                this.actionApplier.mapHandler.heal(defender, vampiricHp);
            }
            return AttackResult.NO_HIT;
        }

        boolean isCritical = false;
        int baseDamage = RandomUtils.roll(attacker.getSecondaryAttack());

        if (canCounterAttack(attacker, defender)) {
            int totalCrit = 0 + attacker.getCritChance();
            isCritical = RandomUtils.chancePercent(totalCrit);
            if (isCritical)
                baseDamage = (int) (baseDamage * attacker.getCritMultiplier());
        }

        int finalDamage = baseDamage - defender.getSecondaryDefense();
        Category.Kind defenderKind = defender.getKind();

        // challenge and ghost opponents scale the damage down by the listed bonuses
        if (defenderKind == Category.Kind.mtiaozhan || defenderKind == Category.Kind.ghost) {
            if (attackerNineFireCount > 0) {
                finalDamage = (int) ((float) finalDamage * (1.0D - (double) attackerNineFireCount * 0.07D));
            }

            if (attackerFlameCount > 0) {
                // Each count cuts 5%, so a count of 2 scales damage by 0.90. This multiplies onto
                // the previous reduction.
                finalDamage = (int) ((float) finalDamage * (1.0D - (double) attackerFlameCount * 0.05D));
            }

            if (getXFangfabaoBonus(skillText) > 0) {
                // The bonus is read as a whole percent, so a bonus of 20 scales damage by 0.80.
                finalDamage = (int) ((float) finalDamage * (1.0D - (double) getXFangfabaoBonus(skillText) * 0.01D));
            }
        }

        // Defense or the reductions can push the value below zero. Clamping keeps a hit from
        // healing the defender.
        if (finalDamage < 0)
            finalDamage = 0;

        this.actionApplier.mapHandler.damage(defender, finalDamage);
        this.actionApplier.questHandler.recordHit(attacker, defender, items);

        applyHitEffects(attacker, defender);
        return new AttackResult(true, isCritical, finalDamage, defender.getHp(), true,
                null, 0, null, 0, null, 0, null, 0, null, 0, null, 0, null, 0, null, 0);
    }

    private void resolveTurn() {
        // An energy of 1 or less never acts, even if the attack cost is lower.
        if (current.getEnergy() <= 1) {
            return;
        }
        if (current.getEnergy() < current.getAttackCost()) {
            return;
        }
        // The spend must succeed before the unit is queued. A failed spend leaves nothing queued.
        if (!this.actionApplier.mapHandler.spend(current, current.getAttackCost())) {
            return;
        }
        actionQueue.enqueue(current);
        AttackResult result = buildAttackResult(current);
        this.battleResult = result;
        if (current != null) {
            if (current.getKind() != Category.Kind.mchongwu) {
                applyMove(current);
            } else {
                current.endAction();
            }
        }
        if (result.hit) {
            battleFlags.showEnemyHit(current, result);
            dealSplashDamage(result, battleContext.scene.player.position, this, 0);
        } else {
            battleFlags.showEnemyMiss(current, result);
            scheduleNextTurn();
        }
    }

    private void enterTile(Point tileCenterPoint) {
        if (this.battleContext.scene.listener.target != null) {
            return;
        }
        if (tileCenterPoint == null) {
            return;
        }
        // The move cost is spent before the 50% roll, so an interrupted move still consumes it.
        if (!hasFlag(this.battleContext.scene.player.getMoveCost())) {
            return;
        }
        BattleUnit target = findNextUnit();
        // Half of all moves end the battle here without recording the tile.
        if (RandomUtils.chancePercent(50)) {
            flushDisplay();
            return;
        }
        if (target != null) {
            target.endAction();
        }
        battleContext.scene.player.penalties.add(tileCenterPoint);
        actionApplier.renderHandler.setActive(false);
        advanceRound();
    }

    private static boolean canEnter(BattleUnit target, Point tileCenterPoint) {
        if (!target.canAfford(target.getAttackCost()) && !target.canAffordSecondary(target.getSecondaryCost())) {
            return false;
        }
        if (!target.range.contains(tileCenterPoint)) {
            return false;
        }
        return true;
    }

    // hit chance in percent: atan of the ratio scaled by 2/pi, clamped to 10..95
    private static int calcHitRate(Actor2 attacker, Actor2 defender) {
        // A floor of 10 avoids dividing by zero when dodge is 0 and damps very small dodge values.
        int defense = defender.getDodge();
        if (defense < 10) {
            defense = 10;
        }
        float chance = (float) Math.atan((float) attacker.getHit() / defense) * 0.6366199F;
        // The scaled atan lies in 0..1. With hit equal to dodge, atan(1)·2/π = 0.5, so the result
        // is 0.5 × 1.0 × 100 = 50. A ratio near 1 maps to about 150 and is clamped to 95.
        int result = (int) (chance * (0.5F + chance) * 100.0F);
        if (result < 10) {
            result = 10;
        }
        return result > 95 ? 95 : result;
    }

    private void advanceIfIdle() {
        if (battleContext.scene.listener.idle) {
            return;
        }
        // The first actor that can act takes the turn. runTurnPhase runs only when none can.
        if (attackerCanAct()) {
            return;
        }
        if (defenderCanAct()) {
            return;
        }
        if (canAttackerAct()) {
            return;
        }
        if (canDefenderAct()) {
            return;
        }
        runTurnPhase();
    }

    /**
     * This spends the cost from the player as a side effect and returns true only when the spend
     * succeeded.
     */
    private boolean hasFlag(int flag) {
        if (this.actionApplier.mapHandler.spend(battleContext.scene.player, flag)) {
            return true;
        }
        return false;
    }

    private static float calcDamage(Actor2 attacker, Actor2 defender) {
        // Expected damage is hit rate × attack, plus the average crit bonus, minus defense. For
        // example, 50% × 200 = 100; crit chance 10 with multiplier 1.5 adds 15, giving 115; minus
        // defense 30 gives 85.
        float base = (float) calcHitRate(attacker, defender) * attacker.getAttack().getValue() / 100.0f;
        if (canCounterAttack(attacker, defender)) {
            base += attacker.getCritChance() * base * attacker.getCritMultiplier() / 100.0f;
        }
        return base - defender.getDefense();
    }

    private void endRound() {
        cleanUp(false);
    }

    /**
     * Like hasFlag, but this spends from the secondary pool.
     */
    private boolean isMarked(int flag) {
        if (actionApplier.mapHandler.spendSecondary(battleContext.scene.player, flag))
            return true;
        return false;
    }

    private static float calcScore(Actor2 attacker, Actor2 defender) {
        return calcDamage(attacker, defender) * attacker.getAttackFactor();
    }

    private void runAttackPhase() {
        PlayerState player = this.battleContext.scene.player;
        // a stored checksum that no longer matches the stats ends the fight
        if (player.title != null) {
            // The key is a fixed tag followed by the stats in this exact order. Adding, removing
            // or reordering a field changes every key. The check runs only when title is set and
            // the player is not trusted.
            String key = "mo" + player.strength + player.stamina + player.agility + player.luck + player.speed + player.spirit + player.intellect + player.wisdom + player.charm + player.fame + player.morale + player.getEnergy() + player.getMaxHp() + player.getExperience() + player.getAttack().getValue() + player.getSecondaryAttack().getValue();
            if (!player.isTrusted() && !key.equals(player.title)) {
                finishCurrentFighter(true);
                return;
            }
        }
        // Any stat beyond these caps ends the fight. Speed and base attack are capped higher here
        // than in runMoveTurn.
        if (!(player.getEnergy() <= 35 && player.getMaxHp() <= 4998666 && !(player.luck > 5.9f) && player.speed <= 2699 && player.stamina >= 7 && player.getDefense() <= 38997 && player.getAttack().base <= 49997)) {
            finishCurrentFighter(true);
            return;
        }
        if (this.retries < 10) {
            // Only the first 10 calls per controller do this. A seed whose key no longer matches
            // returns silently, before any cost is spent. On a match, the seed drops by one and
            // its key is rewritten.
            if (!(player.pointSeed + "mo").equals(player.pointSeedKey)) {
                return;
            }
            player.pointSeed--;
            player.pointSeedKey = player.pointSeed + "mo";
            this.retries++;
        }
        // The cost is spent before the target checksum below, so a target that fails that check
        // still uses up the player's cost.
        if (!hasFlag(this.battleContext.scene.player.getAttackCost())) {
            return;
        }
        BattleUnit fighter = this.battleContext.scene.listener.target;
        Point point = this.battleContext.scene.listener.point;
        if (fighter != null) {
            // The target's stored checksum must equal its value followed by the tag, otherwise the
            // fight ends.
            String shopcode = fighter.stats.value + "mo";
            if (!fighter.stats.checksum.equals(shopcode)) {
                finishCurrentFighter(true);
                return;
            }
        }
        AttackResult result = planMove(fighter);
        // battleResult is set even for NO_ATTACK, which is returned when there is no target.
        this.battleResult = result;
        if (result.hit) {
            battleFlags.showHit(fighter, result);
            if (result.killed) {
                removeDefeated(fighter);
            }
            dealSplashDamage(result, point, this, 1);
        } else {
            battleFlags.showMiss(fighter, result);
            refreshSelection();
        }
    }

    private void cleanUp(boolean isDead) {
        if (noAvailableFighter()) {
            resetBattle(true);
            return;
        }
        battleContext.scene.listener.idle = true;
        // With isDead, the can-act checks, queue removal and event reset are all skipped.
        if (!isDead) {
            if (attackerCanAct()) {
                return;
            }
            if (defenderCanAct()) {
                return;
            }
            if (canAttackerAct()) {
                return;
            }
            if (canDefenderAct()) {
                return;
            }
            BattleUnit currentTarget = battleContext.scene.listener.target;
            if (currentTarget != null) {
                actionQueue.remove(currentTarget);
            }
        }
        PlayerState player = this.battleContext.scene.player;
        if (player.title != null) {
            // Same stat key as in runAttackPhase. It is checked after the can-act checks, so a
            // turn that hands control to an actor returns before this check.
            String key = "mo" + player.strength + player.stamina + player.agility + player.luck + player.speed + player.spirit + player.intellect + player.wisdom + player.charm + player.fame + player.morale + player.getEnergy() + player.getMaxHp() + player.getExperience() + player.getAttack().getValue() + player.getSecondaryAttack().getValue();
            if (!player.isTrusted() && !key.equals(player.title)) {
                finishCurrentFighter(true);
                return;
            }
        }
        this.actionApplier.mapHandler.resetTurn(this.battleContext.scene.player);
        this.actionApplier.mapHandler.applyEffects(this.battleContext.scene.player);
        BattleUnit opponent = this.battleContext.scene.opponent;
        if (opponent != null) {
            this.actionApplier.mapHandler.resetTurn(opponent);
            this.actionApplier.mapHandler.applyEffects(this.battleContext.scene.opponent);
        }
        if (!isDead) {
            this.actionApplier.eventHandler.reset();
            this.actionApplier.eventHandler.update();
        }
        // The queue is cleared before restarting so no action from the ended round carries over.
        actionQueue.clear();
        actionQueue.start();
    }

    /**
     * This spends from the opponent. With no opponent it returns false without spending.
     */
    private boolean isGhostFlagged(int flag) {
        BattleUnit opponent = this.battleContext.scene.opponent;
        return opponent != null && this.actionApplier.mapHandler.spend(opponent, flag);
    }

    private static float calcPower(Actor2 attacker, Actor2 defender) {
        float base = (float) calcRetaliationRate(attacker, defender) * attacker.getSecondaryAttack().getValue() / 100.0f;
        if (canCounterAttack(attacker, defender)) {
            base += attacker.getCritChance() * base * attacker.getCritMultiplier() / 100.0f;
        }
        return base - defender.getSecondaryDefense();
    }

    private AttackResult buildAttackResult(BattleUnit attacker) {
        AttackResult result;
        BattleUnit defender;
        List inventory;
        // mtiaozhan attackers use the global hero list, ghost attackers use their own inventory,
        // and everything else takes the direct path. Every result is recorded.
        if (attacker.getProfile().kind == Category.Kind.mtiaozhan) {
            defender = this.battleContext.scene.player;
            inventory = ShusanApplication.getHeroList();
            result = resolveAttack(attacker, defender, inventory);
        } else if (attacker.getProfile().kind == Category.Kind.ghost) {
            defender = this.battleContext.scene.player;
            inventory = attacker.getProfile().inventory;
            result = resolveAttack(attacker, defender, inventory);
        } else {
            result = resolveDirectAttack(attacker, this.battleContext.scene.player);
        }
        this.actionApplier.questHandler.recordResult(result, attacker);
        return result;
    }

    private void runSecondaryAttack() {
        BattleUnit opponent = this.battleContext.scene.opponent;
        if (opponent == null) {
            return;
        }
        if (!isGhostFlagged(opponent.getAttackCost())) {
            return;
        }
        BattleUnit fighter3 = this.battleContext.scene.listener.target;
        Point point2 = this.battleContext.scene.listener.point;
        AttackResult result2 = planSecondMove(fighter3);
        this.battleResult = result2;
        if (result2.hit) {
            battleFlags.showOpponentHit(fighter3, result2);
            if (result2.killed) {
                removeDefeated(fighter3);
            }
            dealSplashDamage(result2, point2, this, 1);
        } else {
            battleFlags.showOpponentMiss(fighter3, result2);
            refreshSelection();
        }
    }

    private boolean isSecondaryFlagged(int flag) {
        BattleUnit opponent = this.battleContext.scene.opponent;
        return opponent != null && this.actionApplier.mapHandler.spendSecondary(opponent, flag);
    }

    private static float calcSpecialDamage(Actor2 attacker, Actor2 defender) {
        return calcPower(attacker, defender) * attacker.getSecondaryFactor();
    }

    private AttackResult buildSpecialResult(BattleUnit attacker) {
        AttackResult result;
        BattleUnit defender;
        List inventory;
        if (attacker.getProfile().kind == Category.Kind.mtiaozhan) {
            defender = this.battleContext.scene.player;
            inventory = ShusanApplication.getHeroList();
            result = resolveSecondaryAttack(attacker, defender, inventory);
        } else if (attacker.getProfile().kind == Category.Kind.ghost) {
            defender = this.battleContext.scene.player;
            inventory = attacker.getProfile().inventory;
            result = resolveSecondaryAttack(attacker, defender, inventory);
        } else {
            result = resolveDirectSecondaryAttack(attacker, this.battleContext.scene.player);
        }
        this.actionApplier.questHandler.recordResult(result, attacker);
        return result;
    }

    private void runSpecialAttack() {
        BattleUnit opponent = this.battleContext.scene.opponent;
        if (opponent == null) {
            return;
        }
        if (!isSecondaryFlagged(opponent.getSecondaryCost())) {
            return;
        }
        BattleUnit fighter3 = this.battleContext.scene.listener.target;
        Point point2 = this.battleContext.scene.listener.point;
        AttackResult result4 = planRetaliation(fighter3);
        this.battleResult = result4;
        if (result4.hit) {
            battleFlags.showOpponentHit(fighter3, result4);
            if (result4.killed) {
                removeDefeated(fighter3);
            }
            dealSplashDamage(result4, point2, this, 1);
        } else {
            battleFlags.showOpponentMiss(fighter3, result4);
            refreshSelection();
        }
    }

    private static int calcTurnsToKill(Actor2 attacker, Actor2 defender) {
        if (canCounterAttack(attacker, defender)) {
            // 999 means the attack can never get through. The check uses base attack, scaled by
            // the crit multiplier only when a crit is possible.
            if (attacker.getAttack().base * attacker.getCritMultiplier() <= defender.getDefense())
                return 999;
        } else if (attacker.getAttack().base <= defender.getDefense()) {
            return 999;
        }

        float classKillRound = calcScore(attacker, defender);

        // 100 is returned when the expected damage is zero or less, even though the base check
        // passed.
        if (classKillRound <= 0.0F) {
            return 100;
        }

        // This is float division rounded up. For example, 1000 HP at 120 per round gives 8.33,
        // which becomes 9 rounds.
        return (int) Math.ceil(defender.getMaxHp() / classKillRound);
    }

    private AttackResult planMove(BattleUnit fighter) {
        AttackResult none = AttackResult.NO_ATTACK;
        if (fighter == null) {
            return none;
        }
        BattleUnit player;
        List playerHeroList;
        if (fighter.getProfile().kind == Category.Kind.mtiaozhan) {
            if (!fighter.isActive()) {
                return AttackResult.NO_ATTACK;
            }
            player = this.battleContext.scene.player;
            playerHeroList = ShusanApplication.getHeroList();
            return resolveAttack(player, fighter, playerHeroList);
        } else if (fighter.getProfile().kind == Category.Kind.ghost) {
            if (!fighter.isActive()) {
                return AttackResult.NO_ATTACK;
            }
            player = this.battleContext.scene.player;
            playerHeroList = fighter.getProfile().inventory;
            return resolveAttack(player, fighter, playerHeroList);
        } else {
            return resolveDirectAttack(this.battleContext.scene.player, fighter);
        }
    }

    private void runMoveTurn() {
        PlayerState player = this.battleContext.scene.player;
        // a stored checksum that no longer matches the stats ends the fight
        if (player.title != null) {
            String key = "mo" + player.strength + player.stamina + player.agility + player.luck + player.speed + player.spirit + player.intellect + player.wisdom + player.charm + player.fame + player.morale + player.getEnergy() + player.getMaxHp() + player.getExperience() + player.getAttack().getValue() + player.getSecondaryAttack().getValue();
            if (!player.isTrusted() && !key.equals(player.title)) {
                finishCurrentFighter(true);
                return;
            }
        }
        // This path allows less speed and base attack than runAttackPhase.
        if (!(player.getEnergy() <= 35 && player.getMaxHp() <= 4998666 && !(player.luck > 5.9f) && player.speed <= 2299 && player.stamina >= 7 && player.getDefense() <= 38997 && player.getAttack().base <= 46997)) {
            finishCurrentFighter(true);
            return;
        }
        if (this.retries < 10) {
            if (!(player.pointSeed + "mo").equals(player.pointSeedKey)) {
                return;
            }
            player.pointSeed--;
            player.pointSeedKey = player.pointSeed + "mo";
            this.retries++;
        }
        // The secondary cost is spent before the target checksum, so a rejected target still uses
        // it up.
        if (!isMarked(this.battleContext.scene.player.getSecondaryCost())) {
            return;
        }
        BattleUnit fighter = this.battleContext.scene.listener.target;
        Point point = this.battleContext.scene.listener.point;
        if (fighter != null) {
            String shopcode = fighter.stats.value + "mo";
            if (!fighter.stats.checksum.equals(shopcode)) {
                finishCurrentFighter(true);
                return;
            }
        }
        AttackResult result = resolveSkill(fighter);
        this.battleResult = result;
        if (result.hit) {
            battleFlags.showHit(fighter, result);
            if (result.killed) {
                removeDefeated(fighter);
            }
            dealSplashDamage(result, point, this, 1);
        } else {
            battleFlags.showMiss(fighter, result);
            refreshSelection();
        }
    }

    // hit chance in percent: atan of the ratio scaled by 2/pi, clamped to 10..95
    private static int calcRetaliationRate(Actor2 attacker, Actor2 defender) {
        int defense = defender.getSecondaryDodge();
        if (defense < 10) {
            defense = 10;
        }
        float chance = (float) Math.atan((float) attacker.getSecondaryHit() / defense) * 0.6366199F;
        // This uses the same curve as calcHitRate on the secondary stats: equal hit and dodge give
        // 50, and the clamp keeps results in 10..95.
        int result = (int) (chance * (0.5F + chance) * 100.0F);
        if (result < 10) {
            result = 10;
        }
        return result > 95 ? 95 : result;
    }

    private static int calcTurnsToKillSecondary(Actor2 attacker, Actor2 defender) {
        if (canCounterAttack(attacker, defender)) {
            if (attacker.getSecondaryAttack().base * attacker.getCritMultiplier() <= defender.getSecondaryDefense())
                return 999;
        } else if (attacker.getSecondaryAttack().base <= defender.getSecondaryDefense()) {
            return 999;
        }

        float classKillRound = calcSpecialDamage(attacker, defender);

        if (classKillRound <= 0.0F) {
            return 100;
        }

        return (int) Math.ceil(defender.getMaxHp() / classKillRound);
    }

    private AttackResult planSecondMove(BattleUnit fighter) {
        AttackResult none = AttackResult.NO_ATTACK;
        if (fighter == null) {
            return none;
        }
        BattleUnit opponent;
        List opponentHeroList;
        if (fighter.getProfile().kind == Category.Kind.mtiaozhan) {
            if (!fighter.isActive()) {
                return AttackResult.NO_ATTACK;
            }
            opponent = this.battleContext.scene.opponent;
            opponentHeroList = ShusanApplication.getHeroList();
            return resolveAttack(opponent, fighter, opponentHeroList);
        } else if (fighter.getProfile().kind == Category.Kind.ghost) {
            if (!fighter.isActive()) {
                return AttackResult.NO_ATTACK;
            }
            opponent = this.battleContext.scene.opponent;
            opponentHeroList = fighter.getProfile().inventory;
            return resolveAttack(opponent, fighter, opponentHeroList);
        } else {
            return resolveDirectAttack(this.battleContext.scene.opponent, fighter);
        }
    }

    private void flushDisplay() {
        this.battleFlags.showInterrupted();
        endBattle(false);
    }

    private AttackResult planRetaliation(BattleUnit fighter) {
        // A missing or inactive target yields NO_HIT here, where planSecondMove yields NO_ATTACK.
        AttackResult none = AttackResult.NO_HIT;
        if (fighter == null) {
            return none;
        }
        BattleUnit opponent;
        List opponentHeroList;
        if (fighter.getProfile().kind == Category.Kind.mtiaozhan) {
            if (!fighter.isActive()) {
                return AttackResult.NO_HIT;
            }
            opponent = this.battleContext.scene.opponent;
            opponentHeroList = ShusanApplication.getHeroList();
            return resolveSecondaryAttack(opponent, fighter, opponentHeroList);
        } else if (fighter.getProfile().kind == Category.Kind.ghost) {
            if (!fighter.isActive()) {
                return AttackResult.NO_HIT;
            }
            opponent = this.battleContext.scene.opponent;
            opponentHeroList = fighter.getProfile().inventory;
            return resolveSecondaryAttack(opponent, fighter, opponentHeroList);
        } else {
            return resolveDirectSecondaryAttack(this.battleContext.scene.opponent, fighter);
        }
    }

    private BattleUnit findNextUnit() {
        BattleState battleState = this.battleContext.scene;
        return Manager.findUnit(battleState.team, battleState.player);
    }

}
