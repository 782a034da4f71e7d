/*
 * Manages the player's gold, inventory, equipment and loot bags for an RPG session. Buying and
 * selling go through static helpers that price items at base value plus or minus a fixed 30
 * percent. Gold is paired with a six-hex-character MD5 prefix of the gold amount plus the suffix
 * "mo", stored in the inventory's checksum: canPay, trySell and useSlotItem compare it before
 * using gold, and each gold change in this class recomputes it. Most instance methods act on
 * game.scene.player through the injected ServiceHub, spending action points while the scene status
 * is active and asking battleManager to apply effects and recalculate stats. Loot bags flow
 * through storeItem, batchMove and addToInventory, which credit gold, load the bag into the
 * inventory and tell the turn controller's movement that the bag's tile was left.
 */
package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CountListenerDispatcher;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Final and holds no state of its own beyond the two injected references and the slot listener;
 * all item, gold and equipment data live in the player's inventory.
 */
public final class ItemManager {

    /**
     * Supplies combatEffects, battleManager, settings, turnController and eventHandler to the
     * instance methods; the static helpers never touch it.
     */
    private final cn.fenvolin.rpg.anheijianxia.session.ServiceHub services;
    /**
     * Source of the current scene and player, the save data's skill rules and the item type table
     * used to look up upgrade results.
     */
    private final cn.fenvolin.rpg.anheijianxia.session.GameState game;

    /**
     * Notified with onIndexChanged after useSlotItem(int) and with onCountChanged after
     * placeInBag, so views bound to inventory slots can refresh.
     */
    public final CountListenerDispatcher slotListener = new CountListenerDispatcher();

    public ItemManager(cn.fenvolin.rpg.anheijianxia.session.ServiceHub services,
                                    cn.fenvolin.rpg.anheijianxia.session.GameState gameState) {
        this.services = services;
        game = gameState;
    }

    /**
     * Shop price: base value raised by getEnhanceRate percent using integer division, so fractions
     * are dropped. Example: baseValue 100 gives 100 + 3000/100 = 130; baseValue 7 gives 7 +
     * 210/100 = 9.
     */
    public static int calcBoostedValue(cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
                                       cn.fenvolin.rpg.anheijianxia.model.item.Item item) {
        int value = item.baseValue;
        return value + (value * getEnhanceRate(player)) / 100;
    }

    /**
     * Buys count items from the shop bag into the player's inventory. Payment is checked first,
     * including the checksum, so a refused payment leaves the shop stock untouched; a failed
     * bag.take leaves gold unchanged. Example: price 130 and count 3 cost 390.
     */
    public static boolean tryPurchase(cn.fenvolin.rpg.anheijianxia.model.Scene scene,
                                      cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
                                      cn.fenvolin.rpg.anheijianxia.model.item.Item item,
                                      cn.fenvolin.rpg.anheijianxia.model.item.Inventory bag,
                                      int count) {
        int totalCost = calcBoostedValue(player, item) * count;
        if (!canPay(player, totalCost)) return false;
        if (!bag.take(item.itemId, count)) return false;
        player.inventory.gold -= totalCost;
        // Recomputed right after the deduction so later canPay and trySell comparisons match the
        // new gold amount.
        player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
        player.inventory.addItem(item, count);
        return true;
    }

    /**
     * Looks up the save data's rule for the skill kind and returns combatEffects.checkRule's
     * verdict; useItem consumes a book only when this returns true.
     */
    private boolean canLearnSkill(cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
                                    cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind kind) {
        cn.fenvolin.rpg.anheijianxia.model.skill.SkillRule rule = game.saveData.findRule(kind);
        return services.combatEffects.checkRule(player, rule);
    }

    /**
     * Returns the item name, adding the stack size in parentheses only for counts above one.
     * Example: count 3 gives "Name (3)"; counts of 1 or less give the name alone.
     */
    public static String formatItemName(
            cn.fenvolin.rpg.anheijianxia.model.item.Inventory.ItemStack entry,
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player) {
        cn.fenvolin.rpg.anheijianxia.model.item.Item item = entry.item;
        StringBuilder sb = new StringBuilder(item.getName());
        if (entry.count > 1) {
            sb.append(" (");
            sb.append(entry.count);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Hashes the input with MD5 and returns the first six lowercase hex digits. If the MD5
     * algorithm cannot be obtained, it prints the stack trace and returns an empty string.
     */
    public static String md5Prefix(String input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        char[] chars = input.toCharArray();
        byte[] bytes = new byte[chars.length];
        int i = 0;
        for (; i < chars.length; i++) {
            // The cast keeps only the low 8 bits of each char, so characters above 255 are hashed
            // by their low byte.
            bytes[i] = (byte) chars[i];
        }
        byte[] digest = md.digest(bytes);

        StringBuffer buf = new StringBuffer();
        int j = 0;
        while (j < digest.length) {
            // Masking with 255 turns the signed byte into 0..255, so negative bytes print as two
            // hex digits instead of a sign-extended value.
            int b = digest[j] & 255;
            // Pads single-digit values so every byte contributes exactly two characters; 0x0a
            // becomes "0a", not "a".
            if (b < 16) buf.append("0");
            buf.append(Integer.toHexString(b));
            j++;
        }
        // The 16-byte digest yields 32 hex characters, of which only the first six are kept.
        return buf.toString().substring(0, 6);
    }

    /**
     * The result is decided by item.isUsable() alone; trySell uses it as its gate for selling.
     */
    public static boolean isUsable(
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
            cn.fenvolin.rpg.anheijianxia.model.item.Item item) {
        return item.isUsable();
    }

    /** Append "pct%/chance", leaving out the parts that are zero. */
    public static void appendRange(int pct, int chance, StringBuilder sb) {
        // Examples: (25, 3) gives "25%/3", (0, 3) gives "/3", (25, 0) gives "25%", and (0, 0)
        // appends nothing.
        if (pct != 0) {
            sb.append(pct);
            sb.append('%');
        }
        if (chance != 0) {
            sb.append('/');
            sb.append(chance);
        }
    }

    /**
     * Append a bonus breakdown line: "25% 7-9 +12 x1.5".
     */
    public static void appendBonusText(int pct, int minDmg, int maxDmg,
                                       int flat, float mult, StringBuilder sb) {
        // Set once any part has been written, so a space goes only between parts and never in
        // front of the first one.
        boolean needSep = false;

        if (pct != 0) {
            sb.append(pct);
            sb.append('%');
            needSep = true;
        }

        if (minDmg != 0 || maxDmg != 0) {
            if (needSep) sb.append(' ');
            sb.append(minDmg);
            // Equal bounds print one number; (7, 7) gives "7", while (7, 9) gives "7-9".
            if (minDmg != maxDmg) {
                sb.append('-');
                sb.append(maxDmg);
            }
            needSep = true;
        }

        if (flat != 0) {
            if (needSep) sb.append(' ');
            // Only positive values get an explicit '+'; a negative flat bonus prints its own minus
            // sign, for example "-4".
            if (flat >= 0) sb.append('+');
            sb.append(flat);
        }

        // A multiplier of 0 or 1 is omitted. Otherwise 'x' follows the previous part with no
        // space, so (25, 7, 9, 12, 1.5f) produces "25% 7-9 +12x1.5".
        if (mult != 0.0f && mult != 1.0f) {
            sb.append('x');
            sb.append(mult);
        }
    }

    /**
     * Sells count items from the player to the shop bag. A checksum mismatch refuses the sale
     * before anything else happens; usability and then the player's stock are checked before gold
     * changes. Example: baseValue 100 sells for 70 each, so count 2 yields 140.
     */
    public static boolean trySell(
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
            cn.fenvolin.rpg.anheijianxia.model.item.Item item,
            cn.fenvolin.rpg.anheijianxia.model.item.Inventory bag,
            int count) {
        if (!md5Prefix(player.inventory.gold + "mo").equals(player.inventory.checksum)) return false;
        int totalGain = calcReducedValue(player, item) * count;
        if (!isUsable(player, item)) return false;
        if (!player.inventory.take(item.itemId, count)) return false;
        // The gain goes to gold only after the items were taken, and the checksum is recomputed
        // right after.
        player.inventory.gold += totalGain;
        player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
        bag.addItem(item, count);
        return true;
    }

    /**
     * Does nothing for an empty slot. Otherwise it takes the equipped item out of the inventory,
     * clears the slot, and then lets battleManager remove its equipment effect.
     */
    private void unequipSlot(
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
            cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot slot) {
        cn.fenvolin.rpg.anheijianxia.model.item.Item equipped = player.inventory.getEquipped(slot);
        if (equipped == null) return;
        // The item returns to the inventory before the slot is cleared and before its effects are
        // removed.
        player.inventory.addItem(equipped, 1);
        player.inventory.setEquipped(slot, null);
        services.battleManager.removeItemEquipEffects(player, equipped);
    }

    /**
     * Rebuilds player.onHitEffects from the equipEffect of each equipped item, in
     * EquipSlot.values() order, skipping empty slots and items without an effect.
     */
    public static void refreshEquipmentList(
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player) {
        cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot[] slots =
                cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.values();

        // Created lazily, so when nothing qualifies no list is allocated.
        ArrayList results = null;
        for (cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot slot : slots) {
            cn.fenvolin.rpg.anheijianxia.model.item.Item item = player.inventory.getEquipped(slot);
            if (item == null) continue;
            cn.fenvolin.rpg.anheijianxia.model.item.Effect eff = item.equipEffect;
            if (eff == null) continue;
            if (results == null) results = new ArrayList();
            results.add(eff);
        }

        // With no qualifying effects the field becomes null rather than an empty array, so readers
        // have to handle null.
        player.onHitEffects = results != null
                ? (cn.fenvolin.rpg.anheijianxia.model.item.Effect[])
                        results.toArray(new cn.fenvolin.rpg.anheijianxia.model.item.Effect[results.size()])
                : null;
    }

    /**
     * Returns 30 for every player; calcBoostedValue and calcReducedValue both read it as a
     * percentage.
     */
    private static int getEnhanceRate(cn.fenvolin.rpg.anheijianxia.state.PlayerState player) {
        return 30;
    }

    // ── Purchase / Sale ─────────────────────────────────────────────────

    public static int calcReducedValue(
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
            cn.fenvolin.rpg.anheijianxia.model.item.Item item) {
        // Sell price: base value lowered by the same percentage, truncated. Example: baseValue 100
        // gives 100 - 30 = 70; baseValue 7 gives 7 - 2 = 5.
        int value = item.baseValue;
        return value - (value * getEnhanceRate(player)) / 100;
    }

    /**
     * A locked entry or settings mode 0 always refuses.
     */
    private boolean canStore(cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry) {
        if (entry.isLocked()) return false;
        int mode = services.settings.mode;
        if (mode == 0) return false;
        // Modes 3 and 4 accept only unbound entries; every other nonzero mode accepts bound ones
        // too. Example: a bound entry fails in mode 3 but passes in mode 2.
        return mode != 3 && mode != 4 || !entry.isBound();
    }

    /**
     * Refuses on a checksum mismatch even when gold would suffice; otherwise the comparison is
     * inclusive, so gold 390 pays a cost of 390.
     */
    public static boolean canPay(cn.fenvolin.rpg.anheijianxia.state.PlayerState player, int cost) {
        if (!md5Prefix(player.inventory.gold + "mo").equals(player.inventory.checksum)) return false;
        return player.inventory.gold >= cost;
    }

    /**
     * Mode 0 refuses at once, even for an empty collection. Otherwise the result is true only if
     * every entry passes canStore, so an empty collection in a nonzero mode yields true.
     */
    private boolean canRemoveAll(Collection<cn.fenvolin.rpg.anheijianxia.model.item.LootBag> entries) {
        if (services.settings.mode == 0) return false;
        for (cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry : entries) {
            if (!canStore(entry)) return false;
        }
        return true;
    }

    /**
     * Prefers the weapon slot; the shield slot counts only when its item reports isWeapon().
     * Returns null when neither applies.
     */
    public static cn.fenvolin.rpg.anheijianxia.model.item.Item getActiveWeapon(
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player) {
        cn.fenvolin.rpg.anheijianxia.model.item.Item weapon =
                player.inventory.getEquipped(cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.weapon);
        if (weapon != null) return weapon;
        cn.fenvolin.rpg.anheijianxia.model.item.Item shield =
                player.inventory.getEquipped(cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.shield);
        if (shield != null && shield.isWeapon()) return shield;
        return null;
    }

    /**
     * Applies one slot's stat bonus, but only after the item passes an integrity check. The check
     * concatenates the item's bonus fields, its eight stat values and its base value into a string
     * and compares it with item.checksum().
     */
    private void applySlotEffect(
            cn.fenvolin.rpg.anheijianxia.state.PlayerState player,
            cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot slot) {
        cn.fenvolin.rpg.anheijianxia.model.item.Item item = player.inventory.getEquipped(slot);
        // Empty slots and items without stats contribute nothing.
        if (item == null || item.stats == null) return;

        StringBuilder sb = new StringBuilder();
        sb.append("bb");
        sb.append(item.stat1);
        sb.append(item.stat2);
        sb.append(item.stat3);
        sb.append(item.stat4);
        sb.append(item.stat5);
        sb.append(item.stat6);
        sb.append(item.stat7);
        sb.append(item.stat8);
        // Key text: "bb" followed by stat1 through stat8, appended later into the comparison
        // string.
        String itemIdKey = sb.toString();

        StringBuilder sb2 = new StringBuilder();
        // Appending a null String writes the four characters "null", so the comparison string
        // begins with "nullmo".
        sb2.append((String) null);
        sb2.append("mo");
        sb2.append(item.stats.bonus.damageResistance);
        sb2.append(item.stats.bonus.attackDamageMax);
        sb2.append(item.stats.bonus.attackChance);
        sb2.append(item.stats.bonus.criticalMultiplier);
        sb2.append(item.stats.bonus.moveCost);
        sb2.append(item.stats.bonus.magicResistance);
        sb2.append(item.stats.bonus.magicResistance);
        sb2.append(item.stats.bonus.magicBlockChance);
        sb2.append(item.stats.bonus.magicPoints);
        sb2.append(item.stats.bonus.criticalSkill);
        sb2.append(item.stats.bonus.health);
        sb2.append(item.stats.bonus.attackCost);
        sb2.append(item.stats.bonus.magicAttackChance);
        sb2.append(item.stats.bonus.attackDamageMin);
        sb2.append(item.stats.bonus.actionPoints);
        sb2.append(item.stats.bonus.magicDamageMax);
        sb2.append(item.stats.bonus.magicDamageMin);
        sb2.append(item.stats.bonus.blockChance);
        // The append order is part of the compared format; reordering or adding fields changes the
        // string, and items would then stop matching their checksum.
        sb2.append(itemIdKey);
        sb2.append(item.baseValue);

        // On mismatch the slot is skipped silently: no bonus is applied and nothing is reported.
        if (!sb2.toString().equals(item.checksum())) return;

        // The shield is skipped when the equipped weapon rules it out
        if (slot == cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.shield) {
            cn.fenvolin.rpg.anheijianxia.model.item.Item weapon =
                    player.inventory.getEquipped(cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.weapon);
            // CombatEffects.bothEquipped decides this from the current weapon and the shield.
            if (CombatEffects.bothEquipped(weapon, item)) return;
        }

        // Apply the item's stat bonus
        if (item.stats != null) {
            cn.fenvolin.rpg.anheijianxia.model.effect.stats.ItemBonus bonus = item.stats.bonus;
            if (bonus != null) {
                // Passes the bonus with a factor of 1 together with the item's eight stat values;
                // battleManager applies them to the player.
                services.battleManager.applyStatsModifierWithTraining(
                        player, bonus, 1,
                        item.stat1, item.stat2, item.stat3, item.stat4,
                        item.stat5, item.stat6, item.stat7, item.stat8);
            }
        }
    }

    /**
     * With an active weapon, unarmed attack and damage are zeroed and the weapon's block chance is
     * added with +=, so player.blockChance has to hold its base value before this runs. Then the
     * weapon and shield slots are applied, CombatEffects.applyEquipmentEffects runs, the armour
     * and jewellery slots follow, and applyDefenseBuff runs last.
     */
    public void applyAllEquipment(cn.fenvolin.rpg.anheijianxia.state.PlayerState player) {
        cn.fenvolin.rpg.anheijianxia.model.item.Item weapon = getActiveWeapon(player);
        if (weapon != null) {
            player.unarmedAttack = 0;
            player.unarmedDamage = 0;
            // getActiveWeapon may return the shield when it is a weapon, so its block chance is
            // the one added here.
            if (weapon.stats != null) player.blockChance += weapon.stats.bonus.blockChance;
        }
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.weapon);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.shield);
        CombatEffects.applyEquipmentEffects(player, game);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.head);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.body);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.hand);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.feet);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.neck);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.leftring);
        applySlotEffect(player, cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.rightring);
        CombatEffects.applyDefenseBuff(player);
    }

    /**
     * Uses the item in the given inventory slot, then notifies the listener with the index whether
     * or not the use succeeded. The index has to lie within slots, and the slot has to hold an
     * item for useItem to read.
     */
    public void useSlotItem(int index) {
        useItem(game.scene.player.inventory.slots[index]);
        slotListener.onIndexChanged(index);
    }

    // ── Use item ────────────────────────────────────────────────────────

    public void useItem(cn.fenvolin.rpg.anheijianxia.model.item.Item item) {
        // Dispatches on the item's category id: books try to teach a skill, some pots grant a
        // flag, and anything else is a consumable whose effect is checked and then applied.
        if (!item.isUsable()) return;
        cn.fenvolin.rpg.anheijianxia.state.PlayerState player =
                game.scene.player;
        String catName = item.category.id;

        // Book / manual
        if (catName.equals("miji")) {
            // A book is used only while the player holds it.
            if (!player.inventory.hasItem(item.itemId)) return;
            // Stays false for book ids not listed below, so such a book is kept and nothing
            // happens.
            boolean granted = false;
            // Each id is "miji" followed by a suffix, and it maps to the SkillKind with the same
            // suffix; for example "mijisangongfa03" maps to sangongfa03.
            if (item.itemId.equals("mijisangongfa01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa01);
            } else if (item.itemId.equals("mijisangongfa02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa02);
            } else if (item.itemId.equals("mijisangongfa03")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa03);
            } else if (item.itemId.equals("mijisangongfa04")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa04);
            } else if (item.itemId.equals("mijisangongfa05")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa05);
            } else if (item.itemId.equals("mijisangongfa06")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa06);
            } else if (item.itemId.equals("mijisangongfa07")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.sangongfa07);
            } else if (item.itemId.equals("mijishenggongfa01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.shenggongfa01);
            } else if (item.itemId.equals("mijishenggongfa02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.shenggongfa02);
            } else if (item.itemId.equals("mijishenggongfa03")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.shenggongfa03);
            } else if (item.itemId.equals("mijishenggongfa04")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.shenggongfa04);
            } else if (item.itemId.equals("mijishenggongfa05")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.shenggongfa05);
            } else if (item.itemId.equals("mijishenggongfa06")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.shenggongfa06);
            } else if (item.itemId.equals("mijishenggongfa07")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.shenggongfa07);
            } else if (item.itemId.equals("mijigonggongfa01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.gonggongfa01);
            } else if (item.itemId.equals("mijigonggongfa02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.gonggongfa02);
            } else if (item.itemId.equals("mijigonggongfa03")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.gonggongfa03);
            } else if (item.itemId.equals("mijigonggongfa04")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.gonggongfa04);
            } else if (item.itemId.equals("mijigonggongfa05")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.gonggongfa05);
            } else if (item.itemId.equals("mijigonggongfa06")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.gonggongfa06);
            } else if (item.itemId.equals("mijigonggongfa07")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.gonggongfa07);
            } else if (item.itemId.equals("mijifanggongfa01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa01);
            } else if (item.itemId.equals("mijifanggongfa02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa02);
            } else if (item.itemId.equals("mijifanggongfa03")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa03);
            } else if (item.itemId.equals("mijifanggongfa04")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa04);
            } else if (item.itemId.equals("mijifanggongfa05")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa05);
            } else if (item.itemId.equals("mijifanggongfa06")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa06);
            } else if (item.itemId.equals("mijifanggongfa07")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.fanggongfa07);
            } else if (item.itemId.equals("mijiminggongfa01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa01);
            } else if (item.itemId.equals("mijiminggongfa02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa02);
            } else if (item.itemId.equals("mijiminggongfa03")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa03);
            } else if (item.itemId.equals("mijiminggongfa04")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa04);
            } else if (item.itemId.equals("mijiminggongfa05")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa05);
            } else if (item.itemId.equals("mijiminggongfa06")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa06);
            } else if (item.itemId.equals("mijiminggongfa07")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.minggongfa07);
            } else if (item.itemId.equals("mijijiangongfa01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa01);
            } else if (item.itemId.equals("mijijiangongfa02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa02);
            } else if (item.itemId.equals("mijijiangongfa03")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa03);
            } else if (item.itemId.equals("mijijiangongfa04")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa04);
            } else if (item.itemId.equals("mijijiangongfa05")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa05);
            } else if (item.itemId.equals("mijijiangongfa06")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa06);
            } else if (item.itemId.equals("mijijiangongfa07")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa07);
            } else if (item.itemId.equals("mijijiangongfa08")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa08);
            } else if (item.itemId.equals("mijijiangongfa09")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.jiangongfa09);
            } else if (item.itemId.equals("mijiqitagongfa01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa01);
            } else if (item.itemId.equals("mijiqitagongfa02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa02);
            } else if (item.itemId.equals("mijiqitagongfa03")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa03);
            } else if (item.itemId.equals("mijiqitagongfa04")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa04);
            } else if (item.itemId.equals("mijiqitagongfa05")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa05);
            } else if (item.itemId.equals("mijiqitagongfa06")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa06);
            } else if (item.itemId.equals("mijiqitagongfa07")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitagongfa07);
            } else if (item.itemId.equals("mijiqitawugong01")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitawugong01);
            } else if (item.itemId.equals("mijiqitawugong02")) {
                granted = canLearnSkill(player, cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind.qitawugong02);
            }
            // The book is consumed only when canLearnSkill approves; the return keeps books out of
            // the generic consumable path whatever the outcome.
            if (granted) player.inventory.take(item.itemId, 1);
            return;
        }

        // Pots that grant the "keyzhumo" flag above a realm threshold
        if (catName.equals("pot") && item.itemId.contains("xiantian_jian")) {
            // Only pot ids that contain "xiantian_jian" get here; the player still has to hold
            // one.
            if (!player.inventory.hasItem(item.itemId)) return;
            boolean done = false;
            // Each tier needs a realm strictly above its threshold and adds a "keyzhumo" flag
            // worth 100 times the tier. Example: "xiantian_jian03" with realm 59 adds
            // Flag("keyzhumo", 300); realm 58 does nothing.
            if (item.itemId.equals("xiantian_jian01") && player.realm > 18) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 100));
            } else if (item.itemId.equals("xiantian_jian02") && player.realm > 38) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 200));
            } else if (item.itemId.equals("xiantian_jian03") && player.realm > 58) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 300));
            } else if (item.itemId.equals("xiantian_jian04") && player.realm > 78) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 400));
            } else if (item.itemId.equals("xiantian_jian0501") && player.realm > 98) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 500));
            } else if (item.itemId.equals("xiantian_jian0601") && player.realm > 118) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 600));
            } else if (item.itemId.equals("xiantian_jian0701") && player.realm > 128) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 700));
            } else if (item.itemId.equals("xiantian_jian0801") && player.realm > 138) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 800));
            } else if (item.itemId.equals("xiantian_jian0901") && player.realm > 148) {
                done = player.addFlag(new cn.fenvolin.rpg.anheijianxia.model.flag.Flag("keyzhumo", 900));
            }
            // The pot is consumed only when addFlag reports success; the return keeps a refused
            // pot out of the generic path.
            if (done) player.inventory.take(item.itemId, 1);
            return;
        }

        // Generic consumable - verify effect checksum
        if (game.scene.status.active) return;
        cn.fenvolin.rpg.anheijianxia.model.item.Effect useEff = item.useEffect;

        StringBuilder buildCheck = new StringBuilder();
        buildCheck.append((String) null);
        if (useEff != null && useEff.statusEffect != null) {
            // The status effect's hash is included only when both the use effect and its status
            // effect exist; otherwise the string is just "null" plus the base value.
            buildCheck.append(item.useEffect.statusEffect.hashCode());
        }
        buildCheck.append(item.baseValue);

        // A mismatch returns before anything is taken, so the item is kept and no effect is
        // applied.
        if (!buildCheck.toString().equals(item.checksum())) return;

        // Take one from the inventory
        if (!player.inventory.take(item.itemId, 1)) return;

        // Apply effect to player
        services.battleManager.applyUseEffect(player, null, item.useEffect);
    }

    public void useItem(cn.fenvolin.rpg.anheijianxia.model.item.Item item, int count) {
        // All or nothing: holding fewer than count takes none.
        if (game.scene.player.inventory.countOf(item.itemId) < count) return;
        game.scene.player.inventory.take(item.itemId, count);
    }

    /**
     * Equips an item, or, for the lsword, modan and shenjing categories, performs an upgrade
     * instead and returns without equipping. While the scene status is active, equipping first
     * spends action points based on the player's inner level, and a refusal stops everything.
     */
    public void equipItem(cn.fenvolin.rpg.anheijianxia.model.item.Item item,
                          cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot slot) {
        if (!item.canEquip()) return;
        cn.fenvolin.rpg.anheijianxia.model.Scene scene = game.scene;
        cn.fenvolin.rpg.anheijianxia.state.PlayerState player = scene.player;
        if (scene.status.active && !services.battleManager.useActionPoints(player, player.getInnerLevel())) {
            return;
        }

        String catName = item.category.id;
        int costGold;
        int costMats;

        // lsword upgrade
        if (catName.equals("lsword") && item.itemId.contains("dai") && !item.itemId.contains("jiand")) {
            String upgraded = "jiand" + item.itemId;
            // Shenji rarity costs 4,660,000 gold and 100 of the material; any other rarity costs
            // 1,660,000 gold and 50.
            if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.shenji) {
                costGold = 4660000; costMats = 100;
            } else {
                costGold = 1660000; costMats = 50;
            }
            // Gold and material are both checked before any change, so a shortfall leaves the
            // inventory untouched.
            if (player.inventory.gold >= costGold
                    && player.inventory.countOf("renwu1_sheli01") >= costMats) {
                // The sword itself is removed first; the upgrade, the gold deduction and the
                // material removal follow only if that succeeded.
                if (player.inventory.take(item.itemId, 1)) {
                    player.inventory.addItem(game.itemTypes.find(upgraded), 1);
                    player.inventory.gold -= costGold;
                    player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
                    player.inventory.take("renwu1_sheli01", costMats);
                }
            }
            return;
        }

        // modan upgrade
        if (catName.equals("modan")) {
            // Both strings drop the first three characters of the id; the remainder is the id of
            // the upgraded item.
            String upgradedItem = item.itemId.substring(3);
            String countStr = item.itemId.substring(3);
            // Derives the previous tier from the "aN" marker: "a2" strips the last two characters,
            // "a3" through "a7" replace them with the tier below, and other ids stay unchanged.
            // Example: "abcfooa3" gives "fooa3" and the prerequisite "fooa2".
            String tiId = countStr.contains("a2") ? countStr.substring(0, countStr.length() - 2)
                : countStr.contains("a3") ? countStr.substring(0, countStr.length() - 2) + "a2"
                : countStr.contains("a4") ? countStr.substring(0, countStr.length() - 2) + "a3"
                : countStr.contains("a5") ? countStr.substring(0, countStr.length() - 2) + "a4"
                : countStr.contains("a6") ? countStr.substring(0, countStr.length() - 2) + "a5"
                : countStr.contains("a7") ? countStr.substring(0, countStr.length() - 2) + "a6"
                : countStr;
            String itemId = tiId;

            // Cost table by rarity; rarities not listed cost 1,660,000 gold and 50 of the
            // material.
            if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.legendary01) {
                costGold = 200000; costMats = 10;
            } else if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.extraordinary) {
                costGold = 300000; costMats = 20;
            } else if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.extraordinary01) {
                costGold = 800000; costMats = 30;
            } else if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.rare) {
                costGold = 1800000; costMats = 60;
            } else if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.rare01) {
                costGold = 2800000; costMats = 30;
            } else if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.shenji) {
                costGold = 4800000; costMats = 80;
            } else {
                costGold = 1660000; costMats = 50;
            }

            // Rare01 and shenji items consume "renwu1_long02" as material; all other rarities
            // consume "renwu1_long01" with the same steps.
            if (item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.rare01
                    || item.rarity == cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity.shenji) {
                if (player.inventory.gold < costGold
                        || player.inventory.countOf("renwu1_long02") < costMats) return;
                // Higher tiers need the previous tier in the inventory
                if (upgradedItem.contains("a2") || upgradedItem.contains("a3")
                        || upgradedItem.contains("a4") || upgradedItem.contains("a5")
                        || upgradedItem.contains("a6") || upgradedItem.contains("a7")) {
                    if (!player.inventory.hasItem(itemId)) return;
                }
                // The item being upgraded is removed first; the prerequisite, the new item, the
                // gold and the materials are handled only if that removal worked.
                if (player.inventory.take(item.itemId, 1)) {
                    player.inventory.take(itemId, 1);
                    player.inventory.addItem(game.itemTypes.find(upgradedItem), 1);
                    player.inventory.gold -= costGold;
                    player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
                    player.inventory.take("renwu1_long02", costMats);
                }
            } else {
                if (player.inventory.gold < costGold
                        || player.inventory.countOf("renwu1_long01") < costMats) return;
                if (upgradedItem.contains("a2") || upgradedItem.contains("a3")
                        || upgradedItem.contains("a4") || upgradedItem.contains("a5")
                        || upgradedItem.contains("a6") || upgradedItem.contains("a7")) {
                    if (!player.inventory.hasItem(itemId)) return;
                }
                if (player.inventory.take(item.itemId, 1)) {
                    player.inventory.take(itemId, 1);
                    player.inventory.addItem(game.itemTypes.find(upgradedItem), 1);
                    player.inventory.gold -= costGold;
                    player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
                    player.inventory.take("renwu1_long01", costMats);
                }
            }
            return;
        }

        // shenjing upgrade
        if (catName.equals("shenjing")) {
            // As with modan, the first three characters are dropped to get the result id. Rings
            // are checked before necklaces, and each costs a fixed 4,860,000 gold and 80 gems.
            String upgraded = item.itemId.substring(3);
            String matId2;

            if (upgraded.contains("ring")) {
                if (player.inventory.gold < 4860000) return;
                // Gold and gem checks come before the prerequisite check, and all of them come
                // before any removal.
                if (player.inventory.countOf("abaoshi02") < 80) return;
                matId2 = "abaoshi02";
                // Which worn item is consumed depends on a marker in the result id; a ring id with
                // neither "shenling" nor "fumo" passes the checks but changes nothing.
                if (upgraded.contains("shenling")) {
                    if (!player.inventory.hasItem("ring_dmg10bao01tian")) return;
                    if (player.inventory.take(item.itemId, 1)) {
                        player.inventory.take("ring_dmg10bao01tian", 1);
                        player.inventory.addItem(game.itemTypes.find(upgraded), 1);
                        player.inventory.gold -= 4860000;
                        player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
                        player.inventory.take(matId2, 80);
                    }
                } else if (upgraded.contains("fumo")) {
                    if (!player.inventory.hasItem("ring_dmg10bao02tian")) return;
                    if (player.inventory.take(item.itemId, 1)) {
                        player.inventory.take("ring_dmg10bao02tian", 1);
                        player.inventory.addItem(game.itemTypes.find(upgraded), 1);
                        player.inventory.gold -= 4860000;
                        player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
                        player.inventory.take(matId2, 80);
                    }
                }
            } else if (upgraded.contains("necklace")) {
                if (player.inventory.gold < 4860000) return;
                if (player.inventory.countOf("abaoshi01") < 80) return;
                matId2 = "abaoshi01";
                // Necklaces follow the same steps with "hundun" and "taichu" as markers and a
                // different gem id.
                if (upgraded.contains("hundun")) {
                    if (!player.inventory.hasItem("necklace_shieldxilingtian")) return;
                    if (player.inventory.take(item.itemId, 1)) {
                        player.inventory.take("necklace_shieldxilingtian", 1);
                        player.inventory.addItem(game.itemTypes.find(upgraded), 1);
                        player.inventory.gold -= 4860000;
                        player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
                        player.inventory.take(matId2, 80);
                    }
                } else if (upgraded.contains("taichu")) {
                    if (!player.inventory.hasItem("necklace_shield402bao01tian")) return;
                    if (player.inventory.take(item.itemId, 1)) {
                        player.inventory.take("necklace_shield402bao01tian", 1);
                        player.inventory.addItem(game.itemTypes.find(upgraded), 1);
                        player.inventory.gold -= 4860000;
                        player.inventory.checksum = md5Prefix(player.inventory.gold + "mo");
                        player.inventory.take(matId2, 80);
                    }
                }
            }
            return;
        }

        // Normal equipment: take from bag, swap out
        if (!player.inventory.take(item.itemId, 1)) return;

        // Whatever the target slot held goes back to the inventory before the new item is placed.
        unequipSlot(player, slot);

        // An item that clears the off-hand also empties the shield slot.
        if (item.clearsOffhand()) {
            unequipSlot(player,
                    cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.shield);
        } else if (slot == cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.shield) {
            // A shield pushes out a weapon that clears the off-hand
            cn.fenvolin.rpg.anheijianxia.model.item.Item weapon =
                    player.inventory.getEquipped(
                            cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.weapon);
            if (weapon != null && weapon.clearsOffhand()) {
                unequipSlot(player,
                        cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot.weapon);
            }
        }

        // Called before the slot changes, in the same position as in setEquipment.
        ShusanApplication.setSaveSlot(0);
        player.inventory.setEquipped(slot, item);
        // Effects are added after the slot is set, and stats are recalculated last so they reflect
        // the new equipment.
        services.battleManager.applyItemEquipEffects(player, item);

        // Refresh stats
        services.battleManager.recalculatePlayerStats(player);
    }

    /**
     * Credits the bag's gold only when the checksum matches. The bag's gold is zeroed either way,
     * so on a mismatch it is lost. The bag is then loaded into the inventory. Example: gold 500
     * and a bag holding 120 give 620, with the checksum recomputed.
     */
    public void useSlotItem(cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry) {
        String moCheck = md5Prefix(game.scene.player.inventory.gold + "mo");
        if (moCheck.equals(game.scene.player.inventory.checksum)) {
            game.scene.player.inventory.gold += entry.gold;
            game.scene.player.inventory.checksum = md5Prefix(game.scene.player.inventory.gold + "mo");
        }
        entry.gold = 0;
        addToInventory(entry);
    }

    /**
     * Runs useSlotItem on each entry in iteration order.
     */
    public void collectAll(Iterable<cn.fenvolin.rpg.anheijianxia.model.item.LootBag> slots) {
        for (cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry : slots) {
            useSlotItem(entry);
        }
    }

    // ── Batch collect ───────────────────────────────────────────────────

    public void batchMove(Collection<cn.fenvolin.rpg.anheijianxia.model.item.LootBag> stash, int source) {
        if (canRemoveAll(stash)) {
            services.turnController.actions.onAddAll(stash, source);
            releaseAll(stash);
            moveAllToBag(stash);
            services.eventHandler.refresh();
        } else {
            services.turnController.actions.onRemoveAll(stash, source);
            collectAll(stash);
        }
    }

    /**
     * Overwrites the slot without returning the previous item anywhere, then fires onCountChanged
     * for that index.
     */
    public void placeInBag(cn.fenvolin.rpg.anheijianxia.model.item.Item item, int index) {
        game.scene.player.inventory.slots[index] = item;
        slotListener.onCountChanged(index);
    }

    public void setEquipment(cn.fenvolin.rpg.anheijianxia.model.item.Item item,
                             cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot slot) {
        // Items that report canEquip() false are ignored even when the slot holds something.
        if (!item.canEquip()) return;
        cn.fenvolin.rpg.anheijianxia.state.PlayerState player =
                game.scene.player;
        // Returns when nothing is worn in the slot. Otherwise it clears the slot and refreshes
        // stats.
        if (!player.inventory.isEquipped(slot)) return;
        // As in equipItem, an active scene charges action points, and a refusal leaves the slot
        // untouched.
        if (game.scene.status.active && !services.battleManager.useActionPoints(player, player.getInnerLevel())) {
            return;
        }

        ShusanApplication.setSaveSlot(0);

        // The worn item goes back to the inventory and its effects are removed before stats are
        // recalculated.
        unequipSlot(player, slot);
        services.battleManager.recalculatePlayerStats(player);
    }

    /**
     * Takes one item with the entry's id from the player, credits and loads the entry through
     * useSlotItem, and clears the entry last so useSlotItem still sees its gold and contents.
     */
    public void releaseReward(cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry) {
        game.scene.player.inventory.take(entry.itemId, 1);
        useSlotItem(entry);
        entry.clear();
    }

    /**
     * Runs releaseReward on each entry in iteration order.
     */
    public void releaseAll(Iterable<cn.fenvolin.rpg.anheijianxia.model.item.LootBag> slots) {
        for (cn.fenvolin.rpg.anheijianxia.model.item.LootBag slot : slots) {
            releaseReward(slot);
        }
    }

    /**
     * Reports onAdded and then releases and loads the entry when canStore accepts it; otherwise
     * reports onRemoved and just collects it.
     */
    public void storeItem(cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry) {
        if (canStore(entry)) {
            services.turnController.actions.onAdded(entry);
            releaseReward(entry);
            addToInventory(entry);
        } else {
            services.turnController.actions.onRemoved(entry);
            useSlotItem(entry);
        }
    }

    /**
     * Does not stop at a full entry. Example: three entries with the middle one full load the
     * first and third and return false.
     */
    public boolean moveAllToBag(Iterable<cn.fenvolin.rpg.anheijianxia.model.item.LootBag> stash) {
        boolean allStored = true;
        for (cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry : stash) {
            if (!addToInventory(entry)) {
                allStored = false;
            }
        }
        return allStored;
    }

    public boolean addToInventory(cn.fenvolin.rpg.anheijianxia.model.item.LootBag entry) {
        // Full entries are rejected before the inventory or the map view sees them.
        if (entry.isFull()) return false;
        // The entry is loaded first, and only then is its tile reported as left on the current
        // map.
        game.scene.player.inventory.load(entry);
        services.turnController.movement.onTileLeft(game.scene.map, entry.position);
        return true;
    }
}
