/*
 * Runs the turn-based fight between the player, an optional partner and the enemy units of the
 * scene's spawn areas, and settles each blow's damage, healing, crits and skill and treasure side
 * effects. Touch input enters through onTouch, which runs partner and then player attack and skill
 * phases; each phase pays points, resolves an AttackResult, notifies combatListeners and hands off
 * to dealSplashDamage, whose onStep callback continues the flow. Enemy turns run through
 * runTurnPhase, which picks the acting unit, resolves its attack and skill, and re-enters itself
 * either directly or through a delayed Handler message. The playerTurn and active flags in the
 * scene status decide whose move a call belongs to, and every teardown path (resetBattle,
 * finishCurrentFighter, stopBattle) clears them and flushes loot bags held in pending.
 */
package cn.fenvolin.rpg.anheijianxia.battle;

import android.os.Handler;
import android.os.Message;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.BattleEvents.BattleListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CombatActionListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.battle.anim.BattleListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CombatListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.visual.ParticleKind;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.geom.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Drives a battle's turns, fighter selection and teardown, and receives step callbacks from
 * BattleEvents. The selection and target tile live in gameState.scene.status rather than in this
 * object.
 */
public final class BattleController implements BattleEvents.BattleListener {
    // ==================== 字段 ====================
    public AttackResult battleResult;
    /**
     * Notified by placeFighter on each selection change: showSelection when a unit is chosen,
     * showTarget when only a tile is set, and clearTarget when both are cleared and a previous
     * tile existed.
     */
    public final BattleListenerDispatcher selectionListeners = new BattleListenerDispatcher();
    /**
     * Receives hit, miss, skill, move and defeat notifications; the player-side and opponent-side
     * calls come from the attack and skill phases, the enemy-side ones from resolveTurn,
     * useCurrentSkill and finishAction.
     */
    public final CombatListenerDispatcher combatListeners = new CombatListenerDispatcher();
    /**
     * Tracks acting enemy units: enqueue on an attack, recordSkill on a skill. cleanUp clears and
     * restarts it each round, startBattle starts it, and the teardown paths stop it.
     */
    public final CombatActionListenerDispatcher turnListeners = new CombatActionListenerDispatcher();
    /**
     * The enemy unit whose turn runTurnPhase is running. findActingUnit keeps it while it can
     * still act on the player's tile and otherwise replaces it; resetPending, endBattle and
     * resetBattle set it back to null so the next scan starts from the first spawn area.
     */
    private BattleUnit current = null;
    /**
     * Loot bags that were already full when a unit died during an active battle. Silent teardowns
     * hand them, with sequence, to itemManager.batchMove before resetPending empties the list;
     * non-silent teardowns drop them.
     */
    private final ArrayList<LootBag> pending = new ArrayList<>();
    /**
     * Passed together with pending to itemManager.batchMove; resetPending puts it back to zero.
     */
    private int sequence = 0;
    // 为 true 时，下一次玩家方攻击会先结算一次开场功法/法宝效果，随后复位
    private boolean playerOpeningDue = false;
    /**
     * Counterpart of playerOpeningDue for blows the player receives: calculateAttack and
     * calculateRound apply the opponent list's opening effects once when the defender is the
     * player and then clear it. endBattle arms it again.
     */
    private boolean opponentOpeningDue = false;
    /**
     * Counts the attack and skill phases that have passed the pointSeed check since startBattle or
     * resetBattle; from 10 on the check is skipped. runAttackPhase and runSkillPhase both
     * increment it, so one touch can use two.
     */
    private int retries = 0;
    /**
     * Carries the delayed what=0 messages posted by scheduleNextTurn; each delivery runs one enemy
     * phase.
     */
    private final Handler handler;
    /**
     * Every health, point, experience, effect, AI, spawn, item, settings and UI call made by this
     * controller goes through this hub.
     */
    private final ServiceHub services;
    private final GameState gameState;

    /**
     * The Handler is built with its no-argument constructor, so it binds to the Looper of the
     * thread that constructs the controller, and delayed enemy phases run on that thread.
     */
    public BattleController(ServiceHub services, GameState gameState){
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Drops any other queued what=0 message first, so several scheduleNextTurn calls
                // made before delivery collapse into the single phase run below.
                removeMessages(0);
                BattleController.this.runTurnPhase();
            }
        };
        this.services = services;
        this.gameState = gameState;
    }

    /**
     * 选择下一个行动单位：可到达目标点返回1，可发动技能返回2，否则返回0
     */
    private int findActingUnit(Point point) {
        // The current unit keeps the turn while it can pay its attack or skill cost and the
        // player's tile is in its range. The scan below skips current, so once it fails here it
        // cannot be picked again, not even for a move, until current is reset.
        if (current != null && canEnter(current, point)) {
            return 1;
        }
        // Spawn areas and their units are scanned in list order and the first living unit that
        // qualifies wins, so earlier areas and earlier units get priority.
        for (SpawnArea team : gameState.scene.map.spawnAreas) {
            for (BattleUnit go : team.units) {
                // Each unit is tested for an attack or skill first and only then for a move, so a
                // unit that can do both is returned with phase 1.
                if (!go.isDead() && ((current == null || !current.equals(go)) && canEnter(go, point))) {
                    current = go;
                    return 1;
                }
                // canActivateSkill can call monsterAi.tryChase before returning true, so this test
                // may already start the unit's chase even though its result only selects phase 2.
                if (!go.isDead() && ((current == null || !current.equals(go)) && canActivateSkill(go, team, point))) {
                    current = go;
                    return 2;
                }
            }
        }
        // Nobody can act: current is left as it was and runTurnPhase ends the enemy round through
        // endRound.
        return 0;
    }

    /**
     * 计算一次攻击及其附加效果；list 为非玩家一方的技能数值，第22项为其法宝效果
     */
    private AttackResult calculateAttack(Actor attacker, Actor defender, List list){

        // Read before the null check; the player supplies every skill level and equipped treasure
        // used below, whichever side it is on.
        PlayerState player = gameState.scene.player;

        // A null fighter on either side ends the whole battle through resetBattle(true) and
        // returns the shared NONE result instead of throwing.
        if (attacker == null || defender == null) {
            this.resetBattle(true);
            return AttackResult.NONE;
        }

        // The list needs at least 23 entries, numeric text except entry 22; Float.parseFloat
        // throws NumberFormatException on anything else, and each value is truncated toward zero,
        // so "2.9" becomes 2. Note that index 1 is read before index 0.
        int wugong1Harm = (int) Float.parseFloat(list.get(1).toString());
        int jinge1Harm = (int) Float.parseFloat(list.get(0).toString());
        int jinse3Harm = (int) Float.parseFloat(list.get(2).toString());
        int jinse5Harm = (int) Float.parseFloat(list.get(3).toString());
        int day11Harm = (int) Float.parseFloat(list.get(4).toString());
        int wuse2Harm = (int) Float.parseFloat(list.get(5).toString());
        int san1Harm = (int) Float.parseFloat(list.get(6).toString());
        int san2Harm = (int) Float.parseFloat(list.get(7).toString());
        int san5Harm = (int) Float.parseFloat(list.get(8).toString());
        Float.parseFloat(list.get(9).toString());
        int jinse2Harm = (int) Float.parseFloat(list.get(10).toString());
        int gong1Harm = (int) Float.parseFloat(list.get(11).toString());
        Float.parseFloat(list.get(12).toString());
        int lian3Harm = (int) Float.parseFloat(list.get(13).toString());
        // Entry 22 is the opponent's treasure tag string; the same contains() tier tests used on
        // the player's shenyu item are run against it, so the opponent's treasure mirrors the
        // player's.
        String hujia2Harm = list.get(22).toString();

        // Each kind/amount pair below fills one slot of the returned AttackResult; a kind left
        // null means that effect did not fire on this blow.
        SkillId.SkillKind counterKind = null;
        SkillId.SkillKind drainKind = null;
        SkillId.SkillKind reflectKind = null;
        int reflectDamage = 0;
        SkillId.SkillKind bonusKind = null;
        int bonusDamage = 0;
        SkillId.SkillKind thornsKind = null;
        int thornsDamage = 0;
        SkillId.SkillKind burstKind = null;
        SkillId.SkillKind guardKind = null;
        // The player's treasure slot. When nothing is equipped it is null and every branch that
        // reads equipped.itemId is skipped by its null test.
        Item equipped = player.inventory.getEquipped(Inventory.EquipSlot.shenyu);
        int burstDamage;
        // Opening effects for the player's first blow after endBattle armed the flag. fanggongfa04
        // applies the equipment use effects with a chance of its level times 20 percent and
        // reports itself in the guard slot.
        if (this.playerOpeningDue && attacker.isPlayer) {
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, this.gameState) > 0
                    && RandomUtils.chancePercent(player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, this.gameState) * 20)) {
                this.services.battleManager.applyEquipmentUseEffects(this.gameState.scene.player);
                guardKind = SkillId.SkillKind.fanggongfa04;
            }
            // The burst needs more than 15000 current health. Example: defender max HP 200000 at
            // level 3 gives 200000 × 0.01 × 3 = 6000; with wuse2Harm 2 from the opponent list it
            // becomes 6000 × (1 − 0.14) = 5160.
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, this.gameState) > 0 && player.health.current > 15000) {
                burstDamage = (int) (float) (defender.getMaxHp() * 0.01 * player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, this.gameState));
                if (wuse2Harm > 0) {
                    burstDamage = (int) ((float) burstDamage * (1.0 - wuse2Harm * 0.07));
                }
                this.services.battleManager.removeHealth(defender, burstDamage);
                burstKind = SkillId.SkillKind.qitagongfa01;
            } else {
                burstDamage = 0;
            }
            // Heals the attacker 0.2 percent of its own max HP per level; level 5 on 100000 max HP
            // gives 1000.
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, this.gameState) > 0) {
                this.services.battleManager.addHealth(attacker, (int) (float) (attacker.getMaxHp() * 0.002 * player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, this.gameState)));
            }
            // Tier tests run from fabao01 to fabao06 and the first match wins; the tiers heal 0.2,
            // 0.4, 0.6, 0.8, 1.2 or 2 percent of the player's max HP. An id with hpzhi02 but none
            // of these tiers heals nothing.
            if (equipped != null && equipped.itemId.contains("hpzhi02")) {
                if (equipped.itemId.contains("fabao01")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.002));
                } else if (equipped.itemId.contains("fabao02")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.004));
                } else if (equipped.itemId.contains("fabao03")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.006));
                } else if (equipped.itemId.contains("fabao04")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.008));
                } else if (equipped.itemId.contains("fabao05")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.012));
                } else if (equipped.itemId.contains("fabao06")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.02));
                }
            }
            // Cleared whether or not any effect fired, which makes this block one-shot until
            // endBattle arms the flag again.
            this.playerOpeningDue = false;
        } else {
            burstKind = null;
            guardKind = null;
            burstDamage = 0;
        }
        int counterDamage;
        // Opponent opening effects, applied when the player is the one hit: day11Harm clears the
        // attacker's action points with a chance of day11Harm × 20 percent, jinse2Harm takes a
        // share of the player's max HP, and lian3Harm and an hpzhi02 tag heal the attacker.
        if (this.opponentOpeningDue && defender.isPlayer) {
            if (day11Harm > 0 && RandomUtils.chancePercent(day11Harm * 20)) {
                this.services.battleManager.clearActionPoints(attacker);
                counterKind = SkillId.SkillKind.fanggongfa04;
            }
            if (jinse2Harm > 0) {
                // Example: player max HP 100000 with jinse2Harm 2 gives 2000; fanggongfa05 level 3
                // trims it by 21 percent to 1580. When this fires, counterKind becomes
                // qitagongfa01 even if the day11Harm roll had already set it.
                counterDamage = (int) (float) (defender.getMaxHp() * 0.01 * jinse2Harm);
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, this.gameState) > 0) {
                    counterDamage = (int) ((float) counterDamage * (1.0 - player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, this.gameState) * 0.07));
                }
                this.services.battleManager.removeHealth(defender, counterDamage);
                counterKind = SkillId.SkillKind.qitagongfa01;
            } else {
                counterDamage = 0;
            }
            if (lian3Harm > 0) {
                this.services.battleManager.addHealth(attacker, (int) (float) (attacker.getMaxHp() * 0.002 * lian3Harm));
            }
            // These tier heals go to the attacker but are sized by the player's max HP, not the
            // attacker's.
            if (hujia2Harm != null && hujia2Harm.contains("hpzhi02")) {
                if (hujia2Harm.contains("fabao01")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.002));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.004));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.006));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.008));
                } else if (hujia2Harm.contains("fabao05")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.012));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.services.battleManager.addHealth(attacker, (int) (player.getMaxHp() * 0.02));
                }
            }
            this.opponentOpeningDue = false;
        } else {
            counterDamage = 0;
        }
        // minggongfa07 adds 2 points per level to the player's chance; calcHitRate itself stops at
        // 95, but this sum is only capped at 100, so level 3 on a base of 95 reaches 100.
        int hitRate = calcHitRate(attacker, defender);
        if (attacker.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, this.gameState) > 0) {
            hitRate += player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, this.gameState) * 2;
            if (hitRate > 100) {
                hitRate = 100;
            }
        }
        // A failed roll returns from inside this block, so everything after it runs only on a hit.
        if (!RandomUtils.chancePercent(hitRate)) {
            // 未命中：只结算闪避相关效果
            if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, this.gameState) > 0) {
                // The player's sangongfa05 takes 2 percent per level of a fresh roll of the
                // attacker's attack from the attacker; a roll of 5000 at level 3 deals 300. At
                // most one of these two counter branches runs.
                counterDamage = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.02F * player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, this.gameState));
                this.services.battleManager.removeHealth(attacker, counterDamage);
                counterKind = SkillId.SkillKind.sangongfa05;
            } else if (attacker.isPlayer && jinge1Harm > 0) {
                counterDamage = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.02F * jinge1Harm);
                this.services.battleManager.removeHealth(attacker, counterDamage);
                counterKind = SkillId.SkillKind.sangongfa05;
            }
            int drainAmount;
            // qitagongfa02 heals the evading player by 6 percent per level of an attacker attack
            // roll; when the player misses instead, gong1Harm heals the enemy the same way.
            if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa02, this.gameState) > 0) {
                drainAmount = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.06F * player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa02, this.gameState));
                this.services.battleManager.addHealth(defender, drainAmount);
                drainKind = SkillId.SkillKind.qitagongfa02;
            } else if (!attacker.isPlayer || gong1Harm <= 0) {
                drainAmount = 0;
            } else {
                drainAmount = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.06F * gong1Harm);
                this.services.battleManager.addHealth(defender, drainAmount);
                drainKind = SkillId.SkillKind.qitagongfa02;
            }
            int returnedAmount;
            // On success the rebound overwrites drainKind and drainAmount, so returnedAmount
            // reports either this rebound or the earlier heal. The chance is 6 percent per level,
            // and a zero roll never fires.
            if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, this.gameState) > 0) {
                int rolled = RandomUtils.randomRange(defender.getAttack());
                if (RandomUtils.chancePercent(player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, this.gameState) * 6) && rolled > 0) {
                    this.services.battleManager.removeHealth(attacker, rolled);
                    drainKind = SkillId.SkillKind.sangongfa07;
                    drainAmount = rolled;
                }
                returnedAmount = drainAmount;
            } else if (attacker.isPlayer && jinse3Harm > 0) {
                returnedAmount = RandomUtils.randomRange(defender.getAttack());
                if (RandomUtils.chancePercent(jinse3Harm * 6) && returnedAmount > 0) {
                    this.services.battleManager.removeHealth(attacker, returnedAmount);
                    drainKind = SkillId.SkillKind.sangongfa07;
                } else {
                    returnedAmount = drainAmount;
                }
            } else {
                returnedAmount = drainAmount;
            }
            // Same shape as the rebound above, but rolled from the defender's secondary attack and
            // reported in the reflect slot.
            if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, this.gameState) > 0) {
                int rolled = RandomUtils.randomRange(defender.getSecondaryAttack());
                if (RandomUtils.chancePercent(player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, this.gameState) * 6) && rolled > 0) {
                    this.services.battleManager.removeHealth(attacker, rolled);
                    reflectKind = SkillId.SkillKind.sangongfa06;
                    reflectDamage = rolled;
                }
            } else if (attacker.isPlayer && wugong1Harm > 0) {
                reflectDamage = RandomUtils.randomRange(defender.getSecondaryAttack());
                if (RandomUtils.chancePercent(wugong1Harm * 6) && reflectDamage > 0) {
                    this.services.battleManager.removeHealth(attacker, reflectDamage);
                    reflectKind = SkillId.SkillKind.sangongfa06;
                } else {
                    reflectKind = null;
                    reflectDamage = 0;
                }
            } else {
                reflectKind = null;
                reflectDamage = 0;
            }
            // Treasure reactions on a miss. Both rolls subtract the attacker's defense and are
            // floored at 0; san01 returns the attacker's own roll to it, san03 the defender's
            // roll, each with a tier chance, while san05 heals the player instead.
            if (equipped != null && defender.isPlayer) {
                int attackRoll = RandomUtils.randomRange(attacker.getAttack());
                int defenderRoll = RandomUtils.randomRange(defender.getAttack());
                int attackerDefense = attacker.getDefense();
                int attackerHarm = attackRoll - attackerDefense;
                int defenderHarm = defenderRoll - attackerDefense;
                if (attackerHarm < 0) {
                    attackerHarm = 0;
                }
                if (defenderHarm < 0) {
                    defenderHarm = 0;
                }
                if (equipped.itemId.contains("san01")) {
                    // The chained conditional picks a chance by the first matching tier: 10, 20,
                    // 30, 40 or 60 percent, fabao14 always, and false when no listed tier is in
                    // the id, so unmatched tiers do nothing.
                    if (equipped.itemId.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : equipped.itemId.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : equipped.itemId.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : equipped.itemId.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : equipped.itemId.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : equipped.itemId.contains("fabao14")) {
                        this.services.battleManager.removeHealth(attacker, attackerHarm);
                    }
                } else if (equipped.itemId.contains("san03")) {
                    if (equipped.itemId.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : equipped.itemId.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : equipped.itemId.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : equipped.itemId.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : equipped.itemId.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : equipped.itemId.contains("fabao14")) {
                        this.services.battleManager.removeHealth(attacker, defenderHarm);
                    }
                } else if (equipped.itemId.contains("san05")) {
                    // Heals the player 0.1 to 0.7 percent of max HP by tier; 200000 max HP with
                    // fabao03 heals 600.
                    if (equipped.itemId.contains("fabao01")) {
                        this.services.battleManager.addHealth(player, (int) (player.getMaxHp() * 0.001));
                    } else if (equipped.itemId.contains("fabao02")) {
                        this.services.battleManager.addHealth(player, (int) (player.getMaxHp() * 0.002));
                    } else if (equipped.itemId.contains("fabao03")) {
                        this.services.battleManager.addHealth(player, (int) (player.getMaxHp() * 0.003));
                    } else if (equipped.itemId.contains("fabao04")) {
                        this.services.battleManager.addHealth(player, (int) (player.getMaxHp() * 0.004));
                    } else if (equipped.itemId.contains("fabao05")) {
                        this.services.battleManager.addHealth(player, (int) (player.getMaxHp() * 0.005));
                    } else if (equipped.itemId.contains("fabao06")) {
                        this.services.battleManager.addHealth(player, (int) (player.getMaxHp() * 0.007));
                    }
                }
            } else if (hujia2Harm != null && !defender.isPlayer) {
                int attackRoll = RandomUtils.randomRange(attacker.getAttack());
                int defenderRoll = RandomUtils.randomRange(defender.getAttack());
                int attackerDefense = attacker.getDefense();
                int attackerHarm = attackRoll - attackerDefense;
                int defenderHarm = defenderRoll - attackerDefense;
                if (attackerHarm < 0) {
                    attackerHarm = 0;
                }
                if (defenderHarm < 0) {
                    defenderHarm = 0;
                }
                if (hujia2Harm.contains("san01")) {
                    if (hujia2Harm.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : hujia2Harm.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : hujia2Harm.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : hujia2Harm.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : hujia2Harm.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : hujia2Harm.contains("fabao14")) {
                        this.services.battleManager.removeHealth(attacker, attackerHarm);
                    }
                } else if (hujia2Harm.contains("san03")) {
                    if (hujia2Harm.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : hujia2Harm.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : hujia2Harm.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : hujia2Harm.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : hujia2Harm.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : hujia2Harm.contains("fabao14")) {
                        this.services.battleManager.removeHealth(attacker, defenderHarm);
                    }
                } else if (hujia2Harm.contains("san05") && attacker.isPlayer) {
                    if (hujia2Harm.contains("fabao01")) {
                        this.services.battleManager.addHealth(defender, (int) (defender.getMaxHp() * 0.001));
                    } else if (hujia2Harm.contains("fabao02")) {
                        this.services.battleManager.addHealth(defender, (int) (defender.getMaxHp() * 0.002));
                    } else if (hujia2Harm.contains("fabao03")) {
                        this.services.battleManager.addHealth(defender, (int) (defender.getMaxHp() * 0.003));
                    } else if (hujia2Harm.contains("fabao04")) {
                        this.services.battleManager.addHealth(defender, (int) (defender.getMaxHp() * 0.004));
                    } else if (hujia2Harm.contains("fabao05")) {
                        this.services.battleManager.addHealth(defender, (int) (defender.getMaxHp() * 0.005));
                    } else if (hujia2Harm.contains("fabao06")) {
                        this.services.battleManager.addHealth(defender, (int) (defender.getMaxHp() * 0.007));
                    }
                }
            }
            // defender.isDead() is still read here because the opening burst and the counter
            // effects above can kill without a hit.
            return new AttackResult(false, false, 0, defender.isDead(), false, counterKind, counterDamage, drainKind,
                    returnedAmount, reflectKind, reflectDamage, null, 0, null, 0, null, 0, burstKind, burstDamage,
                    guardKind, 0);
        }
        // Hit with the player defending: fang02 hurts the attacker by a share of the player's
        // defense, 3 to 30 percent by tier; defense 1000 with fabao04 deals 150.
        if (equipped != null && defender.isPlayer) {
            int defense = defender.getDefense();
            if (equipped.itemId.contains("fang02")) {
                if (equipped.itemId.contains("fabao01")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.03));
                } else if (equipped.itemId.contains("fabao02")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.06));
                } else if (equipped.itemId.contains("fabao03")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.1));
                } else if (equipped.itemId.contains("fabao04")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.15));
                } else if (equipped.itemId.contains("fabao05")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.2));
                } else if (equipped.itemId.contains("fabao06")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.3));
                }
            }
        } else if (equipped != null && attacker.isPlayer) {
            int defense = attacker.getDefense();
            // fang03 deals 5 to 40 percent of the player's own defense to the defender; defense
            // 800 with fabao05 deals 200.
            if (equipped.itemId.contains("fang03")) {
                if (equipped.itemId.contains("fabao01")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.05));
                } else if (equipped.itemId.contains("fabao02")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.1));
                } else if (equipped.itemId.contains("fabao03")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.15));
                } else if (equipped.itemId.contains("fabao04")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.2));
                } else if (equipped.itemId.contains("fabao05")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.25));
                } else if (equipped.itemId.contains("fabao06")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.4));
                }
            }
            // gong04 heals the player by a share of the defender's current HP, read before this
            // blow's main damage; 50000 HP with fabao04 heals 500.
            if (equipped.itemId.contains("gong04")) {
                int hp = defender.getHp();
                if (equipped.itemId.contains("fabao01")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.004));
                } else if (equipped.itemId.contains("fabao02")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.006));
                } else if (equipped.itemId.contains("fabao03")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.008));
                } else if (equipped.itemId.contains("fabao04")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.01));
                } else if (equipped.itemId.contains("fabao06")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.012));
                } else if (equipped.itemId.contains("fabao11")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.02));
                }
            }
        }
        // The opponent's tag string mirrors the treasure block above: when the player attacks, its
        // fang02 hurts the player by the defender's defense share; when the player defends, its
        // fang03 hurts the player and its gong04 heals the enemy.
        if (hujia2Harm != null && attacker.isPlayer) {
            int defense = defender.getDefense();
            if (hujia2Harm.contains("fang02")) {
                if (hujia2Harm.contains("fabao01")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.03));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.06));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.1));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.15));
                } else if (hujia2Harm.contains("fabao05")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.2));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.services.battleManager.removeHealth(attacker, (int) (defense * 0.3));
                }
            }
        } else if (hujia2Harm != null && defender.isPlayer) {
            int defense = attacker.getDefense();
            if (hujia2Harm.contains("fang03")) {
                if (hujia2Harm.contains("fabao01")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.05));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.1));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.15));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.2));
                } else if (hujia2Harm.contains("fabao05")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.25));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.services.battleManager.removeHealth(defender, (int) (defense * 0.4));
                }
            }
            if (hujia2Harm.contains("gong04")) {
                int hp = defender.getHp();
                if (hujia2Harm.contains("fabao01")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.004));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.006));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.008));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.01));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.012));
                } else if (hujia2Harm.contains("fabao11")) {
                    this.services.battleManager.addHealth(attacker, (int) (hp * 0.02));
                }
            }
        }
        // One roll from the attacker's attack range; a crit multiplies this roll before defense is
        // subtracted.
        int attackDamage = RandomUtils.randomRange(attacker.getAttack());
        boolean attack;
        // A crit can happen only when canCriticalHit allows it. Otherwise attack stays false.
        if (canCriticalHit(attacker, defender)) {
            int attackBonusRatio;
            // Player crit bonus points: jswugong40 gives 2 per level and a gong01 treasure adds 4
            // to 25 by tier; level 3 with fabao06 gives 6 + 8 = 14 on top of the attacker's crit
            // chance.
            if (attacker.isPlayer) {
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, this.gameState) > 0) {
                    attackBonusRatio = player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, this.gameState) * 2;
                } else {
                    attackBonusRatio = 0;
                }
                if (equipped != null && attacker.isPlayer && equipped.itemId.contains("gong01")) {
                    if (equipped.itemId.contains("fabao02")) {
                        attackBonusRatio += 4;
                    } else if (equipped.itemId.contains("fabao04")) {
                        attackBonusRatio += 6;
                    } else if (equipped.itemId.contains("fabao06")) {
                        attackBonusRatio += 8;
                    } else if (equipped.itemId.contains("fabao08")) {
                        attackBonusRatio += 10;
                    } else if (equipped.itemId.contains("fabao10")) {
                        attackBonusRatio += 15;
                    } else if (equipped.itemId.contains("fabao14")) {
                        attackBonusRatio += 25;
                    }
                }
            } else {
                // An enemy's crit bonus comes only from its own list's gong01 tag, and only when
                // it is hitting the player; otherwise the bonus is 0.
                if (defender.isPlayer && hujia2Harm != null && defender.isPlayer && hujia2Harm.contains("gong01")) {
                    if (hujia2Harm.contains("fabao02")) {
                        attackBonusRatio = 4;
                    } else if (hujia2Harm.contains("fabao04")) {
                        attackBonusRatio = 6;
                    } else if (hujia2Harm.contains("fabao06")) {
                        attackBonusRatio = 8;
                    } else if (hujia2Harm.contains("fabao08")) {
                        attackBonusRatio = 10;
                    } else if (hujia2Harm.contains("fabao10")) {
                        attackBonusRatio = 15;
                    } else if (hujia2Harm.contains("fabao14")) {
                        attackBonusRatio = 25;
                    } else {
                        attackBonusRatio = 0;
                    }
                } else {
                    attackBonusRatio = 0;
                }
            }
            // Example: crit chance 20 plus bonus 14 rolls at 34 percent; a crit turns a roll of
            // 3000 with multiplier 1.5 into 4500, truncated to int.
            attack = RandomUtils.chancePercent(attacker.getCritChance() + attackBonusRatio);
            if (attack) {
                attackDamage = (int) (attackDamage * attacker.getCritMultiplier());
            }
        } else {
            attack = false;
        }
        // minggongfa06 strips 5 percent of defense per level from the player's blows; san5Harm
        // does the same for enemy blows on the player. Defense 800 at level 2 loses 80, leaving
        // 720.
        int defense = defender.getDefense();
        if (attacker.isPlayer) {
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, this.gameState) > 0) {
                defense -= (int) (defense * 0.05F * player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, this.gameState));
            }
        } else if (defender.isPlayer && san5Harm > 0) {
            defense -= (int) (defense * 0.05F * san5Harm);
        }
        // Floored at zero here, before the percentage reductions below, which only scale it
        // further down.
        int harm = attackDamage - defense;
        if (harm < 0) {
            harm = 0;
        }
        // Player defending: the enemy first drains the player, then fanggongfa05 (7 percent per
        // level), fanggongfa06 (5 percent per level) and the weapon armor bonus (1 percent per
        // point) scale harm in turn. Harm 1000 with levels 2 and 1 and armor 10 goes 860, 817,
        // 735.
        if (defender.isPlayer) {
            // Drain is the player's current HP times the xue tier of the opponent's tag, per
            // mille; 50000 HP with a tier worth 3 heals the attacker 150.
            this.services.battleManager.addHealth(attacker, (int) (defender.getHp() * getXueBonus(hujia2Harm) * 0.001));
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, this.gameState) > 0) {
                harm = (int) ((float) harm * (1.0 - player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, this.gameState) * 0.07));
            }
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, this.gameState) > 0) {
                harm = (int) ((float) harm * (1.0 - player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, this.gameState) * 0.05));
            }
            if (player.getWeaponArmorBonus() > 0) {
                harm = (int) ((float) harm * (1.0 - player.getWeaponArmorBonus() * 0.01));
            }
        } else {
            // Otherwise the attacker gains the defender's current HP times the player's blood
            // bonus per mille, and the opponent's wuse2Harm, san1Harm and wfangfabao tier reduce
            // the harm.
            this.services.battleManager.addHealth(attacker, (int) (defender.getHp() * player.getBloodBonus() * 0.001));
            if (wuse2Harm > 0) {
                harm = (int) ((float) harm * (1.0 - wuse2Harm * 0.07));
            }
            if (san1Harm > 0) {
                harm = (int) ((float) harm * (1.0 - san1Harm * 0.05));
            }
            if (getWFangfabaoBonus(hujia2Harm) > 0) {
                harm = (int) ((float) harm * (1.0 - getWFangfabaoBonus(hujia2Harm) * 0.01));
            }
        }
        // Main damage goes in before the bonus hit and thorns, so the killed flag in the result
        // also counts those later effects.
        this.services.battleManager.removeHealth(defender, harm);
        if (attacker.isPlayer) {
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, this.gameState) > 0) {
                int handDamage = (int) (player.getMaxHp() * 0.0008F * player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, this.gameState));
                // The bonus hit is computed but only dealt and reported while the scene status has
                // effects enabled.
                if (this.gameState.scene.status.effectsEnabled) {
                    this.services.battleManager.removeHealth(defender, handDamage);
                    bonusKind = SkillId.SkillKind.minggongfa05;
                    bonusDamage = handDamage;
                }
            }
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong31, this.gameState) > 0) {
                // Heals the player 3 percent per level of the reduced harm; 2000 harm at level 2
                // heals 120. This heal is not reported in the result.
                int xixue = (int) (harm * 0.03F * player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong31, this.gameState));
                if (this.gameState.scene.status.effectsEnabled) {
                    this.services.battleManager.addHealth(player, xixue);
                }
            }
        } else if (defender.isPlayer) {
            // Enemy mirror of minggongfa05: san2Harm deals 0.08 percent per point of the
            // attacker's max HP to the player, behind the same effectsEnabled flag.
            if (san2Harm > 0) {
                int handDamage2 = (int) (attacker.getMaxHp() * 0.0008F * san2Harm);
                if (this.gameState.scene.status.effectsEnabled) {
                    this.services.battleManager.removeHealth(defender, handDamage2);
                    bonusKind = SkillId.SkillKind.minggongfa05;
                    bonusDamage = handDamage2;
                }
            }
        } else {
            bonusKind = null;
            bonusDamage = 0;
        }
        if (defender.isPlayer) {
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, this.gameState) > 0) {
                // The thorns amount comes from the defender's damageResistance at 3% per level. It
                // is dealt and reported only while effects are enabled.
                int huoshang = (int) (defender.damageResistance * 0.03F * player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, this.gameState));
                if (this.gameState.scene.status.effectsEnabled) {
                    this.services.battleManager.removeHealth(attacker, huoshang);
                    thornsKind = SkillId.SkillKind.fanggongfa03;
                    thornsDamage = huoshang;
                }
            } else {
                thornsKind = null;
                thornsDamage = 0;
            }
        } else if (attacker.isPlayer && jinse5Harm > 0) {
            // Enemy mirror of thorns: jinse5Harm hurts the attacking player by 3 percent per point
            // of the enemy's damageResistance while effects are enabled; otherwise the slot is
            // reported empty.
            thornsDamage = (int) (defender.damageResistance * 0.03F * jinse5Harm);
            if (this.gameState.scene.status.effectsEnabled) {
                this.services.battleManager.removeHealth(attacker, thornsDamage);
                thornsKind = SkillId.SkillKind.fanggongfa03;
            } else {
                thornsKind = null;
                thornsDamage = 0;
            }
        } else {
            thornsKind = null;
            thornsDamage = 0;
        }

        // Both hooks receive the raw opponent list; they run before applyHitEffects, which applies
        // the attacker's on-hit effects last.
        this.services.combatEffects.onActorStep(attacker, defender, list);
        this.services.combatEffects.onActorDamaged(attacker, defender, list);
        applyHitEffects(attacker, defender);
        // Reported damage is harm after every reduction; the bonus hit, thorns, burst and counter
        // travel in their own slots, and the drain and reflect slots are empty on a hit.
        return new AttackResult(true, attack, harm, defender.isDead(), false, counterKind, counterDamage, null, 0, null,
                0, bonusKind, bonusDamage, null, 0, thornsKind, thornsDamage, burstKind, burstDamage, guardKind, 0);
    }

    /**
     * Partner attack on a challenge or ghost target, a slimmer form of calculateAttack: only the
     * list's entries 5, 6, 11 and 22 feed the result, and no player skill or equipped treasure is
     * consulted.
     */
    private AttackResult resolveAttack(
            BattleUnit attacker, BattleUnit defender, List<?> values) {
        if (attacker == null || defender == null) {
            resetBattle(true);
            return AttackResult.NONE;
        }

        // Same list format as calculateAttack: at least 23 entries, numeric text except entry 22,
        // each truncated to int.
        int numSlowV = (int) Float.parseFloat(values.get(5).toString());
        int numWeakV = (int) Float.parseFloat(values.get(6).toString());
        int level = (int) Float.parseFloat(values.get(11).toString());
        Float.parseFloat(values.get(12).toString());

        String effValue = values.get(22).toString();

        int hitRate = calcHitRate(attacker, defender);
        boolean hit = RandomUtils.chancePercent(hitRate);
        // Every miss returns NONE. Only against a challenge or ghost target does a positive entry
        // 11 deal 6 percent per point of an attacker attack roll to the defender first; a roll of
        // 4000 with 2 deals 480.
        if (!hit) {
            MonsterType.Kind tmp = defender.getKind();
            int r = tmp == MonsterType.Kind.mtiaozhan ? 1 : 0;
            if (defender.getKind() != MonsterType.Kind.ghost && r == 0) {
                return AttackResult.NONE;
            }

            int counterDamage = 0;
            if (level > 0) {
                counterDamage = (int)(RandomUtils.randomRange(attacker.getAttack()) * 0.06f * level);
                services.battleManager.removeHealth(defender, counterDamage);
            }
            return AttackResult.NONE;
        }

        // The attacker's own crit chance is used with no bonus on this path.
        int atk = RandomUtils.randomRange(attacker.getAttack());
        boolean crit = false;
        if (canCriticalHit(attacker, defender)) {
            int critRate = attacker.getCritChance();
            crit = RandomUtils.chancePercent(critRate + 0);
            if (crit) {
                atk = (int)(atk * attacker.getCritMultiplier());
            }
        }
        int dp = defender.getDefense();
        int damage = atk - dp;
        // Damage reductions only apply against challenge and ghost enemies
        if (defender.getKind() == MonsterType.Kind.mtiaozhan || defender.getKind() == MonsterType.Kind.ghost) {
            // Example: 3000 attack against defense 1000 gives 2000; entry 5 of 2 makes it 2000 ×
            // 0.86 = 1720, entry 6 of 1 then 1634.
            if (numSlowV > 0) {
                float f = damage;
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

        // Unlike calculateAttack, the floor comes after the reductions, so a negative difference
        // scaled down still ends at 0.
        if (damage < 0) {
            damage = 0;
        }

        services.battleManager.removeHealth(defender, damage);
        // onBattleResult is this path's hook; the partner's on-hit effects follow through
        // applyHitEffects.
        services.combatEffects.onBattleResult(attacker, defender, values);
        applyHitEffects(attacker, defender);

        return new AttackResult(true, crit, damage, defender.isDead(),
                false, null, 0, null, 0, null, 0, null, 0,
                null, 0, null, 0, null, 0, null, 0);
    }

    /**
     * Hands a finished blow to the visuals. With splashLevel 0 or below the listener is called at
     * once; otherwise splashPlayer plays a red splash of result.damage at target and receives
     * listener and the int to pass back. Callers pass 0 for enemy blows and 1 for player or
     * partner blows, which onStep maps to tryEndTurn or refreshSelection.
     */
    private void dealSplashDamage(
            AttackResult result,
            Point target,
            BattleListener listener,
            int damage) {
        // Calling onStep here runs the follow-up synchronously, before the calling phase has
        // returned.
        if (services.settings.splashLevel <= 0) {
            listener.onStep(damage);
        } else {
            services.splashPlayer.spawnSplash(
                    target, ParticleKind.redSplash, result.damage, listener, damage);
        }
    }

    /**
     * Applies the attacker's on-hit effects in array order through battleManager.applyUseEffect; a
     * null array applies none. Each resolver calls it only on a hit, after its damage and hooks.
     */
    private void applyHitEffects(Actor attacker, Actor defender) {
        Effect[] effects = attacker.getOnHitEffects();
        if (effects == null) {
            return;
        }
        for (Effect eff : effects) {
            services.battleManager.applyUseEffect(attacker, defender, eff);
        }
    }

    /**
     * Decides whether a unit may take a move step toward target, by its NpcType. It first needs a
     * type other than none, enough points for its move cost and a target outside its own bounds.
     */
    private boolean canActivateSkill(BattleUnit unit, SpawnArea team, Point target) {
        MonsterType.NpcType s = unit.getNpcType();
        if (s == MonsterType.NpcType.none) {
            return false;
        }
        if (!unit.canAttack(unit.getMoveCost())) {
            return false;
        }

        // A target already inside the unit's bounds needs no approach.
        if (unit.bounds.contains(target)) {
            return false;
        }

        // protectSpawn units react only to targets inside their own spawn area.
        if (s == MonsterType.NpcType.protectSpawn) {
            return team.area.contains(target);
        }
        // helpOthers units react only within 12 tiles of the player on each axis. The only caller
        // is findActingUnit, reached from runTurnPhase right after its status.active check.
        if (s == MonsterType.NpcType.helpOthers) {
            int dx = Math.abs(unit.position.x - gameState.scene.player.position.x);
            int dy = Math.abs(unit.position.y - gameState.scene.player.position.y);
            if (dx > 12 || dy > 12) {
                return false;
            }
            if (gameState.scene.status.active) {
                services.monsterAi.tryChase(unit, team);
                return true;
            }
            // Otherwise a helpOthers unit joins only when another unit of its own team already
            // covers the target.
            Iterator<BattleUnit> iter = team.units.iterator();
            while (iter.hasNext()) {
                BattleUnit other = iter.next();
                if (other != unit && other.bounds.contains(target)) {
                    return true;
                }
            }
            return false;
        }
        // wholeMap units react wherever the target is.
        if (s == MonsterType.NpcType.wholeMap) {
            return true;
        }
        return false;
    }

  /**
   * Attack between the player or partner and an ordinary enemy, with no opponent list: only the
   * player's skills and equipped treasure apply, in the same three stages as calculateAttack
   * (opening, hit roll with miss reactions, hit).
   */
  private AttackResult resolveDirectAttack(Actor attacker, Actor defender) {
    PlayerState p = gameState.scene.player;
    if (attacker == null || defender == null) {
      resetBattle(true);
      return AttackResult.NONE;
    }

    Item yiGuan = p.inventory.getEquipped(Inventory.EquipSlot.shenyu);

    int bonus = 0;
    SkillId.SkillKind bonusKind = null;
    // Runs only once per arming: it needs playerOpeningDue set and a player attacker, and the flag is
    // cleared at the end of the block.
    if (playerOpeningDue && attacker.isPlayer) {
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, gameState) > 0 && RandomUtils.chancePercent(p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, gameState) * 20)) services.battleManager.applyEquipmentUseEffects(gameState.scene.player);
      // The burst is not reduced on this path since there is no opponent list; defender max HP
      // 50000 at level 2 deals 1000, reported in the bonus slot.
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, gameState) > 0 && p.health.current > 15000) {
        bonus = (int) ((float) (defender.getMaxHp() * 0.01 * p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, gameState)));
        services.battleManager.removeHealth(defender, bonus);
        bonusKind = SkillId.SkillKind.qitagongfa01;
      }
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, gameState) > 0) services.battleManager.addHealth(attacker, (int) ((float) (attacker.getMaxHp() * 0.002 * p.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, gameState))));
      if (yiGuan != null && yiGuan.itemId.contains("hpzhi02")) {
        if (yiGuan.itemId.contains("fabao01")) services.battleManager.addHealth(attacker, (int) (0.002 * p.getMaxHp()));
        else if (yiGuan.itemId.contains("fabao02")) services.battleManager.addHealth(attacker, (int) (0.004 * p.getMaxHp()));
        else if (yiGuan.itemId.contains("fabao03")) services.battleManager.addHealth(attacker, (int) (0.006 * p.getMaxHp()));
        else if (yiGuan.itemId.contains("fabao04")) services.battleManager.addHealth(attacker, (int) (0.008 * p.getMaxHp()));
        else if (yiGuan.itemId.contains("fabao05")) services.battleManager.addHealth(attacker, (int) (0.012 * p.getMaxHp()));
        else if (yiGuan.itemId.contains("fabao06")) services.battleManager.addHealth(attacker, (int) (0.02 * p.getMaxHp()));
      }
      playerOpeningDue = false;
    }

    // Check hit
    int hitChance = calcHitRate(attacker, defender);
    // Same hit formula and minggongfa07 bonus as calculateAttack, capped at 100.
    if (attacker.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, gameState) > 0) {
      hitChance = hitChance + p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, gameState) * 2;
      if (hitChance > 100) hitChance = 100;
    }
    boolean hit = RandomUtils.chancePercent(hitChance);

    // t1 with g2 holds the sangongfa05 counter on a miss and is reused with g1 for the
    // fanggongfa03 thorns on a hit; e1/g3 and t2/g4 hold the two rebounds, e2/g5 the minggongfa05
    // bonus.
    int t1 = 0, e1 = 0, t2 = 0, e2 = 0;
    SkillId.SkillKind g1 = null, g2 = null, g3 = null, g4 = null, g5 = null;

    if (!hit) {
      // Unlike calculateAttack, each miss reaction here is its own test, so any combination can
      // fire on one miss, and only the player's own skills are checked.
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, gameState) > 0) {
        g2 = SkillId.SkillKind.sangongfa05;
        t1 = (int) (0.02f * RandomUtils.randomRange(attacker.getAttack()) * p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, gameState));
        services.battleManager.removeHealth(attacker, t1);
      }
      // This heal is applied but not reported in the result.
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa02, gameState) > 0) {
        int hpDmg = (int) (0.06f * RandomUtils.randomRange(attacker.getAttack()) * p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa02, gameState));
        services.battleManager.addHealth(defender, hpDmg);
      }
      // Rebound from the player's attack roll at 6 percent per level; level 4 gives a 24 percent
      // chance.
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, gameState) > 0) {
        int dmg = RandomUtils.randomRange(defender.getAttack());
        int chance = p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, gameState) * 6;
        if (RandomUtils.chancePercent(chance) && dmg > 0) {
          services.battleManager.removeHealth(attacker, dmg);
          g3 = SkillId.SkillKind.sangongfa07;
          e1 = dmg;
        }
      }
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, gameState) > 0) {
        int dmg = RandomUtils.randomRange(defender.getSecondaryAttack());
        int chance = p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, gameState) * 6;
        if (RandomUtils.chancePercent(chance) && dmg > 0) {
          services.battleManager.removeHealth(attacker, dmg);
          g4 = SkillId.SkillKind.sangongfa06;
          t2 = dmg;
        }
      }
      // Treasure reactions match calculateAttack's miss block: both rolls minus the attacker's
      // defense, floored at 0, san01 and san03 by tier chance, san05 heals the player.
      if (yiGuan != null && defender.isPlayer) {
        int randomDmg = RandomUtils.randomRange(attacker.getAttack());
        int fightDmg = RandomUtils.randomRange(defender.getAttack());
        int def = attacker.getDefense();
        int dmgFromRand = randomDmg - def;
        int dmgFromFight = fightDmg - def;
        if (dmgFromRand < 0) dmgFromRand = 0;
        if (dmgFromFight < 0) dmgFromFight = 0;
        if (yiGuan.itemId.contains("san01")) {
          // prob stays false when no listed tier is in the id, so nothing is dealt.
          boolean prob = false;
          if (yiGuan.itemId.contains("fabao02")) prob = RandomUtils.chancePercent(10);
          else if (yiGuan.itemId.contains("fabao04")) prob = RandomUtils.chancePercent(20);
          else if (yiGuan.itemId.contains("fabao06")) prob = RandomUtils.chancePercent(30);
          else if (yiGuan.itemId.contains("fabao08")) prob = RandomUtils.chancePercent(40);
          else if (yiGuan.itemId.contains("fabao10")) prob = RandomUtils.chancePercent(60);
          else if (yiGuan.itemId.contains("fabao14")) prob = true;
          if (prob) services.battleManager.removeHealth(attacker, dmgFromRand);
        } else if (yiGuan.itemId.contains("san03")) {
          boolean prob = false;
          if (yiGuan.itemId.contains("fabao02")) prob = RandomUtils.chancePercent(10);
          else if (yiGuan.itemId.contains("fabao04")) prob = RandomUtils.chancePercent(20);
          else if (yiGuan.itemId.contains("fabao06")) prob = RandomUtils.chancePercent(30);
          else if (yiGuan.itemId.contains("fabao08")) prob = RandomUtils.chancePercent(40);
          else if (yiGuan.itemId.contains("fabao10")) prob = RandomUtils.chancePercent(60);
          else if (yiGuan.itemId.contains("fabao14")) prob = true;
          if (prob) services.battleManager.removeHealth(attacker, dmgFromFight);
        } else if (yiGuan.itemId.contains("san05")) {
          if (yiGuan.itemId.contains("fabao01")) services.battleManager.addHealth(p, (int) (0.001 * p.getMaxHp()));
          else if (yiGuan.itemId.contains("fabao02")) services.battleManager.addHealth(p, (int) (0.002 * p.getMaxHp()));
          else if (yiGuan.itemId.contains("fabao03")) services.battleManager.addHealth(p, (int) (0.003 * p.getMaxHp()));
          else if (yiGuan.itemId.contains("fabao04")) services.battleManager.addHealth(p, (int) (0.004 * p.getMaxHp()));
          else if (yiGuan.itemId.contains("fabao05")) services.battleManager.addHealth(p, (int) (0.005 * p.getMaxHp()));
          else if (yiGuan.itemId.contains("fabao06")) services.battleManager.addHealth(p, (int) (0.007 * p.getMaxHp()));
        }
      }
      // Miss slots: the opening burst, the sangongfa07 and sangongfa06 rebounds, and the
      // sangongfa05 counter; a fanggongfa04 opening is not reported on this path.
      return new AttackResult(false, false, 0, defender.isDead(), false,
          bonusKind, bonus, g3, e1, g4, t2, null, 0, null, 0, null, 0, g2, t1, null, 0);
    }

    // Item effects on a successful hit
    if (yiGuan != null && defender.isPlayer) {
      // fang02 hurts the attacker by a share of the player's defense; defense 1200 with fabao02
      // deals 72.
      int def = defender.getDefense();
      if (yiGuan.itemId.contains("fang02")) {
        if (yiGuan.itemId.contains("fabao01")) services.battleManager.removeHealth(attacker, (int) (0.03 * def));
        else if (yiGuan.itemId.contains("fabao02")) services.battleManager.removeHealth(attacker, (int) (0.06 * def));
        else if (yiGuan.itemId.contains("fabao03")) services.battleManager.removeHealth(attacker, (int) (0.1 * def));
        else if (yiGuan.itemId.contains("fabao04")) services.battleManager.removeHealth(attacker, (int) (0.15 * def));
        else if (yiGuan.itemId.contains("fabao05")) services.battleManager.removeHealth(attacker, (int) (0.2 * def));
        else if (yiGuan.itemId.contains("fabao06")) services.battleManager.removeHealth(attacker, (int) (0.3 * def));
      }
    } else if (yiGuan != null && attacker.isPlayer) {
      // This is the attacking player's defense. fang03 deals a share of it to the defender. gong04
      // instead scales with the defender's HP.
      int def = attacker.getDefense();
      // gong04 is checked first and fang03 only in its else branch, so an id matching both gets
      // only the heal here, unlike calculateAttack.
      if (yiGuan.itemId.contains("gong04")) {
        int hp = defender.getHp();
        if (yiGuan.itemId.contains("fabao01")) services.battleManager.addHealth(attacker, (int) (0.004 * hp));
        else if (yiGuan.itemId.contains("fabao02")) services.battleManager.addHealth(attacker, (int) (0.006 * hp));
        else if (yiGuan.itemId.contains("fabao03")) services.battleManager.addHealth(attacker, (int) (0.008 * hp));
        else if (yiGuan.itemId.contains("fabao04")) services.battleManager.addHealth(attacker, (int) (0.01 * hp));
        else if (yiGuan.itemId.contains("fabao06")) services.battleManager.addHealth(attacker, (int) (0.012 * hp));
        else if (yiGuan.itemId.contains("fabao11")) services.battleManager.addHealth(attacker, (int) (0.02 * hp));
      } else if (yiGuan.itemId.contains("fang03")) {
        if (yiGuan.itemId.contains("fabao01")) services.battleManager.removeHealth(defender, (int) (0.05 * def));
        else if (yiGuan.itemId.contains("fabao02")) services.battleManager.removeHealth(defender, (int) (0.1 * def));
        else if (yiGuan.itemId.contains("fabao03")) services.battleManager.removeHealth(defender, (int) (0.15 * def));
        else if (yiGuan.itemId.contains("fabao04")) services.battleManager.removeHealth(defender, (int) (0.2 * def));
        else if (yiGuan.itemId.contains("fabao05")) services.battleManager.removeHealth(defender, (int) (0.25 * def));
        else if (yiGuan.itemId.contains("fabao06")) services.battleManager.removeHealth(defender, (int) (0.4 * def));
      }
    }

    // Calculate damage
    int atkRoll = RandomUtils.randomRange(attacker.getAttack());
    boolean crit = false;
    // Only the player gets a crit bonus here: jswugong40 at 2 per level plus a gong01 treasure
    // tier.
    if (canCriticalHit(attacker, defender)) {
      int atkBonus = 0;
      if (attacker.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, gameState) > 0) {
        atkBonus = 2 * p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, gameState);
      }
      if (yiGuan != null && attacker.isPlayer && yiGuan.itemId.contains("gong01")) {
        if (yiGuan.itemId.contains("fabao02")) atkBonus += 4;
        else if (yiGuan.itemId.contains("fabao04")) atkBonus += 6;
        else if (yiGuan.itemId.contains("fabao06")) atkBonus += 8;
        else if (yiGuan.itemId.contains("fabao08")) atkBonus += 10;
        else if (yiGuan.itemId.contains("fabao10")) atkBonus += 15;
        else if (yiGuan.itemId.contains("fabao14")) atkBonus += 25;
      }
      crit = RandomUtils.chancePercent(attacker.getCritChance() + atkBonus);
      if (crit) atkRoll = (int) (atkRoll * attacker.getCritMultiplier());
    }
    int defense = defender.getDefense();
    if (attacker.isPlayer) {
      // HP 200 with blood bonus 50 gives 10000 × 0.001 = 10.
      double stolen = defender.getHp() * p.getBloodBonus();
      services.battleManager.addHealth(attacker, (int) (stolen * 0.001));
      // minggongfa06 is the only defense reduction on this path, 5 percent per level.
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, gameState) > 0)
        defense = defense - (int) (defense * 0.05f * p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, gameState));
    }
    // The floor is applied once, after the reductions, so a negative difference still ends at 0.
    int damage = atkRoll - defense;
    // Player defending: fanggongfa05, fanggongfa06 and the weapon armor bonus scale the damage in
    // that order, as in calculateAttack, but no enemy drain comes first.
    if (defender.isPlayer) {
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) > 0) damage = (int) ((float) damage * (1.0 - p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) * 0.07));
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, gameState) > 0) damage = (int) ((float) damage * (1.0 - p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, gameState) * 0.05));
      if (p.getWeaponArmorBonus() > 0) damage = (int) ((float) damage * (1.0 - p.getWeaponArmorBonus() * 0.01));
    }
    if (damage < 0) damage = 0;
    services.battleManager.removeHealth(defender, damage);
    if (attacker.isPlayer) {
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, gameState) > 0) {
        int absorbed = (int) (0.0008f * p.getMaxHp() * p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, gameState));
        // On this path the bonus hit, the heal and the thorns are gated on status.active rather
        // than effectsEnabled.
        if (gameState.scene.status.active) {
          services.battleManager.removeHealth(defender, absorbed);
          g5 = SkillId.SkillKind.minggongfa05;
          e2 = absorbed;
        }
      }
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong31, gameState) > 0) {
        // 3 percent per level of the final damage; 1500 damage at level 2 heals 90. Not reported.
        int retaliate = (int) (0.03f * damage * p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong31, gameState));
        if (gameState.scene.status.active)
          services.battleManager.addHealth(p, retaliate);
      }
    }
    if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, gameState) > 0) {
      // Thorns from the player's damageResistance at 3 percent per level; 2000 at level 2 deals
      // 120, reported in the g1/t1 slot.
      int reflect = (int) (0.03f * defender.damageResistance * p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, gameState));
      if (gameState.scene.status.active) {
        services.battleManager.removeHealth(attacker, reflect);
        g1 = SkillId.SkillKind.fanggongfa03;
        t1 = reflect;
      }
    }

    // The player attacking triggers both enter and exit hooks, the player defending only exit, and
    // a blow where neither side is the player triggers neither.
    if (attacker.isPlayer) {
      services.combatEffects.onActorEnter(attacker, defender);
      services.combatEffects.onActorExit(attacker, defender);
    }
    if (defender.isPlayer) {
      services.combatEffects.onActorExit(attacker, defender);
    }
    applyHitEffects(attacker, defender);
    // Hit slots: the opening burst, the minggongfa05 bonus and the fanggongfa03 thorns.
    return new AttackResult(true, crit, damage, defender.isDead(), false,
        bonusKind, bonus, null, 0, null, 0, g5, e2, null, 0, g1, t1, null, 0, null, 0);
  }

/**
 * Battle-side logic that turns one attacker/defender pair into a resolved blow. The playerOpeningDue and
 * opponentOpeningDue flags are one-shot: each is cleared by the first calculateRound call that consumes
 * it.
 */
    // Resolves one blow between two actors from their skills, the equipped treasure tags
    // and the opponent's value list; returns the outcome shown by the battle screen.
    private AttackResult calculateRound(Actor attacker, Actor defender,
                                         List line) {
        // The whole body runs only when both actors are non-null; otherwise the tail ends the
        // battle. The line uses the same format as calculateAttack's list.
        PlayerState player = gameState.scene.player;
        if (attacker != null && defender != null) {
            // Entries map as in calculateAttack but feed different skills in places: entry 9 adds
            // to the enemy's hit chance, 12 is a drain level, 13 a heal level and 22 the treasure
            // tags.
            int jin = (int) Float.parseFloat(line.get(1).toString());
            int qi = (int) Float.parseFloat(line.get(0).toString());
            int chang = (int) Float.parseFloat(line.get(2).toString());
            int an = (int) Float.parseFloat(line.get(3).toString());
            int du = (int) Float.parseFloat(line.get(4).toString());
            int yin = (int) Float.parseFloat(line.get(5).toString());
            int yang = (int) Float.parseFloat(line.get(6).toString());
            int hun = (int) Float.parseFloat(line.get(7).toString());
            int shou = (int) Float.parseFloat(line.get(8).toString());
            int hitBonus = (int) Float.parseFloat(line.get(9).toString());
            int xian = (int) Float.parseFloat(line.get(10).toString());
            Float.parseFloat(line.get(11).toString());
            int hefa = (int) Float.parseFloat(line.get(12).toString());
            int hehun = (int) Float.parseFloat(line.get(13).toString());
            String hetags = line.get(22).toString();
            SkillId.SkillKind ownSkill = null;
            SkillId.SkillKind drainSkill = null;
            SkillId.SkillKind curseSkill = null;
            int curseValue = 0;
            SkillId.SkillKind lifeSkill = null;
            int lifeValue = 0;
            SkillId.SkillKind thornSkill = null;
            SkillId.SkillKind counterSkill = null;
            SkillId.SkillKind stunSkill = null;
            Item shenyu = player.inventory.getEquipped(Inventory.EquipSlot.shenyu);
            int ownSkillValue;
            // Runs at most once per setting of playerOpeningDue, because the flag is cleared at the end of
            // this block. Both fanggongfa04 and qitagongfa01 can write ownSkill, and the later one
            // wins in the result.
            if (playerOpeningDue && attacker.isPlayer) {
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, gameState) > 0
                        && RandomUtils.chancePercent(player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, gameState) * 20)) {
                    services.battleManager.applyEquipmentUseEffects(gameState.scene.player);
                    ownSkill = SkillId.SkillKind.fanggongfa04;
                }

                if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, gameState) > 0 && player.health.current > 15000) {
                    ownSkillValue = (int) (float) (defender.getMaxHp() * 0.01
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, gameState));
                    // yin, the opponent's entry 5, trims the burst by 7 percent per point; 5000
                    // with yin 1 becomes 4650.
                    if (yin > 0) {
                        ownSkillValue = (int) ((float) ownSkillValue * (1.0 - yin * 0.07));
                    }
                    services.battleManager.removeHealth(defender, ownSkillValue);
                    ownSkill = SkillId.SkillKind.qitagongfa01;
                } else {
                    ownSkillValue = 0;
                }

                if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, gameState) > 0) {
                    int hp = (int) (float) (attacker.getMaxHp() * 0.002
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, gameState));
                    services.battleManager.addHealth(attacker, hp);
                }

                // Same hpzhi02 tier heals as calculateAttack; the first matching tier wins.
                if (shenyu != null && shenyu.itemId.contains("hpzhi02")) {
                    if (shenyu.itemId.contains("fabao01")) {
                        int hp = (int) (player.getMaxHp() * 0.002);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (shenyu.itemId.contains("fabao02")) {
                        int hp = (int) (player.getMaxHp() * 0.004);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (shenyu.itemId.contains("fabao03")) {
                        int hp = (int) (player.getMaxHp() * 0.006);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (shenyu.itemId.contains("fabao04")) {
                        int hp = (int) (player.getMaxHp() * 0.008);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (shenyu.itemId.contains("fabao05")) {
                        int hp = (int) (player.getMaxHp() * 0.012);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (shenyu.itemId.contains("fabao06")) {
                        int hp = (int) (player.getMaxHp() * 0.02);
                        services.battleManager.addHealth(attacker, hp);
                    }
                }
                playerOpeningDue = false;
            } else {
                ownSkillValue = 0;
            }
            int counterValue;
            // One-shot like playerOpeningDue: opponentOpeningDue is cleared at the end of this block, so these
            // effects fire on one call only.
            if (opponentOpeningDue && defender.isPlayer) {
                // du gives a du × 20 percent chance to clear the attacker's action points; it is
                // reported in its own stun slot, apart from the counter slot, unlike
                // calculateAttack where both share one.
                if (du > 0 && RandomUtils.chancePercent(du * 20)) {
                    services.battleManager.clearActionPoints(attacker);
                    stunSkill = SkillId.SkillKind.fanggongfa04;
                }

                if (xian > 0) {
                    // Player max HP 80000 with xian 3 takes 2400; fanggongfa05 level 1 trims it by
                    // 7 percent to 2232.
                    counterValue = (int) (float) (defender.getMaxHp() * 0.01 * xian);
                    if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) > 0) {
                        counterValue = (int) ((float) counterValue * (1.0
                                - player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) * 0.07));
                    }
                    services.battleManager.removeHealth(defender, counterValue);
                    counterSkill = SkillId.SkillKind.qitagongfa01;
                } else {
                    counterValue = 0;
                }

                if (hehun > 0) {
                    int hp = (int) (float) (attacker.getMaxHp() * 0.002 * hehun);
                    services.battleManager.addHealth(attacker, hp);
                }

                // These heals go to the attacker but are sized by the player's max HP.
                if (hetags != null && hetags.contains("hpzhi02")) {
                    if (hetags.contains("fabao01")) {
                        int hp = (int) (player.getMaxHp() * 0.002);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (hetags.contains("fabao02")) {
                        int hp = (int) (player.getMaxHp() * 0.004);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (hetags.contains("fabao03")) {
                        int hp = (int) (player.getMaxHp() * 0.006);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (hetags.contains("fabao04")) {
                        int hp = (int) (player.getMaxHp() * 0.008);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (hetags.contains("fabao05")) {
                        int hp = (int) (player.getMaxHp() * 0.012);
                        services.battleManager.addHealth(attacker, hp);
                    } else if (hetags.contains("fabao06")) {
                        int hp = (int) (player.getMaxHp() * 0.02);
                        services.battleManager.addHealth(attacker, hp);
                    }
                }
                opponentOpeningDue = false;
            } else {
                counterSkill = null;
                stunSkill = null;
                counterValue = 0;
            }

            //命中计算
            int hit = calcSecondaryHitRate(attacker, defender);
            // Hit uses the secondary curve. The player adds minggongfa07 at 2 per level, an enemy
            // adds hitBonus (entry 9) at 2 per point, and either sum is capped at 100.
            if (attacker.isPlayer)
            {
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, gameState) > 0) {
                    hit += player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, gameState) * 2;
                    if (hit > 100)
                    {
                        hit = 100;
                    }
                }
            }
            else if (hitBonus > 0)
            {
                hit += hitBonus * 2;
                if (hit > 100)
                {
                    hit = 100;
                }
            }
            // Miss reactions mirror calculateAttack, with qitagongfa03 as the heal skill and the
            // two rebounds drawing from swapped attack pools.
            if (!RandomUtils.chancePercent(hit)) {
                if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, gameState) > 0)
                {
                    float base = RandomUtils.randomRange(attacker.getAttack()) * 0.02F;
                    // qi is overwritten with the player's level only inside this branch; the else
                    // branch uses the opponent's entry 0. A roll of 3000 at level 2 deals 120.
                    qi = player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, gameState);
                    ownSkillValue = (int) (base * qi);
                    services.battleManager.removeHealth(attacker, ownSkillValue);
                    ownSkill = SkillId.SkillKind.sangongfa05;
                }
                else if (attacker.isPlayer && qi > 0)
                {
                    float base = RandomUtils.randomRange(attacker.getAttack()) * 0.02F;
                    ownSkillValue = (int) (base * qi);
                    services.battleManager.removeHealth(attacker, ownSkillValue);
                    ownSkill = SkillId.SkillKind.sangongfa05;
                }
                // 扣体
                int drainValue;
                // The player's qitagongfa03 heals the player; when the player misses instead, hefa
                // heals the enemy. Both use 6 percent per level of an attacker attack roll.
                if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa03, gameState) > 0)
                {
                    drainValue = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.06F
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa03, gameState));
                    services.battleManager.addHealth(defender, drainValue);
                    drainSkill = SkillId.SkillKind.qitagongfa03;
                }
                else if (!attacker.isPlayer || hefa <= 0)
                {
                    drainValue = 0;
                }
                else
                {
                    drainValue = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.06F * hefa);
                    services.battleManager.addHealth(defender, drainValue);
                    drainSkill = SkillId.SkillKind.qitagongfa03;
                }
                //反弹
                int drainResult;
                // Rebound from the player's secondary attack at 6 percent per level; on success
                // drainSkill and drainValue are overwritten, so drainResult reports either this
                // rebound or the heal.
                if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, gameState) > 0) {
                    int reflected = RandomUtils.randomRange(defender.getSecondaryAttack());
                    if (RandomUtils.chancePercent(player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, gameState) * 6)
                            && reflected > 0) {
                        services.battleManager.removeHealth(attacker, reflected);
                        drainSkill = SkillId.SkillKind.sangongfa07;
                        drainValue = reflected;
                    }
                    drainResult = drainValue;
                }
                else if (attacker.isPlayer && chang > 0)
                {
                    drainResult = RandomUtils.randomRange(defender.getSecondaryAttack());
                    if (RandomUtils.chancePercent(chang * 6)
                            && drainResult > 0) {
                        services.battleManager.removeHealth(attacker, drainResult);
                        drainSkill = SkillId.SkillKind.sangongfa07;
                    } else {
                        drainResult = drainValue;
                    }
                }
                else
                {
                    drainResult = drainValue;
                }
                //咒法
                if (defender.isPlayer && player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, gameState) > 0) {
                    // The curse rolls from the player's primary attack; jin supplies the mirror
                    // chance when the player misses.
                    int cursed = RandomUtils.randomRange(defender.getAttack());
                    if (RandomUtils.chancePercent(player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, gameState) * 6)
                            && cursed > 0) {
                        services.battleManager.removeHealth(attacker, cursed);
                        curseSkill = SkillId.SkillKind.sangongfa06;
                        curseValue = cursed;
                    }
                }
                else if (attacker.isPlayer && jin > 0)
                {
                    curseValue = RandomUtils.randomRange(defender.getAttack());
                    if (RandomUtils.chancePercent(jin * 6)
                            && curseValue > 0) {
                        services.battleManager.removeHealth(attacker, curseValue);
                        curseSkill = SkillId.SkillKind.sangongfa06;
                    } else {
                        curseSkill = null;
                        curseValue = 0;
                    }
                }
                else
                {
                    curseSkill = null;
                    curseValue = 0;
                }
                // 伤害法宝加成
                if (shenyu != null && defender.isPlayer) {
                    // Same rolls and tier chances as calculateAttack's miss treasure block, but
                    // the tags tested here are san02 and san04 rather than san01 and san03.
                    int shenyuAs = RandomUtils.randomRange(attacker.getAttack());
                    int shenyuShh = RandomUtils.randomRange(defender.getAttack());
                    int defDmg = attacker.getDefense();
                    int shenyuXh = shenyuAs - defDmg;
                    int shenyuXx = shenyuShh - defDmg;
                    if (shenyuXh < 0)
                        shenyuXh = 0;
                    if (shenyuXx < 0)
                        shenyuXx = 0;
                    if (shenyu.itemId.contains("san02")) {

                        if (shenyu.itemId.contains("fabao02")) {
                            if (RandomUtils.chancePercent(10)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (shenyu.itemId.contains("fabao04")) {
                            if (RandomUtils.chancePercent(20)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (shenyu.itemId.contains("fabao06")) {
                            if (RandomUtils.chancePercent(30)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (shenyu.itemId.contains("fabao08")) {
                            if (RandomUtils.chancePercent(40)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (shenyu.itemId.contains("fabao10")) {
                            if (RandomUtils.chancePercent(60)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (shenyu.itemId.contains("fabao14")) {
                            services.battleManager.removeHealth(attacker, shenyuXh);
                        }
                    } else if (shenyu.itemId.contains("san04")) {

                        if (shenyu.itemId.contains("fabao02")) {
                            if (RandomUtils.chancePercent(10)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (shenyu.itemId.contains("fabao04")) {
                            if (RandomUtils.chancePercent(20)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (shenyu.itemId.contains("fabao06")) {
                            if (RandomUtils.chancePercent(30)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (shenyu.itemId.contains("fabao08")) {
                            if (RandomUtils.chancePercent(40)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (shenyu.itemId.contains("fabao10")) {
                            if (RandomUtils.chancePercent(60)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (shenyu.itemId.contains("fabao14")) {
                            services.battleManager.removeHealth(attacker, shenyuXx);
                        }
                    } else if (shenyu.itemId.contains("san05")) {
                        int sh;
                        if (shenyu.itemId.contains("fabao01")) {
                            sh = (int) (player.getMaxHp() * 0.001);
                            services.battleManager.addHealth(player, sh);

                        } else if (shenyu.itemId.contains("fabao02")) {
                            sh = (int) (player.getMaxHp() * 0.002);
                            services.battleManager.addHealth(player, sh);

                        } else if (shenyu.itemId.contains("fabao03")) {
                            sh = (int) (player.getMaxHp() * 0.003);
                            services.battleManager.addHealth(player, sh);

                        } else if (shenyu.itemId.contains("fabao04")) {
                            sh = (int) (player.getMaxHp() * 0.004);
                            services.battleManager.addHealth(player, sh);

                        } else if (shenyu.itemId.contains("fabao05")) {
                            sh = (int) (player.getMaxHp() * 0.005);
                            services.battleManager.addHealth(player, sh);

                        } else if (shenyu.itemId.contains("fabao06")) {
                            sh = (int) (player.getMaxHp() * 0.007);
                            services.battleManager.addHealth(player, sh);

                        }
                    }
                } else if (hetags != null && !defender.isPlayer) {
                    int shenyuAs = RandomUtils.randomRange(attacker.getAttack());
                    int shenyuShh = RandomUtils.randomRange(defender.getAttack());
                    int defDmg = attacker.getDefense();
                    int shenyuXh = shenyuAs - defDmg;
                    int shenyuXx = shenyuShh - defDmg;
                    if (shenyuXh < 0)
                        shenyuXh = 0;
                    if (shenyuXx < 0)
                        shenyuXx = 0;
                    if (hetags.contains("san02")) {

                        if (hetags.contains("fabao02")) {
                            if (RandomUtils.chancePercent(10)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao04")) {
                            if (RandomUtils.chancePercent(20)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao06")) {
                            if (RandomUtils.chancePercent(30)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao08")) {
                            if (RandomUtils.chancePercent(40)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao10")) {
                            if (RandomUtils.chancePercent(60)) {
                                services.battleManager.removeHealth(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao14")) {
                            services.battleManager.removeHealth(attacker, shenyuXh);
                        }
                    } else if (hetags.contains("san04")) {

                        if (hetags.contains("fabao02")) {
                            if (RandomUtils.chancePercent(10)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao04")) {
                            if (RandomUtils.chancePercent(20)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao06")) {
                            if (RandomUtils.chancePercent(30)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao08")) {
                            if (RandomUtils.chancePercent(40)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao10")) {
                            if (RandomUtils.chancePercent(60)) {
                                services.battleManager.removeHealth(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao14")) {
                            services.battleManager.removeHealth(attacker, shenyuXx);
                        }
                    } else if (hetags.contains("san05") && attacker.isPlayer) {
                        int sh;
                        if (hetags.contains("fabao01")) {
                            sh = (int) (defender.getMaxHp() * 0.001);
                            services.battleManager.addHealth(defender, sh);

                        } else if (hetags.contains("fabao02")) {
                            sh = (int) (defender.getMaxHp() * 0.002);
                            services.battleManager.addHealth(defender, sh);

                        } else if (hetags.contains("fabao03")) {
                            sh = (int) (defender.getMaxHp() * 0.003);
                            services.battleManager.addHealth(defender, sh);

                        } else if (hetags.contains("fabao04")) {
                            sh = (int) (defender.getMaxHp() * 0.004);
                            services.battleManager.addHealth(defender, sh);

                        } else if (hetags.contains("fabao05")) {
                            sh = (int) (defender.getMaxHp() * 0.005);
                            services.battleManager.addHealth(defender, sh);

                        } else if (hetags.contains("fabao06")) {
                            sh = (int) (defender.getMaxHp() * 0.007);
                            services.battleManager.addHealth(defender, sh);

                        }
                    }
                }

                // The opening burst travels in the ownSkill slot and is overwritten by a
                // sangongfa05 counter; the opponent's opening damage and stun keep their own
                // slots.
                return new AttackResult(false, false, 0, defender.isDead(), true,
                        ownSkill, ownSkillValue, drainSkill, drainResult, curseSkill, curseValue,
                        null, 0, null, 0, null, 0, counterSkill, counterValue, stunSkill, 0);
            }

            //防御法宝加成
            if (shenyu != null && defender.isPlayer) {
                // Same fang02, fang03 and gong04 tiers as calculateAttack; fang03 and gong04 are
                // tested independently here, so both can apply.
                int shenyuAs = defender.getDefense();
                if (shenyu.itemId.contains("fang02")) {
                    int sh;
                    if (shenyu.itemId.contains("fabao01")) {
                        sh = (int) (shenyuAs * 0.03);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (shenyu.itemId.contains("fabao02")) {
                        sh = (int) (shenyuAs * 0.06);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (shenyu.itemId.contains("fabao03")) {
                        sh = (int) (shenyuAs * 0.1);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (shenyu.itemId.contains("fabao04")) {
                        sh = (int) (shenyuAs * 0.15);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (shenyu.itemId.contains("fabao05")) {
                        sh = (int) (shenyuAs * 0.2);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (shenyu.itemId.contains("fabao06")) {
                        sh = (int) (shenyuAs * 0.3);
                        services.battleManager.removeHealth(attacker, sh);
                    }
                }
            } else if (shenyu != null && attacker.isPlayer) {
                int shenyuAs = attacker.getDefense();
                if (shenyu.itemId.contains("fang03")) {
                    int sh;
                    if (shenyu.itemId.contains("fabao01")) {
                        sh = (int) (shenyuAs * 0.05);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (shenyu.itemId.contains("fabao02")) {
                        sh = (int) (shenyuAs * 0.1);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (shenyu.itemId.contains("fabao03")) {
                        sh = (int) (shenyuAs * 0.15);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (shenyu.itemId.contains("fabao04")) {
                        sh = (int) (shenyuAs * 0.2);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (shenyu.itemId.contains("fabao05")) {
                        sh = (int) (shenyuAs * 0.25);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (shenyu.itemId.contains("fabao06")) {
                        sh = (int) (shenyuAs * 0.4);
                        services.battleManager.removeHealth(defender, sh);
                    }
                }

                if (shenyu.itemId.contains("gong04")) {
                    int maxhp = defender.getHp();
                    if (shenyu.itemId.contains("fabao01")) {
                        int sh = (int) (maxhp * 0.004);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (shenyu.itemId.contains("fabao02")) {
                        int sh = (int) (maxhp * 0.006);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (shenyu.itemId.contains("fabao03")) {
                        int sh = (int) (maxhp * 0.008);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (shenyu.itemId.contains("fabao04")) {
                        int sh = (int) (maxhp * 0.01);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (shenyu.itemId.contains("fabao06")) {
                        int sh = (int) (maxhp * 0.012);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (shenyu.itemId.contains("fabao11")) {
                        int sh = (int) (maxhp * 0.02);
                        services.battleManager.addHealth(attacker, sh);

                    }
                }
            }

            // The opponent's tags mirror the block above, hurting the player whether the player
            // attacks or defends.
            if (hetags != null && attacker.isPlayer) {
                int defDmg = defender.getDefense();
                if (hetags.contains("fang02")) {
                    int sh;
                    if (hetags.contains("fabao01")) {
                        sh = (int) (defDmg * 0.03);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (hetags.contains("fabao02")) {
                        sh = (int) (defDmg * 0.06);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (hetags.contains("fabao03")) {
                        sh = (int) (defDmg * 0.1);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (hetags.contains("fabao04")) {
                        sh = (int) (defDmg * 0.15);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (hetags.contains("fabao05")) {
                        sh = (int) (defDmg * 0.2);
                        services.battleManager.removeHealth(attacker, sh);
                    } else if (hetags.contains("fabao06")) {
                        sh = (int) (defDmg * 0.3);
                        services.battleManager.removeHealth(attacker, sh);
                    }
                }
            } else if (hetags != null && defender.isPlayer) {
                int defDmg = attacker.getDefense();
                if (hetags.contains("fang03")) {
                    int sh;
                    if (hetags.contains("fabao01")) {
                        sh = (int) (defDmg * 0.05);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (hetags.contains("fabao02")) {
                        sh = (int) (defDmg * 0.1);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (hetags.contains("fabao03")) {
                        sh = (int) (defDmg * 0.15);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (hetags.contains("fabao04")) {
                        sh = (int) (defDmg * 0.2);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (hetags.contains("fabao05")) {
                        sh = (int) (defDmg * 0.25);
                        services.battleManager.removeHealth(defender, sh);
                    } else if (hetags.contains("fabao06")) {
                        sh = (int) (defDmg * 0.4);
                        services.battleManager.removeHealth(defender, sh);
                    }
                }

                if (hetags.contains("gong04")) {
                    int maxhp = defender.getHp();
                    if (hetags.contains("fabao01")) {
                        int sh = (int) (maxhp * 0.004);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (hetags.contains("fabao02")) {
                        int sh = (int) (maxhp * 0.006);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (hetags.contains("fabao03")) {
                        int sh = (int) (maxhp * 0.008);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (hetags.contains("fabao04")) {
                        int sh = (int) (maxhp * 0.01);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (hetags.contains("fabao06")) {
                        int sh = (int) (maxhp * 0.012);
                        services.battleManager.addHealth(attacker, sh);

                    } else if (hetags.contains("fabao11")) {
                        int sh = (int) (maxhp * 0.02);
                        services.battleManager.addHealth(attacker, sh);

                    }
                }
            }

            //基础伤害
            int dmg = RandomUtils.randomRange(attacker.getAttack());
            //暴击
            boolean biao;
            // Crit is only rolled when canCriticalHit allows it; otherwise biao stays false and
            // dmg is the plain roll.
            if (canCriticalHit(attacker, defender)) {
                int typeAdd;
                if (attacker.isPlayer)
                {
                    if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, gameState) > 0)
                    {
                        typeAdd = player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, gameState) * 2;
                    }
                    else
                    {
                        typeAdd = 0;
                    }
                    // The treasure crit bonus on this path comes from gong02, not gong01;
                    // jswugong40 level 2 with fabao10 gives 4 + 15 = 19 points.
                    if (shenyu != null && attacker.isPlayer && shenyu.itemId.contains("gong02")) {
                        if (shenyu.itemId.contains("fabao02")) {
                            typeAdd += 4;
                        } else if (shenyu.itemId.contains("fabao04")) {
                            typeAdd += 6;
                        } else if (shenyu.itemId.contains("fabao06")) {
                            typeAdd += 8;
                        } else if (shenyu.itemId.contains("fabao08")) {
                            typeAdd += 10;
                        } else if (shenyu.itemId.contains("fabao10")) {
                            typeAdd += 15;
                        } else if (shenyu.itemId.contains("fabao14")) {
                            typeAdd += 25;
                        }
                    }
                }
                else
                {
                    // An enemy's crit bonus comes only from its own gong02 tag, and only against
                    // the player.
                    boolean defenderIsPlayer = defender.isPlayer;
                    if (defenderIsPlayer && hetags != null && defenderIsPlayer && hetags.contains("gong02")) {
                        if (hetags.contains("fabao02")) {
                            typeAdd = 4;
                        } else if (hetags.contains("fabao04")) {
                            typeAdd = 6;
                        } else if (hetags.contains("fabao06")) {
                            typeAdd = 8;
                        } else if (hetags.contains("fabao08")) {
                            typeAdd = 10;
                        } else if (hetags.contains("fabao10")) {
                            typeAdd = 15;
                        } else if (hetags.contains("fabao14")) {
                            typeAdd = 25;
                        } else {
                            typeAdd = 0;
                        }
                    } else {
                        typeAdd = 0;
                    }
                }

                biao = RandomUtils.chancePercent(attacker.getCritChance() + typeAdd);

                // -------------暴击伤害---------------
                if (biao) {
                    dmg = (int) (dmg * attacker.getCritMultiplier());
                }
            } else {
                biao = false;
            }

            // 防御方防御
            int def = defender.getDefense();
            if (attacker.isPlayer)
            {
                // The two reductions compound: defense 1000 with jswugong28 level 2 drops to 880,
                // then minggongfa06 level 2 takes 88 more, leaving 792.
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong28, gameState) > 0) {
                    def -= (int) (def * 0.06F * player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong28, gameState));
                }
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, gameState) > 0)
                {
                    // shou is overwritten with the player's level here; in the else branch it is
                    // still the opponent's entry 8 and applies to enemy blows on the player.
                    shou = player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, gameState);
                    def -= (int) (def * 0.05F * shou);
                }
            }
            else if (defender.isPlayer && shou > 0)
            {
                def -= (int) (def * 0.05F * shou);
            }
            // -------------曲防--------------
            int qufang = dmg - def;

            // Player defending: the enemy drains by its xue tier, then fanggongfa05, fanggongfa06
            // and the secondary armor bonus scale the damage in that order.
            if (defender.isPlayer) {

                int sh = (int) (defender.getHp() * getXueBonus(hetags) * 0.001);
                services.battleManager.addHealth(attacker, sh);
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) > 0)
                {
                    qufang = (int) ((float) qufang * (1.0
                            - player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) * 0.07));
                }
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, gameState) > 0)
                {
                    qufang = (int) ((float) qufang * (1.0
                            - player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, gameState) * 0.05));
                }
                if (player.getSecondaryArmorBonus() > 0) {//护足
                    qufang = (int) ((float) qufang * (1.0 - player.getSecondaryArmorBonus() * 0.01));
                }
            } else {
                // The attacker gains the defender's HP times the player's blood bonus per mille,
                // then yin, yang and the xfangfabao tier reduce the damage; 2000 with yin 1, yang
                // 2 and xfangfabao03 goes 1860, 1674, 1523.
                int sh = (int) (defender.getHp() * player.getBloodBonus() * 0.001);
                services.battleManager.addHealth(attacker, sh);
                if (yin > 0) {
                    qufang = (int) ((float) qufang * (1.0 - yin * 0.07));
                }
                if (yang > 0) {
                    qufang = (int) ((float) qufang * (1.0 - yang * 0.05));
                }
                if (getXFangfabaoBonus(hetags) > 0) {
                    qufang = (int) ((float) qufang * (1.0 - getXFangfabaoBonus(hetags) * 0.01));
                }
            }

            //伤害不能小于0
            if (qufang < 0) {//若扣减后小于0，则直接等0
                qufang = 0;
            }

            // Main damage goes in before the bonus hit and thorns, so the killed flag counts them.
            services.battleManager.removeHealth(defender, qufang);
            if (attacker.isPlayer) {
                // The minggongfa05 bonus and the jswugong32 heal use the same formulas as
                // minggongfa05 and jswugong31 in calculateAttack, but are gated on status.active.
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, gameState) > 0)
                {
                    int ming01 = (int) (player.getMaxHp() * 0.0008F
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, gameState));
                    if (gameState.scene.status.active)
                    {
                        services.battleManager.removeHealth(defender, ming01);
                        lifeSkill = SkillId.SkillKind.minggongfa05;
                        lifeValue = ming01;
                    }
                }

                // 锐不可当-自己吸收伤害
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong32, gameState) > 0)
                {
                    int absorbed = (int) (qufang * 0.03F
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong32, gameState));
                    if (gameState.scene.status.active) {
                        services.battleManager.addHealth(player, absorbed);
                    }
                }

            } else if (defender.isPlayer) {
                // hun is sized by the player's max HP here, whereas calculateAttack's san2Harm
                // uses the attacker's.
                if (hun > 0)
                {
                    int ming01 = (int) (player.getMaxHp() * 0.0008F * hun);
                    if (gameState.scene.status.active)
                    {
                        services.battleManager.removeHealth(defender, ming01);
                        lifeSkill = SkillId.SkillKind.minggongfa05;
                        lifeValue = ming01;
                    }
                }

            } else {
                lifeSkill = null;
                lifeValue = 0;
            }

            //反弹，，，，反弹要受到对方技能影响。
            //攻击方伤害
            int thornValue;
            // While the battle is inactive the thorns amount is zeroed and thornSkill stays null,
            // so nothing is reported.
            if (defender.isPlayer) {
                if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, gameState) > 0) {
                    thornValue = (int) (defender.damageResistance * 0.03F
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, gameState));
                    if (gameState.scene.status.active) {
                        services.battleManager.removeHealth(attacker, thornValue);
                        thornSkill = SkillId.SkillKind.fanggongfa03;
                    } else {
                        thornValue = 0;
                    }
                } else {
                    thornSkill = null;
                    thornValue = 0;
                }
            } else if (attacker.isPlayer && an > 0) {
                thornValue = (int) (defender.damageResistance * 0.03F * an);
                if (gameState.scene.status.active)
                {
                    services.battleManager.removeHealth(attacker, thornValue);
                    thornSkill = SkillId.SkillKind.fanggongfa03;
                }
                else
                {
                    thornSkill = null;
                    thornValue = 0;
                }
            } else {
                thornSkill = null;
                thornValue = 0;
            }

            // Both hooks receive the raw line; onActorWait takes the place of calculateAttack's
            // onActorDamaged.
            services.combatEffects.onActorStep(attacker, defender, line);

            services.combatEffects.onActorWait(attacker, defender, line);

            applyHitEffects(attacker, defender);

            // qufang is reported after all reductions; ownSkill carries the opening burst and
            // counterSkill and stunSkill the opponent's opening effects.
            return new AttackResult(true, biao, qufang, defender.isDead(), true,
                    ownSkill, ownSkillValue, null, 0, null, 0, lifeSkill, lifeValue,
                    null, 0, thornSkill, thornValue, counterSkill, counterValue, stunSkill, 0);
        }
        // A null attacker or defender ends the battle and returns the shared NONE result instead
        // of throwing.
        resetBattle(true);
        return AttackResult.NONE;
    }

    /**
     * Partner skill on a challenge or ghost target using secondary stats throughout: secondary hit
     * curve, secondary attack roll minus secondary defense, and reductions from entries 5 and 6
     * and the xfangfabao tier.
     */
    private AttackResult resolveSecondaryAttack(BattleUnit attacker, BattleUnit defender, List items) {
        if (attacker == null || defender == null) {
            resetBattle(true);
            return AttackResult.NONE;
        }

        int attackerNineFireCount = (int) Float.parseFloat(items.get(5).toString());
        int attackerFlameCount = (int) Float.parseFloat(items.get(6).toString());
        Float.parseFloat(items.get(11).toString());
        int vampiricDamage = (int) Float.parseFloat(items.get(12).toString());
        String skillText = items.get(22).toString();

        // On a miss, a positive entry 12 heals a challenge or ghost defender by 6 percent per
        // point of a secondary attack roll; a roll of 2000 with 3 heals 360. Both cases return
        // NONE.
        int hitChance = calcSecondaryHitRate(attacker, defender);
        if (!RandomUtils.chancePercent(hitChance)) {
            if ((defender.getKind() == MonsterType.Kind.mtiaozhan || defender.getKind() == MonsterType.Kind.ghost)
                    && vampiricDamage > 0) {
                int vampiricHp = (int) (RandomUtils.randomRange(attacker.getSecondaryAttack()) * 0.06F * vampiricDamage);
                this.services.battleManager.addHealth(defender, vampiricHp);
            }
            return AttackResult.NONE;
        }

        boolean isCritical = false;
        int baseDamage = RandomUtils.randomRange(attacker.getSecondaryAttack());

        if (canCriticalHit(attacker, defender)) {
            int totalCrit = 0 + attacker.getCritChance();
            isCritical = RandomUtils.chancePercent(totalCrit);
            if (isCritical)
                baseDamage = (int) (baseDamage * attacker.getCritMultiplier());
        }

        // Roll 4000 against secondary defense 1500 gives 2500; entry 5 of 1 makes it 2325, entry 6
        // of 2 then 2092.
        int finalDamage = baseDamage - defender.getSecondaryDefense();
        MonsterType.Kind defenderKind = defender.getKind();

        // challenge and ghost opponents scale the damage down by the listed bonuses
        if (defenderKind == MonsterType.Kind.mtiaozhan || defenderKind == MonsterType.Kind.ghost) {
            if (attackerNineFireCount > 0) {
                finalDamage = (int) ((float) finalDamage * (1.0D - (double) attackerNineFireCount * 0.07D));
            }

            if (attackerFlameCount > 0) {
                finalDamage = (int) ((float) finalDamage * (1.0D - (double) attackerFlameCount * 0.05D));
            }

            if (getXFangfabaoBonus(skillText) > 0) {
                finalDamage = (int) ((float) finalDamage * (1.0D - (double) getXFangfabaoBonus(skillText) * 0.01D));
            }
        }

        if (finalDamage < 0)
            finalDamage = 0;

        this.services.battleManager.removeHealth(defender, finalDamage);
        // onBattleEvent is this path's hook; applyHitEffects follows it.
        this.services.combatEffects.onBattleEvent(attacker, defender, items);

        applyHitEffects(attacker, defender);
        return new AttackResult(true, isCritical, finalDamage, defender.isDead(), true,
                null, 0, null, 0, null, 0, null, 0, null, 0, null, 0, null, 0, null, 0);
    }

    /**
     * Runs the current unit's attack on the player; current must be non-null, which runTurnPhase
     * checks. Energy of 1 or less, energy below the attack cost or a failed payment ends the step
     * without scheduling anything, and runTurnPhase goes on to useCurrentSkill.
     */
    private void resolveTurn() {
        if (current.getEnergy() <= 1) {
            return;
        }
        if (current.getEnergy() < current.getAttackCost()) {
            return;
        }
        if (!this.services.battleManager.useActionPoints(current, current.getAttackCost())) {
            return;
        }
        // turnListeners learns of the attack before it is resolved.
        turnListeners.enqueue(current);
        AttackResult result = buildAttackResult(current);
        this.battleResult = result;
        // Units other than mchongwu are re-targeted through applyMove, which also sets the
        // selection and target tile to them; mchongwu units just end their action.
        if (current != null) {
            if (current.getKind() != MonsterType.Kind.mchongwu) {
                applyMove(current);
            } else {
                current.endAction();
            }
        }
        // A hit goes through dealSplashDamage with state 0, leading to onStep and tryEndTurn; a
        // miss schedules the next phase directly. With splashLevel at or below 0 that follow-up
        // runs synchronously, before runTurnPhase reaches useCurrentSkill.
        if (result.hit) {
            combatListeners.showEnemyHit(current, result);
            dealSplashDamage(result, gameState.scene.player.position, this, 0);
        } else {
            combatListeners.showEnemyMiss(current, result);
            scheduleNextTurn();
        }
    }

    /**
     * Moves the player toward a tapped target tile while no unit is selected. The move cost is
     * paid first, so the interrupt below still costs those points.
     */
    private void enterTile(Point tileCenterPoint) {
        if (this.gameState.scene.status.selected != null) {
            return;
        }
        if (tileCenterPoint == null) {
            return;
        }
        if (!spendPlayerActionPoints(this.gameState.scene.player.getMoveCost())) {
            return;
        }
        BattleUnit target = findNextUnit();
        // With a 50 percent chance the move is interrupted: flushDisplay shows it and
        // endBattle(false) hands the turn to the enemies.
        if (RandomUtils.chancePercent(50)) {
            flushDisplay();
            return;
        }
        // The next enemy unit, if any, ends its action before the player's penalties are set to
        // the tile and rendering is switched off.
        if (target != null) {
            target.endAction();
        }
        gameState.scene.player.penalties.setTo(tileCenterPoint);
        services.renderHandler.setActive(false);
        // advanceRound ends the player's turn through endBattle(false) once nobody can act any
        // more.
        advanceRound();
    }

    /**
     * True when the unit can pay its attack or its skill cost and the tile is within its range;
     * nothing is spent here.
     */
    private static boolean canEnter(BattleUnit target, Point tileCenterPoint) {
        if (!target.canAttack(target.getAttackCost()) && !target.canCastSkill(target.getSkillCost())) {
            return false;
        }
        if (!target.isInRange(tileCenterPoint)) {
            return false;
        }
        return true;
    }

    // hit chance in percent: atan of the ratio scaled by 2/pi, clamped to 10..95
    private static int calcHitRate(Actor attacker, Actor defender) {
        // A block chance under 10 counts as 10, which also keeps the division away from zero.
        int defense = defender.getBlockChance();
        if (defense < 10) {
            defense = 10;
        }
        // The percentage is chance × (0.5 + chance) × 100. Equal attack and block chance give
        // atan(1) × 2/π = 0.5, so 0.5 × 1.0 × 100 = 50; three times the block chance gives about
        // 0.795, so 103, capped to 95.
        float chance = (float) Math.atan((float) attacker.getAttackChance() / defense) * 0.6366199F;
        int result = (int) (chance * (0.5F + chance) * 100.0F);
        if (result < 10) {
            result = 10;
        }
        return result > 95 ? 95 : result;
    }

    /**
     * Used by startBattle for modes other than 0 and 1: runs an enemy phase only when it is not
     * the player's turn and neither the player nor the partner can attack or cast.
     */
    private void advanceIfIdle() {
        if (gameState.scene.status.playerTurn) {
            return;
        }
        if (playerCanAttack()) {
            return;
        }
        if (playerCanCastSkill()) {
            return;
        }
        if (partnerCanAttack()) {
            return;
        }
        if (partnerCanCastSkill()) {
            return;
        }
        runTurnPhase();
    }

    /**
     * Pays cost from the player's action points; false means the calling phase does nothing.
     */
    private boolean spendPlayerActionPoints(int cost) {
        if (this.services.battleManager.useActionPoints(gameState.scene.player, cost)) {
            return true;
        }
        return false;
    }

    /**
     * Expected damage per attack for the turn estimates: hit percent times the top of the attack
     * range, plus crit chance percent of that times the multiplier, minus defense. 50 percent and
     * max 1000 give 500, crit 20 with multiplier 2 adds 200, defense 300 leaves 400.
     */
    private static float calcDamage(Actor attacker, Actor defender) {
        float base = (float) calcHitRate(attacker, defender) * attacker.getAttack().max / 100.0f;
        if (canCriticalHit(attacker, defender)) {
            base += attacker.getCritChance() * base * attacker.getCritMultiplier() / 100.0f;
        }
        return base - defender.getDefense();
    }

    /**
     * Ends the enemy round; cleanUp(false) hands the turn to the player and refills points unless
     * someone can still act.
     */
    private void endRound() {
        cleanUp(false);
    }

    /**
     * Like spendPlayerActionPoints, but this spends from the secondary pool.
     */
    private boolean spendPlayerMagicPoints(int cost) {
        if (services.battleManager.useMagicPoints(gameState.scene.player, cost))
            return true;
        return false;
    }

    /**
     * Scales calcDamage by the attacker's attack factor; calcTurnsToKill divides max HP by this.
     */
    private static float calcScore(Actor attacker, Actor defender) {
        return calcDamage(attacker, defender) * attacker.getAttackFactor();
    }

    /**
     * Player attack on the selected unit. The stat key, caps and seed check run before anything is
     * spent; a key or cap failure tears the battle down through finishCurrentFighter(true).
     */
    private void runAttackPhase() {
        PlayerState player = this.gameState.scene.player;
        // a stored checksum that no longer matches the stats ends the fight
        if (player.title != null) {
            // The key joins a fixed prefix with the player's stats in a fixed order; cleanUp and
            // runSkillPhase build the same key. The fight ends only when isStateValid also reports
            // false.
            String key = "mo" + player.attackChance + player.attackCost + player.blockChance + player.criticalMultiplier + player.criticalSkill + player.damageResistance + player.magicAttackChance + player.magicCost + player.magicBlockChance + player.magicResistance + player.magicCriticalMultiplier + player.getMaxActionPoints() + player.getMaxHp() + player.getMaxMagicPoints() + player.getAttack().max + player.getSecondaryAttack().max;
            if (!player.isStateValid() && !key.equals(player.title)) {
                finishCurrentFighter(true);
                return;
            }
        }
        // Any stat beyond these caps ends the fight. Speed and base attack are capped higher here
        // than in runSkillPhase.
        if (!(player.getMaxActionPoints() <= 35 && player.getMaxHp() <= 4998666 && !(player.criticalMultiplier > 5.9f) && player.criticalSkill <= 2699 && player.attackCost >= 7 && player.getDefense() <= 38997 && player.getAttack().max <= 49997)) {
            finishCurrentFighter(true);
            return;
        }
        // For the first 10 phases after startBattle or resetBattle the seed key must equal
        // pointSeed plus the prefix, or the phase is skipped with nothing spent. Each pass
        // decrements pointSeed and rewrites the key, keeping the pair consistent for the next
        // check.
        if (this.retries < 10) {
            if (!(player.pointSeed + "mo").equals(player.pointSeedKey)) {
                return;
            }
            player.pointSeed--;
            player.pointSeedKey = player.pointSeed + "mo";
            this.retries++;
        }
        if (!spendPlayerActionPoints(this.gameState.scene.player.getAttackCost())) {
            return;
        }
        // Selection and target tile are read after the points are paid; a null selection still
        // goes through planPlayerAttack, which returns NONE.
        BattleUnit fighter = this.gameState.scene.status.selected;
        Point point = this.gameState.scene.status.targetTile;
        if (fighter != null) {
            // The unit's stored health checksum must equal its current health plus the prefix, or
            // the battle is torn down.
            String shopcode = fighter.health.current + "mo";
            if (!fighter.health.checksum.equals(shopcode)) {
                finishCurrentFighter(true);
                return;
            }
        }
        AttackResult result = planPlayerAttack(fighter);
        // battleResult is set even for NONE, which is returned when there is no target.
        this.battleResult = result;
        // A kill removes the unit and may select the next one before the splash; the splash's
        // onStep(1) then calls refreshSelection.
        if (result.hit) {
            combatListeners.showHit(fighter, result);
            if (result.killed) {
                removeDefeated(fighter);
            }
            dealSplashDamage(result, point, this, 1);
        } else {
            // A miss, NONE included, refreshes the selection at once without a splash.
            combatListeners.showMiss(fighter, result);
            refreshSelection();
        }
    }

    /**
     * Start of the player's turn. With no enemy left the battle resets. Otherwise playerTurn
     * becomes true, and when isDead is false and anyone can still act the method returns before
     * any refill, so points come back only once everyone is spent.
     */
    private void cleanUp(boolean isDead) {
        if (noAvailableFighter()) {
            resetBattle(true);
            return;
        }
        gameState.scene.status.playerTurn = true;
        if (!isDead) {
            if (playerCanAttack()) {
                return;
            }
            if (playerCanCastSkill()) {
                return;
            }
            if (partnerCanAttack()) {
                return;
            }
            if (partnerCanCastSkill()) {
                return;
            }
            // The selected unit's entry is removed from turnListeners before the refill.
            BattleUnit currentTarget = gameState.scene.status.selected;
            if (currentTarget != null) {
                turnListeners.remove(currentTarget);
            }
        }
        PlayerState player = this.gameState.scene.player;
        // Same stat-key check as runAttackPhase; a failure here ends the battle after playerTurn
        // has already been set.
        if (player.title != null) {
            String key = "mo" + player.attackChance + player.attackCost + player.blockChance + player.criticalMultiplier + player.criticalSkill + player.damageResistance + player.magicAttackChance + player.magicCost + player.magicBlockChance + player.magicResistance + player.magicCriticalMultiplier + player.getMaxActionPoints() + player.getMaxHp() + player.getMaxMagicPoints() + player.getAttack().max + player.getSecondaryAttack().max;
            if (!player.isStateValid() && !key.equals(player.title)) {
                finishCurrentFighter(true);
                return;
            }
        }
        // The player's points and round handling come before the partner's.
        this.services.battleManager.refillActionPoints(this.gameState.scene.player);
        this.services.battleManager.handlePlayerRound(this.gameState.scene.player, false);
        BattleUnit partner = this.gameState.scene.partner;
        if (partner != null) {
            this.services.battleManager.refillActionPoints(partner);
            this.services.battleManager.handleUnitRound(this.gameState.scene.partner, false);
        }
        // The event handler is reset and updated only on the normal path; startBattle's mode 0
        // passes true and skips this.
        if (!isDead) {
            this.services.eventHandler.reset();
            this.services.eventHandler.update();
        }
        // turnListeners is cleared and restarted for the new round.
        turnListeners.clear();
        turnListeners.start();
    }

    /**
     * This spends from the partner. With no partner it returns false without spending.
     */
    private boolean spendPartnerActionPoints(int cost) {
        BattleUnit partner = this.gameState.scene.partner;
        return partner != null && this.services.battleManager.useActionPoints(partner, cost);
    }

    /**
     * Secondary counterpart of calcDamage: secondary hit curve, secondary attack max and secondary
     * defense.
     */
    private static float calcPower(Actor attacker, Actor defender) {
        float base = (float) calcSecondaryHitRate(attacker, defender) * attacker.getSecondaryAttack().max / 100.0f;
        if (canCriticalHit(attacker, defender)) {
            base += attacker.getCritChance() * base * attacker.getCritMultiplier() / 100.0f;
        }
        return base - defender.getSecondaryDefense();
    }

    /**
     * Picks the resolver for an enemy's attack on the player: challenge units use
     * ShusanApplication's hero list and ghost units their category's partyList, both through
     * calculateAttack; other kinds use resolveDirectAttack. onSessionEvent sees every result, NONE
     * included.
     */
    private AttackResult buildAttackResult(BattleUnit attacker) {
        AttackResult result;
        Actor defender;
        List inventory;
        if (attacker.getCategory().kind == MonsterType.Kind.mtiaozhan) {
            defender = this.gameState.scene.player;
            inventory = ShusanApplication.getHeroList();
            result = calculateAttack(attacker, defender, inventory);
        } else if (attacker.getCategory().kind == MonsterType.Kind.ghost) {
            defender = this.gameState.scene.player;
            inventory = attacker.getCategory().partyList;
            result = calculateAttack(attacker, defender, inventory);
        } else {
            result = resolveDirectAttack(attacker, this.gameState.scene.player);
        }
        this.services.combatEffects.onSessionEvent(result, attacker);
        return result;
    }

    /**
     * Partner attack on the current selection: pays the partner's attack cost and resolves through
     * planPartnerAttack; unlike the player's phases, no stat or health checks run first.
     */
    private void runPartnerAttack() {
        BattleUnit partner = this.gameState.scene.partner;
        if (partner == null) {
            return;
        }
        if (!spendPartnerActionPoints(partner.getAttackCost())) {
            return;
        }
        BattleUnit fighter3 = this.gameState.scene.status.selected;
        Point point2 = this.gameState.scene.status.targetTile;
        AttackResult result2 = planPartnerAttack(fighter3);
        this.battleResult = result2;
        // Hit and miss handling match runAttackPhase but use the opponent-side listener calls.
        if (result2.hit) {
            combatListeners.showOpponentHit(fighter3, result2);
            if (result2.killed) {
                removeDefeated(fighter3);
            }
            dealSplashDamage(result2, point2, this, 1);
        } else {
            combatListeners.showOpponentMiss(fighter3, result2);
            refreshSelection();
        }
    }

    /**
     * Pays the partner's skill cost from its magic points; false without a partner.
     */
    private boolean spendPartnerMagicPoints(int cost) {
        BattleUnit partner = this.gameState.scene.partner;
        return partner != null && this.services.battleManager.useMagicPoints(partner, cost);
    }

    /**
     * calcPower scaled by the secondary factor; calcTurnsToKillSecondary divides max HP by this.
     */
    private static float calcSpecialDamage(Actor attacker, Actor defender) {
        return calcPower(attacker, defender) * attacker.getSecondaryFactor();
    }

    /**
     * Skill counterpart of buildAttackResult: challenge and ghost units go through calculateRound
     * with the same list choice, other kinds through resolveDirectSecondaryAttack.
     */
    private AttackResult buildSpecialResult(BattleUnit attacker) {
        AttackResult result;
        Actor defender;
        List inventory;
        if (attacker.getCategory().kind == MonsterType.Kind.mtiaozhan) {
            defender = this.gameState.scene.player;
            inventory = ShusanApplication.getHeroList();
            result = calculateRound(attacker, defender, inventory);
        } else if (attacker.getCategory().kind == MonsterType.Kind.ghost) {
            defender = this.gameState.scene.player;
            inventory = attacker.getCategory().partyList;
            result = calculateRound(attacker, defender, inventory);
        } else {
            result = resolveDirectSecondaryAttack(attacker, this.gameState.scene.player);
        }
        this.services.combatEffects.onSessionEvent(result, attacker);
        return result;
    }

    /**
     * Magic-point twin of runPartnerAttack. It reads the selection again after runPartnerAttack,
     * so a kill there points this skill at the next unit.
     */
    private void runPartnerSkill() {
        BattleUnit partner = this.gameState.scene.partner;
        if (partner == null) {
            return;
        }
        if (!spendPartnerMagicPoints(partner.getSkillCost())) {
            return;
        }
        BattleUnit fighter3 = this.gameState.scene.status.selected;
        Point point2 = this.gameState.scene.status.targetTile;
        AttackResult result4 = planPartnerSkill(fighter3);
        this.battleResult = result4;
        if (result4.hit) {
            combatListeners.showOpponentHit(fighter3, result4);
            if (result4.killed) {
                removeDefeated(fighter3);
            }
            dealSplashDamage(result4, point2, this, 1);
        } else {
            combatListeners.showOpponentMiss(fighter3, result4);
            refreshSelection();
        }
    }

    /**
     * Estimated attacks to kill the defender. 999 means the attack can never exceed defense (with
     * the crit multiplier when crits are possible), 100 means the expected score is not positive,
     * and otherwise ceil(max HP / score); 10000 HP at 300 per attack gives 34.
     */
    private static int calcTurnsToKill(Actor attacker, Actor defender) {
        if (canCriticalHit(attacker, defender)) {
            if (attacker.getAttack().max * attacker.getCritMultiplier() <= defender.getDefense())
                return 999;
        } else if (attacker.getAttack().max <= defender.getDefense()) {
            return 999;
        }

        float classKillRound = calcScore(attacker, defender);

        if (classKillRound <= 0.0F) {
            return 100;
        }

        return (int) Math.ceil(defender.getMaxHp() / classKillRound);
    }

    /**
     * Routes the player's attack: NONE without a target or against a dead challenge or ghost unit;
     * those kinds use calculateAttack with the hero list or the unit's partyList, other kinds
     * resolveDirectAttack.
     */
    private AttackResult planPlayerAttack(BattleUnit fighter) {
        AttackResult none = AttackResult.NONE;
        if (fighter == null) {
            return none;
        }
        Actor player;
        List playerHeroList;
        if (fighter.getCategory().kind == MonsterType.Kind.mtiaozhan) {
            if (fighter.isDead()) {
                return AttackResult.NONE;
            }
            player = this.gameState.scene.player;
            playerHeroList = ShusanApplication.getHeroList();
            return calculateAttack(player, fighter, playerHeroList);
        } else if (fighter.getCategory().kind == MonsterType.Kind.ghost) {
            if (fighter.isDead()) {
                return AttackResult.NONE;
            }
            player = this.gameState.scene.player;
            playerHeroList = fighter.getCategory().partyList;
            return calculateAttack(player, fighter, playerHeroList);
        } else {
            return resolveDirectAttack(this.gameState.scene.player, fighter);
        }
    }

    /**
     * Player skill phase, run right after runAttackPhase on each touch: same stat key, seed check
     * and health checksum, but it pays the skill cost from magic points and resolves through
     * resolveSkill.
     */
    private void runSkillPhase() {
        PlayerState player = this.gameState.scene.player;
        // a stored checksum that no longer matches the stats ends the fight
        if (player.title != null) {
            String key = "mo" + player.attackChance + player.attackCost + player.blockChance + player.criticalMultiplier + player.criticalSkill + player.damageResistance + player.magicAttackChance + player.magicCost + player.magicBlockChance + player.magicResistance + player.magicCriticalMultiplier + player.getMaxActionPoints() + player.getMaxHp() + player.getMaxMagicPoints() + player.getAttack().max + player.getSecondaryAttack().max;
            if (!player.isStateValid() && !key.equals(player.title)) {
                finishCurrentFighter(true);
                return;
            }
        }
        if (!(player.getMaxActionPoints() <= 35 && player.getMaxHp() <= 4998666 && !(player.criticalMultiplier > 5.9f) && player.criticalSkill <= 2299 && player.attackCost >= 7 && player.getDefense() <= 38997 && player.getAttack().max <= 46997)) {
            finishCurrentFighter(true);
            return;
        }
        // Shares retries with runAttackPhase, so a touch that passes both phases uses two of the
        // 10 checks.
        if (this.retries < 10) {
            if (!(player.pointSeed + "mo").equals(player.pointSeedKey)) {
                return;
            }
            player.pointSeed--;
            player.pointSeedKey = player.pointSeed + "mo";
            this.retries++;
        }
        if (!spendPlayerMagicPoints(this.gameState.scene.player.getSkillCost())) {
            return;
        }
        BattleUnit fighter = this.gameState.scene.status.selected;
        Point point = this.gameState.scene.status.targetTile;
        if (fighter != null) {
            String shopcode = fighter.health.current + "mo";
            if (!fighter.health.checksum.equals(shopcode)) {
                finishCurrentFighter(true);
                return;
            }
        }
        AttackResult result = resolveSkill(fighter);
        this.battleResult = result;
        // Hit and miss handling match runAttackPhase.
        if (result.hit) {
            combatListeners.showHit(fighter, result);
            if (result.killed) {
                removeDefeated(fighter);
            }
            dealSplashDamage(result, point, this, 1);
        } else {
            combatListeners.showMiss(fighter, result);
            refreshSelection();
        }
    }

    // hit chance in percent: atan of the ratio scaled by 2/pi, clamped to 10..95
    private static int calcSecondaryHitRate(Actor attacker, Actor defender) {
        int defense = defender.getMagicBlockChance();
        if (defense < 10) {
            defense = 10;
        }
        // Same curve as calcHitRate on magic stats; magic attack chance 150 against magic block
        // 100 gives atan(1.5) × 2/π ≈ 0.626, so 0.626 × 1.126 × 100 ≈ 70.
        float chance = (float) Math.atan((float) attacker.getMagicAttackChance() / defense) * 0.6366199F;
        int result = (int) (chance * (0.5F + chance) * 100.0F);
        if (result < 10) {
            result = 10;
        }
        return result > 95 ? 95 : result;
    }

    /**
     * Secondary counterpart of calcTurnsToKill with the same 999 and 100 sentinels, based on
     * secondary attack and defense.
     */
    private static int calcTurnsToKillSecondary(Actor attacker, Actor defender) {
        if (canCriticalHit(attacker, defender)) {
            if (attacker.getSecondaryAttack().max * attacker.getCritMultiplier() <= defender.getSecondaryDefense())
                return 999;
        } else if (attacker.getSecondaryAttack().max <= defender.getSecondaryDefense()) {
            return 999;
        }

        float classKillRound = calcSpecialDamage(attacker, defender);

        if (classKillRound <= 0.0F) {
            return 100;
        }

        return (int) Math.ceil(defender.getMaxHp() / classKillRound);
    }

    /**
     * Like planPlayerAttack with the partner as attacker: challenge and ghost targets use
     * resolveAttack, other kinds resolveDirectAttack.
     */
    private AttackResult planPartnerAttack(BattleUnit fighter) {
        AttackResult none = AttackResult.NONE;
        if (fighter == null) {
            return none;
        }
        BattleUnit partner;
        List opponentHeroList;
        if (fighter.getCategory().kind == MonsterType.Kind.mtiaozhan) {
            if (fighter.isDead()) {
                return AttackResult.NONE;
            }
            partner = this.gameState.scene.partner;
            opponentHeroList = ShusanApplication.getHeroList();
            return resolveAttack(partner, fighter, opponentHeroList);
        } else if (fighter.getCategory().kind == MonsterType.Kind.ghost) {
            if (fighter.isDead()) {
                return AttackResult.NONE;
            }
            partner = this.gameState.scene.partner;
            opponentHeroList = fighter.getCategory().partyList;
            return resolveAttack(partner, fighter, opponentHeroList);
        } else {
            return resolveDirectAttack(this.gameState.scene.partner, fighter);
        }
    }

    /**
     * Shows the interruption, then ends the player's turn through endBattle(false), which notifies
     * the event handler and runs the next enemy phase.
     */
    private void flushDisplay() {
        this.combatListeners.showInterrupted();
        endBattle(false);
    }

    /**
     * Routes the partner's skill: resolveSecondaryAttack for challenge and ghost targets,
     * resolveDirectSecondaryAttack for other kinds.
     */
    private AttackResult planPartnerSkill(BattleUnit fighter) {
        // A missing or inactive target yields NONE, as in planPartnerAttack.
        AttackResult none = AttackResult.NONE;
        if (fighter == null) {
            return none;
        }
        BattleUnit partner;
        List opponentHeroList;
        if (fighter.getCategory().kind == MonsterType.Kind.mtiaozhan) {
            if (fighter.isDead()) {
                return AttackResult.NONE;
            }
            partner = this.gameState.scene.partner;
            opponentHeroList = ShusanApplication.getHeroList();
            return resolveSecondaryAttack(partner, fighter, opponentHeroList);
        } else if (fighter.getCategory().kind == MonsterType.Kind.ghost) {
            if (fighter.isDead()) {
                return AttackResult.NONE;
            }
            partner = this.gameState.scene.partner;
            opponentHeroList = fighter.getCategory().partyList;
            return resolveSecondaryAttack(partner, fighter, opponentHeroList);
        } else {
            return resolveDirectSecondaryAttack(this.gameState.scene.partner, fighter);
        }
    }

    /**
     * Delegates to OpponentFinder with the scene map and player; noAvailableFighter treats a null
     * result as no fighter left.
     */
    private BattleUnit findNextUnit() {
        Scene battleState = this.gameState.scene;
        return OpponentFinder.findUnit(battleState.map, battleState.player);
    }

    // ==================== 战斗计算主流程 ====================

    private cn.fenvolin.rpg.anheijianxia.model.AttackResult resolveSkill(
            cn.fenvolin.rpg.anheijianxia.state.BattleUnit target) {
        // Player skill routing: NONE without a target or against a dead challenge or ghost unit;
        // those kinds use calculateRound, other kinds resolveDirectSecondaryAttack.
        cn.fenvolin.rpg.anheijianxia.model.AttackResult result = cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
        if (target == null) return result;

        if (target.getCategory().kind == cn.fenvolin.rpg.anheijianxia.state.MonsterType.Kind.mtiaozhan) {
            if (target.isDead()) return cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
            result = calculateRound(gameState.scene.player,
                    target, ShusanApplication.getHeroList());
        } else if (target.getCategory().kind == cn.fenvolin.rpg.anheijianxia.state.MonsterType.Kind.ghost) {
            if (target.isDead()) return cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
            result = calculateRound(gameState.scene.player,
                    target, target.getCategory().partyList);
        } else {
            result = resolveDirectSecondaryAttack(gameState.scene.player, target);
        }
        return result;
    }

    /**
     * 按当前阶段推进回合（0：结束回合，1：结算并执行当前单位的行动，2：完成行动）。
     * 守卫：战斗未启动时 return。
     */
    private void runTurnPhase() {
        cn.fenvolin.rpg.anheijianxia.model.Scene scene = gameState.scene;
        if (!scene.status.active) return;
        // findActingUnit may replace current; phase 1 then runs that unit's attack and its skill
        // in the same call.
        int phase = findActingUnit(scene.player.position);
        if (phase == 0) {
            endRound();
        } else if (phase == 1) {
            if (current != null) {
                resolveTurn();
                useCurrentSkill();
            }
        } else if (phase == 2) {
            // Phase 2 moves the unit toward the player through finishAction.
            finishAction();
        }
    }

    /** 攻击方可以暴击且防守方不免疫暴击。 */
    private static boolean canCriticalHit(cn.fenvolin.rpg.anheijianxia.model.state.Actor attacker,
                                          cn.fenvolin.rpg.anheijianxia.model.state.Actor defender) {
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
    private cn.fenvolin.rpg.anheijianxia.model.AttackResult resolveDirectSecondaryAttack(
            cn.fenvolin.rpg.anheijianxia.model.state.Actor attacker,
            cn.fenvolin.rpg.anheijianxia.model.state.Actor defender) {
        // Callers: the player's or partner's skill on an ordinary enemy, and an ordinary enemy's
        // skill on the player; there is no opponent list on this path.
        cn.fenvolin.rpg.anheijianxia.state.PlayerState player = gameState.scene.player;
        if (attacker == null || defender == null) {
            resetBattle(true);
            return cn.fenvolin.rpg.anheijianxia.model.AttackResult.NONE;
        }

        // ── 阶段 1：开场效果 ──
        cn.fenvolin.rpg.anheijianxia.model.item.Item otherEquip =
                player.inventory.getEquipped(cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.shenyu);

        int qitagongfaDmg;
        cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind qitagongfaSkill;
        // Same opening as resolveDirectAttack, except that a fanggongfa04 trigger records nothing
        // and the burst has its own result slot.
        if (playerOpeningDue && attacker.isPlayer) {
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa04, gameState) > 0
                    && RandomUtils.chancePercent(
                    player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa04, gameState) * 20)) {
                services.battleManager.applyEquipmentUseEffects(
                        gameState.scene.player);
            }
            // qitagongfa01：按防守方最大生命的 1%×等级 追加伤害
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa01, gameState) > 0
                    && player.health.current > 15000) {
                qitagongfaDmg = (int) (float) (defender.getMaxHp() * 0.01
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa01, gameState));
                services.battleManager.removeHealth(defender, qitagongfaDmg);
                qitagongfaSkill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa01;
            } else {
                qitagongfaDmg = 0;
                qitagongfaSkill = null;
            }
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa01, gameState) > 0) {
                services.battleManager.addHealth(attacker, (int) (float) (attacker.getMaxHp() * 0.002
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa01, gameState)));
            }
            if (otherEquip != null && otherEquip.itemId.contains("hpzhi02")) {
                if (otherEquip.itemId.contains("fabao01"))
                    services.battleManager.addHealth(attacker, (int)(player.getMaxHp() * 0.002));
                else if (otherEquip.itemId.contains("fabao02"))
                    services.battleManager.addHealth(attacker, (int)(player.getMaxHp() * 0.004));
                else if (otherEquip.itemId.contains("fabao03"))
                    services.battleManager.addHealth(attacker, (int)(player.getMaxHp() * 0.006));
                else if (otherEquip.itemId.contains("fabao04"))
                    services.battleManager.addHealth(attacker, (int)(player.getMaxHp() * 0.008));
                else if (otherEquip.itemId.contains("fabao05"))
                    services.battleManager.addHealth(attacker, (int)(player.getMaxHp() * 0.012));
                else if (otherEquip.itemId.contains("fabao06"))
                    services.battleManager.addHealth(attacker, (int)(player.getMaxHp() * 0.02));
            }
            playerOpeningDue = false;
        } else {
            qitagongfaSkill = null;
            qitagongfaDmg = 0;
        }

        // ── 阶段 2：命中判定 ──
        int hitRate = calcHitRate(attacker, defender);
        // Hit uses the primary curve calcHitRate, not calcSecondaryHitRate, with the same
        // minggongfa07 bonus.
        if (attacker.isPlayer
                && player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa07, gameState) > 0) {
            hitRate += player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa07, gameState) * 2;
            if (hitRate > 100) hitRate = 100;
        }
        boolean hitRoll = RandomUtils.chancePercent(hitRate);

        // A miss reports the sangongfa05, sangongfa07 and sangongfa06 slots, a hit the
        // minggongfa05 and fanggongfa03 slots, and both carry the opening burst.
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
                    && player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa05, gameState) > 0) {
                sangongfa05Dmg = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.02F
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa05, gameState));
                services.battleManager.removeHealth(attacker, sangongfa05Dmg);
                sangongfa05Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa05;
            }
            if (defender.isPlayer
                    && player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa03, gameState) > 0) {
                int healAmount = (int) (RandomUtils.randomRange(attacker.getAttack()) * 0.06F
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa03, gameState));
                services.battleManager.addHealth(defender, healAmount);
            }
            // Here sangongfa07 rolls from the player's secondary attack and sangongfa06 from the
            // primary attack, the same pairing as calculateRound.
            if (defender.isPlayer
                    && player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa07, gameState) > 0) {
                int amount = RandomUtils.randomRange(defender.getSecondaryAttack());
                if (RandomUtils.chancePercent(player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa07, gameState) * 6)
                        && amount > 0) {
                    services.battleManager.removeHealth(attacker, amount);
                    sangongfa07Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa07;
                    sangongfa07Dmg = amount;
                }
            }
            if (defender.isPlayer
                    && player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa06, gameState) > 0) {
                int amount = RandomUtils.randomRange(defender.getAttack());
                if (RandomUtils.chancePercent(player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa06, gameState) * 6)
                        && amount > 0) {
                    services.battleManager.removeHealth(attacker, amount);
                    sangongfa06Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa06;
                    sangongfa06Dmg = amount;
                }
            }
            // 法宝：san02 反弹攻击方自身攻击，san04 反弹防守方攻击，san05 为玩家回血
            if (otherEquip != null && defender.isPlayer) {
                // Both rolls are taken even when no tag below matches.
                int randomDefDmg = RandomUtils.randomRange(attacker.getAttack());
                int randomAtkDmg = RandomUtils.randomRange(defender.getAttack());
                int inherentDef = attacker.getDefense();
                int defDmg = randomDefDmg - inherentDef;
                int atkDmg = randomAtkDmg - inherentDef;
                if (defDmg < 0) defDmg = 0;
                if (atkDmg < 0) atkDmg = 0;
                if (otherEquip.itemId.contains("san02")) {
                    if (otherEquip.itemId.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : otherEquip.itemId.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : otherEquip.itemId.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : otherEquip.itemId.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : otherEquip.itemId.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : otherEquip.itemId.contains("fabao14")) {
                        services.battleManager.removeHealth(attacker, defDmg);
                    }
                } else if (otherEquip.itemId.contains("san04")) {
                    if (otherEquip.itemId.contains("fabao02") ? RandomUtils.chancePercent(10)
                            : otherEquip.itemId.contains("fabao04") ? RandomUtils.chancePercent(20)
                            : otherEquip.itemId.contains("fabao06") ? RandomUtils.chancePercent(30)
                            : otherEquip.itemId.contains("fabao08") ? RandomUtils.chancePercent(40)
                            : otherEquip.itemId.contains("fabao10") ? RandomUtils.chancePercent(60)
                            : otherEquip.itemId.contains("fabao14")) {
                        services.battleManager.removeHealth(attacker, atkDmg);
                    }
                } else if (otherEquip.itemId.contains("san05")) {
                    if (otherEquip.itemId.contains("fabao01"))
                        services.battleManager.addHealth(player, (int)(player.getMaxHp() * 0.001));
                    else if (otherEquip.itemId.contains("fabao02"))
                        services.battleManager.addHealth(player, (int)(player.getMaxHp() * 0.002));
                    else if (otherEquip.itemId.contains("fabao03"))
                        services.battleManager.addHealth(player, (int)(player.getMaxHp() * 0.003));
                    else if (otherEquip.itemId.contains("fabao04"))
                        services.battleManager.addHealth(player, (int)(player.getMaxHp() * 0.004));
                    else if (otherEquip.itemId.contains("fabao05"))
                        services.battleManager.addHealth(player, (int)(player.getMaxHp() * 0.005));
                    else if (otherEquip.itemId.contains("fabao06"))
                        services.battleManager.addHealth(player, (int)(player.getMaxHp() * 0.007));
                }
            }
            return new cn.fenvolin.rpg.anheijianxia.model.AttackResult(
                    false, false, 0, defender.isDead(),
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
            int defCap = defender.getDefense();
            if (otherEquip.itemId.contains("fang02")) {
                if (otherEquip.itemId.contains("fabao01"))
                    services.battleManager.removeHealth(attacker, (int)(defCap * 0.03));
                else if (otherEquip.itemId.contains("fabao02"))
                    services.battleManager.removeHealth(attacker, (int)(defCap * 0.06));
                else if (otherEquip.itemId.contains("fabao03"))
                    services.battleManager.removeHealth(attacker, (int)(defCap * 0.1));
                else if (otherEquip.itemId.contains("fabao04"))
                    services.battleManager.removeHealth(attacker, (int)(defCap * 0.15));
                else if (otherEquip.itemId.contains("fabao05"))
                    services.battleManager.removeHealth(attacker, (int)(defCap * 0.2));
                else if (otherEquip.itemId.contains("fabao06"))
                    services.battleManager.removeHealth(attacker, (int)(defCap * 0.3));
            }
        } else if (otherEquip != null && attacker.isPlayer) {
            int atkCap = attacker.getDefense();
            if (otherEquip.itemId.contains("fang03")) {
                if (otherEquip.itemId.contains("fabao01"))
                    services.battleManager.removeHealth(defender, (int)(atkCap * 0.05));
                else if (otherEquip.itemId.contains("fabao02"))
                    services.battleManager.removeHealth(defender, (int)(atkCap * 0.1));
                else if (otherEquip.itemId.contains("fabao03"))
                    services.battleManager.removeHealth(defender, (int)(atkCap * 0.15));
                else if (otherEquip.itemId.contains("fabao04"))
                    services.battleManager.removeHealth(defender, (int)(atkCap * 0.2));
                else if (otherEquip.itemId.contains("fabao05"))
                    services.battleManager.removeHealth(defender, (int)(atkCap * 0.25));
                else if (otherEquip.itemId.contains("fabao06"))
                    services.battleManager.removeHealth(defender, (int)(atkCap * 0.4));
            }
            if (otherEquip.itemId.contains("gong04")) {
                int hitCap = defender.getHp();
                if (otherEquip.itemId.contains("fabao01"))
                    services.battleManager.addHealth(attacker, (int)(hitCap * 0.004));
                else if (otherEquip.itemId.contains("fabao02"))
                    services.battleManager.addHealth(attacker, (int)(hitCap * 0.006));
                else if (otherEquip.itemId.contains("fabao03"))
                    services.battleManager.addHealth(attacker, (int)(hitCap * 0.008));
                else if (otherEquip.itemId.contains("fabao04"))
                    services.battleManager.addHealth(attacker, (int)(hitCap * 0.01));
                else if (otherEquip.itemId.contains("fabao06"))
                    services.battleManager.addHealth(attacker, (int)(hitCap * 0.012));
                else if (otherEquip.itemId.contains("fabao11"))
                    services.battleManager.addHealth(attacker, (int)(hitCap * 0.02));
            }
        }

        // 暴击：gong02 法宝提高暴击率
        int hitDmg = RandomUtils.randomRange(attacker.getAttack());
        boolean isCritical;
        if (canCriticalHit(attacker, defender)) {
            int offenseSkill;
            // Only the player gets a crit bonus here, from a gong02 tier; jswugong40 does not
            // apply on this path.
            if (otherEquip != null && attacker.isPlayer && otherEquip.itemId.contains("gong02")) {
                if (otherEquip.itemId.contains("fabao02")) offenseSkill = 4;
                else if (otherEquip.itemId.contains("fabao04")) offenseSkill = 6;
                else if (otherEquip.itemId.contains("fabao06")) offenseSkill = 8;
                else if (otherEquip.itemId.contains("fabao08")) offenseSkill = 10;
                else if (otherEquip.itemId.contains("fabao10")) offenseSkill = 15;
                else if (otherEquip.itemId.contains("fabao14")) offenseSkill = 25;
                else offenseSkill = 0;
            } else {
                offenseSkill = 0;
            }
            isCritical = RandomUtils.chancePercent(attacker.getCritChance() + offenseSkill);
            if (isCritical) {
                hitDmg = (int) (hitDmg * attacker.getCritMultiplier());
            }
        } else {
            isCritical = false;
        }

        // 玩家攻击：吸血，jswugong28 / minggongfa06 降低防守方防御
        int defense = defender.getDefense();
        if (attacker.isPlayer) {
            // Defender HP 40000 with blood bonus 5 heals 40000 × 5 × 0.001 = 200. The two defense
            // reductions below compound, jswugong28 first.
            double lifeSteal = defender.getHp() * player.getBloodBonus();
            services.battleManager.addHealth(attacker, (int) (lifeSteal * 0.001));
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong28, gameState) > 0) {
                defense -= (int) (defense * 0.06F
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong28, gameState));
            }
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa06, gameState) > 0) {
                defense -= (int) (defense * 0.05F
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa06, gameState));
            }
        }

        // 玩家受击：fanggongfa05 / fanggongfa06 与百分比减伤
        int damage = hitDmg - defense;
        if (defender.isPlayer) {
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa05, gameState) > 0) {
                double base = (float) damage;
                damage = (int) (base * (1.0
                        - player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa05, gameState) * 0.07));
            }
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa06, gameState) > 0) {
                double base = (float) damage;
                damage = (int) (base * (1.0
                        - player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa06, gameState) * 0.05));
            }
            if (player.getSecondaryArmorBonus() > 0) {
                double base = (float) damage;
                damage = (int) (base * (1.0 - player.getSecondaryArmorBonus() * 0.01));
            }
        }
        // Floored once, after all reductions.
        if (damage < 0) damage = 0;
        services.battleManager.removeHealth(defender, damage);

        // 玩家攻击：minggongfa05 追加伤害，jswugong32 按伤害回血
        if (attacker.isPlayer) {
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa05, gameState) > 0) {
                mingguang05Dmg = (int) (player.getMaxHp() * 0.0008F
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa05, gameState));
                // With effects disabled the amount is zeroed so the slot reports nothing.
                if (gameState.scene.status.effectsEnabled) {
                    services.battleManager.removeHealth(defender, mingguang05Dmg);
                    mingguang05Kind = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa05;
                } else {
                    mingguang05Dmg = 0;
                }
            } else {
                mingguang05Dmg = 0;
            }
            if (player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong32, gameState) > 0) {
                // 3 percent per level of the final damage; not reported in the result.
                int healAmount = (int) (damage * 0.03F
                        * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jswugong32, gameState));
                if (gameState.scene.status.effectsEnabled) {
                    services.battleManager.addHealth(player, healAmount);
                }
            }
        }
        // 玩家受击：fanggongfa03 反伤
        if (defender.isPlayer
                && player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa03, gameState) > 0) {
            // This runs after the main damage call, so damageResistance is read after the hit has been
            // applied. The rebound is only applied and reported when effects are enabled.
            int reflectDmg = (int) (defender.damageResistance * 0.03F
                    * player.getEffectiveSkillLevel(cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa03, gameState));
            if (gameState.scene.status.effectsEnabled) {
                services.battleManager.removeHealth(attacker, reflectDmg);
                fanggongfa03Skill = cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa03;
                fanggongfa03Dmg = reflectDmg;
            }
        }

        // Same enter and exit hook pattern as resolveDirectAttack.
        if (attacker.isPlayer) {
            services.combatEffects.onActorEnter(attacker, defender);
            services.combatEffects.onActorExit(attacker, defender);
        }
        if (defender.isPlayer) {
            services.combatEffects.onActorExit(attacker, defender);
        }

        applyHitEffects(attacker, defender);
        return new cn.fenvolin.rpg.anheijianxia.model.AttackResult(
                true, isCritical, damage, defender.isDead(),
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

    /**
     * Reached through onStep(0) after an enemy hit, so battleResult was set just before that
     * splash. When that blow killed, it is not the player's turn and the player is dead,
     * turnController.restAndHeal takes over; otherwise the next enemy phase runs.
     */
    private void tryEndTurn() {
        if (battleResult.killed && !gameState.scene.status.playerTurn && gameState.scene.player.isDead()) {
            services.turnController.restAndHeal();
        } else {
            runTurnPhase();
        }
    }

    /**
     * current must be non-null. It pays its move cost first. When it is not next to the
     * player, the turn advances at once with no move. When it is adjacent, it moves and the next
     * turn is scheduled.
     */
    private void finishAction() {
        services.battleManager.useActionPoints(current, current.getMoveCost());
        if (!services.monsterAi.isReachable(current, gameState.scene.player.position)) {
            runTurnPhase();
        } else {
            // The move is announced to combatListeners and the next phase waits for turnDelay.
            services.monsterAi.moveNpc(current, gameState.scene.map);
            combatListeners.onMoved(current);
            scheduleNextTurn();
        }
    }

    /**
     * Does nothing while the battle is inactive. With no enemy left it resets the battle; it ends
     * the player's turn only when it is the player's turn and neither player nor partner can
     * attack or cast.
     */
    private void advanceRound() {
        if (!gameState.scene.status.active) return;
        if (noAvailableFighter()) {
            resetBattle(true);
        } else if (playerCanAttack() || playerCanCastSkill()
                || partnerCanAttack() || partnerCanCastSkill()
                || !gameState.scene.status.playerTurn) {
            // someone can still act, so the battle goes on
        } else {
            endBattle(false);
        }
    }

    /**
     * Keeps a non-pet target selected: picks the next unit when nothing is selected or the
     * selection is mchongwu, then checks whether the player's turn is over.
     */
    private void refreshSelection() {
        if (gameState.scene.status.selected == null) {
            selectNextFighter();
        }
        if (gameState.scene.status.selected != null
                && gameState.scene.status.selected.getKind() == MonsterType.Kind.mchongwu) {
            selectNextFighter();
        }
        advanceRound();
    }

    /**
     * Whether the player can still pay its attack cost; the partner variants below return false
     * when there is no partner.
     */
    private boolean playerCanAttack() {
        return gameState.scene.player.canAttack(gameState.scene.player.getAttackCost());
    }

    private boolean playerCanCastSkill() {
        return gameState.scene.player.canCastSkill(gameState.scene.player.getSkillCost());
    }

    private boolean partnerCanAttack() {
        cn.fenvolin.rpg.anheijianxia.model.state.Actor target = gameState.scene.partner;
        return target != null && target.canAttack(target.getAttackCost());
    }

    private boolean partnerCanCastSkill() {
        cn.fenvolin.rpg.anheijianxia.model.state.Actor target = gameState.scene.partner;
        return target != null && target.canCastSkill(target.getSkillCost());
    }

    /**
     * Selects the next unit at its approach tile, or clears selection and target when none is
     * left; returns whether one was found.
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
     * turnDelay is the delay in milliseconds for sendEmptyMessageDelayed; 0 or less runs the phase
     * synchronously, re-entering runTurnPhase.
     */
    private void scheduleNextTurn() {
        int delay = services.settings.turnDelay;
        if (delay <= 0) {
            runTurnPhase();
        } else {
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * Skill counterpart of resolveTurn on magic points, run right after it in phase 1. It returns
     * quietly when current is null, mana is 1 or less or below the skill cost, or the payment
     * fails.
     */
    private void useCurrentSkill() {
        if (current == null) {
            return;
        }
        if (current.getMana() <= 1) {
            return;
        }
        if (current.getMana() < current.getSkillCost()) {
            return;
        }
        if (!services.battleManager.useMagicPoints(current, current.getSkillCost())) {
            return;
        }
        turnListeners.recordSkill(current);
        cn.fenvolin.rpg.anheijianxia.model.AttackResult result = buildSpecialResult(current);
        battleResult = result;
        // mchongwu units stop instead of being re-targeted; others go through applyMove.
        if (current != null) {
            if (current.getKind() != MonsterType.Kind.mchongwu) {
                applyMove(current);
            } else {
                current.stop();
            }
        }
        // An animated result hands this controller to dealSplashDamage as the listener. Otherwise the
        // effect is applied now and the next turn is scheduled.
        if (result.hit) {
            combatListeners.onSkillAnimated(current, result);
            dealSplashDamage(result, gameState.scene.player.position, this, 0);
        } else {
            combatListeners.onSkillApplied(current, result);
            scheduleNextTurn();
        }
    }

    /**
     * Selects the unit at its approach tile, which also marks the battle active, then starts in
     * mode 1 so the enemy side moves first.
     */
    public void commitFighter(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        applyMove(unit);
        startBattle(1);
    }

    /**
     * Forgets pending loot and the acting unit; teardown callers flush pending beforehand when
     * they want to keep it.
     */
    private void resetPending() {
        pending.clear();
        sequence = 0;
        current = null;
    }

    /**
     * The player and the companion lose their remaining points; every unit of every team gets its
     * points back for its turn. Only a failed end notifies the event handler. The turn still
     * advances afterwards.
     */
    public void endBattle(boolean succeeded) {
        // Arming both flags gives the next blow on each side its opening effects once.
        playerOpeningDue = true;
        opponentOpeningDue = true;
        services.battleManager.clearActionPoints(gameState.scene.player);
        services.battleManager.clearMagicPoints(gameState.scene.player);
        if (gameState.scene.partner != null) {
            services.battleManager.clearActionPoints(gameState.scene.partner);
            services.battleManager.clearMagicPoints(gameState.scene.partner);
        }
        gameState.scene.status.playerTurn = false;
        for (cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea team : gameState.scene.map.spawnAreas) {
            for (cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit : team.units) {
                services.battleManager.refillActionPoints(unit);
                services.battleManager.refillMagicPoints(unit);
            }
        }
        // Clearing current makes findActingUnit scan from the first spawn area in the next phase.
        current = null;
        if (!succeeded) {
            services.eventHandler.notifyEnd();
        }
        // Runs the first enemy phase synchronously.
        runTurnPhase();
    }

    /**
     * Central point for changing selection and target tile. A unit that fails its signature check
     * tears the battle down; a dead unit is ignored and the selection stays as it was. A non-null
     * position marks the battle active.
     */
    public void placeFighter(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit,
                             Point position) {
        if (unit != null) {
            String hash;
            if (!unit.isExempt()) {
                // reject units whose stats no longer match their stored signature
                hash = "mo" + unit.getMaxHp() + unit.getMaxActionPoints()
                        + unit.attackCost + unit.attackChance + unit.getAttack().max + unit.criticalSkill
                        + unit.criticalMultiplier + unit.blockChance + unit.damageResistance + unit.getMaxMagicPoints()
                        + unit.magicCost + unit.magicAttackChance + unit.getSecondaryAttack().max + unit.magicBlockChance
                        + unit.magicResistance + unit.getCategory().triggerId;
                // The signature joins a fixed prefix with the unit's stats in a fixed order and
                // its category's triggerId, and must equal the category's stored checksum; exempt
                // units skip it.
                if (!hash.equals(unit.getCategory().checksum)) {
                    finishCurrentFighter(true);
                    return;
                }
            }
            if (unit.isDead()) {
                return;
            }
        }
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = gameState.scene.status;
        Point prevPosition = status.targetTile;
        if (status.targetTile != null) {
            status.targetTile = null;
            // When the new tile equals the old one, prevPosition is dropped so listeners are not
            // told to clear the tile they are about to show.
            if (position != null && position.sameAs(prevPosition)) {
                prevPosition = null;
            }
        }
        status.selected = unit;
        if (position != null) {
            status.targetTile = new Point(position);
            gameState.scene.status.active = true;
        } else {
            status.targetTile = null;
        }
        // At most one listener call: selection when there is a unit, target when only a tile,
        // clear when both are gone and a tile existed before.
        if (unit != null) {
            selectionListeners.showSelection(unit, position, prevPosition);
        } else if (position != null) {
            selectionListeners.showTarget(position, prevPosition);
        } else if (prevPosition != null) {
            selectionListeners.clearTarget(prevPosition);
        }
    }

    /**
     * Splash callback. 0 comes from enemy blows and continues the enemy turn, 1 comes from player
     * and partner blows and refreshes the selection, other values do nothing. Ignored once the
     * battle is inactive.
     */
    @Override
    public void onStep(int state) {
        if (!gameState.scene.status.active) return;
        if (state == 0) {
            tryEndTurn();
        } else if (state == 1) {
            refreshSelection();
        }
    }

    public int computeThreat(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        // These are attack costs; a cost under 5 counts as 10.
        int myStrength = gameState.scene.player.attackCost;
        int theirStrength = unit.attackCost;
        int myDmgPerTurn = myStrength < 5 ? 10 : myStrength;
        int theirDmgPerTurn = theirStrength < 5 ? 10 : theirStrength;
        // Attacks per turn: max action points over attack cost, at least 1; 30 points at cost 7
        // give 4.
        int myDmgPerHit = gameState.scene.player.getMaxActionPoints() / myDmgPerTurn;
        int theirDmgPerHit = unit.getMaxActionPoints() / theirDmgPerTurn;
        if (theirDmgPerHit < 1) {
            theirDmgPerHit = 1;
        }
        if (myDmgPerHit < 1) {
            myDmgPerHit = 1;
        }
        // Skill casts per turn the same way; a magicCost of 0 on either side throws
        // ArithmeticException.
        int secondaryHitsPerTurn = gameState.scene.player.getMaxMagicPoints() / gameState.scene.player.magicCost;
        int theirSecondaryHitsPerTurn = unit.getMaxMagicPoints() / unit.magicCost;
        if (theirSecondaryHitsPerTurn < 1) {
            theirSecondaryHitsPerTurn = 1;
        }
        if (secondaryHitsPerTurn < 1) {
            secondaryHitsPerTurn = 1;
        }
        // Integer division turns attacks-to-kill into turns-to-kill; a 999 sentinel stays large
        // and drives the first term below down to 0.
        int mySecondaryTurns = calcTurnsToKillSecondary(gameState.scene.player, unit) / secondaryHitsPerTurn;
        int myTurns = calcTurnsToKill(gameState.scene.player, unit) / myDmgPerHit;
        int threat;
        // The first term rewards killing fast, weighted by the unit's HP band; unit max HP 80000
        // with 5 + 3 turns gives (18 − 8) × 6 = 60.
        if (unit.getMaxHp() < 100000) {
            threat = 18 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 6;
        } else if (unit.getMaxHp() < 200000) {
            threat = 21 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 5;
        } else if (unit.getMaxHp() < 300000) {
            threat = 26 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 4;
        } else {
            threat = 35 - myTurns - mySecondaryTurns;
            threat = (threat < 0 ? 0 : threat) * 3;
        }
        // The second term rewards the enemy needing long, capped per player HP band; player max HP
        // 150000 and 30 turns give min(30, 20) × 5 = 100, for a total of 160.
        int theirTurns = calcTurnsToKill(unit, gameState.scene.player) / theirDmgPerHit
                + calcTurnsToKillSecondary(unit, gameState.scene.player) / theirSecondaryHitsPerTurn;
        if (gameState.scene.player.getMaxHp() < 100000) {
            threat += (theirTurns > 16 ? 16 : theirTurns) * 6;
        } else if (gameState.scene.player.getMaxHp() < 200000) {
            threat += (theirTurns > 20 ? 20 : theirTurns) * 5;
        } else if (gameState.scene.player.getMaxHp() < 300000) {
            threat += (theirTurns > 25 ? 25 : theirTurns) * 4;
        } else {
            threat += (theirTurns > 33 ? 33 : theirTurns) * 3;
        }
        return threat;
    }

    /**
     * Win chance in percent: 0 when the player can never beat the unit's defense, otherwise 50
     * plus twice the difference in turns to kill, kept within 1 to 100. Player needing 10 and unit
     * needing 30 gives 90.
     */
    public int computeHitChance(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        int time1 = calcTurnsToKill(gameState.scene.player, unit);
        if (time1 >= 999) {
            return 0;
        }
        int time2 = calcTurnsToKill(unit, gameState.scene.player);
        int var12 = 50 + (time2 - time1) * 2;
        if (var12 <= 1) return 1;
        if (var12 > 100) return 100;
        return var12;
    }

    /**
     * Starts a battle after checks on the partner, the player and the selected unit. A failed
     * check returns before the battle is activated; by then only the partner refresh and the
     * retries reset have happened.
     */
    public void startBattle(int mode) {
        cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit;
        services.battleManager.updatePartner();
        retries = 0;
        if (gameState.scene.partner != null) {
            // refuse to start when the companion's stats are tampered with or out of range
            String hash = "mo" + gameState.scene.partner.attackChance + gameState.scene.partner.attackCost
                    + gameState.scene.partner.blockChance
                    + gameState.scene.partner.criticalMultiplier + gameState.scene.partner.criticalSkill
                    + gameState.scene.partner.damageResistance
                    + gameState.scene.partner.magicAttackChance + gameState.scene.partner.magicCost
                    + gameState.scene.partner.magicBlockChance
                    + gameState.scene.partner.magicResistance + gameState.scene.partner.magicCriticalMultiplier
                    + gameState.scene.partner.getMaxActionPoints()
                    + gameState.scene.partner.getMaxHp() + gameState.scene.partner.getMaxMagicPoints()
                    + gameState.scene.partner.getAttack().max
                    + gameState.scene.partner.getSecondaryAttack().max;
            // Only checked when the partner has a stored checksum.
            if (gameState.scene.partner.checksum != null && !hash.equals(gameState.scene.partner.checksum)) {
                return;
            }
            // The partner's stats must stay within fixed caps; any one out of range stops the
            // start.
            if (gameState.scene.partner.getMaxActionPoints() > 48
                    || gameState.scene.partner.getMaxHp() > 1298666
                    || gameState.scene.partner.criticalMultiplier > 4.9f
                    || gameState.scene.partner.criticalSkill > 1999
                    || gameState.scene.partner.attackCost < 7
                    || gameState.scene.partner.getAttack().current > 49997
                    || gameState.scene.partner.getAttack().max > 49997
                    || gameState.scene.partner.getMaxMagicPoints() > 48
                    || gameState.scene.partner.magicCost < 7
                    || gameState.scene.partner.getSecondaryAttack().current > 49997
                    || gameState.scene.partner.getSecondaryAttack().max > 49997) {
                return;
            }
        }
        // Unlike runAttackPhase, no isStateValid fallback applies: a stored checksum that differs
        // stops the start.
        if (gameState.scene.player.checksum != null) {
            String hash = "mo" + gameState.scene.player.attackChance + gameState.scene.player.attackCost
                    + gameState.scene.player.blockChance
                    + gameState.scene.player.criticalMultiplier + gameState.scene.player.criticalSkill
                    + gameState.scene.player.damageResistance
                    + gameState.scene.player.magicAttackChance + gameState.scene.player.magicCost
                    + gameState.scene.player.magicBlockChance + gameState.scene.player.magicResistance
                    + gameState.scene.player.magicCriticalMultiplier
                    + gameState.scene.player.getMaxActionPoints() + gameState.scene.player.getMaxHp()
                    + gameState.scene.player.getMaxMagicPoints()
                    + gameState.scene.player.getAttack().max
                    + gameState.scene.player.getSecondaryAttack().max;
            if (!hash.equals(gameState.scene.player.checksum)) {
                return;
            }
        }
        // The selected unit is refused when the player holds its value flag, lacks its keyValue
        // flag, or cannot fire its triggerId; onTouch applies the same gate.
        if (((unit = gameState.scene.status.selected) != null)
                && ((unit.getCategory().value > 0 && gameState.scene.player.hasFlagValue("keyshuxing", gameState.scene.status.selected.getCategory().value))
                || (gameState.scene.status.selected.getCategory().keyValue > 0 && !gameState.scene.player.hasFlagValue("keyshuxing", gameState.scene.status.selected.getCategory().keyValue))
                || ((unit = gameState.scene.status.selected) != null
                && unit.getCategory().triggerId >= 0
                && !gameState.scene.player.canTrigger(gameState.scene.status.selected.getCategory().triggerId,
                gameState.scene.status.selected.getCategory().value)))) {
            return;
        }
        gameState.scene.status.active = true;
        resetPending();
        turnListeners.start();
        // Mode 0 gives the player the first turn through cleanUp(true), mode 1 hands it to the
        // enemies through endBattle(true), and any other mode goes through advanceIfIdle.
        if (mode == 0) {
            cleanUp(true);
            if (gameState.scene.status.selected != null) {
                gameState.scene.status.selected.restore();
                gameState.scene.status.selected.stop();
            }
        } else if (mode == 1) {
            if (gameState.scene.status.selected != null) {
                gameState.scene.status.selected.restore();
                gameState.scene.status.selected.stop();
            }
            endBattle(true);
        } else {
            advanceIfIdle();
        }
    }

    /**
     * Percent damage reduction from a wfangfabao tier tag: 01 to 14 map to 5 up to 30, the first
     * match in order wins, and null or no tag gives 0. A tag containing wfangfabao05 gives 13, so
     * damage × 0.87.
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

    /**
     * Same table for xfangfabao tags, used by the skill paths.
     */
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
     * Per-mille life-steal factor from an xue tag. The test needs only "xue" and the digits
     * anywhere in the string, checked from 01 upward, so "xue05_fabao01" contains "01" and returns
     * 1.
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

    /**
     * Full teardown: clears selection, target, acting unit and retries, marks the battle inactive,
     * stops turnListeners and hides the battle UI. silent flushes pending loot through batchMove
     * before resetPending empties it; otherwise the UI is restored and pending is dropped.
     */
    public void resetBattle(boolean silent) {
        retries = 0;
        // placeFighter(null, null) runs first so listeners can clear the old target tile while
        // status still holds it.
        placeFighter(null, null);
        gameState.scene.status.active = false;
        turnListeners.stop();
        current = null;
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = gameState.scene.status;
        status.targetTile = null;
        status.selected = null;
        services.eventHandler.hideBattleUi();
        if (silent) {
            services.itemManager.batchMove(pending, sequence);
        } else {
            services.eventHandler.restoreUi();
        }
        resetPending();
    }

    /**
     * Selects the unit with the tile returned by bounds.approach for the player's position; a
     * non-null tile marks the battle active.
     */
    public void applyMove(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        placeFighter(unit, unit.bounds.approach(gameState.scene.player.position));
    }

    /**
     * Handles a kill: drops loot into a bag, removes the body, logs the kill, grants experience
     * and reapplies skill bonuses.
     */
    public void removeDefeated(cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit) {
        cn.fenvolin.rpg.anheijianxia.model.Scene scene = gameState.scene;
        cn.fenvolin.rpg.anheijianxia.state.PlayerState player = scene.player;
        // The kill count is read before this kill is logged; at 588 or more the dropLoot overload
        // that takes the count is used.
        int level = scene.killLog.getCount(unit.getTypeId());
        cn.fenvolin.rpg.anheijianxia.model.item.LootBag item = gameState.scene.map.bagAt(unit.position);
        // A full bag is stored and the next bag is taken one tile down and right; this shifts the
        // unit's own position, since position refers to the same Point.
        if (item != null && item.isFull()) {
            services.itemManager.storeItem(item);
            Point position = unit.position;
            position.x++;
            position.y++;
            item = gameState.scene.map.bagAt(position);
        }
        if (level >= 588) {
            unit.dropLoot(item, player, level);
        } else {
            unit.dropLoot(item, player);
        }
        services.monsterSpawner.removeBody(gameState.scene.map, unit);
        services.splashPlayer.releaseUnit(gameState.scene.map, unit);
        gameState.scene.killLog.increment(unit.getTypeId());
        services.battleManager.addExperience(unit.getCategory().experience);
        // item is used without a null check from here on, so bagAt must return a bag.
        item.age = 0;
        services.battleManager.applySkillBonuses(player);
        // Bags with room go onto the map; full ones wait in pending while the battle is active and
        // are flushed on a silent teardown.
        if (!item.isFull()) {
            gameState.scene.map.addBag(item);
        } else if (gameState.scene.status.active) {
            pending.add(item);
        }
        combatListeners.onDefeated(unit);
        // The next unit is selected only when the dead unit was the selection, so another
        // selection stays as it is.
        if (gameState.scene.status.selected == unit) {
            selectNextFighter();
        }
    }

    /**
     * Teardown called by the stat and checksum checks: stops the next enemy unit, refreshes or
     * restores it by kind, recalculates it if alive or removes its body, then clears battle state
     * like resetBattle and refills the player's action points. retries is not reset here.
     */
    public void finishCurrentFighter(boolean silent) {
        cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit = findNextUnit();
        if (unit != null) {
            MonsterType.Kind category = unit.getCategory().kind;
            unit.stop();
            if (category == MonsterType.Kind.mtiaozhan) {
                services.turnController.refreshLite();
            } else {
                unit.restore();
            }
            if (!unit.isDead()) {
                services.battleManager.recalculateUnitStats(unit);
            } else {
                services.monsterSpawner.removeBody(gameState.scene.map, unit);
            }
        }
        placeFighter(null, null);
        gameState.scene.status.active = false;
        turnListeners.stop();
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = gameState.scene.status;
        status.targetTile = null;
        status.selected = null;
        services.eventHandler.hideBattleUi();
        if (silent) {
            services.itemManager.batchMove(pending, sequence);
        } else {
            services.eventHandler.restoreUi();
        }
        resetPending();
        services.battleManager.refillActionPoints(gameState.scene.player);
    }

    /**
     * Lighter teardown: it only stops the next unit, then clears battle state like
     * finishCurrentFighter.
     */
    public void stopBattle(boolean silent) {
        cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit = findNextUnit();
        if (unit != null) {
            unit.stop();
        }
        placeFighter(null, null);
        gameState.scene.status.active = false;
        turnListeners.stop();
        cn.fenvolin.rpg.anheijianxia.model.BattleStatus status = gameState.scene.status;
        status.targetTile = null;
        status.selected = null;
        services.eventHandler.hideBattleUi();
        if (silent) {
            services.itemManager.batchMove(pending, sequence);
        } else {
            services.eventHandler.restoreUi();
        }
        resetPending();
        services.battleManager.refillActionPoints(gameState.scene.player);
    }

    /**
     * Ignored when the player is dead or it is not the player's turn. With a unit selected, the
     * key gate runs, then partner attack and skill, then the player's. With none selected, a
     * pending target tile moves the player instead; otherwise only a touch at (0, 0) with no
     * splash playing selects the next enemy and runs the same sequence.
     */
    public void onTouch(int tx, int ty) {
        if (gameState.scene.player.health.current <= 0) return;
        if (!gameState.scene.status.playerTurn) return;

        cn.fenvolin.rpg.anheijianxia.state.BattleUnit selected = gameState.scene.status.selected;
        if (selected != null) {
            if (selected.getCategory().value > 0
                    && gameState.scene.player.hasFlagValue("keyshuxing", gameState.scene.status.selected.getCategory().value)) {
                return;
            }
            if (gameState.scene.status.selected.getCategory().keyValue > 0
                    && !gameState.scene.player.hasFlagValue("keyshuxing", gameState.scene.status.selected.getCategory().keyValue)) {
                return;
            }
            if (gameState.scene.status.selected.getCategory().triggerId >= 0
                    && !gameState.scene.player.canTrigger(gameState.scene.status.selected.getCategory().triggerId,
                    gameState.scene.status.selected.getCategory().value)) {
                return;
            }
            runPartnerAttack();
            runPartnerSkill();
        } else {
            Point dest = gameState.scene.status.targetTile;
            if (dest != null) {
                enterTile(dest);
                return;
            }
            if (services.splashPlayer.isBusy()) return;
            // tx and ty must both be 0 to start an attack on a new target.
            if (noAvailableFighter() || tx != 0 || ty != 0) return;

            cn.fenvolin.rpg.anheijianxia.state.BattleUnit firstFighter = gameState.scene.status.selected;
            if (firstFighter == null) {
                firstFighter = findNextUnit();
            }
            if (firstFighter == null) return;
            applyMove(firstFighter);
            if (gameState.scene.partner != null) {
                runPartnerAttack();
                runPartnerSkill();
            }
        }
        // Attack runs before skill; a kill in the attack can switch the selection that the skill
        // then uses.
        runAttackPhase();
        runSkillPhase();
    }

    /**
     * True when findNextUnit finds no unit left.
     */
    public boolean noAvailableFighter() {
        return findNextUnit() == null;
    }

    /** True while a battle is going on (scene.status.active). */
    public boolean isRunning() {
        return gameState.scene.status.active;
    }
}
