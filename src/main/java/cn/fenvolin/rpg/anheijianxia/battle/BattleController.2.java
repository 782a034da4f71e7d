package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.battle.BattleEvents.BattleListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.Animator;
import cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList;
import cn.fenvolin.rpg.anheijianxia.fx.ParticleKind;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.state.Actor2;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.Category;
import cn.fenvolin.rpg.anheijianxia.model.team.Team;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import java.util.Iterator;
import java.util.List;

public final class BattleController implements BattleListener {

    public final Animator battleStats = new Animator();
    public final BuffList battleFlags = new BuffList();

    private final ServiceHub actionApplier;
    private final GameState battleContext;

    private AttackResult resolveAttack(
            BattleUnit attacker, BattleUnit defender, List<?> values) {
        // A missing attacker or defender resets the battle and deals no damage.
        if (attacker == null || defender == null) {
            resetBattle(true);
            return AttackResult.NONE;
        }

        // Values are parsed as float and truncated, so "3.0" gives 3; the list needs at least 23
        // entries, and a non-numeric entry throws NumberFormatException.
        int numSlowV = (int) Float.parseFloat(values.get(5).toString());
        int numWeakV = (int) Float.parseFloat(values.get(6).toString());
        int level = (int) Float.parseFloat(values.get(11).toString());
        Float.parseFloat(values.get(12).toString());

        String effValue = values.get(22).toString();

        int hitRate = calcHitRate(attacker, defender);
        boolean hit = RandomUtils.chancePercent(hitRate);
        if (!hit) {
            Category.Kind tmp = defender.getCategory();
            int r = tmp == Category.Kind.mtiaozhan ? 1 : 0;
            // On a miss, only mtiaozhan or ghost defenders go on to the recoil step; every other
            // miss ends here.
            if (defender.getCategory() != Category.Kind.ghost && r == 0) {
                return AttackResult.NONE;
            }

            int counterDamage = 0;
            if (level > 0) {
                // For example, a roll of 50 with level 2 gives 50 * 0.06 * 2 = 6 recoil.
                counterDamage = (int)(RandomUtils.randomRange(attacker.getLevel()) * 0.06f * level);
                actionApplier.mapHandler.applyRecoil(defender, counterDamage);
            }
            return AttackResult.NONE;
        }

        int atk = RandomUtils.randomRange(attacker.getAttack());
        boolean crit = false;
        if (canCounterAttack(attacker, defender)) {
            int critRate = attacker.getCritChance();
            crit = RandomUtils.chancePercent(critRate + 0);
            if (crit) {
                atk = (int)(atk * attacker.getCritMultiplier());
            }
        }
        int dp = defender.getAttribute();
        int damage = atk - dp;
        // Damage reductions only apply against challenge and ghost enemies
        if (defender.getCategory() == Category.Kind.mtiaozhan || defender.getCategory() == Category.Kind.ghost) {
            // Reductions stack multiplicatively and truncate at each step: 100 with numSlowV 2
            // gives 86, then numWeakV 1 gives 81.
            if (numSlowV > 0) {
                float f = damage;
                // A numSlowV of 15 or more makes the factor negative, and the clamp below turns
                // that into 0.
                damage = (int)(f * (1.0 - numSlowV * 0.07));
            }
            if (numWeakV > 0) {
                float f = damage;
                damage = (int)(f * (1.0 - numWeakV * 0.05));
            }
            if (getWFangfabaoBonus(effValue) > 0) {
                float f = damage;
                damage = (int)(f * (1.0 - getWFangfabaoBonus(effValue) * 0.01));
            }
        }

        // Defence above attack would give negative damage, so it is floored at 0.
        if (damage < 0) {
            damage = 0;
        }

        // Damage is applied before the quest record and on-hit effects, so both of those see the
        // defender after the hit.
        actionApplier.mapHandler.applyDamage(defender, damage);
        actionApplier.questHandler.recordAttack(attacker, defender, values);
        applyHitEffects(attacker, defender);

        return new AttackResult(true, crit, damage, defender.getStatus(),
                false, null, 0, null, 0, null, 0, null, 0,
                null, 0, null, 0, null, 0, null, 0);
    }

    private void dealSplashDamage(
            AttackResult result,
            Point target,
            BattleListener listener,
            int damage) {
        // With splashLevel 0 or less, damage is reported straight to the listener.
        if (actionApplier.appComponent.splashLevel <= 0) {
            listener.onDamage(damage);
        } else {
            actionApplier.inputHandler.spawnSplash(
                    target, ParticleKind.redSplash, result.damage, listener, damage);
        }
    }

    private void applyHitEffects(Actor2 attacker, Actor2 defender) {
        Effect[] effects = attacker.getEffects();
        if (effects == null) {
            return;
        }
        for (Effect eff : effects) {
            actionApplier.mapHandler.applyEffect(attacker, defender, eff);
        }
    }

    private boolean canActivateSkill(BattleUnit unit, Team team, Point target) {
        Category.NpcType s = unit.getNpcType();
        if (s == Category.NpcType.none) {
            return false;
        }
        if (!unit.isAvailable(unit.getTurnIndex())) {
            return false;
        }

        if (unit.occupancy.isBlocked(target)) {
            return false;
        }

        if (s == Category.NpcType.protectSpawn) {
            return team.spawnZone.contains(target);
        }
        if (s == Category.NpcType.helpOthers) {
            int dx = Math.abs(unit.position.x - battleContext.scene.player.position.x);
            int dy = Math.abs(unit.position.y - battleContext.scene.player.position.y);
            // Units more than 12 away from the player on either axis cannot help.
            if (dx > 12 || dy > 12) {
                return false;
            }
            // While the scene flag is active, the camera focuses on the unit and the member check
            // is skipped.
            if (battleContext.scene.flags.active) {
                actionApplier.cameraHandler.focusOn(unit, team);
                return true;
            }
            Iterator<BattleUnit> iter = team.members.iterator();
            while (iter.hasNext()) {
                Actor2 other = iter.next();
                // The unit itself is excluded, so only another member blocking the target counts.
                if (other != unit && other.occupancy.isBlocked(target)) {
                    return true;
                }
            }
            return false;
        }
        if (s == Category.NpcType.wholeMap) {
            return true;
        }
        return false;
    }
}
