package cn.fenvolin.rpg.anheijianxia.battle;

import android.os.Handler;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.Category;

import java.util.ArrayList;

/**
 * Drives a battle's turns, fighter selection and teardown, and receives step callbacks from
 * BattleFlow. The selection and target tile live in battleContext.scene.status rather than in this
 * object.
 */
public final class BattleController implements BattleFlow.BattleListener {

    private final cn.fenvolin.rpg.anheijianxia.session.GameState battleContext;
    private final cn.fenvolin.rpg.anheijianxia.session.ServiceHub actionApplier;
    private final Handler handler;

    public final cn.fenvolin.rpg.anheijianxia.battle.anim.Animator battleStats = new cn.fenvolin.rpg.anheijianxia.battle.anim.Animator();
    public final cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList battleFlags = new cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList();
    public final cn.fenvolin.rpg.anheijianxia.battle.anim.ActionQueue actionQueue = new cn.fenvolin.rpg.anheijianxia.battle.anim.ActionQueue();

    private cn.fenvolin.rpg.anheijianxia.state.BattleUnit current = null;
    private final ArrayList<cn.fenvolin.rpg.anheijianxia.model.item.BagEntry> pending = new ArrayList<>();
    private int sequence = 0;
    private boolean canCounter = false;
    public cn.fenvolin.rpg.anheijianxia.model.AttackResult battleResult;
    private boolean aborted = false;
    private int retries = 0;

    /**
     * battleResult is read here, so it must be set before a state-0 step arrives. The event fires
     * only when the result asks for one, it is not the player's turn, and the player has an action
     * queued. Any other case simply advances the turn.
     */
    private void tryEndTurn() {
        if (battleResult.triggersEvent && !battleContext.scene.status.playerTurn && battleContext.scene.player.hasQueuedAction()) {
            actionApplier.stateHandler.triggerEvent();
        } else {
            advanceTurn();
        }
    }

    /**
     * current must be non-null. It is turned to its facing first. When it is not next to the
     * player, the turn advances at once with no move. When it is adjacent, it moves and the next
     * turn is scheduled.
     */
    private void finishAction() {
        actionApplier.mapHandler.turn(current, current.getFacing());
        if (!actionApplier.cameraHandler.isAdjacent(current, battleContext.scene.player.position)) {
            advanceTurn();
        } else {
            actionApplier.cameraHandler.move(current, battleContext.scene.map);
            battleFlags.onMoved(current);
            scheduleNextTurn();
        }
    }

    /**
     * This does nothing once the battle is inactive. With no fighter left, the battle resets
     * silently, so pending drops are handed on. If neither the player nor the companion can attack
     * or cast, and it is the player's turn, the battle ends as failed.
     */
    private void advanceRound() {
        if (!battleContext.scene.status.active) return;
        if (noAvailableFighter()) {
            resetBattle(true);
        } else if (attackerCanAct() || defenderCanAct()
                || canAttackerAct() || canDefenderAct()
                || !battleContext.scene.status.playerTurn) {
            // someone can still act, so the battle goes on
        } else {
            endBattle(false);
        }
    }

    /**
     * selectNextFighter may leave nothing selected, so the second check repeats the null test. A
     * selected unit of kind mchongwu is always replaced by the next one.
     */
    private void refreshSelection() {
        if (battleContext.scene.status.selected == null) {
            selectNextFighter();
        }
        if (battleContext.scene.status.selected != null
                && battleContext.scene.status.selected.getKind() == Category.Kind.mchongwu) {
            selectNextFighter();
        }
        advanceRound();
    }

    private boolean attackerCanAct() {
        return battleContext.scene.player.canAttack(battleContext.scene.player.getAttackCost());
    }

    private boolean defenderCanAct() {
        return battleContext.scene.player.canCastSkill(battleContext.scene.player.getSkillCost());
    }

    /**
     * These are the companion counterparts of the two player checks above. Both are false when
     * there is no companion.
     */
    private boolean canAttackerAct() {
        cn.fenvolin.rpg.anheijianxia.model.state.Actor target = battleContext.scene.companion;
        return target != null && target.canAttack(target.getAttackCost());
    }

    private boolean canDefenderAct() {
        cn.fenvolin.rpg.anheijianxia.model.state.Actor target = battleContext.scene.companion;
        return target != null && target.canCastSkill(target.getSkillCost());
    }

    /**
     * When no unit is found, the selection and target tile are cleared and false is returned.
     * Otherwise the unit is placed on the tile its movement picks towards the player.
     */
    private boolean selectNextFighter() {
        cn.fenvolin.rpg.anheijianxia.state.BattleUnit candidate = findNextUnit();
        if (candidate == null) {
            placeFighter(null, null);
            return false;
        }
        applyMove(candidate);
        return true;
    }

    /**
     * A zero or negative turnDelay runs the next turn at once, on the caller's stack. Otherwise an
     * empty message with what 0 is posted on the handler after that many milliseconds.
     */
    private void scheduleNextTurn() {
        int delay = actionApplier.appComponent.turnDelay;
        if (delay <= 0) {
            advanceTurn();
        } else {
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * Each guard returns without spending energy. An energy of 1 or less blocks the skill even
     * when its cost is lower. Energy is spent and the skill recorded before the result is
     * computed. A failed spend stops the skill.
     */
    private void useCurrentSkill() {
        if (current == null) {
            return;
        }
        if (current.getEnergy() <= 1) {
            return;
        }
        if (current.getEnergy() < current.getSkillCost()) {
            return;
        }
        if (!actionApplier.mapHandler.spendEnergy(current, current.getSkillCost())) {
            return;
        }
        actionQueue.recordSkill(current);
        cn.fenvolin.rpg.anheijianxia.model.AttackResult result = computeSkillResult(current);
        battleResult = result;
        if (current != null) {
            if (current.getKind() != Category.Kind.mchongwu) {
                applyMove(current);
            } else {
                current.stop();
            }
        }
        // An animated result hands this controller to playAttack as the listener. Otherwise the
        // effect is applied now and the next turn is scheduled.
        if (result.animated) {
            battleFlags.onSkillAnimated(current, result);
            playAttack(result, battleContext.scene.player.position, this, 0);
        } else {
            battleFlags.onSkillApplied(current, result);
            scheduleNextTurn();
        }
    }

    /**
     * Mode 1 makes startBattle restore and stop the unit, then end the battle as a success. It
     * does this only if the start checks pass.
     */
    public void commitFighter(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        applyMove(unit);
        startBattle(1);
    }

    /**
     * Call this only after pending drops have been handed on. It empties them, resets sequence and
     * forgets the acting unit.
     */
    private void resetPending() {
        pending.clear();
        sequence = 0;
        current = null;
    }

    /**
     * Effects and marks are cleared on the player, the companion and every unit of every team.
     * Only a failed end notifies the event handler. The turn still advances afterwards.
     */
    public void endBattle(boolean succeeded) {
        aborted = true;
        canCounter = true;
        actionApplier.mapHandler.clearEffects(battleContext.scene.player);
        actionApplier.mapHandler.clearMarks(battleContext.scene.player);
        if (battleContext.scene.companion != null) {
            actionApplier.mapHandler.clearEffects(battleContext.scene.companion);
            actionApplier.mapHandler.clearMarks(battleContext.scene.companion);
        }
        battleContext.scene.status.playerTurn = false;
        for (cn.fenvolin.rpg.anheijianxia.model.team.Team team : battleContext.scene.map.teams) {
            for (cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit : team.units) {
                actionApplier.mapHandler.clearUnitEffects(unit);
                actionApplier.mapHandler.clearUnitMarks(unit);
            }
        }
        current = null;
        if (!succeeded) {
            actionApplier.eventHandler.notifyEnd();
        }
        advanceTurn();
    }

    /**
     * A null unit with a null position clears the selection and the target tile.
     */
    public void placeFighter(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit,
                             Point position) {
        if (unit != null) {
            String hash;
            // The fields are concatenated as decimal strings in this exact order, after the "mo"
            // prefix. Reordering or adding fields changes the string, so stored signatures would
            // stop matching. A mismatch ends the current fighter silently and leaves the selection
            // as it was.
            if (!unit.isExempt()) {
                // reject units whose stats no longer match their stored signature
                hash = "mo" + unit.getExperience() + unit.getLevel()
                        + unit.strength + unit.vitality + unit.health.get() + unit.defense
                        + unit.attackSpeed + unit.agility + unit.luck + unit.getEnergy()
                        + unit.intellect + unit.spirit + unit.mana.get() + unit.evasion
                        + unit.critical + unit.getTemplate().questId;
                if (!hash.equals(unit.signature)) {
                    finishCurrentFighter(true);
                    return;
                }
            }
            if (!unit.isSelectable()) {
                return;
            }
        }
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = battleContext.scene.status;
        Point prevPosition = status.targetTile;
        if (status.targetTile != null) {
            status.targetTile = null;
            // When the new tile equals the old one, prevPosition is dropped. This stops the view
            // from clearing the same tile it is about to show.
            if (position != null && position.sameAs(prevPosition)) {
                prevPosition = null;
            }
        }
        status.selected = unit;
        if (position != null) {
            status.targetTile = new Point(position);
            battleContext.scene.status.active = true;
        } else {
            status.targetTile = null;
        }
        if (unit != null) {
            battleStats.showSelection(unit, position, prevPosition);
        } else if (position != null) {
            battleStats.showTarget(position, prevPosition);
        } else if (prevPosition != null) {
            battleStats.clearTarget(prevPosition);
        }
    }

    /**
     * Steps are ignored while the battle is inactive, and states other than 0 and 1 do nothing.
     */
    @Override
    public void onStep(int state) {
        if (!battleContext.scene.status.active) return;
        if (state == 0) {
            tryEndTurn();
        } else if (state == 1) {
            refreshSelection();
        }
    }

    /**
     * Strength below 5 counts as 10. Per-hit values and hits per turn are floored at 1. For
     * example, player strength 20 at level 45 gives 45 / 20 = 2.
     */
    public int computeThreat(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        int myStrength = battleContext.scene.player.strength;
        int theirStrength = unit.strength;
        int myDmgPerTurn = myStrength < 5 ? 10 : myStrength;
        int theirDmgPerTurn = theirStrength < 5 ? 10 : theirStrength;
        int myDmgPerHit = battleContext.scene.player.getLevel() / myDmgPerTurn;
        int theirDmgPerHit = unit.getLevel() / theirDmgPerTurn;
        if (theirDmgPerHit < 1) {
            theirDmgPerHit = 1;
        }
        if (myDmgPerHit < 1) {
            myDmgPerHit = 1;
        }
        int secondaryHitsPerTurn = battleContext.scene.player.getEnergy() / battleContext.scene.player.intellect;
        int theirSecondaryHitsPerTurn = unit.getEnergy() / unit.intellect;
        if (theirSecondaryHitsPerTurn < 1) {
            theirSecondaryHitsPerTurn = 1;
        }
        if (secondaryHitsPerTurn < 1) {
            secondaryHitsPerTurn = 1;
        }
        int mySecondaryTurns = calcTurnsToKillSecondary(battleContext.scene.player, unit) / secondaryHitsPerTurn;
        int myTurns = calcTurnsToKill(battleContext.scene.player, unit) / myDmgPerHit;
        int threat;
        // The first half uses a bracket picked by the unit's experience. For example, at 50000
        // experience with myTurns 4 and mySecondaryTurns 2, the result is (18 - 6) * 6 = 72. Its
        // ceiling is 108, 105, 104 or 105 by bracket.
        if (unit.getExperience() < 100000) {
            threat = 18 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 6;
        } else if (unit.getExperience() < 200000) {
            threat = 21 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 5;
        } else if (unit.getExperience() < 300000) {
            threat = 26 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 4;
        } else {
            threat = 35 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 3;
        }
        int theirTurns = calcTurnsToKill(unit, battleContext.scene.player) / theirDmgPerHit
                + calcTurnsToKillSecondary(unit, battleContext.scene.player) / theirSecondaryHitsPerTurn;
        // The second half uses a bracket picked by the player's experience. For example, at 150000
        // experience with theirTurns 30, the cap of 20 gives 20 * 5 = 100. Its ceiling is 96, 100,
        // 100 or 99.
        if (battleContext.scene.player.getExperience() < 100000) {
            threat += (theirTurns > 16 ? 16 : theirTurns) * 6;
        } else if (battleContext.scene.player.getExperience() < 200000) {
            threat += (theirTurns > 20 ? 20 : theirTurns) * 5;
        } else if (battleContext.scene.player.getExperience() < 300000) {
            threat += (theirTurns > 25 ? 25 : theirTurns) * 4;
        } else {
            threat += (theirTurns > 33 ? 33 : theirTurns) * 3;
        }
        return threat;
    }

    /**
     * It returns 0 only when the player needs 999 or more turns. Otherwise the result is 50 + 2 *
     * (their turns - my turns), clamped to 1..100. For example, 5 against 20 gives 80.
     */
    public int computeHitChance(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        int time1 = calcTurnsToKill(battleContext.scene.player, unit);
        if (time1 >= 999) {
            return 0;
        }
        int time2 = calcTurnsToKill(unit, battleContext.scene.player);
        int var12 = 50 + (time2 - time1) * 2;
        if (var12 <= 1) return 1;
        if (var12 > 100) return 100;
        return var12;
    }

    /**
     * The map is prepared and retries reset even when a check below refuses the start.
     */
    public void startBattle(int mode) {
        cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit;
        actionApplier.mapHandler.prepare();
        retries = 0;
        if (battleContext.scene.companion != null) {
            // refuse to start when the companion's stats are tampered with or out of range
            String hash = "mo" + battleContext.scene.companion.vitality + battleContext.scene.companion.strength
                    + battleContext.scene.companion.agility
                    + battleContext.scene.companion.attackSpeed + battleContext.scene.companion.defense
                    + battleContext.scene.companion.luck
                    + battleContext.scene.companion.spirit + battleContext.scene.companion.intellect
                    + battleContext.scene.companion.evasion
                    + battleContext.scene.companion.critical + battleContext.scene.companion.accuracy
                    + battleContext.scene.companion.getLevel()
                    + battleContext.scene.companion.getExperience() + battleContext.scene.companion.getEnergy()
                    + battleContext.scene.companion.getHealthStat().get()
                    + battleContext.scene.companion.getManaStat().get();
            // A companion without a signature skips this comparison but not the range limits
            // below.
            if (battleContext.scene.companion.signature != null && !hash.equals(battleContext.scene.companion.signature)) {
                return;
            }
            if (battleContext.scene.companion.getLevel() > 48
                    || battleContext.scene.companion.getExperience() > 1298666
                    || battleContext.scene.companion.attackSpeed > 4.9f
                    || battleContext.scene.companion.defense > 1999
                    || battleContext.scene.companion.strength < 7
                    || battleContext.scene.companion.getHealth() > 49997
                    || battleContext.scene.companion.getHealthStat().amount > 49997
                    || battleContext.scene.companion.getEnergy() > 48
                    || battleContext.scene.companion.intellect < 7
                    || battleContext.scene.companion.getMana() > 49997
                    || battleContext.scene.companion.getManaStat().amount > 49997) {
                return;
            }
        }
        if (battleContext.scene.player.playerSignature != null) {
            String hash = "mo" + battleContext.scene.player.vitality + battleContext.scene.player.strength
                    + battleContext.scene.player.agility
                    + battleContext.scene.player.attackSpeed + battleContext.scene.player.defense
                    + battleContext.scene.player.luck
                    + battleContext.scene.player.spirit + battleContext.scene.player.intellect
                    + battleContext.scene.player.evasion + battleContext.scene.player.critical
                    + battleContext.scene.player.accuracy
                    + battleContext.scene.player.getLevel() + battleContext.scene.player.getExperience()
                    + battleContext.scene.player.getEnergy()
                    + battleContext.scene.player.getHealthStat().get()
                    + battleContext.scene.player.getManaStat().get();
            if (!hash.equals(battleContext.scene.player.playerSignature)) {
                return;
            }
        }
        // These blocks mirror the checks in onTouch and should stay in step with them. A set
        // lockKey that the player holds blocks the start. So does a set unlockKey that the player
        // lacks, or a questId of 0 or more without the matching flag.
        if (((unit = battleContext.scene.status.selected) != null)
                && ((unit.getTemplate().lockKey > 0 && battleContext.scene.player.hasAttribute("keyshuxing", battleContext.scene.status.selected.getTemplate().lockKey))
                || (battleContext.scene.status.selected.getTemplate().unlockKey > 0 && !battleContext.scene.player.hasAttribute("keyshuxing", battleContext.scene.status.selected.getTemplate().unlockKey))
                || ((unit = battleContext.scene.status.selected) != null
                && unit.getTemplate().questId >= 0
                && !battleContext.scene.player.hasFlag(battleContext.scene.status.selected.getTemplate().questId,
                battleContext.scene.status.selected.getTemplate().lockKey)))) {
            return;
        }
        battleContext.scene.status.active = true;
        resetPending();
        actionQueue.start();
        // Mode 0 cleans up before restoring the selected unit. Mode 1 restores it and then ends
        // the battle as a success. Any other mode only advances if idle.
        if (mode == 0) {
            cleanUp(true);
            if (battleContext.scene.status.selected != null) {
                battleContext.scene.status.selected.restore();
                battleContext.scene.status.selected.stop();
            }
        } else if (mode == 1) {
            if (battleContext.scene.status.selected != null) {
                battleContext.scene.status.selected.restore();
                battleContext.scene.status.selected.stop();
            }
            endBattle(true);
        } else {
            advanceIfIdle();
        }
    }

    /**
     * Names are tested in ascending order and the first contained name wins. A null or unmatched
     * name gives 0.
     */
    public int getWFangfabaoBonus(String name) {
        if (name != null) {
            if (name.contains("wfangfabao01")) return 5;
            else if (name.contains("wfangfabao02")) return 7;
            else if (name.contains("wfangfabao03")) return 9;
            else if (name.contains("wfangfabao04")) return 11;
            else if (name.contains("wfangfabao05")) return 13;
            else if (name.contains("wfangfabao06")) return 15;
            else if (name.contains("wfangfabao07")) return 17;
            else if (name.contains("wfangfabao08")) return 19;
            else if (name.contains("wfangfabao09")) return 21;
            else if (name.contains("wfangfabao10")) return 22;
            else if (name.contains("wfangfabao11")) return 24;
            else if (name.contains("wfangfabao12")) return 26;
            else if (name.contains("wfangfabao13")) return 28;
            else if (name.contains("wfangfabao14")) return 30;
            else if (name.contains("wfangfabao14")) return 30;
        }
        return 0;
    }

    public int getXFangfabaoBonus(String name) {
        if (name != null) {
            if (name.contains("xfangfabao01")) return 5;
            else if (name.contains("xfangfabao02")) return 7;
            else if (name.contains("xfangfabao03")) return 9;
            else if (name.contains("xfangfabao04")) return 11;
            else if (name.contains("xfangfabao05")) return 13;
            else if (name.contains("xfangfabao06")) return 15;
            else if (name.contains("xfangfabao07")) return 17;
            else if (name.contains("xfangfabao08")) return 19;
            else if (name.contains("xfangfabao09")) return 21;
            else if (name.contains("xfangfabao10")) return 22;
            else if (name.contains("xfangfabao11")) return 24;
            else if (name.contains("xfangfabao12")) return 26;
            else if (name.contains("xfangfabao13")) return 28;
            else if (name.contains("xfangfabao14")) return 30;
        }
        return 0;
    }

    /**
     * "xue" and the digit pair may appear anywhere in the name. The lowest matching pair wins.
     */
    public int getXueBonus(String name) {
        if (name != null) {
            if (name.contains("xue") && name.contains("01")) return 1;
            else if (name.contains("xue") && name.contains("02")) return 2;
            else if (name.contains("xue") && name.contains("03")) return 3;
            else if (name.contains("xue") && name.contains("04")) return 4;
            else if (name.contains("xue") && name.contains("05")) return 5;
            else if (name.contains("xue") && name.contains("06")) return 6;
            else if (name.contains("xue") && name.contains("07")) return 7;
            else if (name.contains("xue") && name.contains("08")) return 8;
            else if (name.contains("xue") && name.contains("09")) return 8;
            else if (name.contains("xue") && name.contains("10")) return 9;
            else if (name.contains("xue") && name.contains("11")) return 9;
            else if (name.contains("xue") && name.contains("12")) return 10;
            else if (name.contains("xue") && name.contains("13")) return 10;
            else if (name.contains("xue") && name.contains("14")) return 12;
        }
        return 0;
    }

    public void resetBattle(boolean silent) {
        retries = 0;
        placeFighter(null, null);
        battleContext.scene.status.active = false;
        actionQueue.stop();
        current = null;
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = battleContext.scene.status;
        status.targetTile = null;
        status.selected = null;
        actionApplier.eventHandler.hideBattleUi();
        // A silent reset passes pending drops and sequence on before resetPending empties them. A
        // non-silent reset restores the UI, and the pending drops are then cleared.
        if (silent) {
            actionApplier.audioHandler.handleDrops(pending, sequence);
        } else {
            actionApplier.eventHandler.restoreUi();
        }
        resetPending();
    }

    public void applyMove(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        placeFighter(unit, unit.movement.approach(battleContext.scene.player.position));
    }

    /**
     * The kill count is read before the increment, so 588 means 588 earlier kills of this type.
     */
    public void removeDefeated(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        cn.fenvolin.rpg.anheijianxia.model.BattleState scene = battleContext.scene;
        cn.fenvolin.rpg.anheijianxia.state.PlayerState player = scene.player;
        int level = scene.killLog.getCount(unit.getTypeId());
        cn.fenvolin.rpg.anheijianxia.model.item.BagEntry item = battleContext.scene.map.entryAt(unit.position);
        if (item != null && item.isFull()) {
            actionApplier.audioHandler.notifyFull(item);
            Point position = unit.position;
            position.x++;
            position.y++;
            item = battleContext.scene.map.entryAt(position);
        }
        if (level >= 588) {
            unit.dropLoot(item, player, level);
        } else {
            unit.dropLoot(item, player);
        }
        actionApplier.physicsHandler.removeBody(battleContext.scene.map, unit);
        actionApplier.inputHandler.releaseUnit(battleContext.scene.map, unit);
        battleContext.scene.killLog.increment(unit.getTypeId());
        item.age = 0;
        actionApplier.mapHandler.updatePlayer(player);
        // A full entry is kept in pending only while the battle is active. It is handed on when
        // the battle is torn down silently.
        if (!item.isFull()) {
            battleContext.scene.map.addEntry(item);
        } else if (battleContext.scene.status.active) {
            pending.add(item);
        }
        battleFlags.onDefeated(unit);
        if (battleContext.scene.status.selected == unit) {
            selectNextFighter();
        }
    }

    public void finishCurrentFighter(boolean silent) {
        cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit = findNextUnit();
        if (unit != null) {
            // A mtiaozhan unit ends its challenge instead of being restored. Dead units are
            // removed from the map and living ones refreshed.
            Category.Kind category = unit.getTemplate().kind;
            unit.stop();
            if (category == Category.Kind.mtiaozhan) {
                actionApplier.stateHandler.endChallenge();
            } else {
                unit.restore();
            }
            if (unit.alive) {
                actionApplier.mapHandler.refreshUnit(unit);
            } else {
                actionApplier.mapHandler.removeUnit(unit);
            }
        }
        placeFighter(null, null);
        battleContext.scene.status.active = false;
        actionQueue.stop();
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = battleContext.scene.status;
        status.targetTile = null;
        status.selected = null;
        actionApplier.eventHandler.hideBattleUi();
        if (silent) {
            actionApplier.audioHandler.handleDrops(pending, sequence);
        } else {
            actionApplier.eventHandler.restoreUi();
        }
        resetPending();
        actionApplier.mapHandler.refreshActor((cn.fenvolin.rpg.anheijianxia.model.state.Actor) battleContext.scene.player);
    }

    /**
     * Unlike finishCurrentFighter, the found unit is only stopped, not restored.
     */
    public void stopBattle(boolean silent) {
        cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit = findNextUnit();
        if (unit != null) {
            unit.stop();
        }
        placeFighter(null, null);
        battleContext.scene.status.active = false;
        actionQueue.stop();
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = battleContext.scene.status;
        status.targetTile = null;
        status.selected = null;
        actionApplier.eventHandler.hideBattleUi();
        if (silent) {
            actionApplier.audioHandler.handleDrops(pending, sequence);
        } else {
            actionApplier.eventHandler.restoreUi();
        }
        resetPending();
        actionApplier.mapHandler.refreshActor((cn.fenvolin.rpg.anheijianxia.model.state.Actor) battleContext.scene.player);
    }

    /**
     * Taps are ignored while the player's life is 0 or less, or outside the player's turn.
     */
    public void onTouch(int tx, int ty) {
        if (battleContext.scene.player.life <= 0) return;
        if (!battleContext.scene.status.playerTurn) return;

        cn.fenvolin.rpg.anheijianxia.state.BattleUnit selected = battleContext.scene.status.selected;
        if (selected != null) {
            if (selected.getTemplate().lockKey > 0
                    && battleContext.scene.player.hasAttribute("keyshuxing", battleContext.scene.status.selected.getTemplate().lockKey)) {
                return;
            }
            if (battleContext.scene.status.selected.getTemplate().unlockKey > 0
                    && !battleContext.scene.player.hasAttribute("keyshuxing", battleContext.scene.status.selected.getTemplate().unlockKey)) {
                return;
            }
            if (battleContext.scene.status.selected.getTemplate().questId >= 0
                    && !battleContext.scene.player.hasFlag(battleContext.scene.status.selected.getTemplate().questId,
                    battleContext.scene.status.selected.getTemplate().lockKey)) {
                return;
            }
            runSecondaryAttack();
            runSpecialAttack();
        } else {
            Point dest = battleContext.scene.status.targetTile;
            // A pending target tile is entered, and the tap ends there without the attack phase.
            if (dest != null) {
                enterTile(dest);
                return;
            }
            if (actionApplier.inputHandler.isBusy()) return;
            // Only a tap at (0, 0) starts a fight without a selection.
            if (noAvailableFighter() || tx != 0 || ty != 0) return;

            cn.fenvolin.rpg.anheijianxia.state.BattleUnit firstFighter = battleContext.scene.status.selected;
            if (firstFighter == null) {
                firstFighter = findNextUnit();
            }
            if (firstFighter == null) return;
            applyMove(firstFighter);
            if (battleContext.scene.companion != null) {
                runSecondaryAttack();
                runSpecialAttack();
            }
        }
        runAttackPhase();
        runMoveTurn();
    }

    public boolean noAvailableFighter() {
        return findNextUnit() == null;
    }
}
