package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

/**
 * 【模块】战斗核心控制器。
 */
public final class BattleController implements cn.fenvolin.rpg.anheijianxia.battle.BattleEvents.BattleListener {

    // ==================== 字段 ====================

    public cn.fenvolin.rpg.anheijianxia.model.AttackResult lastResult;

    // ── 中层容器 + 局部引用 ──
    private final cn.fenvolin.rpg.anheijianxia.session.GameState battleContext;
    private final cn.fenvolin.rpg.anheijianxia.session.ServiceHub actionApplier;

    public final cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList battleFlags =
            new cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList();

    // ── 管线中间变量 ──
    private cn.fenvolin.rpg.anheijianxia.state.BattleUnit current = null;
    // 为 true 时，下一次玩家方攻击会先结算一次开场功法/法宝效果，随后复位
    private boolean isProtectedBattle = false;

    // ==================== 战斗计算主流程 ====================

    private cn.fenvolin.rpg.anheijianxia.model.AttackResult resolveSkill(
            cn.fenvolin.rpg.anheijianxia.state.BattleUnit target) {
        cn.fenvolin.rpg.anheijianxia.model.AttackResult result = cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
        if (target == null) return result;

        // Challenge and ghost targets must be ready, and they fight as a party round. All other
        // targets take a single attack with no readiness check.
        if (target.getTemplate().category == cn.fenvolin.rpg.anheijianxia.state.Category.Kind.mtiaozhan) {
            if (!target.isReady()) return cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
            result = calculateRound(battleContext.scene.player,
                    target, ShusanApplication.getHeroList());
        } else if (target.getTemplate().category == cn.fenvolin.rpg.anheijianxia.state.Category.Kind.ghost) {
            if (!target.isReady()) return cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
            result = calculateRound(battleContext.scene.player,
                    target, target.getTemplate().partyList);
        } else {
            result = resolveAttack2(battleContext.scene.player, target);
        }
        return result;
    }

    /**
     * 按当前阶段推进回合（0：结束回合，1：结算并执行当前单位的行动，2：完成行动）。
     * 守卫：战斗未启动时 return。
     */
    private void runTurnPhase() {
        cn.fenvolin.rpg.anheijianxia.model.BattleScene scene = battleContext.scene;
        if (!scene.status.started) return;
        // Only phases 0, 1 and 2 do anything. Any other value leaves the turn unchanged.
        int phase = selectTarget(scene.player.location);
        if (phase == 0) {
            endRound();
        } else if (phase == 1) {
            // Phase 1 does nothing while there is no current unit.
            if (current != null) {
                resolveTurn();
                performAttack();
            }
        } else if (phase == 2) {
            finishAction();
        }
    }

    /** 攻击方可以暴击且防守方不免疫暴击。 */
    private static boolean canCriticalHit(cn.fenvolin.rpg.anheijianxia.state.Actor2 attacker,
                                          cn.fenvolin.rpg.anheijianxia.state.Actor2 defender) {
        // Both checks must pass for a crit to be possible.
        if (!attacker.canCrit()) return false;
        return !defender.isCritImmune();
    }

    /**
     * 一次普通攻击的完整结算。
     *
     * 逻辑分 3 段：
     *   1. 开场效果（仅一次）：fanggongfa04 / qitagongfa01 / jiangongfa01 与 hpzhi02 法宝
     *   2. 命中判定；未命中时结算防守方的反击功法与法宝
     *   3. 命中后：防御法宝、暴击、减防/减伤、伤害与追加功法效果
     */
    private cn.fenvolin.rpg.anheijianxia.model.AttackResult resolveAttack2(
            cn.fenvolin.rpg.anheijianxia.state.Actor2 attacker,
            cn.fenvolin.rpg.anheijianxia.state.Actor2 defender) {
        cn.fenvolin.rpg.anheijianxia.state.PlayerState player = battleContext.scene.player;
        // A missing side resets the battle and reports no result.
        if (attacker == null || defender == null) {
            resetBattle(true);
            return cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
        }

        // ── 阶段 1：开场效果 ──
        cn.fenvolin.rpg.anheijianxia.model.item.Item otherEquip =
                player.equipment.getEquipped(cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.shenyu);

        // Both variables are assigned on every path before use. They are reported in the result on
        // both the miss and the hit path.
        int qitagongfaDmg;
        cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind qitagongfaSkill;
        // The opening effects only run on a player attack while the flag is set. They clear it at
        // the end, so they fire once per arming. An enemy attack leaves the flag untouched.
        if (isProtectedBattle && attacker.isPlayer) {
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa04, battleContext) > 0
                    && RandomUtils.chancePercent(
                    player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa04, battleContext) * 20)) {
                actionApplier.mapHandler.grantDefenseBuff(
                        (cn.fenvolin.rpg.anheijianxia.state.Actor2) battleContext.scene.player);
            }
            // qitagongfa01：按防守方最大生命的 1%×等级 追加伤害
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa01, battleContext) > 0
                    && player.stats.combatPower > 15000) {
                // Each level adds 1% of the defender's max HP. For example, 50000 max HP at level
                // 3 gives 1500. Requires combat power above 15000.
                qitagongfaDmg = (int) (float) (defender.getMaxHp() * 0.01
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa01, battleContext));
                actionApplier.mapHandler.damage(defender, qitagongfaDmg);
                qitagongfaSkill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa01;
            } else {
                qitagongfaDmg = 0;
                qitagongfaSkill = null;
            }
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa01, battleContext) > 0) {
                // Each level heals 0.2% of the attacker's max HP. For example, 10000 max HP at
                // level 3 heals 60.
                actionApplier.mapHandler.heal(attacker, (int) (float) (attacker.getMaxHp() * 0.002
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa01, battleContext)));
            }
            // The first matching fabao tier wins. Tiers without a listed code heal nothing. The
            // heal uses the player's max HP and is applied to the attacker, which is the player on
            // this path.
            if (otherEquip != null && otherEquip.effectCode.contains("hpzhi02")) {
                attacker.getMaxHp();
                if (otherEquip.effectCode.contains("fabao01"))
                    actionApplier.mapHandler.heal(attacker, (int)(player.getMaxHp() * 0.002));
                else if (otherEquip.effectCode.contains("fabao02"))
                    actionApplier.mapHandler.heal(attacker, (int)(player.getMaxHp() * 0.004));
                else if (otherEquip.effectCode.contains("fabao03"))
                    actionApplier.mapHandler.heal(attacker, (int)(player.getMaxHp() * 0.006));
                else if (otherEquip.effectCode.contains("fabao04"))
                    actionApplier.mapHandler.heal(attacker, (int)(player.getMaxHp() * 0.008));
                else if (otherEquip.effectCode.contains("fabao05"))
                    actionApplier.mapHandler.heal(attacker, (int)(player.getMaxHp() * 0.012));
                else if (otherEquip.effectCode.contains("fabao06"))
                    actionApplier.mapHandler.heal(attacker, (int)(player.getMaxHp() * 0.02));
            }
            isProtectedBattle = false;
        } else {
            qitagongfaSkill = null;
            qitagongfaDmg = 0;
        }

        // ── 阶段 2：命中判定 ──
        int hitRate = calcHitRate(attacker, defender);
        if (attacker.isPlayer
                && player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa07, battleContext) > 0) {
            // The hit rate is capped at 100 only when this bonus applies. Each level adds 2
            // points.
            hitRate += player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa07, battleContext) * 2;
            if (hitRate > 100) hitRate = 100;
        }
        boolean hitRoll = RandomUtils.chancePercent(hitRate);

        cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind sangongfa05Skill = null;
        int sangongfa05Dmg = 0;
        cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind sangongfa07Skill = null;
        int sangongfa07Dmg = 0;
        cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind sangongfa06Skill = null;
        int sangongfa06Dmg = 0;
        cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind mingguang05Kind = null;
        int mingguang05Dmg = 0;
        cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind fanggongfa03Skill = null;
        int fanggongfa03Dmg = 0;
        if (!hitRoll) {
            // ── 未命中：防守方的反击功法 ──
            if (defender.isPlayer
                    && player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa05, battleContext) > 0) {
                // Each level rebounds 2% of a roll from the attacker's attack.
                sangongfa05Dmg = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.02F
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa05, battleContext));
                actionApplier.mapHandler.damage(attacker, sangongfa05Dmg);
                sangongfa05Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa05;
            }
            if (defender.isPlayer
                    && player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa03, battleContext) > 0) {
                int healAmount = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.06F
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa03, battleContext));
                actionApplier.mapHandler.heal(defender, healAmount);
            }
            if (defender.isPlayer
                    && player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa07, battleContext) > 0) {
                // The amount comes from the defender's energy. It needs the level × 6 percent roll
                // and an amount above zero. The same rule applies to sangongfa06 using the
                // defender's attack.
                int amount = RandomUtils.randomRange(defender.getEnergy());
                if (RandomUtils.chancePercent(player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa07, battleContext) * 6)
                        && amount > 0) {
                    actionApplier.mapHandler.damage(attacker, amount);
                    sangongfa07Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa07;
                    sangongfa07Dmg = amount;
                }
            }
            if (defender.isPlayer
                    && player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa06, battleContext) > 0) {
                int amount = RandomUtils.randomRange(defender.getAttack());
                if (RandomUtils.chancePercent(player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa06, battleContext) * 6)
                        && amount > 0) {
                    actionApplier.mapHandler.damage(attacker, amount);
                    sangongfa06Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa06;
                    sangongfa06Dmg = amount;
                }
            }
            // 法宝：san02 反弹攻击方自身攻击，san04 反弹防守方攻击，san05 为玩家回血
            if (otherEquip != null && defender.isPlayer) {
                int randomDefDmg = RandomUtils.randomRange(attacker.getAttack());
                int randomAtkDmg = RandomUtils.randomRange(defender.getAttack());
                int inherentDef = attacker.getDefense();
                // Both rebounds subtract the attacker's own defense, including atkDmg, which is
                // rolled from the defender's attack. Both rolls are made even when no san code
                // matches.
                int defDmg = randomDefDmg - inherentDef;
                int atkDmg = randomAtkDmg - inherentDef;
                if (defDmg < 0) defDmg = 0;
                if (atkDmg < 0) atkDmg = 0;
                // san02, san04 and san05 are exclusive. Only the first matching code takes effect.
                if (otherEquip.effectCode.contains("san02")) {
                    // Trigger chance by tier: fabao02 is 10%, 04 is 20%, 06 is 30%, 08 is 40% and
                    // 10 is 60%. A code with fabao14 and none of those always triggers. Any other
                    // tier never triggers.
                    if (otherEquip.effectCode.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : otherEquip.effectCode.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : otherEquip.effectCode.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : otherEquip.effectCode.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : otherEquip.effectCode.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : otherEquip.effectCode.contains("fabao14")) {
                        actionApplier.mapHandler.damage(attacker, defDmg);
                    }
                } else if (otherEquip.effectCode.contains("san04")) {
                    if (otherEquip.effectCode.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : otherEquip.effectCode.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : otherEquip.effectCode.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : otherEquip.effectCode.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : otherEquip.effectCode.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : otherEquip.effectCode.contains("fabao14")) {
                        actionApplier.mapHandler.damage(attacker, atkDmg);
                    }
                } else if (otherEquip.effectCode.contains("san05")) {
                    if (otherEquip.effectCode.contains("fabao01"))
                        actionApplier.mapHandler.heal(player, (int)(player.getMaxHp() * 0.001));
                    else if (otherEquip.effectCode.contains("fabao02"))
                        actionApplier.mapHandler.heal(player, (int)(player.getMaxHp() * 0.002));
                    else if (otherEquip.effectCode.contains("fabao03"))
                        actionApplier.mapHandler.heal(player, (int)(player.getMaxHp() * 0.003));
                    else if (otherEquip.effectCode.contains("fabao04"))
                        actionApplier.mapHandler.heal(player, (int)(player.getMaxHp() * 0.004));
                    else if (otherEquip.effectCode.contains("fabao05"))
                        actionApplier.mapHandler.heal(player, (int)(player.getMaxHp() * 0.005));
                    else if (otherEquip.effectCode.contains("fabao06"))
                        actionApplier.mapHandler.heal(player, (int)(player.getMaxHp() * 0.007));
                }
            }
            // A miss reports no hit, no crit and zero damage, along with the counter-skill slots
            // and the opening qitagongfa result.
            return new cn.fenvolin.rpg.anheijianxia.model.AttackResult(
                    false, false, 0, defender.getStatus(),
                    true,
                    sangongfa05Skill, sangongfa05Dmg,
                    sangongfa07Skill, sangongfa07Dmg,
                    sangongfa06Skill, sangongfa06Dmg,
                    null, 0,
                    null, 0,
                    null, 0,
                    qitagongfaSkill, qitagongfaDmg,
                    null, 0);
        }

        // ── 命中分支 ──

        // 防御法宝：fang02 按防守方防御反伤；fang03 按攻击方防御追加伤害，gong04 按防守方生命回血
        if (otherEquip != null && defender.isPlayer) {
            // This branch applies when the player defends, and the else-if stops the attacker
            // branch from also running. For example, fang02 with fabao03 and 2000 defense rebounds
            // 200.
            int defCap = defender.getDefense();
            if (otherEquip.effectCode.contains("fang02")) {
                if (otherEquip.effectCode.contains("fabao01"))
                    actionApplier.mapHandler.damage(attacker, (int)(defCap * 0.03));
                else if (otherEquip.effectCode.contains("fabao02"))
                    actionApplier.mapHandler.damage(attacker, (int)(defCap * 0.06));
                else if (otherEquip.effectCode.contains("fabao03"))
                    actionApplier.mapHandler.damage(attacker, (int)(defCap * 0.1));
                else if (otherEquip.effectCode.contains("fabao04"))
                    actionApplier.mapHandler.damage(attacker, (int)(defCap * 0.15));
                else if (otherEquip.effectCode.contains("fabao05"))
                    actionApplier.mapHandler.damage(attacker, (int)(defCap * 0.2));
                else if (otherEquip.effectCode.contains("fabao06"))
                    actionApplier.mapHandler.damage(attacker, (int)(defCap * 0.3));
            }
        } else if (otherEquip != null && attacker.isPlayer) {
            // fang03 scales on the attacker's own defense. fang03 and gong04 are checked
            // independently, so both can apply.
            int atkCap = attacker.getDefense();
            if (otherEquip.effectCode.contains("fang03")) {
                if (otherEquip.effectCode.contains("fabao01"))
                    actionApplier.mapHandler.damage(defender, (int)(atkCap * 0.05));
                else if (otherEquip.effectCode.contains("fabao02"))
                    actionApplier.mapHandler.damage(defender, (int)(atkCap * 0.1));
                else if (otherEquip.effectCode.contains("fabao03"))
                    actionApplier.mapHandler.damage(defender, (int)(atkCap * 0.15));
                else if (otherEquip.effectCode.contains("fabao04"))
                    actionApplier.mapHandler.damage(defender, (int)(atkCap * 0.2));
                else if (otherEquip.effectCode.contains("fabao05"))
                    actionApplier.mapHandler.damage(defender, (int)(atkCap * 0.25));
                else if (otherEquip.effectCode.contains("fabao06"))
                    actionApplier.mapHandler.damage(defender, (int)(atkCap * 0.4));
            }
            if (otherEquip.effectCode.contains("gong04")) {
                // Based on the defender's HP before the main damage. For example, 30000 HP with
                // fabao04 heals 300.
                int hitCap = defender.getCurrentHp();
                if (otherEquip.effectCode.contains("fabao01"))
                    actionApplier.mapHandler.heal(attacker, (int)(hitCap * 0.004));
                else if (otherEquip.effectCode.contains("fabao02"))
                    actionApplier.mapHandler.heal(attacker, (int)(hitCap * 0.006));
                else if (otherEquip.effectCode.contains("fabao03"))
                    actionApplier.mapHandler.heal(attacker, (int)(hitCap * 0.008));
                else if (otherEquip.effectCode.contains("fabao04"))
                    actionApplier.mapHandler.heal(attacker, (int)(hitCap * 0.01));
                else if (otherEquip.effectCode.contains("fabao06"))
                    actionApplier.mapHandler.heal(attacker, (int)(hitCap * 0.012));
                else if (otherEquip.effectCode.contains("fabao11"))
                    actionApplier.mapHandler.heal(attacker, (int)(hitCap * 0.02));
            }
        }

        // 暴击：gong02 法宝提高暴击率
        int hitDmg = RandomUtils.randomRange(attacker.getAttack());
        boolean isCritical;
        if (canCriticalHit(attacker, defender)) {
            int offenseSkill;
            // The gong02 tier adds crit chance in percentage points. It has no effect when
            // canCriticalHit is false.
            if (otherEquip != null && attacker.isPlayer && otherEquip.effectCode.contains("gong02")) {
                if (otherEquip.effectCode.contains("fabao02")) offenseSkill = 4;
                else if (otherEquip.effectCode.contains("fabao04")) offenseSkill = 6;
                else if (otherEquip.effectCode.contains("fabao06")) offenseSkill = 8;
                else if (otherEquip.effectCode.contains("fabao08")) offenseSkill = 10;
                else if (otherEquip.effectCode.contains("fabao10")) offenseSkill = 15;
                else if (otherEquip.effectCode.contains("fabao14")) offenseSkill = 25;
                else offenseSkill = 0;
            } else {
                offenseSkill = 0;
            }
            isCritical = RandomUtils.chancePercent(attacker.getCritRate() + offenseSkill);
            if (isCritical) {
                hitDmg = (int) (hitDmg * attacker.getCritMultiplier());
            }
        } else {
            isCritical = false;
        }

        // 玩家攻击：吸血，jswugong28 / minggongfa06 降低防守方防御
        int defense = defender.getDefense();
        if (attacker.isPlayer) {
            // Life steal is the defender's current HP × lifeSteal × 0.001, taken before the main
            // damage. For example, 20000 HP with 5 heals 100.
            double lifeSteal = defender.getCurrentHp() * player.getLifeSteal();
            actionApplier.mapHandler.heal(attacker, (int) (lifeSteal * 0.001));
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong28, battleContext) > 0) {
                // The two reductions compound: the second works on the already reduced defense.
                // For example, 1000 defense with jswugong28 level 2 gives 1000 - 120 = 880, and
                // minggongfa06 level 2 then gives 880 - 88 = 792.
                defense -= (int) (defense * 0.06F
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong28, battleContext));
            }
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa06, battleContext) > 0) {
                defense -= (int) (defense * 0.05F
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa06, battleContext));
            }
        }

        // 玩家受击：fanggongfa05 / fanggongfa06 与百分比减伤
        int damage = hitDmg - defense;
        if (defender.isPlayer) {
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa05, battleContext) > 0) {
                double base = (float) damage;
                damage = (int) (base * (1.0
                        - player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa05, battleContext) * 0.07));
            }
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa06, battleContext) > 0) {
                double base = (float) damage;
                damage = (int) (base * (1.0
                        - player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa06, battleContext) * 0.05));
            }
            if (player.getDamageReductionPercent() > 0) {
                double base = (float) damage;
                damage = (int) (base * (1.0 - player.getDamageReductionPercent() * 0.01));
            }
        }
        // Clamped only after all reductions and just before applying, so a hit never passes a
        // negative amount to damage().
        if (damage < 0) damage = 0;
        actionApplier.mapHandler.damage(defender, damage);

        // 玩家攻击：minggongfa05 追加伤害，jswugong32 按伤害回血
        if (attacker.isPlayer) {
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa05, battleContext) > 0) {
                // Each level adds 0.08% of the player's max HP. The value is zeroed when effects
                // are disabled, so the result never reports damage that was not applied.
                mingguang05Dmg = (int) (player.getMaxHp() * 0.0008F
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa05, battleContext));
                if (battleContext.scene.status.effectsEnabled) {
                    actionApplier.mapHandler.damage(defender, mingguang05Dmg);
                    mingguang05Kind = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa05;
                } else {
                    mingguang05Dmg = 0;
                }
            } else {
                mingguang05Dmg = 0;
            }
            if (player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong32, battleContext) > 0) {
                // Based on the clamped damage, so it is never negative. Each level heals 3% of the
                // damage.
                int healAmount = (int) (damage * 0.03F
                        * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong32, battleContext));
                if (battleContext.scene.status.effectsEnabled) {
                    actionApplier.mapHandler.heal(player, healAmount);
                }
            }
        }
        // 玩家受击：fanggongfa03 反伤
        if (defender.isPlayer
                && player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa03, battleContext) > 0) {
            // This runs after the main damage call, so lastDamage is read after the hit has been
            // applied. The rebound is only applied and reported when effects are enabled.
            int reflectDmg = (int) (defender.lastDamage * 0.03F
                    * player.getSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa03, battleContext));
            if (battleContext.scene.status.effectsEnabled) {
                actionApplier.mapHandler.damage(attacker, reflectDmg);
                fanggongfa03Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa03;
                fanggongfa03Dmg = reflectDmg;
            }
        }

        // A player attacker records both an attack and a hit. A player defender records a hit
        // only.
        if (attacker.isPlayer) {
            actionApplier.questHandler.recordAttack(attacker, defender);
            actionApplier.questHandler.recordHit(attacker, defender);
        }
        if (defender.isPlayer) {
            actionApplier.questHandler.recordHit(attacker, defender);
        }

        // Hit effects run only on the hit path, never after a miss.
        applyHitEffects(attacker, defender);
        return new cn.fenvolin.rpg.anheijianxia.model.AttackResult(
                true, isCritical, damage, defender.getStatus(),
                true,
                null, 0,
                null, 0,
                null, 0,
                mingguang05Kind, mingguang05Dmg,
                null, 0,
                fanggongfa03Skill, fanggongfa03Dmg,
                qitagongfaSkill, qitagongfaDmg,
                null, 0);
    }
}
