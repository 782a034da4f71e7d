package cn.fenvolin.rpg.anheijianxia.battle;

import android.os.Handler;
import android.os.Message;

import cn.fenvolin.rpg.anheijianxia.battle.anim.ActionQueue;
import cn.fenvolin.rpg.anheijianxia.battle.anim.Animator;
import cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.item.BagEntry;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.party.Team;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.model.unit.Combatant;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.util.Point;

import java.util.ArrayList;
import java.util.List;

public final class BattleController implements BattleEvents.BattleListener {
    public AttackResult battleResult;
    public final Animator battleStats = new Animator();
    public final BuffList battleFlags = new BuffList();
    public final ActionQueue actionQueue = new ActionQueue();
    private BattleUnit current = null;
    private final ArrayList<BagEntry> pending = new ArrayList<>();
    private int sequence = 0;
    private boolean aborted = false;
    private boolean canCounter = false;
    private int retries = 0;
    private final Handler handler;
    private final ServiceHub actionApplier;
    private final GameState battleContext;

    public BattleController(ServiceHub hub, GameState context){
        new Point();
        // The no-argument Handler binds to the calling thread's Looper, so the controller must be
        // built on a thread that has one.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Drops any still-queued message 0, so several posts made before this runs give a
                // single turn phase.
                removeMessages(0);
                BattleController.this.runTurnPhase();
            }
        };
        actionApplier = hub;
        battleContext = context;
    }

    /**
     * 选择下一个行动单位：可到达目标点返回1，可发动技能返回2，否则返回0
     */
    private int findActingUnit(Point point) {
        if (current != null && canEnter(current, point)) {
            return 1;
        }
        for (Team team : battleContext.scene.parties.members) {
            for (BattleUnit go : team.members) {
                // Skips the unit already held in current, which failed the check above. The first
                // living unit in team order that can enter the point wins.
                if (go.isAlive() && ((current == null || !current.equals(go)) && canEnter(go, point))) {
                    current = go;
                    return 1;
                }
                // Per unit, entering beats a skill. An earlier unit with a usable skill still wins
                // over a later unit that can enter.
                if (go.isAlive() && ((current == null || !current.equals(go)) && canActivateSkill(go, team, point))) {
                    current = go;
                    return 2;
                }
            }
        }
        // current is left as it was when nothing qualifies.
        return 0;
    }

    /**
     * 计算一次攻击及其附加效果；list 为非玩家一方的技能数值，第22项为其法宝效果
     */
    private AttackResult calculateAttack(Combatant attacker, Combatant defender, List list){

        // This player reference also feeds the non-player side's heal amounts, which are based on
        // the player's max HP.
        PlayerState player = battleContext.scene.player;

        // Returns before the list is read, so a short list is not touched on this path.
        if (attacker == null || defender == null) {
            this.resetBattle(true);
            return AttackResult.EMPTY;
        }

        // Values are parsed as float text and truncated toward zero, so "2.9" becomes 2. Index 22
        // is read below, so the list needs at least 23 entries.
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
        // This holds the non-player side's equipment effect tags, matched by substring like the
        // player's effects list.
        String hujia2Harm = list.get(22).toString();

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
        // This may be null when the shenyu slot is empty, and every equipment branch checks for
        // that.
        Item equipped = player.equipment.get(Inventory.EquipSlot.shenyu);
        int burstDamage;
        // This flag is one-shot and is cleared only inside this branch. If the attacker is not the
        // player, it stays set for a later call.
        if (this.canCounter && attacker.isPlayer) {
            // Chance is the level times 20, so level 3 rolls chance(60).
            if (player.getSkillLevel(SkillId.SkillKind.fanggongfa04, this.battleContext) > 0
                    && RandomUtils.chance(player.getSkillLevel(SkillId.SkillKind.fanggongfa04, this.battleContext) * 20)) {
                this.actionApplier.combat.triggerPlayerEffect((Combatant) this.battleContext.scene.player);
                guardKind = SkillId.SkillKind.fanggongfa04;
            }
            // Only fires while the player's current vitals exceed 15000.
            if (player.getSkillLevel(SkillId.SkillKind.qitagongfa01, this.battleContext) > 0 && player.vitals.current > 15000) {
                // Deals 1% of defender max HP per level. Max HP 200000 at level 3 gives 6000, and
                // wuse2Harm 2 then cuts it by 14% to 5160.
                burstDamage = (int) (float) (defender.getMaxHp() * 0.01 * player.getSkillLevel(SkillId.SkillKind.qitagongfa01, this.battleContext));
                if (wuse2Harm > 0) {
                    burstDamage = (int) ((float) burstDamage * (1.0 - wuse2Harm * 0.07));
                }
                this.actionApplier.combat.damage(defender, burstDamage);
                burstKind = SkillId.SkillKind.qitagongfa01;
            } else {
                burstDamage = 0;
            }
            if (player.getSkillLevel(SkillId.SkillKind.jiangongfa01, this.battleContext) > 0) {
                // Heals 0.2% of attacker max HP per level, so 50000 at level 5 heals 100 × 5 =
                // 500.
                this.actionApplier.combat.heal(attacker, (int) (float) (attacker.getMaxHp() * 0.002 * player.getSkillLevel(SkillId.SkillKind.jiangongfa01, this.battleContext)));
            }
            // Only the first matching fabao tier heals. The amount scales with the player's max
            // HP, from 0.2% up to 2%.
            if (equipped != null && equipped.effects.contains("hpzhi02")) {
                attacker.getMaxHp();
                if (equipped.effects.contains("fabao01")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.002));
                } else if (equipped.effects.contains("fabao02")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.004));
                } else if (equipped.effects.contains("fabao03")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.006));
                } else if (equipped.effects.contains("fabao04")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.008));
                } else if (equipped.effects.contains("fabao05")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.012));
                } else if (equipped.effects.contains("fabao06")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.02));
                }
            }
            this.canCounter = false;
        } else {
            burstKind = null;
            guardKind = null;
            burstDamage = 0;
        }
        int counterDamage;
        // This is the mirror of the flag above for the non-player side, driven by list values. It
        // is cleared only when the defender is the player.
        if (this.aborted && defender.isPlayer) {
            if (day11Harm > 0 && RandomUtils.chance(day11Harm * 20)) {
                this.actionApplier.combat.triggerEffect(attacker);
                counterKind = SkillId.SkillKind.fanggongfa04;
            }
            if (jinse2Harm > 0) {
                // Deals 1% of the player's max HP per jinse2Harm point, then fanggongfa05 cuts it
                // by 7% per level.
                counterDamage = (int) (float) (defender.getMaxHp() * 0.01 * jinse2Harm);
                if (player.getSkillLevel(SkillId.SkillKind.fanggongfa05, this.battleContext) > 0) {
                    counterDamage = (int) ((float) counterDamage * (1.0 - player.getSkillLevel(SkillId.SkillKind.fanggongfa05, this.battleContext) * 0.07));
                }
                this.actionApplier.combat.damage(defender, counterDamage);
                counterKind = SkillId.SkillKind.qitagongfa01;
            } else {
                counterDamage = 0;
            }
            if (lian3Harm > 0) {
                this.actionApplier.combat.heal(attacker, (int) (float) (attacker.getMaxHp() * 0.002 * lian3Harm));
            }
            if (hujia2Harm != null && hujia2Harm.contains("hpzhi02")) {
                attacker.getMaxHp();
                if (hujia2Harm.contains("fabao01")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.002));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.004));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.006));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.008));
                } else if (hujia2Harm.contains("fabao05")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.012));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.actionApplier.combat.heal(attacker, (int) (player.getMaxHp() * 0.02));
                }
            }
            this.aborted = false;
        } else {
            counterDamage = 0;
        }
        // The skill adds 2 points per level and is capped at 100. A base rate from calcHitRate is
        // not capped here.
        int hitRate = calcHitRate(attacker, defender);
        if (attacker.isPlayer && player.getSkillLevel(SkillId.SkillKind.minggongfa07, this.battleContext) > 0) {
            hitRate += player.getSkillLevel(SkillId.SkillKind.minggongfa07, this.battleContext) * 2;
            if (hitRate > 100) {
                hitRate = 100;
            }
        }
        // On a miss no main damage is dealt and no hit effects run. Only evasion-triggered effects
        // resolve, and the result reports hit=false with 0 harm.
        if (!RandomUtils.chance(hitRate)) {
            // 未命中：只结算闪避相关效果
            if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.sangongfa05, this.battleContext) > 0) {
                // Deals 2% per level of a fresh roll of the attacker's attack back to the
                // attacker, so a roll of 1000 at level 4 deals 80.
                counterDamage = (int) (RandomUtils.roll(attacker.getAttack()) * 0.02F * player.getSkillLevel(SkillId.SkillKind.sangongfa05, this.battleContext));
                this.actionApplier.combat.damage(attacker, counterDamage);
                counterKind = SkillId.SkillKind.sangongfa05;
            } else if (attacker.isPlayer && jinge1Harm > 0) {
                counterDamage = (int) (RandomUtils.roll(attacker.getAttack()) * 0.02F * jinge1Harm);
                this.actionApplier.combat.damage(attacker, counterDamage);
                counterKind = SkillId.SkillKind.sangongfa05;
            }
            int drainAmount;
            if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.qitagongfa02, this.battleContext) > 0) {
                // Heals the defender 6% per level of a fresh roll of the attacker's attack.
                drainAmount = (int) (RandomUtils.roll(attacker.getAttack()) * 0.06F * player.getSkillLevel(SkillId.SkillKind.qitagongfa02, this.battleContext));
                this.actionApplier.combat.heal(defender, drainAmount);
                drainKind = SkillId.SkillKind.qitagongfa02;
            } else if (!attacker.isPlayer || gong1Harm <= 0) {
                drainAmount = 0;
            } else {
                drainAmount = (int) (RandomUtils.roll(attacker.getAttack()) * 0.06F * gong1Harm);
                this.actionApplier.combat.heal(defender, drainAmount);
                drainKind = SkillId.SkillKind.qitagongfa02;
            }
            int returnedAmount;
            if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.sangongfa07, this.battleContext) > 0) {
                // The roll is taken before the chance check, and a roll of 0 never triggers a
                // return. The chance is the level times 6.
                int rolled = RandomUtils.roll(defender.getAttack());
                if (RandomUtils.chance(player.getSkillLevel(SkillId.SkillKind.sangongfa07, this.battleContext) * 6) && rolled > 0) {
                    this.actionApplier.combat.damage(attacker, rolled);
                    drainKind = SkillId.SkillKind.sangongfa07;
                    drainAmount = rolled;
                }
                // When no return fires, this slot carries the drain amount, so the result reports
                // the drain figure instead.
                returnedAmount = drainAmount;
            } else if (attacker.isPlayer && jinse3Harm > 0) {
                returnedAmount = RandomUtils.roll(defender.getAttack());
                if (RandomUtils.chance(jinse3Harm * 6) && returnedAmount > 0) {
                    this.actionApplier.combat.damage(attacker, returnedAmount);
                    drainKind = SkillId.SkillKind.sangongfa07;
                } else {
                    // On a failed roll this slot falls back to the drain amount, matching the
                    // player-defender branch.
                    returnedAmount = drainAmount;
                }
            } else {
                returnedAmount = drainAmount;
            }
            if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.sangongfa06, this.battleContext) > 0) {
                // This one is based on the defender's spell attack rather than physical attack.
                int rolled = RandomUtils.roll(defender.getSpellAttack());
                if (RandomUtils.chance(player.getSkillLevel(SkillId.SkillKind.sangongfa06, this.battleContext) * 6) && rolled > 0) {
                    this.actionApplier.combat.damage(attacker, rolled);
                    reflectKind = SkillId.SkillKind.sangongfa06;
                    reflectDamage = rolled;
                }
            } else if (attacker.isPlayer && wugong1Harm > 0) {
                reflectDamage = RandomUtils.roll(defender.getSpellAttack());
                if (RandomUtils.chance(wugong1Harm * 6) && reflectDamage > 0) {
                    this.actionApplier.combat.damage(attacker, reflectDamage);
                    reflectKind = SkillId.SkillKind.sangongfa06;
                } else {
                    reflectKind = null;
                    reflectDamage = 0;
                }
            } else {
                reflectKind = null;
                reflectDamage = 0;
            }
            // Miss-only equipment effects apply when the player is the defender. The list-side
            // copy below applies when the defender is not the player.
            if (equipped != null && defender.isPlayer) {
                int attackRoll = RandomUtils.roll(attacker.getAttack());
                int defenderRoll = RandomUtils.roll(defender.getAttack());
                int attackerDefense = attacker.getDefense();
                // Both rolls are reduced by the attacker's own defense, not the defender's. Rolls
                // of 500 and 300 against defense 400 give 100 and 0 after the clamp.
                int attackerHarm = attackRoll - attackerDefense;
                int defenderHarm = defenderRoll - attackerDefense;
                if (attackerHarm < 0) {
                    attackerHarm = 0;
                }
                if (defenderHarm < 0) {
                    defenderHarm = 0;
                }
                if (equipped.effects.contains("san01")) {
                    // Tiers are tested in this order and the first one present decides: fabao02
                    // rolls 10, fabao04 rolls 20, fabao06 rolls 30, fabao08 rolls 40, fabao10
                    // rolls 60. fabao14 fires with no roll, and if none of these is present there
                    // is no effect.
                    if (equipped.effects.contains("fabao02") ? RandomUtils.chance(10)
                            : equipped.effects.contains("fabao04") ? RandomUtils.chance(20)
                            : equipped.effects.contains("fabao06") ? RandomUtils.chance(30)
                            : equipped.effects.contains("fabao08") ? RandomUtils.chance(40)
                            : equipped.effects.contains("fabao10") ? RandomUtils.chance(60)
                            : equipped.effects.contains("fabao14")) {
                        this.actionApplier.combat.damage(attacker, attackerHarm);
                    }
                } else if (equipped.effects.contains("san03")) {
                    if (equipped.effects.contains("fabao02") ? RandomUtils.chance(10)
                            : equipped.effects.contains("fabao04") ? RandomUtils.chance(20)
                            : equipped.effects.contains("fabao06") ? RandomUtils.chance(30)
                            : equipped.effects.contains("fabao08") ? RandomUtils.chance(40)
                            : equipped.effects.contains("fabao10") ? RandomUtils.chance(60)
                            : equipped.effects.contains("fabao14")) {
                        this.actionApplier.combat.damage(attacker, defenderHarm);
                    }
                } else if (equipped.effects.contains("san05")) {
                    // Heals the player 0.1% to 0.7% of max HP, chosen by the first matching tier.
                    if (equipped.effects.contains("fabao01")) {
                        this.actionApplier.combat.heal(player, (int) (player.getMaxHp() * 0.001));
                    } else if (equipped.effects.contains("fabao02")) {
                        this.actionApplier.combat.heal(player, (int) (player.getMaxHp() * 0.002));
                    } else if (equipped.effects.contains("fabao03")) {
                        this.actionApplier.combat.heal(player, (int) (player.getMaxHp() * 0.003));
                    } else if (equipped.effects.contains("fabao04")) {
                        this.actionApplier.combat.heal(player, (int) (player.getMaxHp() * 0.004));
                    } else if (equipped.effects.contains("fabao05")) {
                        this.actionApplier.combat.heal(player, (int) (player.getMaxHp() * 0.005));
                    } else if (equipped.effects.contains("fabao06")) {
                        this.actionApplier.combat.heal(player, (int) (player.getMaxHp() * 0.007));
                    }
                }
            } else if (hujia2Harm != null && !defender.isPlayer) {
                int attackRoll = RandomUtils.roll(attacker.getAttack());
                int defenderRoll = RandomUtils.roll(defender.getAttack());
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
                    if (hujia2Harm.contains("fabao02") ? RandomUtils.chance(10)
                            : hujia2Harm.contains("fabao04") ? RandomUtils.chance(20)
                            : hujia2Harm.contains("fabao06") ? RandomUtils.chance(30)
                            : hujia2Harm.contains("fabao08") ? RandomUtils.chance(40)
                            : hujia2Harm.contains("fabao10") ? RandomUtils.chance(60)
                            : hujia2Harm.contains("fabao14")) {
                        this.actionApplier.combat.damage(attacker, attackerHarm);
                    }
                } else if (hujia2Harm.contains("san03")) {
                    if (hujia2Harm.contains("fabao02") ? RandomUtils.chance(10)
                            : hujia2Harm.contains("fabao04") ? RandomUtils.chance(20)
                            : hujia2Harm.contains("fabao06") ? RandomUtils.chance(30)
                            : hujia2Harm.contains("fabao08") ? RandomUtils.chance(40)
                            : hujia2Harm.contains("fabao10") ? RandomUtils.chance(60)
                            : hujia2Harm.contains("fabao14")) {
                        this.actionApplier.combat.damage(attacker, defenderHarm);
                    }
                } else if (hujia2Harm.contains("san05") && attacker.isPlayer) {
                    if (hujia2Harm.contains("fabao01")) {
                        this.actionApplier.combat.heal(defender, (int) (defender.getMaxHp() * 0.001));
                    } else if (hujia2Harm.contains("fabao02")) {
                        this.actionApplier.combat.heal(defender, (int) (defender.getMaxHp() * 0.002));
                    } else if (hujia2Harm.contains("fabao03")) {
                        this.actionApplier.combat.heal(defender, (int) (defender.getMaxHp() * 0.003));
                    } else if (hujia2Harm.contains("fabao04")) {
                        this.actionApplier.combat.heal(defender, (int) (defender.getMaxHp() * 0.004));
                    } else if (hujia2Harm.contains("fabao05")) {
                        this.actionApplier.combat.heal(defender, (int) (defender.getMaxHp() * 0.005));
                    } else if (hujia2Harm.contains("fabao06")) {
                        this.actionApplier.combat.heal(defender, (int) (defender.getMaxHp() * 0.007));
                    }
                }
            }
            return new AttackResult(false, false, 0, defender.getId(), false, counterKind, counterDamage, drainKind,
                    returnedAmount, reflectKind, reflectDamage, null, 0, null, 0, null, 0, burstKind, burstDamage,
                    guardKind, 0);
        }
        // On a hit, equipment effects resolve before the main damage is rolled, so gong04 reads
        // the defender's HP before this attack lands.
        if (equipped != null && defender.isPlayer) {
            int defense = defender.getDefense();
            if (equipped.effects.contains("fang02")) {
                if (equipped.effects.contains("fabao01")) {
                    // Reflects a fraction of the player's defense, so defense 1000 with fabao03
                    // deals 100.
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.03));
                } else if (equipped.effects.contains("fabao02")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.06));
                } else if (equipped.effects.contains("fabao03")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.1));
                } else if (equipped.effects.contains("fabao04")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.15));
                } else if (equipped.effects.contains("fabao05")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.2));
                } else if (equipped.effects.contains("fabao06")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.3));
                }
            }
        } else if (equipped != null && attacker.isPlayer) {
            // The attacker's own defense is the base here, so defense 1000 with fabao06 deals 400.
            int defense = attacker.getDefense();
            if (equipped.effects.contains("fang03")) {
                if (equipped.effects.contains("fabao01")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.05));
                } else if (equipped.effects.contains("fabao02")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.1));
                } else if (equipped.effects.contains("fabao03")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.15));
                } else if (equipped.effects.contains("fabao04")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.2));
                } else if (equipped.effects.contains("fabao05")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.25));
                } else if (equipped.effects.contains("fabao06")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.4));
                }
            }
            if (equipped.effects.contains("gong04")) {
                // Heals a fraction of the defender's current HP. HP 10000 with fabao04 heals 100.
                int hp = defender.getHp();
                if (equipped.effects.contains("fabao01")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.004));
                } else if (equipped.effects.contains("fabao02")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.006));
                } else if (equipped.effects.contains("fabao03")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.008));
                } else if (equipped.effects.contains("fabao04")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.01));
                } else if (equipped.effects.contains("fabao06")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.012));
                } else if (equipped.effects.contains("fabao11")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.02));
                }
            }
        }
        // These mirror the player's equipment branches with the list-side tags. They are checked
        // independently of the branches above, so both sides may fire on one hit.
        if (hujia2Harm != null && attacker.isPlayer) {
            int defense = defender.getDefense();
            if (hujia2Harm.contains("fang02")) {
                if (hujia2Harm.contains("fabao01")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.03));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.06));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.1));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.15));
                } else if (hujia2Harm.contains("fabao05")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.2));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.actionApplier.combat.damage(attacker, (int) (defense * 0.3));
                }
            }
        } else if (hujia2Harm != null && defender.isPlayer) {
            int defense = attacker.getDefense();
            if (hujia2Harm.contains("fang03")) {
                if (hujia2Harm.contains("fabao01")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.05));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.1));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.15));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.2));
                } else if (hujia2Harm.contains("fabao05")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.25));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.actionApplier.combat.damage(defender, (int) (defense * 0.4));
                }
            }
            if (hujia2Harm.contains("gong04")) {
                int hp = defender.getHp();
                if (hujia2Harm.contains("fabao01")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.004));
                } else if (hujia2Harm.contains("fabao02")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.006));
                } else if (hujia2Harm.contains("fabao03")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.008));
                } else if (hujia2Harm.contains("fabao04")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.01));
                } else if (hujia2Harm.contains("fabao06")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.012));
                } else if (hujia2Harm.contains("fabao11")) {
                    this.actionApplier.combat.heal(attacker, (int) (hp * 0.02));
                }
            }
        }
        // The base roll is taken before the crit check, and a crit scales this same roll.
        int attackDamage = RandomUtils.roll(attacker.getAttack());
        boolean attack;
        // A crit can happen only when canCounterAttack allows it. Otherwise attack stays false.
        if (canCounterAttack(attacker, defender)) {
            int attackBonusRatio;
            if (attacker.isPlayer) {
                if (player.getSkillLevel(SkillId.SkillKind.jswugong40, this.battleContext) > 0) {
                    // Adds 2 points per level, and the gong01 tier bonus is added on top.
                    attackBonusRatio = player.getSkillLevel(SkillId.SkillKind.jswugong40, this.battleContext) * 2;
                } else {
                    attackBonusRatio = 0;
                }
                if (equipped != null && attacker.isPlayer && equipped.effects.contains("gong01")) {
                    if (equipped.effects.contains("fabao02")) {
                        attackBonusRatio += 4;
                    } else if (equipped.effects.contains("fabao04")) {
                        attackBonusRatio += 6;
                    } else if (equipped.effects.contains("fabao06")) {
                        attackBonusRatio += 8;
                    } else if (equipped.effects.contains("fabao08")) {
                        attackBonusRatio += 10;
                    } else if (equipped.effects.contains("fabao10")) {
                        attackBonusRatio += 15;
                    } else if (equipped.effects.contains("fabao14")) {
                        attackBonusRatio += 25;
                    }
                }
            } else {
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
            // The crit chance is the attacker's crit rate plus the bonus points.
            attack = RandomUtils.chance(attacker.getCritRate() + attackBonusRatio);
            if (attack) {
                attackDamage = (int) (attackDamage * attacker.getCritMultiplier());
            }
        } else {
            attack = false;
        }
        int defense = defender.getDefense();
        if (attacker.isPlayer) {
            if (player.getSkillLevel(SkillId.SkillKind.minggongfa06, this.battleContext) > 0) {
                // Ignores 5% of defense per level, so defense 800 at level 2 becomes 720.
                defense -= (int) (defense * 0.05F * player.getSkillLevel(SkillId.SkillKind.minggongfa06, this.battleContext));
            }
        } else if (defender.isPlayer && san5Harm > 0) {
            defense -= (int) (defense * 0.05F * san5Harm);
        }
        // Harm is clamped at 0 before any percentage reduction.
        int harm = attackDamage - defense;
        if (harm < 0) {
            harm = 0;
        }
        if (defender.isPlayer) {
            // The heal reads the defender's HP before the main hit at the damage call is applied.
            // The rate is per mille: HP 20000 at rate 5 heals 100.
            this.actionApplier.combat.heal(attacker, (int) (defender.getHp() * lifeStealRate(hujia2Harm) * 0.001));
            if (player.getSkillLevel(SkillId.SkillKind.fanggongfa05, this.battleContext) > 0) {
                // Each reduction multiplies the result of the one before and truncates. For
                // example, 1000 at fanggongfa05 level 2 gives 860, fanggongfa06 level 1 gives 817,
                // and a 10% damage reduction gives 735.
                harm = (int) ((float) harm * (1.0 - player.getSkillLevel(SkillId.SkillKind.fanggongfa05, this.battleContext) * 0.07));
            }
            if (player.getSkillLevel(SkillId.SkillKind.fanggongfa06, this.battleContext) > 0) {
                harm = (int) ((float) harm * (1.0 - player.getSkillLevel(SkillId.SkillKind.fanggongfa06, this.battleContext) * 0.05));
            }
            if (player.getDamageReduction() > 0) {
                harm = (int) ((float) harm * (1.0 - player.getDamageReduction() * 0.01));
            }
        } else {
            this.actionApplier.combat.heal(attacker, (int) (defender.getHp() * player.getLifeStealRate() * 0.001));
            if (wuse2Harm > 0) {
                harm = (int) ((float) harm * (1.0 - wuse2Harm * 0.07));
            }
            if (san1Harm > 0) {
                harm = (int) ((float) harm * (1.0 - san1Harm * 0.05));
            }
            if (damageReduction(hujia2Harm) > 0) {
                harm = (int) ((float) harm * (1.0 - damageReduction(hujia2Harm) * 0.01));
            }
        }
        // This is the only application of the main hit. The effects below add separate damage or
        // heals on top.
        this.actionApplier.combat.damage(defender, harm);
        if (attacker.isPlayer) {
            if (player.getSkillLevel(SkillId.SkillKind.minggongfa05, this.battleContext) > 0) {
                int handDamage = (int) (player.getMaxHp() * 0.0008F * player.getSkillLevel(SkillId.SkillKind.minggongfa05, this.battleContext));
                // The bonus hit is computed but only dealt and reported while the scene status is
                // tracing.
                if (this.battleContext.scene.status.tracing) {
                    this.actionApplier.combat.damage(defender, handDamage);
                    bonusKind = SkillId.SkillKind.minggongfa05;
                    bonusDamage = handDamage;
                }
            }
            if (player.getSkillLevel(SkillId.SkillKind.jswugong31, this.battleContext) > 0) {
                // Heals 3% of the final, reduced harm per level.
                int xixue = (int) (harm * 0.03F * player.getSkillLevel(SkillId.SkillKind.jswugong31, this.battleContext));
                if (this.battleContext.scene.status.tracing) {
                    this.actionApplier.combat.heal(player, xixue);
                }
            }
        } else if (defender.isPlayer) {
            if (san2Harm > 0) {
                int handDamage2 = (int) (attacker.getMaxHp() * 0.0008F * san2Harm);
                if (this.battleContext.scene.status.tracing) {
                    this.actionApplier.combat.damage(defender, handDamage2);
                    bonusKind = SkillId.SkillKind.minggongfa05;
                    bonusDamage = handDamage2;
                }
            }
        } else {
            bonusKind = null;
            bonusDamage = 0;
        }
        if (defender.isPlayer) {
            if (player.getSkillLevel(SkillId.SkillKind.fanggongfa03, this.battleContext) > 0) {
                // The thorns amount comes from the defender's reflectPower at 3% per level. It is
                // dealt and reported only while tracing.
                int huoshang = (int) (defender.reflectPower * 0.03F * player.getSkillLevel(SkillId.SkillKind.fanggongfa03, this.battleContext));
                if (this.battleContext.scene.status.tracing) {
                    this.actionApplier.combat.damage(attacker, huoshang);
                    thornsKind = SkillId.SkillKind.fanggongfa03;
                    thornsDamage = huoshang;
                }
            } else {
                thornsKind = null;
                thornsDamage = 0;
            }
        } else if (attacker.isPlayer && jinse5Harm > 0) {
            thornsDamage = (int) (defender.reflectPower * 0.03F * jinse5Harm);
            if (this.battleContext.scene.status.tracing) {
                this.actionApplier.combat.damage(attacker, thornsDamage);
                thornsKind = SkillId.SkillKind.fanggongfa03;
            } else {
                thornsKind = null;
                thornsDamage = 0;
            }
        } else {
            thornsKind = null;
            thornsDamage = 0;
        }

        // Hit effects run only on a hit and after all damage above. They run attacker-side first,
        // then defender-side, then the local effects.
        this.actionApplier.hitEffects.applyAttackerEffects(attacker, defender, list);
        this.actionApplier.hitEffects.applyDefenderEffects(attacker, defender, list);
        applyHitEffects(attacker, defender);
        return new AttackResult(true, attack, harm, defender.getId(), false, counterKind, counterDamage, null, 0, null,
                0, bonusKind, bonusDamage, null, 0, thornsKind, thornsDamage, burstKind, burstDamage, guardKind, 0);
    }
}
