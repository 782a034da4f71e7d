/*
 * Applies equipment, card and flag-tier bonuses to a player's combat stats, checks and performs
 * skill learning that costs gold and experience, and turns battle results into status effects on
 * the fighters. applyEquipmentEffects reads the equipped weapon, shield, charm and card from the
 * inventory and adds to the player's stats in place. It does this through small add helpers, each
 * of which scales one item bonus by a percentage with scaleByPercent. The skill methods test
 * eligibility with canLearnSkill, isSkillReady, canUseSkillAt or canCast and then call
 * onSkillLearned, which adds the skill, bumps experience, refreshes its md5Short hash and asks
 * battleManager to recalculate stats. Instance methods share services and gameState and read the
 * current player from gameState.scene.player.
 */
package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner;
import cn.fenvolin.rpg.anheijianxia.model.item.EquipmentStats;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.item.SkillSlot;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectSlot;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectKind;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillRule;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

import java.security.MessageDigest;
import java.util.List;

/**
 * The static helpers use only their arguments; the instance methods also need the service hub and
 * game state held here.
 */
public final class CombatEffects {
    /**
     * Supplies battleManager, which applyEffect uses to attach effects and onSkillLearned uses to
     * recalculate player stats.
     */
    private final ServiceHub services;
    /**
     * Source of the current scene player, of the actorConditions lookup used by applyEffect, and
     * of the game argument passed to getEffectiveSkillLevel in canUseSkillAt.
     */
    private final GameState gameState;

    public CombatEffects(ServiceHub services, GameState gameState) {
        this.services = services;
        this.gameState = gameState;
    }

    /**
     * A positive base is scaled by positivePct and a negative one by negativePct, then floored
     * toward negative infinity; for example 50 at 24 gives 1200 / 100 = 12, and 7 at 12 gives
     * 0.84, which floors to 0. Every caller in this class passes 0 as negativePct, so a negative
     * total contributes 0. The multiplication is done in int before the division, so a very large
     * base times the percent wraps around.
     */
    private static int scaleByPercent(int base, int positivePct, int negativePct) {
        if (base == 0) return 0;
        double factor = (base > 0 ? base * positivePct : base * negativePct) / 100.0F;
        return (int) Math.floor(factor);
    }

    /**
     * An inactive effect kind yields 0, and so does any other kind, because calcSkillBonus returns
     * 0.
     */
    public static int calcSkillDamage(EffectSlot effect, PlayerState player) {
        return effect.kind.isInactive() ? 0 : 0 + calcSkillBonus(effect, player);
    }

    /**
     * The item's skill slot is mapped to a skill kind with findSkillOf. No kind gives 0; otherwise
     * the result is the player's raw skill level, not the effective one.
     */
    private static int calcEquipBonus(PlayerState player, Item item) {
        SkillId.SkillKind kind = findSkillOf(item.skillSlot);
        return kind == null ? 0 : player.getSkillLevel(kind);
    }

    /**
     * Returns 0 whether or not state is null, and node is never read.
     */
    public static int ratePassiveBonus(ActionRunner.PassiveBonus node, PlayerState state) {
        if (state == null) {
            return 0;
        }
        return 0;
    }


    /**
     * slot must be non-null because its id is read first. resolve() is called for its effect on
     * the slot, and the method returns null.
     */
    public static SkillId.SkillKind findSkillOf(SkillSlot slot) {
        String id = slot.id;
        slot.resolve();
        return null;
    }



    /**
     * Returns the first six lowercase hex digits of an MD5 digest, which are the first three
     * digest bytes. The class uses it as a short checksum of gold and experience, each followed by
     * "mo". If no MD5 provider is available, the error is printed and "" is returned. A null str
     * throws.
     */
    public static String md5Short (String str) {
        MessageDigest md5 = null;
        try{
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is cast to byte, so only its low 8 bits count; two strings that differ only in
        // higher bits hash the same.
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for(int i = 0; i < charArray.length; ++i) {
            byteArray[i] = (byte)charArray[i];
        }

        // The digest is always 16 bytes, so the hex string has 32 characters and the substring
        // below cannot run past its end.
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();

        for(int i = 0; i < md5Bytes.length; ++i) {
            // Masking turns the signed byte into 0..255; without it, a negative byte such as -1
            // would print as ffffffff.
            int val = md5Bytes[i] & 255;
            // Padding gives every byte exactly two digits, for example 0x0a becomes "0a", so the
            // six-character prefix always covers exactly three bytes.
            if (val < 16) {
                hexValue.append("0");
            }

            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString().substring(0, 6);
    }

    /**
     * Bonuses are added on top of the current stats, never assigned outright except for attackCost
     * and magicCost. Calling this twice on the same state therefore adds everything twice. The
     * order is: card bonuses, the gonggongfa05 crit multiplier, dual-wield bonuses, per-item skill
     * bonuses for weapon and then shield, the weapon charm bonus, and last the keyjianxia02 tier
     * bonus.
     */
    public static void applyEquipmentEffects(PlayerState player, GameState game) {
        Item weapon = player.inventory.getEquipped(Inventory.EquipSlot.weapon);
        Item shield = player.inventory.getEquipped(Inventory.EquipSlot.shield);
        Item charm = player.inventory.getEquipped(Inventory.EquipSlot.shenyu);
        Item card = player.inventory.getEquipped(Inventory.EquipSlot.zmoka);
        if (card != null) {
            String cardId = card.itemId;
            // The card's itemId is used as the key into monsterTypes. The unit built from that
            // category supplies every stat that the checksum and the card bonuses below read.
            MonsterType category = game.monsterTypes.find(cardId);
            Actor monster = new BattleUnit(category);
            // The card's stats must still match the checksum stored with its category
            if (!("mo" + monster.getMaxHp() + monster.getMaxActionPoints() + monster.attackCost + monster.attackChance + monster.attackDamage.max + monster.criticalSkill + monster.criticalMultiplier + monster.blockChance + monster.damageResistance + monster.getMaxMagicPoints() + monster.magicCost + monster.magicAttackChance + monster.magicDamage.max + monster.magicBlockChance + monster.magicResistance + category.triggerId).equals(category.checksum)) {
                // On a checksum mismatch the scene partner is cleared and the method returns at
                // once, so none of the later bonuses are applied either, including those that do
                // not depend on the card.
                game.scene.partner = null;
                return;
            }

            // The bonus applies only when 0.001 < charm / 4005 < 0.4, which means charm from 5
            // through 1601. For example, charm 801 gives a ratio of 0.2: the player then gains 35%
            // of the monster's block and resistance values and 50% of its max HP, each truncated
            // to int.
            double ratio = (double)((float)player.stats.charm / 4005.0F);
            if (ratio < 0.4D && ratio > 0.001D) {
                player.blockChance += (int)((float)monster.blockChance * (ratio + 0.15D));
                player.damageResistance += (int)((float)monster.damageResistance * (ratio + 0.15D));
                player.magicBlockChance += (int)((float)monster.magicBlockChance * (ratio + 0.15D));
                player.magicResistance += (int)((float)monster.magicResistance * (ratio + 0.15D));
                player.health.max += (int)((ratio + 0.3D) * (float)monster.getMaxHp());
            }

            // Each level of qitagongfa07 adds 2% of the monster's attack and magic damage, both
            // current and max. For example, level 3 with a monster attackDamage.max of 500 adds
            // 500 * 0.06 = 30. gonggongfa06 below adds only the magic part and gonggongfa07 only
            // the attack part.
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa07, game) > 0) {
                player.attackDamage.current += (int)((float)monster.attackDamage.current * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa07, game));
                player.attackDamage.max += (int)((float)monster.attackDamage.max * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa07, game));
                player.magicDamage.current += (int)((float)monster.magicDamage.current * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa07, game));
                player.magicDamage.max += (int)((float)monster.magicDamage.max * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa07, game));
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa06, game) > 0) {
                player.magicDamage.current += (int)((float)monster.magicDamage.current * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa06, game));
                player.magicDamage.max += (int)((float)monster.magicDamage.max * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa06, game));
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa07, game) > 0) {
                player.attackDamage.current += (int)((float)monster.attackDamage.current * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa07, game));
                player.attackDamage.max += (int)((float)monster.attackDamage.max * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa07, game));
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa06, game) > 0) {
                // Each level adds 1.5% of the monster's health.max to the player's max HP; level 4
                // on 2000 HP adds 120.
                player.health.max += (int)((float)monster.health.max * 0.015D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa06, game));
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa07, game) > 0) {
                // Each level adds 2% of the monster's magic and physical resistance.
                player.magicResistance += (int)((float)monster.magicResistance * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa07, game));
                player.damageResistance += (int)((float)monster.damageResistance * 0.02D * (double)player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa07, game));
            }
        }

        // Adds 0.1 to the crit multiplier per effective level, so level 2 adds 0.2. This applies
        // whether or not a card is equipped.
        if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa05, game) > 0) {
            player.criticalMultiplier = (float)((double)player.criticalMultiplier + 0.1D * (double) player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa05, game));
        }

        boolean isDual = bothEquipped(weapon, shield);
        // The 40 and 0 set here are overwritten by every branch of the tier chain further down,
        // before they are read.
        int armorBonus = 40;
        int healthBonus = 0;
        String signature;
        // Dual wielding needs both items present, reporting isWeapon and carrying stats. Rank and
        // grade take the higher of weapon and shield, while bonusRate gains only the shield's value.
        if (isDual && weapon.stats != null && shield.stats != null) {
            // attackCost and magicCost are replaced by the larger of the two items' values. Only
            // the shield's criticalMultiplier is added on top.
            player.attackCost = Math.max(weapon.stats.bonus.attackCost, shield.stats.bonus.attackCost);
            player.criticalMultiplier += shield.stats.bonus.criticalMultiplier;
            player.magicCost = Math.max(weapon.stats.bonus.magicCost, shield.stats.bonus.magicCost);
            int percent;
            // Each jiangongfa01 level adds 12% of the shield's bonuses to nine stats. At level 2
            // the rate is 24%, so a shield blockChance of 50 adds floor(50 * 24 / 100) = 12. In
            // the dual case the shield also receives the per-item skill bonuses below, so it
            // contributes twice.
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, game) > 0) {
                percent = player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, game) * 12;
                addAttack(player, shield, percent, 0);
                addDefense(player, shield, percent, 0);
                addMaxMana(player, shield, percent, 0);
                addEvasion(player, shield, percent, 0);
                addSpeed(player, shield, percent, 0);
                addDodge(player, shield, percent, 0);
                addFocus(player, shield, percent, 0);
                addCritRate(player, shield, percent, 0);
                addMaxHp(player, shield, percent, 0);
            }

            // Only the four listed charm ids give the shield damage bonus, at 68, 40, 24 or 12
            // percent. Any other charm adds nothing here.
            if (charm != null) {
                if (charm.itemId.equals("yufabao0504")) {
                    percent = 68;
                    addEvasion(player, shield, percent, 0);
                    addFocus(player, shield, percent, 0);
                } else if (charm.itemId.equals("yufabao0503")) {
                    percent = 40;
                    addEvasion(player, shield, percent, 0);
                    addFocus(player, shield, percent, 0);
                } else if (charm.itemId.equals("yufabao0502")) {
                    percent = 24;
                    addEvasion(player, shield, percent, 0);
                    addFocus(player, shield, percent, 0);
                } else if (charm.itemId.equals("yufabao0501")) {
                    percent = 12;
                    addEvasion(player, shield, percent, 0);
                    addFocus(player, shield, percent, 0);
                }
            }
        }

        // Per-level rates for the weapon are: jiangongfa02 5% and qitagongfa05 15% of attack
        // damage; jiangongfa03 5% and qitagongfa04 15% of magic damage; jiangongfa06 to 09 10% of
        // their own stats. For example, qitagongfa05 at level 4 adds 60% of the weapon's attack
        // damage bonus.
        if (weapon != null && weapon.stats != null) {
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa02, game) > 0) {
                addEvasion(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa02, game) * 5, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa03, game) > 0) {
                addFocus(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa03, game) * 5, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa05, game) > 0) {
                addEvasion(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa05, game) * 15, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa04, game) > 0) {
                addFocus(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa04, game) * 15, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa06, game) > 0) {
                addAttack(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa06, game) * 10, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa07, game) > 0) {
                addSpeed(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa07, game) * 10, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa08, game) > 0) {
                addDefense(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa08, game) * 10, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa09, game) > 0) {
                addDodge(player, weapon, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa09, game) * 10, 0);
            }
        }

        // The same table is applied to the shield whenever it has stats, whether or not it is a
        // weapon and whether or not dual wielding was detected.
        if (shield != null && shield.stats != null) {
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa02, game) > 0) {
                addEvasion(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa02, game) * 5, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa03, game) > 0) {
                addFocus(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa03, game) * 5, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa05, game) > 0) {
                addEvasion(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa05, game) * 15, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa04, game) > 0) {
                addFocus(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa04, game) * 15, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa06, game) > 0) {
                addAttack(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa06, game) * 10, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa07, game) > 0) {
                addSpeed(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa07, game) * 10, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa08, game) > 0) {
                addDefense(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa08, game) * 10, 0);
            }

            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa09, game) > 0) {
                addDodge(player, shield, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa09, game) * 10, 0);
            }
        }

        // Unlike the shield charm bonus, this needs only a non-null weapon; isWeapon is not
        // checked. An item without stats is skipped inside the add helpers.
        if (weapon != null && charm != null) {
            int percent;
            // The top charm gives the weapon 50%, while the dual-wield block gave the shield 68%.
            // The lower three charm ids match the shield rates.
            if (charm.itemId.equals("yufabao0504")) {
                percent = 50;
                addEvasion(player, weapon, percent, 0);
                addFocus(player, weapon, percent, 0);
            } else if (charm.itemId.equals("yufabao0503")) {
                percent = 40;
                addEvasion(player, weapon, percent, 0);
                addFocus(player, weapon, percent, 0);
            } else if (charm.itemId.equals("yufabao0502")) {
                percent = 24;
                addEvasion(player, weapon, percent, 0);
                addFocus(player, weapon, percent, 0);
            } else if (charm.itemId.equals("yufabao0501")) {
                percent = 12;
                addEvasion(player, weapon, percent, 0);
                addFocus(player, weapon, percent, 0);
            }
        }

        int rangeBonus;
        // Tiers are tried from flag value 97 downward, and the first value for which hasFlagValue
        // is true decides the tier. For example, 84 gives 100 resistance, 3000 max HP and 100
        // damage. A player with none of these values falls through to zero bonuses.
        if (player.hasFlagValue("keyjianxia02", 97)) {
            healthBonus = 12000;
            signature = "mo" + "40012000400";
            rangeBonus = 400;
            armorBonus = 400;
        } else if (player.hasFlagValue("keyjianxia02", 96)) {
            healthBonus = 8000;
            signature = "mo" + "3008000300";
            rangeBonus = 300;
            armorBonus = 300;
        } else if (player.hasFlagValue("keyjianxia02", 89)) {
            armorBonus = 250;
            healthBonus = 6000;
            rangeBonus = 250;
            signature = "mo" + "2506000250";
        } else if (player.hasFlagValue("keyjianxia02", 88)) {
            armorBonus = 200;
            healthBonus = 5000;
            rangeBonus = 200;
            signature = "mo" + "2005000200";
        } else if (player.hasFlagValue("keyjianxia02", 87)) {
            armorBonus = 160;
            healthBonus = 4500;
            rangeBonus = 160;
            signature = "mo" + "1604500160";
        } else if (player.hasFlagValue("keyjianxia02", 86)) {
            armorBonus = 150;
            healthBonus = 4000;
            rangeBonus = 150;
            signature = "mo" + "1504000150";
        } else if (player.hasFlagValue("keyjianxia02", 85)) {
            armorBonus = 120;
            healthBonus = 4000;
            rangeBonus = 120;
            signature = "mo" + "1204000120";
        } else if (player.hasFlagValue("keyjianxia02", 84)) {
            armorBonus = 100;
            healthBonus = 3000;
            rangeBonus = 100;
            signature = "mo" + "1003000100";
        } else if (player.hasFlagValue("keyjianxia02", 83)) {
            armorBonus = 80;
            healthBonus = 3000;
            rangeBonus = 80;
            signature = "mo" + "80300080";
        } else if (player.hasFlagValue("keyjianxia02", 82)) {
            armorBonus = 60;
            healthBonus = 2000;
            rangeBonus = 60;
            signature = "mo" + "60200060";
        } else if (player.hasFlagValue("keyjianxia02", 81)) {
            armorBonus = 40;
            healthBonus = 2000;
            rangeBonus = 40;
            signature = "mo" + "40200040";
        } else {
            armorBonus = 0;
            healthBonus = 0;
            rangeBonus = 0;
            signature = "mo";
        }

        // The bonus only applies when the values still match their signature
        if (signature.equals("mo" + armorBonus + healthBonus + rangeBonus)) {
            // For tier 84 the check compares "mo1003000100" with "mo" + 100 + 3000 + 100, which is
            // equal. The no-tier signature "mo" never equals "mo000", so nothing is added in that
            // case.
            player.magicResistance += armorBonus;
            player.damageResistance += armorBonus;
            player.attackDamage.current += rangeBonus;
            player.attackDamage.max += rangeBonus;
            player.magicDamage.current += rangeBonus;
            player.magicDamage.max += rangeBonus;
            player.health.max += healthBonus;
        }
    }

    /**
     * Raises attackChance. The upgrade term is (money % attackStep) * attackGain; for example,
     * money 23, step 10 and gain 3 give 3 * 3 = 9, which is added to the item's attackChance bonus
     * before scaling. A step of 0 skips the modulo and so avoids an ArithmeticException.
     */
    private static void addAttack(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int upgrade = item.attackStep != 0 ? player.money % item.attackStep * item.attackGain : 0;
        player.attackChance += scaleByPercent(upgrade + item.stats.bonus.attackChance, positivePct, negativePct);
    }

    /**
     * True only when both items are present and both report isWeapon; a null in either position
     * gives false without calling isWeapon.
     */
    public static boolean bothEquipped(Item weapon, Item shield) {
        if (weapon == null) {
            return false;
        } else if (shield == null) {
            return false;
        } else {
            return weapon.isWeapon() && shield.isWeapon();
        }
    }

    /**
     * Returns 0 for every effect and player.
     */
    private static int calcSkillBonus(EffectSlot effect, PlayerState player) {
        return 0;
    }

    /**
     * The percent is 20 times the value from calcEquipBonus. It raises attackChance, blockChance
     * and criticalSkill from the active weapon's bonuses.
     */
    public static void applyDefenseBuff(PlayerState player) {
        Item weapon = ItemManager.getActiveWeapon(player);
        if (weapon != null) {
            int percent = calcEquipBonus(player, weapon) * 20;
            addAttack(player, weapon, percent, 0);
            addDefense(player, weapon, percent, 0);
            addMaxMana(player, weapon, percent, 0);
        }

    }

    /**
     * Raises blockChance, using the same money-based upgrade term as addAttack.
     */
    private static void addDefense(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int upgrade = item.attackStep != 0 ? player.money % item.attackStep * item.attackGain : 0;
        player.blockChance += scaleByPercent(upgrade + item.stats.bonus.blockChance, positivePct, negativePct);
    }

    /**
     * Succeeds only when the effective level, which counts gameState, equals targetLevel exactly,
     * the rule is not capped at that level, and the requirements for level + 1 hold. For example,
     * targetLevel 2 with current level 2 and maxLevel 2 gives false.
     */
    private boolean canUseSkillAt(PlayerState pc, SkillRule rule, int targetLevel) {
        int currentLevel = pc.getEffectiveSkillLevel(rule.kind, this.gameState);
        if (currentLevel != targetLevel) {
            return false;
        } else {
            return rule.hasMaxLevel() && currentLevel >= rule.maxLevel ? false : rule.meetsRequirements(pc, currentLevel + 1);
        }
    }

    /**
     * Raises criticalSkill from the item bonus alone; unlike the other helpers, it adds no upgrade
     * term.
     */
    private static void addMaxMana(PlayerState player, Item item, int positivePct, int negativePct) {
        EquipmentStats stats = item.stats;
        if (stats == null) {
            return;
        }
        player.criticalSkill += scaleByPercent(stats.bonus.criticalSkill, positivePct, negativePct);
    }

    /**
     * The checks run in this order: the player has experience, the next level is ready, the rule
     * is not quest-only, and a firstLevelRequiresQuest rule is already known. requiredFlags must
     * hold at least four entries, since indexes 0 to 3 are read.
     */
    public static boolean canCast(PlayerState pc, SkillRule rule) {
        if (!pc.hasExp()) {
            return false;
        }
        if (!isSkillReady(pc, rule)) {
            return false;
        }
        SkillRule.UnlockMode mode = rule.unlockMode;
        if (mode == SkillRule.UnlockMode.onlyByQuests) {
            return false;
        }

        if (mode == SkillRule.UnlockMode.firstLevelRequiresQuest && !pc.hasSkill(rule.kind)) {
            return false;
        }

        int[] reqs = rule.requiredFlags;
        // If any required slot is 660 and the player has keyjianxia02 at 660, the later tier
        // checks are skipped and the result is true.
        if (reqs[0] == 660 || reqs[1] == 660 || reqs[2] == 660 || reqs[3] == 660) {
            if (pc.hasFlagValue("keyjianxia02", 660)) {
                return true;
            }
        }

        reqs = rule.requiredFlags;
        // All-zero requirements pass. Otherwise the first tier the player holds (100, then 200,
        // 300, 400) selects which requiredFlags entry must also be held. For example, a player at
        // 200 but not 100 needs requiredFlags[1]. A player at none of the four tiers fails.
        if (reqs[0] == 0 && reqs[1] == 0 && reqs[2] == 0 && reqs[3] == 0) {
            return true;
        } else if (pc.hasFlagValue("keyjianxia02", 100)) {
            return pc.hasFlagValue("keyjianxia02", rule.requiredFlags[0]);
        } else if (pc.hasFlagValue("keyjianxia02", 200)) {
            return pc.hasFlagValue("keyjianxia02", rule.requiredFlags[1]);
        } else if (pc.hasFlagValue("keyjianxia02", 300)) {
            return pc.hasFlagValue("keyjianxia02", rule.requiredFlags[2]);
        } else {
            return pc.hasFlagValue("keyjianxia02", 400) && pc.hasFlagValue("keyjianxia02", rule.requiredFlags[3]);
        }
    }

    /**
     * Raises attack damage. The upgrade is (trait1 % evasionStep) * evasionGain and is added to
     * both the max and the min bonus. The max is raised through addToMax first, then the current
     * value through add(..., false).
     */
    private static void addEvasion(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int remainder = 0;
        int upgrade = 0;
        if (item.evasionStep != 0) {
            remainder = player.trait1 % item.evasionStep;
            upgrade = item.evasionGain * remainder;
        }

        player.attackDamage.addToMax(scaleByPercent(upgrade + item.stats.bonus.attackDamageMax, positivePct, negativePct));
        player.attackDamage.add(scaleByPercent(upgrade + item.stats.bonus.attackDamageMin, positivePct, negativePct), false);
    }

    /**
     * Uses the raw skill level, not the effective one. The next level is ready when the rule has
     * no cap or is below it, and the requirements for level + 1 hold.
     */
    private static boolean isSkillReady(PlayerState pc, SkillRule rule) {
        int level = pc.getSkillLevel(rule.kind);
        return rule.hasMaxLevel() && level >= rule.maxLevel ? false : rule.meetsRequirements(pc, level + 1);
    }

    /**
     * Raises damageResistance, using the same trait1-based upgrade as addEvasion.
     */
    private static void addCritRate(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int upgrade = item.evasionStep != 0 ? player.trait1 % item.evasionStep * item.evasionGain : 0;
        player.damageResistance += scaleByPercent(upgrade + item.stats.bonus.damageResistance, positivePct, negativePct);
    }

    private static boolean canLearnSkill(PlayerState pc, SkillRule rule) {
        int level = pc.getSkillLevel(rule.kind);
        SkillId.SkillKind kind = rule.kind;

        // The listed kinds cost trait4 * 5000 gold and also need trait4 of at least 100; all
        // others cost trait4 * 1000. For example, trait4 120 on a listed kind needs 600000 gold.
        // The fee is only checked here, so a refusal for level or requirement reasons below never
        // charges.
        if (kind != SkillId.SkillKind.qitagongfa02 && kind != SkillId.SkillKind.qitagongfa03 && kind != SkillId.SkillKind.qitagongfa04 && kind != SkillId.SkillKind.qitagongfa05 && kind != SkillId.SkillKind.qitagongfa06 && kind != SkillId.SkillKind.qitagongfa07 && kind != SkillId.SkillKind.jiangongfa04 && kind != SkillId.SkillKind.jiangongfa05 && kind != SkillId.SkillKind.minggongfa05 && kind != SkillId.SkillKind.minggongfa06 && kind != SkillId.SkillKind.fanggongfa03 && kind != SkillId.SkillKind.fanggongfa04 && kind != SkillId.SkillKind.fanggongfa05 && kind != SkillId.SkillKind.fanggongfa06 && kind != SkillId.SkillKind.fanggongfa07 && kind != SkillId.SkillKind.sangongfa05 && kind != SkillId.SkillKind.sangongfa06 && kind != SkillId.SkillKind.jiangongfa06 && kind != SkillId.SkillKind.jiangongfa07 && kind != SkillId.SkillKind.jiangongfa08 && kind != SkillId.SkillKind.jiangongfa09) {
            if (pc.inventory.gold < pc.trait4 * 1000) {
                return false;
            }
        } else {
            if (pc.inventory.gold < pc.trait4 * 5000) {
                return false;
            }

            if (pc.trait4 < 100) {
                return false;
            }
        }

        if (rule.hasMaxLevel() && level >= rule.maxLevel) {
            return false;
        } else if (!rule.meetsRequirements(pc, level + 1)) {
            return false;
        } else {
            kind = rule.kind;
            // This kind list must match the one above, or the fee deducted would differ from the
            // fee that was checked.
            if (kind != SkillId.SkillKind.qitagongfa02 && kind != SkillId.SkillKind.qitagongfa03 && kind != SkillId.SkillKind.qitagongfa04 && kind != SkillId.SkillKind.qitagongfa05 && kind != SkillId.SkillKind.qitagongfa06 && kind != SkillId.SkillKind.qitagongfa07 && kind != SkillId.SkillKind.jiangongfa04 && kind != SkillId.SkillKind.jiangongfa05 && kind != SkillId.SkillKind.minggongfa05 && kind != SkillId.SkillKind.minggongfa06 && kind != SkillId.SkillKind.fanggongfa03 && kind != SkillId.SkillKind.fanggongfa04 && kind != SkillId.SkillKind.fanggongfa05 && kind != SkillId.SkillKind.fanggongfa06 && kind != SkillId.SkillKind.fanggongfa07 && kind != SkillId.SkillKind.sangongfa05 && kind != SkillId.SkillKind.sangongfa06 && kind != SkillId.SkillKind.jiangongfa06 && kind != SkillId.SkillKind.jiangongfa07 && kind != SkillId.SkillKind.jiangongfa08 && kind != SkillId.SkillKind.jiangongfa09) {
                pc.inventory.gold -= pc.trait4 * 1000;
            } else {
                pc.inventory.gold -= pc.trait4 * 5000;
            }

            // The gold checksum is recomputed right after the deduction. For example, a remaining
            // 400 gold stores md5Short("400mo").
            pc.inventory.checksum = md5Short(pc.inventory.gold + "mo");
            return true;
        }
    }

    /**
     * Raises magicAttackChance, with the upgrade (trait2 % speedStep) * speedGain.
     */
    private static void addSpeed(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int upgrade = item.speedStep != 0 ? player.trait2 % item.speedStep * item.speedGain : 0;
        player.magicAttackChance += scaleByPercent(upgrade + item.stats.bonus.magicAttackChance, positivePct, negativePct);
    }

    /**
     * Raises magicBlockChance, with the same trait2-based upgrade as addSpeed.
     */
    private static void addDodge(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int upgrade = item.speedStep != 0 ? player.trait2 % item.speedStep * item.speedGain : 0;
        player.magicBlockChance += scaleByPercent(upgrade + item.stats.bonus.magicBlockChance, positivePct, negativePct);
    }

    /**
     * Raises magic damage, max first and then current. The upgrade is (trait3 % focusStep) *
     * focusGain and is added to both the max and the min bonus.
     */
    private static void addFocus(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int remainder = 0;
        int upgrade = 0;
        if (item.focusStep != 0) {
            remainder = player.trait3 % item.focusStep;
            upgrade = item.focusGain * remainder;
        }

        player.magicDamage.addToMax(scaleByPercent(upgrade + item.stats.bonus.magicDamageMax, positivePct, negativePct));
        player.magicDamage.add(scaleByPercent(upgrade + item.stats.bonus.magicDamageMin, positivePct, negativePct), false);
    }

    /**
     * Raises magicResistance, with the same trait3-based upgrade as addFocus.
     */
    private static void addMaxHp(PlayerState player, Item item, int positivePct, int negativePct) {
        if (item.stats == null) {
            return;
        }
        int upgrade = item.focusStep != 0 ? player.trait3 % item.focusStep * item.focusGain : 0;
        player.magicResistance += scaleByPercent(upgrade + item.stats.bonus.magicResistance, positivePct, negativePct);
    }

    public boolean tryLearnSkill(PlayerState pc, SkillRule rule) {
        // canLearnSkill has already deducted the fee when it returns true. onSkillLearned applies
        // the skill to gameState.scene.player, so pc is expected to be that player.
        if (!canLearnSkill(pc, rule)) {
            return false;
        } else {
            this.onSkillLearned(rule.kind);
            return true;
        }
    }

    /**
     * A skill book: teaches the rule's next level, without a fee, when that level is ready.
     */
    public boolean checkRule(PlayerState pc, SkillRule rule) {
        // Unlike canCast, this checks no flags, unlock mode or experience, only the level cap and
        // the next-level requirements.
        if (!isSkillReady(pc, rule)) {
            return false;
        } else {
            this.onSkillLearned(rule.kind);
            return true;
        }
    }

    public boolean tryLearnSkillAtLevel(PlayerState pc, SkillRule rule, int targetLevel) {
        // The skill is granted only if the effective level is exactly targetLevel, which guards
        // against a second grant when the level has already moved past it.
        if (!this.canUseSkillAt(pc, rule, targetLevel)) {
            return false;
        } else {
            this.onSkillLearned(rule.kind);
            return true;
        }
    }

    public void forgetSkill(PlayerState pc, SkillRule rule) {
        // Experience is decremented here and then incremented again in onSkillLearned. For
        // example, 5 becomes 4 and then 5, so the skill is added with no net change, and the hash
        // is set to md5Short("5mo") twice.
        if (!canCast(pc, rule)) {
            return;
        } else {
            --pc.experience;
            this.onSkillLearned(rule.kind);
            pc.experienceHash = md5Short(pc.experience + "mo");
        }
    }

    public void onBattleEvent(BattleUnit actor, BattleUnit target, List event) {
    }

    public void onActorAction(Actor actor, Actor target) {
    }

    public void onHeroTick(PlayerState pc) {
    }

    public void onActorDamaged(Actor damager, Actor victim, List context) {
    }

    public void onSessionEvent(AttackResult result, BattleUnit actor) {
    }

    public void onBattleResult(BattleUnit actor, BattleUnit target, List result) {
        // result must hold values at indexes 6, 8 and 9 whose text parses as floats. Index 6 is
        // parsed but not kept, so a non-numeric value there still throws NumberFormatException.
        // target must be non-null, because getKind is called on it before any null check.
        PlayerState pc = this.gameState.scene.player;
        Float.parseFloat(result.get(6).toString());
        int firstAmount = (int)Float.parseFloat(result.get(8).toString());
        int secondAmount = (int)Float.parseFloat(result.get(9).toString());
        if (target.getKind() == MonsterType.Kind.mtiaozhan) {
            int stacks;
            if (firstAmount > 0) {
                if (actor != null) {
                    // Stacks are the attacker's max attack divided by 1300, rounded up and at
                    // least 1; for example, 2700 gives ceil(2.08) = 3. A null actor gives 1 stack.
                    stacks = (int)Math.ceil((double)(actor.getAttack().max / 1300.0F));
                } else {
                    stacks = 1;
                }

                if (stacks < 1) {
                    stacks = 1;
                }

                if (target != null) {
                    // A positive first amount puts "xxdfa01" on the target and a positive second
                    // amount puts "xxuandfa01" on it. Each also gives the actor "xxdfa02" with the
                    // same stacks and amount.
                    applyEffect(target, "xxdfa01", stacks, firstAmount);
                }

                applyEffect(actor, "xxdfa02", stacks, firstAmount);
            }

            if (secondAmount > 0) {
                if (actor != null) {
                    stacks = (int)Math.ceil((double)(actor.getAttack().max / 1300.0F));
                } else {
                    stacks = 1;
                }

                if (stacks < 1) {
                    stacks = 1;
                }

                if (target != null) {
                    applyEffect(target, "xxuandfa01", stacks, secondAmount);
                }

                applyEffect(actor, "xxdfa02", stacks, secondAmount);
            }
        }

    }

    /**
     * Looks up the effect type by id in actorConditions and passes a new slot with the given stack
     * and power to the map handler.
     */
    public void applyEffect(Actor target, String skillId, int stack, int power) {
        EffectKind type = this.gameState.actorConditions.find(skillId);
        // The looked-up type is used as returned by find, and the slot's fourth argument is null.
        EffectSlot slot = new EffectSlot(type, stack, power, null);
        this.services.battleManager.addEffect(target, slot);
    }

    public void onActorWait(Actor actor, Actor target, List event) {
    }

    public void onActorStep(Actor actor, Actor target, List event) {
        PlayerState pc = this.gameState.scene.player;
        // event must hold a numeric value at index 8, or parseFloat throws; the parsed value is
        // discarded.
        Float.parseFloat(event.get(8).toString());
        boolean enabled = !actor.isDead();
    }

    public void onActorEnter(Actor actor, Actor target) {
        PlayerState pc = this.gameState.scene.player;
    }

    public void onActorExit(Actor actor, Actor target) {
        PlayerState pc = this.gameState.scene.player;
    }

    public void onSkillLearned(SkillId.SkillKind skill) {
        GameState game = this.gameState;
        PlayerState pc = game.scene.player;
        // The order matters. The skill is added first, and experience is incremented before its
        // hash is recomputed, so the hash matches the new value. Stats are recalculated last so
        // that they include the new skill.
        pc.addSkill(skill, game);
        pc.experience++;
        pc.experienceHash = md5Short(pc.experience + "mo");
        this.services.battleManager.recalculatePlayerStats(pc);
    }
}
