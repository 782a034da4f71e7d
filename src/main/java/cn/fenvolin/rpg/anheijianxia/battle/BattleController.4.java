package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.battle.anim.ActionQueue;
import cn.fenvolin.rpg.anheijianxia.battle.anim.Animator;
import cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import java.util.List;

/**
 * Battle-side logic that turns one attacker/defender pair into a resolved blow. The aborted and
 * canCounter flags are one-shot: each is cleared by the first calculateRound call that consumes
 * it.
 */
public final class BattleController implements BattleEvents.BattleListener {
    public final Animator  battleStats   = new Animator();
    public final BuffList    battleFlags   = new BuffList();
    public final ActionQueue actionQueue   = new ActionQueue();
    private final GameState scene;
    private final ServiceHub mapHandler;
    private boolean canCounter = false;
    private boolean aborted = false;

    // Resolves one blow between two actors from their skills, the equipped treasure tags
    // and the opponent's value list; returns the outcome shown by the battle screen.
    private AttackResult calculateRound(Actor attacker, Actor defender,
                                         List line) {
        // The player is looked up even when neither actor is the player. Player skill levels drive
        // the player's side, and the matching list values (yin, du, xian, hehun, chang, jin, hun,
        // an, shou) stand in for them on the other side.
        PlayerState player = mapHandler.state.player;
        if (attacker != null && defender != null) {
            // Every slot is parsed as a float and then truncated toward zero, so "2.9" becomes 2
            // and "-0.5" becomes 0. Slot 1 feeds jin and slot 0 feeds qi, so the reads do not
            // follow index order.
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
            // Slot 11 is parsed and then dropped. A non-numeric entry there still throws
            // NumberFormatException and aborts the blow.
            Float.parseFloat(line.get(11).toString());
            int hefa = (int) Float.parseFloat(line.get(12).toString());
            int hehun = (int) Float.parseFloat(line.get(13).toString());
            // The list must hold at least 23 entries or get() throws IndexOutOfBoundsException.
            // hetags comes from toString(), so a null element at index 22 throws here, before any
            // of the hetags null checks below run.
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
            // Runs at most once per setting of aborted, because the flag is cleared at the end of
            // this block. Both fanggongfa04 and qitagongfa01 can write ownSkill, and the later one
            // wins in the result.
            if (aborted && attacker.isPlayer) {
                if (player.getSkillLevel(SkillId.SkillKind.fanggongfa04, mapHandler) > 0
                        && RandomUtils.chance(player.getSkillLevel(SkillId.SkillKind.fanggongfa04, mapHandler) * 20)) {
                    scene.effects.applyGuard((Actor) mapHandler.state.player);
                    ownSkill = SkillId.SkillKind.fanggongfa04;
                }

                if (player.getSkillLevel(SkillId.SkillKind.qitagongfa01, mapHandler) > 0 && player.stats.score > 15000) {
                    ownSkillValue = (int) (float) (defender.getMaxHp() * 0.01
                            * player.getSkillLevel(SkillId.SkillKind.qitagongfa01, mapHandler));
                    if (yin > 0) {
                        // Example: max HP 10000 at level 3 gives 300; with yin 2 that becomes 300
                        // * 0.86 = 258. The factor reaches zero at yin 15 and turns negative above
                        // it.
                        ownSkillValue = (int) ((float) ownSkillValue * (1.0 - yin * 0.07));
                    }
                    scene.effects.damage(defender, ownSkillValue);
                    ownSkill = SkillId.SkillKind.qitagongfa01;
                } else {
                    ownSkillValue = 0;
                }

                if (player.getSkillLevel(SkillId.SkillKind.jiangongfa01, mapHandler) > 0) {
                    int hp = (int) (float) (attacker.getMaxHp() * 0.002
                            * player.getSkillLevel(SkillId.SkillKind.jiangongfa01, mapHandler));
                    scene.effects.heal(attacker, hp);
                }

                // The first matching fabao tag wins. An item carrying several tags heals only by
                // the earliest one tested. Example: player max HP 10000 with fabao05 gives 120.
                if (shenyu != null && shenyu.tags.contains("hpzhi02")) {
                    attacker.getMaxHp();
                    if (shenyu.tags.contains("fabao01")) {
                        int hp = (int) (player.getMaxHp() * 0.002);
                        scene.effects.heal(attacker, hp);
                    } else if (shenyu.tags.contains("fabao02")) {
                        int hp = (int) (player.getMaxHp() * 0.004);
                        scene.effects.heal(attacker, hp);
                    } else if (shenyu.tags.contains("fabao03")) {
                        int hp = (int) (player.getMaxHp() * 0.006);
                        scene.effects.heal(attacker, hp);
                    } else if (shenyu.tags.contains("fabao04")) {
                        int hp = (int) (player.getMaxHp() * 0.008);
                        scene.effects.heal(attacker, hp);
                    } else if (shenyu.tags.contains("fabao05")) {
                        int hp = (int) (player.getMaxHp() * 0.012);
                        scene.effects.heal(attacker, hp);
                    } else if (shenyu.tags.contains("fabao06")) {
                        int hp = (int) (player.getMaxHp() * 0.02);
                        scene.effects.heal(attacker, hp);
                    }
                }
                aborted = false;
            } else {
                ownSkillValue = 0;
            }
            int counterValue;
            // One-shot like aborted: canCounter is cleared at the end of this block, so these
            // effects fire on one call only.
            if (canCounter && defender.isPlayer) {
                if (du > 0 && RandomUtils.chance(du * 20)) {
                    scene.effects.applyStun(attacker);
                    stunSkill = SkillId.SkillKind.fanggongfa04;
                }

                if (xian > 0) {
                    // Example: defender max HP 8000 with xian 2 gives 160; fanggongfa05 level 3
                    // then reduces it to 160 * 0.79 = 126.
                    counterValue = (int) (float) (defender.getMaxHp() * 0.01 * xian);
                    if (player.getSkillLevel(SkillId.SkillKind.fanggongfa05, mapHandler) > 0) {
                        counterValue = (int) ((float) counterValue * (1.0
                                - player.getSkillLevel(SkillId.SkillKind.fanggongfa05, mapHandler) * 0.07));
                    }
                    scene.effects.damage(defender, counterValue);
                    counterSkill = SkillId.SkillKind.qitagongfa01;
                } else {
                    counterValue = 0;
                }

                if (hehun > 0) {
                    int hp = (int) (float) (attacker.getMaxHp() * 0.002 * hehun);
                    scene.effects.heal(attacker, hp);
                }

                // Heal size is scaled by the player's max HP even though the healed actor is the
                // attacker.
                if (hetags != null && hetags.contains("hpzhi02")) {
                    attacker.getMaxHp();
                    if (hetags.contains("fabao01")) {
                        int hp = (int) (player.getMaxHp() * 0.002);
                        scene.effects.heal(attacker, hp);
                    } else if (hetags.contains("fabao02")) {
                        int hp = (int) (player.getMaxHp() * 0.004);
                        scene.effects.heal(attacker, hp);
                    } else if (hetags.contains("fabao03")) {
                        int hp = (int) (player.getMaxHp() * 0.006);
                        scene.effects.heal(attacker, hp);
                    } else if (hetags.contains("fabao04")) {
                        int hp = (int) (player.getMaxHp() * 0.008);
                        scene.effects.heal(attacker, hp);
                    } else if (hetags.contains("fabao05")) {
                        int hp = (int) (player.getMaxHp() * 0.012);
                        scene.effects.heal(attacker, hp);
                    } else if (hetags.contains("fabao06")) {
                        int hp = (int) (player.getMaxHp() * 0.02);
                        scene.effects.heal(attacker, hp);
                    }
                }
                canCounter = false;
            } else {
                counterSkill = null;
                stunSkill = null;
                counterValue = 0;
            }

            //命中计算
            int hit = calcRetaliationRate(attacker, defender);
            // The player side adds 2 points per minggongfa07 level, and the other side adds 2 per
            // hitBonus. Both are capped at 100. Example: base 85 plus level 4 gives 93, while
            // level 10 would clamp to 100.
            if (attacker.isPlayer)
            {
                if (player.getSkillLevel(SkillId.SkillKind.minggongfa07, mapHandler) > 0) {
                    hit += player.getSkillLevel(SkillId.SkillKind.minggongfa07, mapHandler) * 2;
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
            // A miss returns early. Crit, defense reduction, the quest hooks and applyHitEffects
            // all run only on a hit. Drain and curse values are reported only on this path.
            if (!RandomUtils.chance(hit)) {
                if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.sangongfa05, mapHandler) > 0)
                {
                    // Example: a roll of 500 gives base 10, and at level 3 the attacker takes 30.
                    float base = RandomUtils.roll(attacker.getAttack()) * 0.02F;
                    // qi is overwritten only in this branch. The else-if below still sees the
                    // value parsed from slot 0.
                    qi = player.getSkillLevel(SkillId.SkillKind.sangongfa05, mapHandler);
                    ownSkillValue = (int) (base * qi);
                    scene.effects.damage(attacker, ownSkillValue);
                    ownSkill = SkillId.SkillKind.sangongfa05;
                }
                else if (attacker.isPlayer && qi > 0)
                {
                    float base = RandomUtils.roll(attacker.getAttack()) * 0.02F;
                    ownSkillValue = (int) (base * qi);
                    scene.effects.damage(attacker, ownSkillValue);
                    ownSkill = SkillId.SkillKind.sangongfa05;
                }
                // 扣体
                int drainValue;
                if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.qitagongfa03, mapHandler) > 0)
                {
                    // Drain is 6% of the attacker's roll per level and heals the defender.
                    // Example: roll 500 at level 2 gives 60.
                    drainValue = (int) (RandomUtils.roll(attacker.getAttack()) * 0.06F
                            * player.getSkillLevel(SkillId.SkillKind.qitagongfa03, mapHandler));
                    scene.effects.heal(defender, drainValue);
                    drainSkill = SkillId.SkillKind.qitagongfa03;
                }
                else if (!attacker.isPlayer || hefa <= 0)
                {
                    drainValue = 0;
                }
                else
                {
                    drainValue = (int) (RandomUtils.roll(attacker.getAttack()) * 0.06F * hefa);
                    scene.effects.heal(defender, drainValue);
                    drainSkill = SkillId.SkillKind.qitagongfa03;
                }
                //反弹
                int drainResult;
                // Reflect chance is 6% per level and uses a fresh roll of the defender's spell
                // power. When it triggers, the reported drain is replaced by the reflected amount;
                // when it does not, the heal from above is reported.
                if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.sangongfa07, mapHandler) > 0) {
                    int reflected = RandomUtils.roll(defender.getSpellPower());
                    if (RandomUtils.chance(player.getSkillLevel(SkillId.SkillKind.sangongfa07, mapHandler) * 6)
                            && reflected > 0) {
                        scene.effects.damage(attacker, reflected);
                        drainSkill = SkillId.SkillKind.sangongfa07;
                        drainValue = reflected;
                    }
                    drainResult = drainValue;
                }
                else if (attacker.isPlayer && chang > 0)
                {
                    // If the chance fails or the roll is zero, the drain heal value is reported
                    // instead of the roll.
                    drainResult = RandomUtils.roll(defender.getSpellPower());
                    if (RandomUtils.chance(chang * 6)
                            && drainResult > 0) {
                        scene.effects.damage(attacker, drainResult);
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
                if (defender.isPlayer && player.getSkillLevel(SkillId.SkillKind.sangongfa06, mapHandler) > 0) {
                    int cursed = RandomUtils.roll(defender.getAttack());
                    if (RandomUtils.chance(player.getSkillLevel(SkillId.SkillKind.sangongfa06, mapHandler) * 6)
                            && cursed > 0) {
                        scene.effects.damage(attacker, cursed);
                        curseSkill = SkillId.SkillKind.sangongfa06;
                        curseValue = cursed;
                    }
                }
                else if (attacker.isPlayer && jin > 0)
                {
                    // On failure the curse fields are reset so the result carries neither a skill
                    // nor a value.
                    curseValue = RandomUtils.roll(defender.getAttack());
                    if (RandomUtils.chance(jin * 6)
                            && curseValue > 0) {
                        scene.effects.damage(attacker, curseValue);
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
                    // Both candidate damages subtract the attacker's own defense and are floored
                    // at 0. So a san02 or san04 proc can deal nothing, but never heals.
                    int shenyuAs = RandomUtils.roll(attacker.getAttack());
                    int shenyuShh = RandomUtils.roll(defender.getAttack());
                    int defDmg = attacker.getDefense();
                    int shenyuXh = shenyuAs - defDmg;
                    int shenyuXx = shenyuShh - defDmg;
                    if (shenyuXh < 0)
                        shenyuXh = 0;
                    if (shenyuXx < 0)
                        shenyuXx = 0;
                    // Tags are tested in order: san02 before san04 before san05, and fabao tiers
                    // from lowest up. Only the first match applies.
                    if (shenyu.tags.contains("san02")) {

                        if (shenyu.tags.contains("fabao02")) {
                            if (RandomUtils.chance(10)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (shenyu.tags.contains("fabao04")) {
                            if (RandomUtils.chance(20)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (shenyu.tags.contains("fabao06")) {
                            if (RandomUtils.chance(30)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (shenyu.tags.contains("fabao08")) {
                            if (RandomUtils.chance(40)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (shenyu.tags.contains("fabao10")) {
                            if (RandomUtils.chance(60)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (shenyu.tags.contains("fabao14")) {
                            scene.effects.damage(attacker, shenyuXh);
                        }
                    } else if (shenyu.tags.contains("san04")) {

                        if (shenyu.tags.contains("fabao02")) {
                            if (RandomUtils.chance(10)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (shenyu.tags.contains("fabao04")) {
                            if (RandomUtils.chance(20)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (shenyu.tags.contains("fabao06")) {
                            if (RandomUtils.chance(30)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (shenyu.tags.contains("fabao08")) {
                            if (RandomUtils.chance(40)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (shenyu.tags.contains("fabao10")) {
                            if (RandomUtils.chance(60)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (shenyu.tags.contains("fabao14")) {
                            scene.effects.damage(attacker, shenyuXx);
                        }
                    } else if (shenyu.tags.contains("san05")) {
                        int sh;
                        if (shenyu.tags.contains("fabao01")) {
                            // The heal is a per-mille share of the player's max HP. Example: 20000
                            // with fabao06 gives 140.
                            sh = (int) (player.getMaxHp() * 0.001);
                            scene.effects.heal(player, sh);

                        } else if (shenyu.tags.contains("fabao02")) {
                            sh = (int) (player.getMaxHp() * 0.002);
                            scene.effects.heal(player, sh);

                        } else if (shenyu.tags.contains("fabao03")) {
                            sh = (int) (player.getMaxHp() * 0.003);
                            scene.effects.heal(player, sh);

                        } else if (shenyu.tags.contains("fabao04")) {
                            sh = (int) (player.getMaxHp() * 0.004);
                            scene.effects.heal(player, sh);

                        } else if (shenyu.tags.contains("fabao05")) {
                            sh = (int) (player.getMaxHp() * 0.005);
                            scene.effects.heal(player, sh);

                        } else if (shenyu.tags.contains("fabao06")) {
                            sh = (int) (player.getMaxHp() * 0.007);
                            scene.effects.heal(player, sh);

                        }
                    }
                } else if (hetags != null && !defender.isPlayer) {
                    int shenyuAs = RandomUtils.roll(attacker.getAttack());
                    int shenyuShh = RandomUtils.roll(defender.getAttack());
                    int defDmg = attacker.getDefense();
                    int shenyuXh = shenyuAs - defDmg;
                    int shenyuXx = shenyuShh - defDmg;
                    if (shenyuXh < 0)
                        shenyuXh = 0;
                    if (shenyuXx < 0)
                        shenyuXx = 0;
                    if (hetags.contains("san02")) {

                        if (hetags.contains("fabao02")) {
                            if (RandomUtils.chance(10)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao04")) {
                            if (RandomUtils.chance(20)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao06")) {
                            if (RandomUtils.chance(30)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao08")) {
                            if (RandomUtils.chance(40)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao10")) {
                            if (RandomUtils.chance(60)) {
                                scene.effects.damage(attacker, shenyuXh);
                            }
                        } else if (hetags.contains("fabao14")) {
                            scene.effects.damage(attacker, shenyuXh);
                        }
                    } else if (hetags.contains("san04")) {

                        if (hetags.contains("fabao02")) {
                            if (RandomUtils.chance(10)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao04")) {
                            if (RandomUtils.chance(20)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao06")) {
                            if (RandomUtils.chance(30)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao08")) {
                            if (RandomUtils.chance(40)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao10")) {
                            if (RandomUtils.chance(60)) {
                                scene.effects.damage(attacker, shenyuXx);
                            }
                        } else if (hetags.contains("fabao14")) {
                            scene.effects.damage(attacker, shenyuXx);
                        }
                    } else if (hetags.contains("san05") && attacker.isPlayer) {
                        int sh;
                        if (hetags.contains("fabao01")) {
                            sh = (int) (defender.getMaxHp() * 0.001);
                            scene.effects.heal(defender, sh);

                        } else if (hetags.contains("fabao02")) {
                            sh = (int) (defender.getMaxHp() * 0.002);
                            scene.effects.heal(defender, sh);

                        } else if (hetags.contains("fabao03")) {
                            sh = (int) (defender.getMaxHp() * 0.003);
                            scene.effects.heal(defender, sh);

                        } else if (hetags.contains("fabao04")) {
                            sh = (int) (defender.getMaxHp() * 0.004);
                            scene.effects.heal(defender, sh);

                        } else if (hetags.contains("fabao05")) {
                            sh = (int) (defender.getMaxHp() * 0.005);
                            scene.effects.heal(defender, sh);

                        } else if (hetags.contains("fabao06")) {
                            sh = (int) (defender.getMaxHp() * 0.007);
                            scene.effects.heal(defender, sh);

                        }
                    }
                }

                return new AttackResult(false, false, 0, defender.getSide(), true,
                        ownSkill, ownSkillValue, drainSkill, drainResult, curseSkill, curseValue,
                        null, 0, null, 0, null, 0, counterSkill, counterValue, stunSkill, 0);
            }

            //防御法宝加成
            if (shenyu != null && defender.isPlayer) {
                int shenyuAs = defender.getDefense();
                if (shenyu.tags.contains("fang02")) {
                    int sh;
                    if (shenyu.tags.contains("fabao01")) {
                        sh = (int) (shenyuAs * 0.03);
                        scene.effects.damage(attacker, sh);
                    } else if (shenyu.tags.contains("fabao02")) {
                        sh = (int) (shenyuAs * 0.06);
                        scene.effects.damage(attacker, sh);
                    } else if (shenyu.tags.contains("fabao03")) {
                        sh = (int) (shenyuAs * 0.1);
                        scene.effects.damage(attacker, sh);
                    } else if (shenyu.tags.contains("fabao04")) {
                        sh = (int) (shenyuAs * 0.15);
                        scene.effects.damage(attacker, sh);
                    } else if (shenyu.tags.contains("fabao05")) {
                        sh = (int) (shenyuAs * 0.2);
                        scene.effects.damage(attacker, sh);
                    } else if (shenyu.tags.contains("fabao06")) {
                        sh = (int) (shenyuAs * 0.3);
                        scene.effects.damage(attacker, sh);
                    }
                }
            } else if (shenyu != null && attacker.isPlayer) {
                int shenyuAs = attacker.getDefense();
                if (shenyu.tags.contains("fang03")) {
                    int sh;
                    if (shenyu.tags.contains("fabao01")) {
                        sh = (int) (shenyuAs * 0.05);
                        scene.effects.damage(defender, sh);
                    } else if (shenyu.tags.contains("fabao02")) {
                        sh = (int) (shenyuAs * 0.1);
                        scene.effects.damage(defender, sh);
                    } else if (shenyu.tags.contains("fabao03")) {
                        sh = (int) (shenyuAs * 0.15);
                        scene.effects.damage(defender, sh);
                    } else if (shenyu.tags.contains("fabao04")) {
                        sh = (int) (shenyuAs * 0.2);
                        scene.effects.damage(defender, sh);
                    } else if (shenyu.tags.contains("fabao05")) {
                        sh = (int) (shenyuAs * 0.25);
                        scene.effects.damage(defender, sh);
                    } else if (shenyu.tags.contains("fabao06")) {
                        sh = (int) (shenyuAs * 0.4);
                        scene.effects.damage(defender, sh);
                    }
                }

                if (shenyu.tags.contains("gong04")) {
                    // Reads the defender's current HP, not its maximum. The heal shrinks as the
                    // defender is worn down. Tiers are fabao01 to 04, then 06 and 11.
                    int maxhp = defender.getHp();
                    if (shenyu.tags.contains("fabao01")) {
                        int sh = (int) (maxhp * 0.004);
                        scene.effects.heal(attacker, sh);

                    } else if (shenyu.tags.contains("fabao02")) {
                        int sh = (int) (maxhp * 0.006);
                        scene.effects.heal(attacker, sh);

                    } else if (shenyu.tags.contains("fabao03")) {
                        int sh = (int) (maxhp * 0.008);
                        scene.effects.heal(attacker, sh);

                    } else if (shenyu.tags.contains("fabao04")) {
                        int sh = (int) (maxhp * 0.01);
                        scene.effects.heal(attacker, sh);

                    } else if (shenyu.tags.contains("fabao06")) {
                        int sh = (int) (maxhp * 0.012);
                        scene.effects.heal(attacker, sh);

                    } else if (shenyu.tags.contains("fabao11")) {
                        int sh = (int) (maxhp * 0.02);
                        scene.effects.heal(attacker, sh);

                    }
                }
            }

            // The same tag lists are applied from the list side. fang02 here damages the attacker
            // by a share of the defender's defense.
            if (hetags != null && attacker.isPlayer) {
                int defDmg = defender.getDefense();
                if (hetags.contains("fang02")) {
                    int sh;
                    if (hetags.contains("fabao01")) {
                        sh = (int) (defDmg * 0.03);
                        scene.effects.damage(attacker, sh);
                    } else if (hetags.contains("fabao02")) {
                        sh = (int) (defDmg * 0.06);
                        scene.effects.damage(attacker, sh);
                    } else if (hetags.contains("fabao03")) {
                        sh = (int) (defDmg * 0.1);
                        scene.effects.damage(attacker, sh);
                    } else if (hetags.contains("fabao04")) {
                        sh = (int) (defDmg * 0.15);
                        scene.effects.damage(attacker, sh);
                    } else if (hetags.contains("fabao05")) {
                        sh = (int) (defDmg * 0.2);
                        scene.effects.damage(attacker, sh);
                    } else if (hetags.contains("fabao06")) {
                        sh = (int) (defDmg * 0.3);
                        scene.effects.damage(attacker, sh);
                    }
                }
            } else if (hetags != null && defender.isPlayer) {
                int defDmg = attacker.getDefense();
                if (hetags.contains("fang03")) {
                    int sh;
                    if (hetags.contains("fabao01")) {
                        sh = (int) (defDmg * 0.05);
                        scene.effects.damage(defender, sh);
                    } else if (hetags.contains("fabao02")) {
                        sh = (int) (defDmg * 0.1);
                        scene.effects.damage(defender, sh);
                    } else if (hetags.contains("fabao03")) {
                        sh = (int) (defDmg * 0.15);
                        scene.effects.damage(defender, sh);
                    } else if (hetags.contains("fabao04")) {
                        sh = (int) (defDmg * 0.2);
                        scene.effects.damage(defender, sh);
                    } else if (hetags.contains("fabao05")) {
                        sh = (int) (defDmg * 0.25);
                        scene.effects.damage(defender, sh);
                    } else if (hetags.contains("fabao06")) {
                        sh = (int) (defDmg * 0.4);
                        scene.effects.damage(defender, sh);
                    }
                }

                // Same tier table as the player's gong04, again based on the defender's current
                // HP.
                if (hetags.contains("gong04")) {
                    int maxhp = defender.getHp();
                    if (hetags.contains("fabao01")) {
                        int sh = (int) (maxhp * 0.004);
                        scene.effects.heal(attacker, sh);

                    } else if (hetags.contains("fabao02")) {
                        int sh = (int) (maxhp * 0.006);
                        scene.effects.heal(attacker, sh);

                    } else if (hetags.contains("fabao03")) {
                        int sh = (int) (maxhp * 0.008);
                        scene.effects.heal(attacker, sh);

                    } else if (hetags.contains("fabao04")) {
                        int sh = (int) (maxhp * 0.01);
                        scene.effects.heal(attacker, sh);

                    } else if (hetags.contains("fabao06")) {
                        int sh = (int) (maxhp * 0.012);
                        scene.effects.heal(attacker, sh);

                    } else if (hetags.contains("fabao11")) {
                        int sh = (int) (maxhp * 0.02);
                        scene.effects.heal(attacker, sh);

                    }
                }
            }

            //基础伤害
            int dmg = RandomUtils.roll(attacker.getAttack());
            //暴击
            boolean biao;
            // Crit is only rolled when canCounterAttack allows it; otherwise biao stays false and
            // dmg is the plain roll.
            if (canCounterAttack(attacker, defender)) {
                int typeAdd;
                if (attacker.isPlayer)
                {
                    if (player.getSkillLevel(SkillId.SkillKind.jswugong40, mapHandler) > 0)
                    {
                        // 2 points of crit chance per jswugong40 level, stacked on top of any
                        // gong02 tier bonus.
                        typeAdd = player.getSkillLevel(SkillId.SkillKind.jswugong40, mapHandler) * 2;
                    }
                    else
                    {
                        typeAdd = 0;
                    }
                    if (shenyu != null && attacker.isPlayer && shenyu.tags.contains("gong02")) {
                        if (shenyu.tags.contains("fabao02")) {
                            typeAdd += 4;
                        } else if (shenyu.tags.contains("fabao04")) {
                            typeAdd += 6;
                        } else if (shenyu.tags.contains("fabao06")) {
                            typeAdd += 8;
                        } else if (shenyu.tags.contains("fabao08")) {
                            typeAdd += 10;
                        } else if (shenyu.tags.contains("fabao10")) {
                            typeAdd += 15;
                        } else if (shenyu.tags.contains("fabao14")) {
                            typeAdd += 25;
                        }
                    }
                }
                else
                {
                    boolean defenderIsPlayer = defender.isPlayer;
                    // The list-side gong02 bonus only applies when a non-player attacks the
                    // player.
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

                biao = RandomUtils.chance(attacker.getCritRate() + typeAdd);

                // -------------暴击伤害---------------
                if (biao) {
                    // The result is truncated after multiplying. Example: 300 * 1.5 = 450.
                    dmg = (int) (dmg * attacker.getCritMultiplier());
                }
            } else {
                biao = false;
            }

            // 防御方防御
            int def = defender.getDefense();
            if (attacker.isPlayer)
            {
                if (player.getSkillLevel(SkillId.SkillKind.jswugong28, mapHandler) > 0) {
                    // Reductions compound on the already reduced defense. Example: defense 1000
                    // with jswugong28 level 2 gives 880; minggongfa06 level 3 then gives 880 - 132
                    // = 748.
                    def -= (int) (def * 0.06F * player.getSkillLevel(SkillId.SkillKind.jswugong28, mapHandler));
                }
                if (player.getSkillLevel(SkillId.SkillKind.minggongfa06, mapHandler) > 0)
                {
                    // shou holds the skill level from here on in this call, replacing the list
                    // value.
                    shou = player.getSkillLevel(SkillId.SkillKind.minggongfa06, mapHandler);
                    def -= (int) (def * 0.05F * shou);
                }
            }
            else if (defender.isPlayer && shou > 0)
            {
                def -= (int) (def * 0.05F * shou);
            }
            // -------------曲防--------------
            int qufang = dmg - def;

            if (defender.isPlayer) {

                // This heal is a per-mille share of the defender's current HP. It happens before
                // and regardless of the final damage. Example: HP 5000 with a bonus of 4 heals 20.
                int sh = (int) (defender.getHp() * getXueBonus(hetags) * 0.001);
                scene.effects.heal(attacker, sh);
                if (player.getSkillLevel(SkillId.SkillKind.fanggongfa05, mapHandler) > 0)
                {
                    // Each multiplier truncates to int before the next one. Example: 1000 with
                    // fanggongfa05 level 2 gives 860; fanggongfa06 level 2 gives 774; a secondary
                    // armor bonus of 10 gives 696.
                    qufang = (int) ((float) qufang * (1.0
                            - player.getSkillLevel(SkillId.SkillKind.fanggongfa05, mapHandler) * 0.07));
                }
                if (player.getSkillLevel(SkillId.SkillKind.fanggongfa06, mapHandler) > 0)
                {
                    qufang = (int) ((float) qufang * (1.0
                            - player.getSkillLevel(SkillId.SkillKind.fanggongfa06, mapHandler) * 0.05));
                }
                if (player.getSecondaryArmorBonus() > 0) {//护足
                    qufang = (int) ((float) qufang * (1.0 - player.getSecondaryArmorBonus() * 0.01));
                }
            } else {
                // Mirrors the heal above, using the player's blood bonus instead of the list tags.
                int sh = (int) (defender.getHp() * player.getBloodBonus() * 0.001);
                scene.effects.heal(attacker, sh);
                if (yin > 0) {
                    qufang = (int) ((float) qufang * (1.0 - yin * 0.07));
                }
                if (yang > 0) {
                    qufang = (int) ((float) qufang * (1.0 - yang * 0.05));
                }
                if (getXFangfabaoBonus(hetags) > 0) {
                    // The list bonus is a percent, so 10 removes 10% of the remaining damage.
                    qufang = (int) ((float) qufang * (1.0 - getXFangfabaoBonus(hetags) * 0.01));
                }
            }

            //伤害不能小于0
            if (qufang < 0) {//若扣减后小于0，则直接等0
                qufang = 0;
            }

            // Only the clamped value is dealt and returned, so a hit never heals the defender.
            scene.effects.damage(defender, qufang);
            if (attacker.isPlayer) {
                if (player.getSkillLevel(SkillId.SkillKind.minggongfa05, mapHandler) > 0)
                {
                    int ming01 = (int) (player.getMaxHp() * 0.0008F
                            * player.getSkillLevel(SkillId.SkillKind.minggongfa05, mapHandler));
                    // Extra damage is applied and reported only while the session flag is active.
                    // Otherwise lifeSkill stays null.
                    if (mapHandler.state.flags.active)
                    {
                        scene.effects.damage(defender, ming01);
                        lifeSkill = SkillId.SkillKind.minggongfa05;
                        lifeValue = ming01;
                    }
                }

                // 锐不可当-自己吸收伤害
                if (player.getSkillLevel(SkillId.SkillKind.jswugong32, mapHandler) > 0)
                {
                    // Based on the clamped damage at 3% per level. Example: 696 at level 3 heals
                    // 62.
                    int absorbed = (int) (qufang * 0.03F
                            * player.getSkillLevel(SkillId.SkillKind.jswugong32, mapHandler));
                    if (mapHandler.state.flags.active) {
                        scene.effects.heal(player, absorbed);
                    }
                }

            } else if (defender.isPlayer) {
                if (hun > 0)
                {
                    int ming01 = (int) (player.getMaxHp() * 0.0008F * hun);
                    if (mapHandler.state.flags.active)
                    {
                        scene.effects.damage(defender, ming01);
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
            if (defender.isPlayer) {
                if (player.getSkillLevel(SkillId.SkillKind.fanggongfa03, mapHandler) > 0) {
                    // Thorn is 3% of the defender's armor per level. When the flag is inactive,
                    // nothing is dealt and the value is reported as 0.
                    thornValue = (int) (defender.armor * 0.03F
                            * player.getSkillLevel(SkillId.SkillKind.fanggongfa03, mapHandler));
                    if (mapHandler.state.flags.active) {
                        scene.effects.damage(attacker, thornValue);
                        thornSkill = SkillId.SkillKind.fanggongfa03;
                    } else {
                        thornValue = 0;
                    }
                } else {
                    thornSkill = null;
                    thornValue = 0;
                }
            } else if (attacker.isPlayer && an > 0) {
                thornValue = (int) (defender.armor * 0.03F * an);
                if (mapHandler.state.flags.active)
                {
                    scene.effects.damage(attacker, thornValue);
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

            // Quest hooks run only on a hit: onHit before afterHit, and both before
            // applyHitEffects.
            scene.questHandler.onHit(attacker, defender, line);

            scene.questHandler.afterHit(attacker, defender, line);

            applyHitEffects(attacker, defender);

            // The hit result carries the clamped damage and the crit flag. The drain and curse
            // slots are always empty on this path.
            return new AttackResult(true, biao, qufang, defender.getSide(), true,
                    ownSkill, ownSkillValue, null, 0, null, 0, lifeSkill, lifeValue,
                    null, 0, thornSkill, thornValue, counterSkill, counterValue, stunSkill, 0);
        }
        // A null attacker or defender ends the battle and returns the shared EMPTY result instead
        // of throwing.
        resetBattle(true);
        return AttackResult.EMPTY;
    }

}
