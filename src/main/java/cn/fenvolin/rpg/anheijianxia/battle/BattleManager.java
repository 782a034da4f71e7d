/*
 * Keeps the combat numbers of the scene's player, the summoned partner and map battle units up to
 * date. It applies level-up choices, equipment, skill levels, equipment sets and active effects
 * onto each actor's stat fields, ticks effect durations each round, and awards experience. Most
 * stored values carry a check string, either "mo" joined with the numbers or a six-hex MD5 prefix
 * from md5Short, and a mismatch skips the update, drops the effect or clears the partner. A
 * recalculation runs in a fixed order: reset to base, add equipment, then skills, then effect
 * modifiers, then cap the pools and rewrite the actor checksum. The listener fields are told about
 * each change so displays stay in step.
 */
package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectEntry;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectKind;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectSlot;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.ItemBonus;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.StatusEffect;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.model.listener.EffectSync;
import cn.fenvolin.rpg.anheijianxia.model.listener.HudRefresher;
import cn.fenvolin.rpg.anheijianxia.model.listener.StatSync;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;
import cn.fenvolin.rpg.anheijianxia.visual.ParticleKind;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class BattleManager {

    /**
     * Told about additions, removals, magnitude and duration changes, and per-round applications
     * for effect list entries changed by this class.
     */
    public final EffectSync effectSync = new EffectSync();
    /**
     * Receives health, action point, move cost and attack cost change notices from the pool and
     * cost helpers below.
     */
    public final StatSync statSync = new StatSync();
    /**
     * Only experience gains are reported here, from addExperience and addBonusExperience.
     */
    public final HudRefresher hudRefresher = new HudRefresher();

    /**
     * Gives access to the other managers used below (splashPlayer, itemManager, combatEffects,
     * turnController, battleController) and to battleManager, through which several recalculations
     * are routed.
     */
    private final ServiceHub services;
    /**
     * Holds the current scene, whose player and partner most methods read or replace, plus the
     * monster and item type tables.
     */
    private final GameState context;

    public BattleManager(ServiceHub services, GameState context) {
        this.services = services;
        this.context = context;
    }

    /**
     * The eleven level-up choices; addLevelUpStat maps each one to a single permanent field of
     * player.stats, and health also grows the live health pool.
     */
    public enum StatType {
        health,
        attackChance,
        attackDamage,
        blockChance,
        damageResistance,
        mattackChance,
        mattackDamage,
        mblockChance,
        mdamageResistance,
        criticalSkill,
        meili
    }

    // First six hex digits of the MD5 of the string's low bytes, used as a stat checksum
    public static String md5Short(String s) {
        // The lookup is done on every call, and if MD5 cannot be obtained the stack trace is
        // printed and an empty string is returned in place of a key.
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is cast to a byte, which keeps only its low eight bits; the callers pass
        // decimal digits followed by "mo", so every character fits in one byte.
        char[] charArray = s.toCharArray();
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < charArray.length; ++i) {
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = messageDigest.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        // Masking with 0xff turns the signed byte into 0..255, and a leading zero is added below
        // 16 so each byte is exactly two hex digits, e.g. byte -1 gives "ff" and byte 10 gives
        // "0a"; the 32-character result is then cut to its first six.
        for (int i = 0; i < md5Bytes.length; ++i) {
            int val = ((int) md5Bytes[i]) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString().substring(0, 6);
    }

    /**
     * Applies one level-up choice to the permanent stats in player.stats, rebuilds every stat key,
     * advances the realm and finally runs the full recalculation that also refreshes the partner
     * and the combat power score. If the player's own checksum check fails, nothing at all
     * changes.
     */
    public void addLevelUpStat(PlayerState player, StatType statType) {
        if (!player.isChecksumValid()) {
            return;
        }

        // Health is collected into a local and applied after the switch because it must grow both
        // the live pool and stats.maxHP, while every other case writes exactly one stats field.
        int healthBonus = 0;
        switch (statType) {
            case health:
                // Each case adds its amount only when md5Short of that amount with the "mo" suffix
                // equals the literal beside it, so the amount and the literal have to be changed
                // together or the increment silently stops happening.
                if (md5Short("400" + "mo").equals("51c248")) {
                    healthBonus += 400;
                }
                break;
            case attackChance:
                if (md5Short("40" + "mo").equals("93dd5c")) {
                    player.stats.attackChance += 40;
                }
                break;
            case attackDamage:
                if (md5Short("20" + "mo").equals("2fc278")) {
                    // Max and current of the stored damage potential grow by the same 20 so the
                    // range keeps its shape.
                    player.stats.damagePotential.max += 20;
                    player.stats.damagePotential.current += 20;
                }
                break;
            case blockChance:
                if (md5Short("40" + "mo").equals("93dd5c")) {
                    player.stats.blockChance += 40;
                }
                break;
            case damageResistance:
                if (md5Short("20" + "mo").equals("2fc278")) {
                    player.stats.damageResistance += 20;
                }
                break;
            case mattackChance:
                if (md5Short("40" + "mo").equals("93dd5c")) {
                    player.stats.innerAttackChance += 40;
                }
                break;
            case mattackDamage:
                if (md5Short("20" + "mo").equals("2fc278")) {
                    // Same paired update as the outer damage potential, for the inner one.
                    player.stats.innerDamagePotential.max += 20;
                    player.stats.innerDamagePotential.current += 20;
                }
                break;
            case mblockChance:
                if (md5Short("40" + "mo").equals("93dd5c")) {
                    player.stats.innerBlockChance += 40;
                }
                break;
            case mdamageResistance:
                if (md5Short("20" + "mo").equals("2fc278")) {
                    player.stats.innerDamageResistance += 20;
                }
                break;
            case criticalSkill:
                if (md5Short("25" + "mo").equals("1a58cc")) {
                    player.stats.criticalSkill += 25;
                }
                break;
            // The meili choice raises stats.charm, which also drives the partner damage ratio.
            case meili:
                if (md5Short("6" + "mo").equals("a1a4e7")) {
                    player.stats.charm += 6;
                }
                break;
        }
        // With single set to true the health pool's max and current both rise, and stats.maxHP
        // then rises by the same amount; for any other choice healthBonus is 0 and addMaxHealth
        // returns at once. Example: choosing health adds 400 to max health, current health and
        // maxHP.
        addMaxHealth(player, healthBonus, true);
        player.stats.maxHP += healthBonus;

        // Recompute stat checksums
        player.stats.maxApKey = md5Short(player.stats.maxAP + "mo");
        player.stats.maxHpKey = md5Short(player.stats.maxHP + "mo");
        player.stats.moveCostKey = md5Short(player.stats.moveCost + "mo");
        player.stats.attackChanceKey = md5Short(player.stats.attackChance + "mo");
        player.stats.criticalSkillKey = md5Short(player.stats.criticalSkill + "mo");
        player.stats.criticalMultiplierKey = md5Short(player.stats.criticalMultiplier + "mo");
        player.stats.damagePotentialKey = md5Short(player.stats.damagePotential.max + "mo");
        player.stats.blockChanceKey = md5Short(player.stats.blockChance + "mo");
        player.stats.damageResistanceKey = md5Short(player.stats.damageResistance + "mo");
        player.stats.innerMaxApKey = md5Short(player.stats.innerMaxAP + "mo");
        player.stats.innerAttackCostKey = md5Short(player.stats.innerAttackCost + "mo");
        player.stats.innerAttackChanceKey = md5Short(player.stats.innerAttackChance + "mo");
        player.stats.innerDamagePotentialKey = md5Short(player.stats.innerDamagePotential.max + "mo");
        player.stats.innerBlockChanceKey = md5Short(player.stats.innerBlockChance + "mo");
        player.stats.innerDamageResistanceKey = md5Short(player.stats.innerDamageResistance + "mo");
        player.stats.charmKey = md5Short(player.stats.charm + "mo");

        // The realm grows by one only when the stored realmHash matches the current realm;
        // realmHash is rewritten from whatever realm now holds, so a mismatched hash is replaced
        // without the increment.
        if (md5Short(player.realm + "mo").equals(player.realmHash)) {
            player.realm++;
        }
        player.realmHash = md5Short(player.realm + "mo");
        // The power variant is used so the partner and the displayed combat power follow the new
        // permanent stats.
        recalculatePlayerStatsAndPower(player);
    }

    /**
     * Sends each of the item's added effects through applyEffect, which checks the slot's
     * checksum, stacks or replaces an existing entry, and recalculates stats after every single
     * entry. An item with no equip effect or no effect array is ignored.
     */
    public void applyItemEquipEffects(PlayerState player, Item item) {
        if (item.equipEffect == null || item.equipEffect.addedEffects == null) {
            return;
        }

        EffectSlot[] buffs = item.equipEffect.addedEffects;
        for (EffectSlot entry : buffs) {
            // Equipment effects are tagged with duration 5999
            applyEffect(player, entry, 5999);
        }
    }

    /**
     * Reverses applyItemEquipEffects for one item: removal entries and non-positive magnitudes are
     * skipped since applying them added no entry. Stacking kinds subtract this item's share from
     * the merged 5999 entry, while non-stacking kinds go through removeEquippedEffect, which
     * leaves the effect alone when another equipped item still lists it. Stats are not
     * recalculated here.
     */
    public void removeItemEquipEffects(PlayerState player, Item item) {
        if (item.equipEffect == null || item.equipEffect.addedEffects == null) {
            return;
        }

        EffectSlot[] buffs = item.equipEffect.addedEffects;
        for (EffectSlot entry : buffs) {
            if (entry.isRemoval()) {
                continue;
            }
            if (entry.magnitude > 0) {
                if (entry.kind.isStacking) {
                    removeEffectMagnitude(player, entry.kind, entry.magnitude, 5999);
                }
                else {
                    removeEquippedEffect(player, entry.kind, entry.magnitude, 5999);
                }
            }
        }
    }

    /**
     * Any attack or magic cost of 2 or less is raised to 10, e.g. attackCost 2 becomes 10 while 3
     * is kept; it runs near the end of both player recalculations.
     */
    public void ensureMinimumCosts(PlayerState player) {
        if (player.attackCost <= 2) {
            player.attackCost = 10;
        }
        if (player.magicCost <= 2) {
            player.magicCost = 10;
        }
    }

    /**
     * Adds experience to the scene's player. Zero amounts and a set cheatDetected flag do nothing.
     * Below realm 8 anything above 2280 becomes 2200, e.g. 2500 gives 2200 and 2280 stays. Above
     * 4283 the amount is replaced by a random value from 4003 to 4557, since nextInt(555) yields
     * 0..554; with the first cap in place this can only happen from realm 8 on. Nothing is added
     * once the minimum progress exceeds five times the maximum.
     */
    public void addExperience(int magnitude) {
        if (magnitude == 0) {
            return;
        }
        if (ShusanApplication.getInstance().cheatDetected) {
            return;
        }
        PlayerState player = context.scene.player;

        if (player.realm < 8) {
            if (magnitude > 2280) {
                magnitude = 2200;
            }
        }

        if (magnitude > 4283) {
            magnitude = new Random().nextInt(555) + 4003;
        }

        if (player.getProgressMin() > player.getProgressMax() * 5) {
            return;
        }

        // The turn counter is advanced only when its hash still matches and is then re-hashed, but
        // progress below is added whether or not the hash matched.
        if (md5Short(player.turn + "mo").equals(player.turnHash)) {
            player.turn += magnitude;
            player.turnHash = md5Short(player.turn + "mo");
        }

        player.progress.add(magnitude, true);
        hudRefresher.onExperienceChanged(player);
    }

    /**
     * Rebuilds the partner from the type named by the player's inventory: clears it when no
     * partner id is set, leaves it as it was when the id has no type, and otherwise creates a new
     * unit with derived damage and full health.
     */
    public void refreshPartner() {
        String partnerId = context.scene.player.inventory.getPartnerId();
        if (partnerId != null) {
            MonsterType flag = context.monsterTypes.find(partnerId);
            if (flag != null) {
                context.scene.partner = new BattleUnit(flag);
                // A second unit built from the same type is the untouched reference for the
                // checksum and for base damage, since the stored partner's fields are overwritten
                // below.
                BattleUnit baseline = new BattleUnit(flag);
                // The tag makes recalculateUnitStats call updatePartner for this unit.
                context.scene.partner.addTag("Partner");
                // The reference string joins "mo", the base stats in this exact order and the
                // type's trigger id; it must equal the checksum stored on the type or the partner
                // is removed.
                String newstring = "mo" + baseline.getMaxHp() + baseline.getMaxActionPoints() + baseline.attackCost
                        + baseline.attackChance + baseline.attackDamage.max + baseline.criticalSkill
                        + baseline.criticalMultiplier + baseline.blockChance + baseline.damageResistance
                        + baseline.getMaxMagicPoints() + baseline.magicCost + baseline.magicAttackChance
                        + baseline.magicDamage.max + baseline.magicBlockChance + baseline.magicResistance
                        + flag.triggerId;
                if (!newstring.equals(flag.checksum)) {
                    context.scene.partner = null;
                    return;
                }
                // Charm sets an extra damage ratio of charm / 4006, e.g. charm 600 gives about
                // 0.1498; if the stored charm key no longer matches charm, the ratio is 0.
                float shenghunlilv = context.scene.player.stats.charm / 4006.0F;
                if (!md5Short(context.scene.player.stats.charm + "mo").equals(context.scene.player.stats.charmKey)) {
                    shenghunlilv = 0;
                }

                // Hit chances are copied from the reference unit so earlier changes to the stored
                // partner do not carry over.
                context.scene.partner.attackChance = baseline.attackChance;
                context.scene.partner.magicAttackChance = baseline.magicAttackChance;
                int damageMax = (int) baseline.attackDamage.max;
                int magicDamageMax = (int) baseline.magicDamage.max;
                // The item in the shenyu slot picks the damage multiplier; with no item or any
                // other id the base maxima are kept and charm adds nothing.
                Item shenyu = context.scene.player.inventory.getEquipped(Inventory.EquipSlot.shenyu);

                if (shenyu != null) {
                    if (shenyu.itemId.equals("yufabao0404")) {
                        // Each part is truncated separately: base 1000 with yufabao0403 and charm
                        // 600 gives (int)1200 + (int)149.8 = 1349. Multipliers are 1.34, 1.2, 1.05
                        // and 0.95 for 0404 down to 0401.
                        damageMax = (int) (baseline.attackDamage.max * 1.34f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 1.34f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                    else if (shenyu.itemId.equals("yufabao0403")) {
                        damageMax = (int) (baseline.attackDamage.max * 1.2f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 1.2f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                    else if (shenyu.itemId.equals("yufabao0402")) {
                        damageMax = (int) (baseline.attackDamage.max * 1.05f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 1.05f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                    else if (shenyu.itemId.equals("yufabao0401")) {
                        damageMax = (int) (baseline.attackDamage.max * 0.95f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 0.95f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                }

                // Lower and upper bounds are set to the same value, so partner damage is a single
                // number, not a range.
                context.scene.partner.attackDamage.set(damageMax, damageMax);
                context.scene.partner.magicDamage.set(magicDamageMax, magicDamageMax);
                // The partner starts at full health, and its health check string is current health
                // followed by "mo".
                context.scene.partner.health.current = context.scene.partner.health.max;
                context.scene.partner.health.checksum = context.scene.partner.health.current + "mo";
                // The unit checksum is rebuilt last so it covers the boosted damage maxima and the
                // chances copied above.
                context.scene.partner.checksum = "mo" + context.scene.partner.attackChance + context.scene.partner.attackCost
                        + context.scene.partner.blockChance + context.scene.partner.criticalMultiplier
                        + context.scene.partner.criticalSkill + context.scene.partner.damageResistance
                        + context.scene.partner.magicAttackChance + context.scene.partner.magicCost
                        + context.scene.partner.magicBlockChance + context.scene.partner.magicResistance
                        + context.scene.partner.magicCriticalMultiplier
                        + context.scene.partner.getMaxActionPoints() + context.scene.partner.getMaxHp()
                        + context.scene.partner.getMaxMagicPoints()
                        + context.scene.partner.getAttack().max + context.scene.partner.getSecondaryAttack().max;
            }
        }
        else {
            context.scene.partner = null;
        }
    }

    /**
     * Same derivation as refreshPartner, but it updates the existing partner in place, keeps its
     * current health, does nothing when there is no partner, and clears the partner when the id is
     * missing or has no type. recalculateUnitStats calls it after resetToTypeStats for units
     * tagged Partner.
     */
    public void updatePartner() {
        Scene scene = context.scene;
        if (scene.partner == null) {
            return;
        }

        String partnerId = scene.player.inventory.getPartnerId();
        if (partnerId != null) {
            MonsterType flag = context.monsterTypes.find(partnerId);
            if (flag != null) {
                BattleUnit baseline = new BattleUnit(flag);
                context.scene.partner.addTag("Partner");
                baseline.addTag("Partner");
                String newstring = "mo" + baseline.getMaxHp() + baseline.getMaxActionPoints() + baseline.attackCost
                        + baseline.attackChance + baseline.attackDamage.max + baseline.criticalSkill
                        + baseline.criticalMultiplier + baseline.blockChance + baseline.damageResistance
                        + baseline.getMaxMagicPoints() + baseline.magicCost + baseline.magicAttackChance
                        + baseline.magicDamage.max + baseline.magicBlockChance + baseline.magicResistance
                        + flag.triggerId;
                if (!newstring.equals(flag.checksum)) {
                    context.scene.partner = null;
                    return;
                }
                // Same charm ratio and key check as in refreshPartner, so both paths give equal
                // damage for equal inputs.
                float shenghunlilv = context.scene.player.stats.charm / 4006.0F;
                if (!md5Short(context.scene.player.stats.charm + "mo").equals(context.scene.player.stats.charmKey)) {
                    shenghunlilv = 0;
                }

                context.scene.partner.attackChance = baseline.attackChance;
                context.scene.partner.magicAttackChance = baseline.magicAttackChance;
                int damageMax = (int) baseline.attackDamage.max;
                int magicDamageMax = (int) baseline.magicDamage.max;
                Item shenyu = context.scene.player.inventory.getEquipped(Inventory.EquipSlot.shenyu);

                if (shenyu != null) {
                    if (shenyu.itemId.equals("yufabao0404")) {
                        damageMax = (int) (baseline.attackDamage.max * 1.34f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 1.34f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                    else if (shenyu.itemId.equals("yufabao0403")) {
                        damageMax = (int) (baseline.attackDamage.max * 1.2f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 1.2f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                    else if (shenyu.itemId.equals("yufabao0402")) {
                        damageMax = (int) (baseline.attackDamage.max * 1.05f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 1.05f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                    else if (shenyu.itemId.equals("yufabao0401")) {
                        damageMax = (int) (baseline.attackDamage.max * 0.95f) + (int) (baseline.attackDamage.max * shenghunlilv);
                        magicDamageMax = (int) (baseline.magicDamage.max * 0.95f) + (int) (baseline.magicDamage.max * shenghunlilv);
                    }
                }

                // Damage is set to fixed values again because resetToTypeStats in
                // recalculateUnitStats restores the type's range before this call.
                context.scene.partner.attackDamage.set(damageMax, damageMax);
                context.scene.partner.magicDamage.set(magicDamageMax, magicDamageMax);
                context.scene.partner.checksum = "mo" + context.scene.partner.attackChance + context.scene.partner.attackCost
                        + context.scene.partner.blockChance + context.scene.partner.criticalMultiplier
                        + context.scene.partner.criticalSkill + context.scene.partner.damageResistance
                        + context.scene.partner.magicAttackChance + context.scene.partner.magicCost
                        + context.scene.partner.magicBlockChance + context.scene.partner.magicResistance
                        + context.scene.partner.magicCriticalMultiplier
                        + context.scene.partner.getMaxActionPoints() + context.scene.partner.getMaxHp()
                        + context.scene.partner.getMaxMagicPoints()
                        + context.scene.partner.getAttack().max + context.scene.partner.getSecondaryAttack().max;
                // Returning here keeps the clearing line below for the cases where no id or no
                // type was found.
                return;
            }
        }
        context.scene.partner = null;
    }

    /**
     * The pool decides whether anything changed, and statSync is told only when it did; the result
     * is passed back so callers such as applyStatusEffect can tell whether to show a particle.
     */
    public boolean changeActionPoints(Actor creature, int magnitude, boolean single, boolean other) {
        boolean changed = creature.actionPoints.change(magnitude, single, other);
        if (changed) {
            statSync.onActionPointsChanged(creature);
        }

        return changed;
    }

    /**
     * capAtMax reports whether it had to clamp current health; listeners are told only in that
     * case.
     */
    public void capHealth(Actor creature) {
        if (!creature.health.capAtMax()) {
            return;
        }

        statSync.onHealthChanged(creature);
    }

    /**
     * The health path of applyStatusEffect passes single as true, while addHealth and removeHealth
     * pass false for both flags.
     */
    public boolean changeHealth(Actor creature, int magnitude, boolean single, boolean third) {
        boolean changed = creature.health.change(magnitude, single, third);
        if (changed) {
            statSync.onHealthChanged(creature);
        }

        return changed;
    }

    /**
     * Removal goes through removeHealth, which negates the amount.
     */
    public boolean addHealth(Actor creature, int magnitude) {
        return changeHealth(creature, magnitude, false, false);
    }

    /**
     * Puts a non-stacking effect on the target. Entries of the same kind are scanned from the end:
     * a stronger one keeps its place and the new effect is dropped; one of equal strength with at
     * least as long a duration also wins; any weaker or shorter one is removed and the scan
     * continues, so several older copies can go. Example: active magnitude 3 for 2 rounds, new
     * magnitude 3 for 5 rounds, so the old is removed and the new is added with 5.
     */
    private void applyNonStackingEffect(Actor target, EffectSlot effect, int duration) {
        String newstring = "mo" + effect.magnitude + effect.duration;
        if (!newstring.equals(effect.checksum)) {
            return;
        }
        EffectKind k = effect.kind;
        for (int i = target.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = target.effectList.get(i);
            if (k.id.equals(activeEffect.kind.id)) {
                if (activeEffect.magnitude <= effect.magnitude) {
                    if (activeEffect.magnitude == effect.magnitude && activeEffect.duration >= duration) {
                        return;
                    }
                    target.effectList.remove(i);
                    effectSync.onEffectRemoved(target, activeEffect);
                }
                else {
                    return;
                }
            }
        }

        // The entry is built with the duration passed in, which for equipment is 5999, not the
        // slot's own duration.
        EffectEntry activeEffect = effect.createEntry(duration);
        target.effectList.add(activeEffect);
        effectSync.onEffectAdded(target, activeEffect);
    }

    /**
     * Merges a stacking effect into an existing entry of the same kind and the same duration,
     * adding magnitudes and rewriting the entry's check string; with no such entry a new one is
     * added. Example: two equipped items each giving 2 of one stacking kind share one 5999 entry
     * of magnitude 4.
     */
    private void addStackingEffect(Actor target, EffectSlot effect, int duration) {
        String newstring = "mo" + effect.magnitude + effect.duration;
        if (!newstring.equals(effect.checksum)) {
            return;
        }
        EffectKind k = effect.kind;
        int magnitde = effect.magnitude;

        for (int i = target.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = target.effectList.get(i);
            if (k.id.equals(activeEffect.kind.id)) {
                if (activeEffect.duration == duration && ("mo" + effect.magnitude + effect.duration).equals(effect.checksum)) {
                    activeEffect.magnitude += magnitde;
                    activeEffect.checksum = "mo" + activeEffect.magnitude + activeEffect.duration;
                    effectSync.onEffectMagnitudeChanged(target, activeEffect);
                    return;
                }
            }
        }

        EffectEntry activeEffect = new EffectEntry(k, magnitde, duration);
        target.effectList.add(activeEffect);
        effectSync.onEffectAdded(target, activeEffect);
    }

    /**
     * Uses the slot's own duration; equipment instead goes through applyEffect with 5999.
     */
    public void addEffect(Actor target, EffectSlot effect) {
        applyEffect(target, effect, effect.duration);
    }

    /**
     * Checks the slot, then removal kinds strip every entry of that id, positive magnitudes above
     * 2990 are dropped without a recalculation, and other positive magnitudes are stacked or
     * replaced. Zero or negative non-removal slots only trigger a recalculation, which rebuilds
     * the target's stats either through the player or the unit path.
     */
    private void applyEffect(Actor target, EffectSlot effect, int duration) {
        String newstring = "mo" + effect.magnitude + effect.duration;
        if (!newstring.equals(effect.checksum)) {
            return;
        }

        if (effect.isRemoval()) {
            removeEffectsById(target, effect.kind.id);

            recalculateStats(target);
            return;
        }
        else if (effect.magnitude > 0) {
            if (effect.magnitude > 2990) {
                return;
            }

            if (effect.kind.isStacking) {
                addStackingEffect(target, effect, duration);
            }
            else {
                applyNonStackingEffect(target, effect, duration);
            }
            recalculateStats(target);
            return;
        }

        recalculateStats(target);

    }

    /**
     * Walking backwards means a removal never shifts an index that is still to be visited.
     */
    private void removeEffectsById(Actor target, String effectId) {
        for (int i = target.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = target.effectList.get(i);
            if (activeEffect.kind.id.equals(effectId)) {
                target.effectList.remove(i);
                effectSync.onEffectRemoved(target, activeEffect);
            }
        }
    }

    /**
     * Removes every entry whose kind is not positive. Stats are rebuilt only when the actor is the
     * player; a battle unit keeps its current numbers until its next recalculation.
     */
    public void clearNegativeEffects(Actor creature) {
        for (int i = creature.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = creature.effectList.get(i);
            if (activeEffect.kind.isPositive) {
                continue;
            }
            creature.effectList.remove(i);
            effectSync.onEffectRemoved(creature, activeEffect);
        }

        if (creature.isPlayer) {
            services.battleManager.recalculatePlayerStats((PlayerState) creature);
        }

    }

    /**
     * Same removal as clearNegativeEffects but always rebuilds unit stats, so the actor must be a
     * BattleUnit or the cast throws ClassCastException.
     */
    public void clearUnitNegativeEffects(Actor creature) {
        for (int i = creature.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = creature.effectList.get(i);
            if (activeEffect.kind.isPositive) {
                continue;
            }
            creature.effectList.remove(i);
            effectSync.onEffectRemoved(creature, activeEffect);
        }

        services.battleManager.recalculateUnitStats((BattleUnit) creature);
    }

    /**
     * Listeners hear about action points only when capAtMax had to clamp them.
     */
    public void capActionPoints(Actor target) {
        if (target.actionPoints.capAtMax()) {
            statSync.onActionPointsChanged(target);
        }
    }

    /**
     * Harmful effects resolve before beneficial ones every round. Both loops are for-each loops,
     * so nothing called from applyRoundEffect may add or remove entries on target.effectList.
     */
    private void applyRoundEffects(Actor target, boolean isTurnEnd) {
        for (EffectEntry activeEffect : target.effectList) {
            if (!activeEffect.kind.isPositive) {
                applyRoundEffect(target, isTurnEnd, activeEffect);
            }
        }

        for (EffectEntry activeEffect : target.effectList) {
            if (!activeEffect.kind.isPositive) {
                continue;
            }
            applyRoundEffect(target, isTurnEnd, activeEffect);
        }

        // One splash refresh at the target's position follows both passes instead of one per
        // effect.
        services.splashPlayer.refresh(target.position);
    }

    /**
     * At turn end the kind's full-round effect is used, otherwise its per-round one, scaled by the
     * entry's magnitude; onEffectApplied fires only when the status effect changed something.
     */
    private void applyRoundEffect(Actor target, boolean isTurnEnd, EffectEntry activeEffect) {
        if (applyStatusEffect(target, isTurnEnd ? activeEffect.kind.fullRoundEffect : activeEffect.kind.roundEffect,
                activeEffect.magnitude)) {
            effectSync.onEffectApplied(target, activeEffect);
        }
    }

    /**
     * Units with no effects are skipped entirely, with no splash refresh. A unit that dies from
     * its effects is handed to removeDefeated and its durations are not ticked; otherwise
     * durations drop on every call, at turn end and mid-turn alike.
     */
    void handleUnitRound(BattleUnit target, boolean isTurnEnd) {
        List<EffectEntry> activeEffects = target.effectList;
        if (activeEffects.isEmpty()) {
            return;
        }

        applyRoundEffects(target, isTurnEnd);
        if (target.isDead()) {
            services.battleController.removeDefeated(target);
            return;
        }
        else {
            decrementEffectDurations(target);
        }
    }

    /**
     * Strips temporary effects and refills health for every unit in the team; stats are not
     * recalculated here.
     */
    public void resetTeam(SpawnArea team) {
        for (BattleUnit battleUnit : team.units) {
            removeTemporaryEffects(battleUnit);
            refillHealth(battleUnit);
        }
    }
    /**
     * Order matters: the type's base stats come first, a partner then gets its derived damage from
     * updatePartner, which writes to the scene's partner, and only then are effect modifiers added
     * and the pools capped, so modifiers are never wiped by the reset.
     */
    public void recalculateUnitStats(BattleUnit target) {
        target.resetToTypeStats();

        if (target.getTags().contains("Partner")) {
            updatePartner();
        }

        applyEffectStatModifiers(target);
        capHealth(target);
        capActionPoints(target);
        capMagicPoints(target);
    }

    /**
     * Walking each team from the end keeps the remaining indices valid if a defeated unit is taken
     * out of the list during its own round.
     */
    public void handleBattleRound(GameMap map, boolean isTurnEnd) {
        for (SpawnArea team : map.spawnAreas) {
            List<BattleUnit> battleTeam = team.units;
            for (int i = battleTeam.size() - 1; i >= 0; i--) {
                BattleUnit battleUnit = battleTeam.get(i);
                handleUnitRound(battleUnit, isTurnEnd);
            }
        }
    }

    /**
     * Removes every effect outside the blood group and rebuilds player stats, so the actor must be
     * a PlayerState or the cast throws.
     */
    public void clearNonBloodEffects(Actor target) {
        for (int i = target.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = target.effectList.get(i);
            if (activeEffect.kind.group == EffectKind.Group.blood) {
                continue;
            }
            target.effectList.remove(i);
            effectSync.onEffectRemoved(target, activeEffect);
        }

        services.battleManager.recalculatePlayerStats((PlayerState) target);
    }

    /**
     * Unit variant of clearNonBloodEffects; the actor must be a BattleUnit.
     */
    public void clearUnitNonBloodEffects(Actor target) {
        for (int i = target.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = target.effectList.get(i);
            if (activeEffect.kind.group == EffectKind.Group.blood) {
                continue;
            }
            target.effectList.remove(i);
            effectSync.onEffectRemoved(target, activeEffect);
        }

        services.battleManager.recalculateUnitStats((BattleUnit) target);
    }

    /**
     * Before taking an equipment effect away, checks every equip slot for an item whose added
     * effects list the same kind with a duration equal to selfDuration; if one exists, the effect
     * stays. Otherwise one matching entry is reduced or removed.
     */
    private void removeEquippedEffect(PlayerState target, EffectKind effectData, int selfMagnitude, int selfDuration) {
        for (Inventory.EquipSlot equipSlotType : Inventory.EquipSlot.values()) {
            Item item = target.inventory.getEquipped(equipSlotType);
            if (item == null) {
                continue;
            }
            if (item.equipEffect == null || item.equipEffect.addedEffects == null) {
                continue;
            }
            EffectSlot[] effects = item.equipEffect.addedEffects;
            for (EffectSlot effect : effects) {
                if (!effect.kind.id.equals(effectData.id)) {
                    continue;
                }
                if (effect.duration == selfDuration) {
                    // Another equipped item still provides this effect
                    return;
                }
            }
        }

        removeEffectMagnitude(target, effectData, selfMagnitude, selfDuration);
    }

    /**
     * Only the last matching entry by id and duration is touched. A larger magnitude is reduced
     * and its check string rewritten, e.g. 5 minus 2 leaves 3 with "mo35999" for an equipment
     * entry; an equal or smaller one removes the entry.
     */
    private void removeEffectMagnitude(Actor target, EffectKind effectData, int magnitude, int duration) {
        for (int i = target.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = target.effectList.get(i);
            if (!effectData.id.equals(activeEffect.kind.id) || activeEffect.duration != duration) {
                continue;
            }

            if (activeEffect.magnitude > magnitude) {
                activeEffect.magnitude -= magnitude;
                activeEffect.checksum = "mo" + activeEffect.magnitude + activeEffect.duration;
                effectSync.onEffectMagnitudeChanged(target, activeEffect);
            }
            else {
                target.effectList.remove(i);
                effectSync.onEffectRemoved(target, activeEffect);
            }
            break;
        }
    }

    /**
     * Applies a status effect's action point, health and experience changes, each rolled from its
     * dice and multiplied by the effect magnitude, e.g. a health roll of 4 at magnitude 3 gives
     * 12. It returns true when anything changed, which drives onEffectApplied.
     */
    private boolean applyStatusEffect(Actor target, StatusEffect effectData, int magnitude) {
        if (effectData == null) {
            return false;
        }

        // The check string joins the three change fields as text, so a null field appears as
        // "null" and must appear that way in the stored checksum too.
        String newstring = "mo" + effectData.healthChange + effectData.actionPointChange + effectData.experienceChange;
        if (!newstring.equals(effectData.checksum)) {
            return false;
        }

        boolean isDirty = false;
        if (effectData.actionPointChange != null) {
            int magnitudeDamage = RandomUtils.rollDice(effectData.actionPointChange) * magnitude;
            if (changeActionPoints(target, magnitudeDamage, false, false)) {
                isDirty = true;
                // A particle is shown only when the pool actually changed; blueSwirl is used when
                // the effect names none.
                ParticleKind particleType = effectData.visualEffect;
                if (particleType == null) {
                    particleType = ParticleKind.blueSwirl;
                }
                services.splashPlayer.showEffect(particleType, magnitudeDamage);
            }
        }
        if (effectData.healthChange != null) {
            int magnitudeDamage = RandomUtils.rollDice(effectData.healthChange) * magnitude;
            // Health changes pass single as true, unlike addHealth and removeHealth.
            if (changeHealth(target, magnitudeDamage, true, false)) {
                isDirty = true;
                ParticleKind particleType = effectData.visualEffect;
                if (particleType == null) {
                    // Without a named particle, a positive health change shows blueSwirl and zero
                    // or a loss shows redSplash.
                    if (magnitudeDamage > 0) {
                        particleType = ParticleKind.blueSwirl;
                    }
                    else {
                        particleType = ParticleKind.redSplash;
                    }
                }
                services.splashPlayer.showEffect(particleType, magnitudeDamage);
            }
        }

        if (effectData.experienceChange != null) {
            int experience = RandomUtils.rollDice(effectData.experienceChange) * magnitude;
            // Experience always marks the effect as applied, even when addBonusExperience ignores
            // the amount.
            addBonusExperience(experience);
            isDirty = true;
        }

        return isDirty;
    }

    /**
     * Ticks temporary effects once. An entry at duration 1 or less is removed, so a one-round
     * effect ends on its first tick; otherwise a matching check string lets the duration drop by
     * one and be re-signed, e.g. 3 becomes 2 with "mo<magnitude>2", and a mismatch removes the
     * entry.
     */
    private void decrementEffectDurations(Actor target) {
        boolean removeAnEffect = false;

        for (int i = target.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = target.effectList.get(i);
            if (!activeEffect.isTemporary()) {
                continue;
            }

            if (activeEffect.duration <= 1) {
                target.effectList.remove(i);
                effectSync.onEffectRemoved(target, activeEffect);
                removeAnEffect = true;
                continue;
            }

            if (("mo" + activeEffect.magnitude + activeEffect.duration).equals(activeEffect.checksum)) {
                activeEffect.duration--;
                activeEffect.checksum = "mo" + activeEffect.magnitude + activeEffect.duration;
            }
            else {
                target.effectList.remove(i);
                effectSync.onEffectRemoved(target, activeEffect);
                removeAnEffect = true;
            }

            effectSync.onEffectDurationChanged(target, activeEffect);
        }

        // Stats are rebuilt only when something was removed, since a shorter duration alone does
        // not change any modifier.
        if (removeAnEffect) {
            recalculateStats(target);
        }

    }

    /**
     * Players and units have separate rebuild paths; any non-player actor must be a BattleUnit for
     * the cast.
     */
    private void recalculateStats(Actor target) {
        if (target.isPlayer) {
            recalculatePlayerStats((PlayerState) target);
        }
        else {
            recalculateUnitStats((BattleUnit) target);
        }
    }

    /**
     * Adds one bonus table times multiplier to an actor; for effects the multiplier is the entry's
     * magnitude, e.g. attackChance 5 at magnitude 3 adds 15. Negative bonuses can lower values, so
     * chances and damage maxima are floored at 0 and costs at or below 0 become 10 afterwards.
     */
    public void applyStatsModifier(Actor creature, ItemBonus bonuses, int multiplier) {
        if (bonuses == null) {
            return;
        }
        // The bonus table is ignored entirely unless this joined text equals its stored checksum.
        String newstring = "mo" + bonuses.health + bonuses.actionPoints + bonuses.attackCost + bonuses.attackChance +
                bonuses.blockChance + bonuses.attackDamageMin + bonuses.attackDamageMax + bonuses.criticalSkill
                + bonuses.criticalMultiplier + bonuses.damageResistance +
                bonuses.magicCost + bonuses.magicAttackChance + bonuses.magicBlockChance + bonuses.magicDamageMin
                + bonuses.magicDamageMax + bonuses.magicResistance + bonuses.magicPoints;
        if (!newstring.equals(bonuses.checksum)) {
            return;
        }

        // Health and action point bonuses raise only the maxima, since single is false, so current
        // values are untouched until they are capped or refilled.
        addMaxHealth(creature, bonuses.health * multiplier, false);
        addMaxActionPoints(creature, bonuses.actionPoints * multiplier, false);
        changeMoveCost(creature, bonuses.moveCost * multiplier);
        changeAttackCost(creature, bonuses.attackCost * multiplier);

        creature.attackChance += bonuses.attackChance * multiplier;
        creature.criticalSkill += bonuses.criticalSkill * multiplier;

        // The minimum bonus goes through add and the maximum bonus through addToMax, so each end
        // of the damage range gets its own amount.
        creature.attackDamage.add(bonuses.attackDamageMin * multiplier, true);
        creature.attackDamage.addToMax(bonuses.attackDamageMax * multiplier);

        creature.blockChance += bonuses.blockChance * multiplier;
        creature.damageResistance += bonuses.damageResistance * multiplier;

        if (creature.attackChance < 0) {
            creature.attackChance = 0;
        }

        if (creature.attackDamage.max < 0) {
            creature.attackDamage.set(0, 0);
        }

        addMaxMagicPoints(creature, bonuses.magicPoints * multiplier, false);
        changeMagicCost(creature, bonuses.magicCost * multiplier);

        creature.magicAttackChance += bonuses.magicAttackChance * multiplier;
        creature.magicDamage.add(bonuses.magicDamageMin * multiplier, true);
        creature.magicDamage.addToMax(bonuses.magicDamageMax * multiplier);

        creature.magicBlockChance += bonuses.magicBlockChance * multiplier;
        creature.magicResistance += bonuses.magicResistance * multiplier;

        if (creature.magicAttackChance < 0) {
            creature.magicAttackChance = 0;
        }
        if (creature.magicDamage.max < 0) {
            creature.magicDamage.set(0, 0);
        }

        if (creature.attackCost <= 0) {
            creature.attackCost = 10;
        }
        if (creature.magicCost <= 0) {
            creature.magicCost = 10;
        }

        // Action point and magic point maxima are clamped to 80 after every bonus.
        if (creature.actionPoints.max >= 80) {
            creature.actionPoints.max = 80;
        }

        if (creature.magicPoints.max >= 80) {
            creature.magicPoints.max = 80;
        }
    }

    /**
     * Same as applyStatsModifier plus training bonuses: each counter is taken modulo its divisor
     * and multiplied by its factor, and a zero divisor gives no bonus. Example: money 1234,
     * divisor 100, factor 2 gives 34 * 2 = 68, added to attack chance and block chance and also to
     * max health together with the magic attack bonus.
     */
    public void applyStatsModifierWithTraining(PlayerState player, ItemBonus bonuses, int multiplier,
            int attackDivisor, int damageDivisor, int magicAttackDivisor, int magicDamageDivisor,
            int attackFactor, int damageFactor, int magicAttackFactor, int magicDamageFactor) {
        if (bonuses == null) {
            return;
        }
        String newstring = "mo" + bonuses.health + bonuses.actionPoints + bonuses.attackCost + bonuses.attackChance +
                bonuses.blockChance + bonuses.attackDamageMin + bonuses.attackDamageMax + bonuses.criticalSkill
                + bonuses.criticalMultiplier + bonuses.damageResistance +
                bonuses.magicCost + bonuses.magicAttackChance + bonuses.magicBlockChance + bonuses.magicDamageMin
                + bonuses.magicDamageMax + bonuses.magicResistance + bonuses.magicPoints;
        if (!newstring.equals(bonuses.checksum)) {
            return;
        }

        // Extra bonuses from the training counters, each taken modulo its divisor
        int attackBonus = attackDivisor != 0 ? player.money % attackDivisor * attackFactor : 0;
        int damageBonus = damageDivisor != 0 ? player.trait1 % damageDivisor * damageFactor : 0;
        int magicAttackBonus = magicAttackDivisor != 0
                ? player.trait2 % magicAttackDivisor * magicAttackFactor : 0;
        int magicDamageBonus = magicDamageDivisor != 0
                ? player.trait3 % magicDamageDivisor * magicDamageFactor : 0;
        int healthBonus = attackBonus + magicAttackBonus;

        addMaxHealth(player, bonuses.health * multiplier, false);
        addMaxHealth(player, healthBonus, false);
        addMaxActionPoints(player, bonuses.actionPoints * multiplier, false);
        changeMoveCost(player, bonuses.moveCost * multiplier);
        changeAttackCost(player, bonuses.attackCost * multiplier);

        player.attackChance += bonuses.attackChance * multiplier;
        player.criticalSkill += bonuses.criticalSkill * multiplier;

        player.attackDamage.add(bonuses.attackDamageMin * multiplier, true);
        player.attackDamage.addToMax(bonuses.attackDamageMax * multiplier);

        player.blockChance += bonuses.blockChance * multiplier;
        player.damageResistance += bonuses.damageResistance * multiplier;

        // The damage bonus raises both ends of the damage range and also damage resistance; the
        // attack bonus raises hit and block chances alike.
        player.attackChance += attackBonus;
        player.attackDamage.add(damageBonus, true);
        player.attackDamage.addToMax(damageBonus);
        player.blockChance += attackBonus;
        player.damageResistance += damageBonus;

        if (player.attackChance < 0) {
            player.attackChance = 0;
        }

        if (player.attackDamage.max < 0) {
            player.attackDamage.set(0, 0);
        }

        addMaxMagicPoints(player, bonuses.magicPoints * multiplier, false);
        changeMagicCost(player, bonuses.magicCost * multiplier);

        player.magicAttackChance += bonuses.magicAttackChance * multiplier;
        player.magicDamage.add(bonuses.magicDamageMin * multiplier, true);
        player.magicDamage.addToMax(bonuses.magicDamageMax * multiplier);

        player.magicBlockChance += bonuses.magicBlockChance * multiplier;
        player.magicResistance += bonuses.magicResistance * multiplier;

        player.magicAttackChance += magicAttackBonus;
        player.magicDamage.add(magicDamageBonus, true);
        player.magicDamage.addToMax(magicDamageBonus);
        player.magicBlockChance += magicAttackBonus;
        player.magicResistance += magicDamageBonus;

        if (player.magicAttackChance < 0) {
            player.magicAttackChance = 0;
        }
        if (player.magicDamage.max < 0) {
            player.magicDamage.set(0, 0);
        }

        if (player.attackCost <= 0) {
            player.attackCost = 10;
        }
        if (player.magicCost <= 0) {
            player.magicCost = 10;
        }

        // The same 80 ceiling as applyStatsModifier applies after the training bonuses.
        if (player.actionPoints.max >= 80) {
            player.actionPoints.max = 80;
        }

        if (player.magicPoints.max >= 80) {
            player.magicPoints.max = 80;
        }
    }

    /**
     * Effects meant for the source are rolled on the source, effects meant for the target only
     * when a target is given, and the status effect always lands on the source at magnitude 1
     * followed by a splash refresh there.
     */
    public void applyUseEffect(Actor source, Actor target, Effect effect) {
        if (effect == null) {
            return;
        }

        if (effect.effectsToSource != null) {
            for (EffectSlot entry : effect.effectsToSource) {
                rollEffect(source, entry);
            }
        }

        if (target != null) {
            if (effect.effectsToTarget != null) {
                for (EffectSlot entry : effect.effectsToTarget) {
                    rollEffect(target, entry);
                }
            }
        }

        if (effect.statusEffect != null) {
            applyStatusEffect(source, effect.statusEffect, 1);
            services.splashPlayer.refresh(source.position);
        }
    }

    /**
     * Each equipped item's use effect is applied with no target, so only source effects and the
     * status effect take part.
     */
    public void applyEquipmentUseEffects(PlayerState player) {
        for (Inventory.EquipSlot equipSlotType : Inventory.EquipSlot.values()) {
            Item item = player.inventory.getEquipped(equipSlotType);
            if (item != null) {
                applyUseEffect(player, null, item.useEffect);
            }
        }
    }

    /**
     * A zero amount is ignored without notifying anyone; single also raises current health by the
     * same amount, as after a level-up.
     */
    public void addMaxHealth(Actor creature, int magnitude, boolean single) {
        if (magnitude == 0) {
            return;
        }
        creature.health.addToMax(magnitude);
        if (single) {
            creature.health.add(magnitude, false);
        }
        statSync.onHealthChanged(creature);
    }

    /**
     * Same as addMaxHealth for magic points, but no listener is told.
     */
    public void addMaxMagicPoints(Actor creature, int magnitude, boolean single) {
        if (magnitude == 0) {
            return;
        }

        creature.magicPoints.addToMax(magnitude);
        if (single) {
            creature.magicPoints.add(magnitude, false);
        }
    }

    /**
     * Same shape as addMaxHealth, reported as an action point change.
     */
    public void addMaxActionPoints(Actor creature, int magnitude, boolean single) {
        if (magnitude == 0) {
            return;
        }

        creature.actionPoints.addToMax(magnitude);
        if (single) {
            creature.actionPoints.add(magnitude, false);
        }

        statSync.onActionPointsChanged(creature);
    }

    /**
     * The listener is told only when capAtMax had to clamp current magic points.
     */
    public void capMagicPoints(Actor creature) {
        if (!creature.magicPoints.capAtMax()) {
            return;
        }

        statSync.onActionPointsChanged(creature);
    }

    public boolean removeHealth(Actor creature, int magnitude) {
        return changeHealth(creature, -magnitude, false, false);
    }

    /**
     * Spends all or nothing: with 5 current and a cost of 10 it returns false and the pool is
     * unchanged.
     */
    public boolean useActionPoints(Actor creature, int magnitude) {
        Bounds pool = creature.actionPoints;
        if (pool.current < magnitude) {
            return false;
        }
        pool.subtract(magnitude, false);
        statSync.onActionPointsChanged(creature);
        return true;
    }

    /**
     * Same as useActionPoints for magic points, without a listener.
     */
    public boolean useMagicPoints(Actor creature, int magnitude) {
        Bounds pool = creature.magicPoints;
        if (pool.current < magnitude) {
            return false;
        }
        pool.subtract(magnitude, false);
        return true;
    }

    /**
     * Removes every temporary entry without rebuilding stats, so the caller's next recalculation
     * picks up the change.
     */
    public void removeTemporaryEffects(Actor creature) {
        for (int i = creature.effectList.size() - 1; i >= 0; i--) {
            EffectEntry activeEffect = creature.effectList.get(i);
            if (!activeEffect.isTemporary()) {
                continue;
            }
            creature.effectList.remove(i);
            effectSync.onEffectRemoved(creature, activeEffect);
        }
    }

    /**
     * Full player rebuild: reset and sync from the base stats, then equipment, combat effects,
     * skill bonuses, effect modifiers and the equipment list, then caps and minimum costs. The
     * partner's pools are capped too, and the player checksum is written last so it covers the
     * final numbers.
     */
    public void recalculatePlayerStats(PlayerState creature) {
        creature.resetStats();
        creature.syncStats();

        services.itemManager.applyAllEquipment(creature);

        services.combatEffects.onHeroTick(creature);
        // Skill bonuses read the permanent values in player.stats, so percentage bonuses scale
        // with base stats, not with equipment-boosted ones.
        services.battleManager.applySkillBonuses(creature);

        applyEffectStatModifiers(creature);

        ItemManager.refreshEquipmentList(creature);
        capHealth(creature);
        capActionPoints(creature);
        capMagicPoints(creature);

        ensureMinimumCosts(creature);

        if (context.scene.partner != null) {
            capActionPoints(context.scene.partner);
            capMagicPoints(context.scene.partner);
        }

        creature.checksum = "mo" + creature.attackChance + creature.attackCost + creature.blockChance
                + creature.criticalMultiplier + creature.criticalSkill + creature.damageResistance
                + creature.magicAttackChance + creature.magicCost + creature.magicBlockChance
                + creature.magicResistance + creature.magicCriticalMultiplier
                + creature.getMaxActionPoints() + creature.getMaxHp() + creature.getMaxMagicPoints()
                + creature.getAttack().max + creature.getSecondaryAttack().max;

    }

    /**
     * Same steps as recalculatePlayerStats plus a partner rebuild before the caps and a combat
     * power update at the end; addLevelUpStat uses this variant.
     */
    public void recalculatePlayerStatsAndPower(PlayerState creature) {
        creature.resetStats();
        creature.syncStats();

        services.itemManager.applyAllEquipment(creature);

        services.combatEffects.onHeroTick(creature);
        services.battleManager.applySkillBonuses(creature);

        applyEffectStatModifiers(creature);

        ItemManager.refreshEquipmentList(creature);
        // The partner is rebuilt here so charm and the shenyu item from this pass shape its
        // damage.
        refreshPartner();
        capHealth(creature);
        capActionPoints(creature);
        capMagicPoints(creature);

        ensureMinimumCosts(creature);

        if (context.scene.partner != null) {
            capActionPoints(context.scene.partner);
            capMagicPoints(context.scene.partner);
        }

        creature.checksum = "mo" + creature.attackChance + creature.attackCost + creature.blockChance
                + creature.criticalMultiplier + creature.criticalSkill + creature.damageResistance
                + creature.magicAttackChance + creature.magicCost + creature.magicBlockChance
                + creature.magicResistance + creature.magicCriticalMultiplier
                + creature.getMaxActionPoints() + creature.getMaxHp() + creature.getMaxMagicPoints()
                + creature.getAttack().max + creature.getSecondaryAttack().max;

        // The combat power score is handed to the application once the player checksum is set.
        ShusanApplication.setStage(calculateCombatPower(creature));
    }

    private void beforeRoundEffects(PlayerState creature) {
    }

    /**
     * Entries whose check string no longer matches add nothing but stay in the list until a
     * duration tick removes them.
     */
    private void applyEffectStatModifiers(Actor creature) {
        for (EffectEntry activeEffect : creature.effectList) {
            String newstring = "mo" + activeEffect.magnitude
                    + activeEffect.duration;
            if (!newstring.equals(activeEffect.checksum)) {
                continue;
            }

            applyStatsModifier(creature, activeEffect.kind.statsModifier, activeEffect.magnitude);
        }

    }

    /**
     * Adds skill and equipment-set bonuses to a player. Flat skills give a fixed amount per level,
     * e.g. shenggongfa01 at level 3 adds 3000 max health. Percentage skills scale a base stat by
     * level, e.g. shenggongfa05 at level 2 with maxHP 10000 adds 10000 * 0.05 * 2 = 1000.
     */
    public void applySkillBonuses(PlayerState player) {
        if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitawugong01, context) > 0) {
            addMaxActionPoints(player, player.getEffectiveSkillLevel(SkillId.SkillKind.qitawugong01, context) * 1,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.qitawugong02, context) > 0) {
            addMaxMagicPoints(player, player.getEffectiveSkillLevel(SkillId.SkillKind.qitawugong02, context) * 1,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa04, context) > 0) {
            addMaxActionPoints(player, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa04, context) * 2,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa05, context) > 0) {
            addMaxMagicPoints(player, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa05, context) * 2,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa01, context) > 0) {
            addMaxHealth(player,
                    player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa01, context) * 1000,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa02, context) > 0) {
            addMaxHealth(player,
                    player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa02, context) * 2000,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa03, context) > 0) {
            addMaxHealth(player,
                    player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa03, context) * 3000,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa04, context) > 0) {
            addMaxHealth(player,
                    player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa04, context) * 5000,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa05, context) > 0) {
            addMaxHealth(player, (int) (player.stats.maxHP * 0.05F
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa05, context)),
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa06, context) > 0) {
            addMaxHealth(player, (int) (player.stats.maxHP * 0.1F
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa06, context)),
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa07, context) > 0) {
            addMaxHealth(player, (int) (player.stats.maxHP * 0.15F
                            * player.getEffectiveSkillLevel(SkillId.SkillKind.shenggongfa07, context)),
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa02, context) > 0) {
            player.damageResistance += (int) (player.stats.damageResistance * 0.1F * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa02, context));
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa01, context) > 0) {
            player.magicResistance += (int) (player.stats.innerDamageResistance * 0.1F * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa01, context));
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa04, context) > 0) {
            player.attackDamage.add(
                    (int) (0.1D * player.stats.damagePotential.max * player
                            .getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa04, context)),
                    true);
            player.attackDamage.addToMax((int) (0.1D * player.stats.damagePotential.max * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa04, context)));
        }

        // gonggongfa01 and gonggongfa02 add their flat amounts to physical damage here and again
        // to magic damage further down.
        if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa01, context) > 0) {
            player.attackDamage.add(
                    player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa01, context) * 30,
                    true);
            player.attackDamage.addToMax(player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa01, context)
                    * 30);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa02, context) > 0) {
            player.attackDamage.add(
                    player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa02, context) * 60,
                    true);
            player.attackDamage.addToMax(player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa02, context)
                    * 60);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa04, context) > 0) {
            player.attackChance += (int) (player.stats.attackChance * 0.1F * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.minggongfa04, context));
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa01, context) > 0) {
            player.attackChance += player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa01, context)
                    * 100;
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa02, context) > 0) {
            player.attackChance += player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa02, context)
                    * 200;
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa03, context) > 0) {
            player.magicDamage.add(
                    (int) (0.1D * player.stats.innerDamagePotential.max * player
                            .getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa03, context)),
                    true);
            player.magicDamage.addToMax((int) (0.1D * player.stats.innerDamagePotential.max * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa03, context)));
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa01, context) > 0) {
            player.magicDamage.add(
                    player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa01, context) * 30,
                    true);
            player.magicDamage.addToMax(player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa01, context)
                    * 30);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa02, context) > 0) {
            player.magicDamage.add(
                    player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa02, context) * 60,
                    true);
            player.magicDamage.addToMax(player.getEffectiveSkillLevel(SkillId.SkillKind.gonggongfa02, context)
                    * 60);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa03, context) > 0) {
            player.magicAttackChance += (int) (player.stats.innerAttackChance * 0.1F * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.minggongfa03, context));
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa01, context) > 0) {
            player.magicAttackChance += player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa01, context)
                    * 100;
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa02, context) > 0) {
            player.magicAttackChance += player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa02, context)
                    * 200;
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa01, context) > 0) {
            player.magicBlockChance += player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa01, context)
                    * 100;
            player.blockChance += player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa01, context)
                    * 100;
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa02, context) > 0) {
            player.magicBlockChance += player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa02, context)
                    * 200;
            player.blockChance += player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa02, context)
                    * 200;
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa03, context) > 0) {
            player.magicBlockChance += (int) (player.stats.innerBlockChance * 0.1F * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.sangongfa03, context));
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa04, context) > 0) {
            player.blockChance += (int) (player.stats.blockChance * 0.1F * player
                    .getEffectiveSkillLevel(SkillId.SkillKind.sangongfa04, context));
        }

        // The two cost reductions apply only when hasFlagValue reports keyjianxia02 at 400, and
        // each lowers its cost by one point.
        if (player.hasFlagValue("keyjianxia02", 400)) {
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong37, context) > 0) {
                changeAttackCost(player, -1);
            }
            if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong38, context) > 0) {
                changeMagicCost(player, -1);
            }
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong49, context) > 0) {
            addMaxMagicPoints(player, player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong49, context) * 2,
                    false);
        }

        if (player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong48, context) > 0) {
            addMaxActionPoints(player, player.getEffectiveSkillLevel(SkillId.SkillKind.jswugong48, context) * 2,
                    false);
        }

        // Equipment set bonuses
        if (player.inventory.getTou05Count() > 3) {
            player.magicResistance += (int) ((float) player.stats.innerDamageResistance * 0.4);
            player.damageResistance += (int) ((float) player.stats.damageResistance * 0.4);

            player.blockChance += (int) (player.stats.blockChance * 0.4F);
            player.magicBlockChance += (int) (player.stats.innerBlockChance * 0.4F);

            player.attackChance += (int) (player.stats.attackChance * 0.4F);
            player.magicAttackChance += (int) (player.stats.innerAttackChance * 0.4F);

            player.attackDamage.add((int) (0.4D * player.stats.damagePotential.max), true);
            player.attackDamage.addToMax((int) (0.4D * player.stats.damagePotential.max));

            player.magicDamage.add((int) (0.4D * player.stats.innerDamagePotential.max), true);
            player.magicDamage.addToMax((int) (0.4D * player.stats.innerDamagePotential.max));

            addMaxHealth(player, (int) (player.stats.maxHP * 0.8F), false);
            player.magicResistance += (int) ((float) player.stats.innerDamageResistance * 0.4);
            player.damageResistance += (int) ((float) player.stats.damageResistance * 0.4);
        }
        else if (player.inventory.getTou03Count() > 3) {
            player.magicResistance += (int) ((float) player.stats.innerDamageResistance * 0.3);
            player.damageResistance += (int) ((float) player.stats.damageResistance * 0.3);

            player.blockChance += (int) (player.stats.blockChance * 0.3F);
            player.magicBlockChance += (int) (player.stats.innerBlockChance * 0.3F);
        }
        else if (player.inventory.getTou02Count() > 3) {
            addMaxHealth(player, (int) (player.stats.maxHP * 0.4F), false);
            player.blockChance += (int) (player.stats.blockChance * 0.3F);
            player.magicBlockChance += (int) (player.stats.innerBlockChance * 0.3F);
        }
        else if (player.inventory.getTou04Count() > 3) {
            player.attackChance += (int) (player.stats.attackChance * 0.3F);
            player.magicAttackChance += (int) (player.stats.innerAttackChance * 0.3F);

            player.attackDamage.add((int) (0.3D * player.stats.damagePotential.max), true);
            player.attackDamage.addToMax((int) (0.3D * player.stats.damagePotential.max));

            player.magicDamage.add((int) (0.3D * player.stats.innerDamagePotential.max), true);
            player.magicDamage.addToMax((int) (0.3D * player.stats.innerDamagePotential.max));
        }

        // The shenyu item adds a last bonus chosen by substrings of its id. The fang ids are
        // checked first, so an id holding both fang01 and gong03 gets only the resistance bonus.
        Item shenyu = player.inventory.getEquipped(Inventory.EquipSlot.shenyu);

        if (shenyu != null) {
            if (shenyu.itemId.contains("fang01") || shenyu.itemId.contains("fang02")
                    || shenyu.itemId.contains("fang03")) {
                // Twice the base resistances are added, so each resistance ends near three times
                // its base plus other bonuses.
                player.magicResistance += (int) (player.stats.innerDamageResistance * 2.0F);
                player.damageResistance += (int) (player.stats.damageResistance * 2.0F);
            }
            else if (shenyu.itemId.contains("gong03")) {
                if (shenyu.itemId.contains("fabao01")) {
                    // Among gong03 items the fabao tier sets the ratio, from 0.6 for fabao01 up to
                    // 3.0 for fabao06; e.g. fabao04 with base attackChance 200 adds 300.
                    player.attackChance += (int) (player.stats.attackChance * 0.6F);
                    player.magicAttackChance += (int) (player.stats.innerAttackChance * 0.6F);

                    player.attackDamage.add((int) (0.6D * player.stats.damagePotential.max), true);
                    player.attackDamage.addToMax((int) (0.6D * player.stats.damagePotential.max));

                    player.magicDamage.add((int) (0.6D * player.stats.innerDamagePotential.max), true);
                    player.magicDamage.addToMax((int) (0.6D * player.stats.innerDamagePotential.max));
                }
                else if (shenyu.itemId.contains("fabao02")) {
                    player.attackChance += (int) (player.stats.attackChance * 0.8F);
                    player.magicAttackChance += (int) (player.stats.innerAttackChance * 0.8F);

                    player.attackDamage.add((int) (0.8D * player.stats.damagePotential.max), true);
                    player.attackDamage.addToMax((int) (0.8D * player.stats.damagePotential.max));

                    player.magicDamage.add((int) (0.8D * player.stats.innerDamagePotential.max), true);
                    player.magicDamage.addToMax((int) (0.8D * player.stats.innerDamagePotential.max));
                }
                else if (shenyu.itemId.contains("fabao03")) {
                    player.attackChance += (int) (player.stats.attackChance * 1.0F);
                    player.magicAttackChance += (int) (player.stats.innerAttackChance * 1.0F);

                    player.attackDamage.add((int) (1.0F * player.stats.damagePotential.max), true);
                    player.attackDamage.addToMax((int) (1.0F * player.stats.damagePotential.max));

                    player.magicDamage.add((int) (1.0F * player.stats.innerDamagePotential.max), true);
                    player.magicDamage.addToMax((int) (1.0F * player.stats.innerDamagePotential.max));
                }
                else if (shenyu.itemId.contains("fabao04")) {
                    player.attackChance += (int) (player.stats.attackChance * 1.5F);
                    player.magicAttackChance += (int) (player.stats.innerAttackChance * 1.5F);

                    player.attackDamage.add((int) (1.5D * player.stats.damagePotential.max), true);
                    player.attackDamage.addToMax((int) (1.5D * player.stats.damagePotential.max));

                    player.magicDamage.add((int) (1.5D * player.stats.innerDamagePotential.max), true);
                    player.magicDamage.addToMax((int) (1.5D * player.stats.innerDamagePotential.max));
                }
                else if (shenyu.itemId.contains("fabao05")) {
                    player.attackChance += (int) (player.stats.attackChance * 2.0F);
                    player.magicAttackChance += (int) (player.stats.innerAttackChance * 2.0F);

                    player.attackDamage.add((int) (2.0F * player.stats.damagePotential.max), true);
                    player.attackDamage.addToMax((int) (2.0F * player.stats.damagePotential.max));

                    player.magicDamage.add((int) (2.0F * player.stats.innerDamagePotential.max), true);
                    player.magicDamage.addToMax((int) (2.0F * player.stats.innerDamagePotential.max));
                }
                else if (shenyu.itemId.contains("fabao06")) {
                    player.attackChance += (int) (player.stats.attackChance * 3.0F);
                    player.magicAttackChance += (int) (player.stats.innerAttackChance * 3.0F);

                    player.attackDamage.add((int) (3.0F * player.stats.damagePotential.max), true);
                    player.attackDamage.addToMax((int) (3.0F * player.stats.damagePotential.max));

                    player.magicDamage.add((int) (3.0F * player.stats.innerDamagePotential.max), true);
                    player.magicDamage.addToMax((int) (3.0F * player.stats.innerDamagePotential.max));
                }
            }
            else if (shenyu.itemId.contains("hpzhi01")) {
                if (shenyu.itemId.contains("fabao01")
                        || shenyu.itemId.contains("fabao02")
                        || shenyu.itemId.contains("fabao03")) {
                    // The casts bind before the multiplication, so the lines below are (int) maxHP
                    // times the factor, e.g. maxHP 5000 with fabao04 adds 10000.
                    addMaxHealth(player, (int) (float) player.stats.maxHP, false);
                }
                else if (shenyu.itemId.contains("fabao04")
                        || shenyu.itemId.contains("fabao06")) {
                    addMaxHealth(player, (int) (float) player.stats.maxHP * 2, false);
                }
                else if (shenyu.itemId.contains("fabao11")) {
                    addMaxHealth(player, (int) (float) player.stats.maxHP * 3, false);
                }
            }
            else if (shenyu.itemId.contains("hpzhi02")) {
                addMaxHealth(player, (int) (player.stats.maxHP * 2.0F), false);
            }
        }
    }

    /**
     * Players with no effects are skipped. A player killed by an effect is sent to restAndHeal and
     * nothing else happens; otherwise durations drop only on the mid-turn call, so a player's
     * effects tick once per turn while a unit's tick on both calls.
     */
    public void handlePlayerRound(PlayerState player, boolean isTurnEnd) {
        List<EffectEntry> activeEffects = player.effectList;
        if (activeEffects.isEmpty()) {
            return;
        }

        if (!isTurnEnd) {
            beforeRoundEffects(player);

        }
        applyRoundEffects(player, isTurnEnd);
        if (player.isDead()) {
            services.turnController.restAndHeal();
            return;
        }
        else if (!isTurnEnd) {
            decrementEffectDurations(player);
        }
    }

    public void onBattle(PlayerState player, GameMap map) {

    }

    /**
     * Sums capped component scores into a combat power figure. Realm gives 5000 per level up to
     * 888800, e.g. realm 10 gives 50000; max health counts three times up to 1195000, e.g. 10000
     * health gives 30000; hit and block chances count 15 each, and damage maxima and defenses
     * count 18 each.
     */
    public int calculateCombatPower(PlayerState player) {
        int levelScore = player.getRealm() * 5000;
        if (levelScore > 888800) {
            levelScore = 888800;
        }

        int healthScore = (int) (player.getMaxHp() * 3.0F);
        if (healthScore > 1195000) {
            healthScore = 1195000;
        }

        int attackChanceScore = player.getAttackChance() * 15;
        if (attackChanceScore > 298600) {
            attackChanceScore = 298600;
        }

        int blockChanceScore = player.getBlockChance() * 15;
        if (blockChanceScore > 198800) {
            blockChanceScore = 198800;
        }

        int attackDamageScore = player.getAttack().max * 18;
        int resistanceScore = player.getDefense() * 18;
        int magicAttackChanceScore = player.getMagicAttackChance() * 15;
        int magicBlockChanceScore = player.getMagicBlockChance() * 15;
        int magicDamageScore = player.getSecondaryAttack().max * 18;
        int magicResistanceScore = player.getSecondaryDefense() * 18;

        // Critical score uses both damage maxima: crit chance 20, multiplier 2 and attack max 1000
        // give 20 * 2 * 1000 / 200 = 200 from the physical side.
        int criticalScore = (int) (player.getCritChance() * player.getCritMultiplier()
                * player.getAttack().max / 200.0F)
                + (int) (player.getCritChance()
                * player.getCritMultiplier()
                * player.getSecondaryAttack().max / 200.0F);

        if (criticalScore > 898000) {
            criticalScore = 898000;
        }

        Item weapon = player.inventory.getEquipped(Inventory.EquipSlot.weapon);
        Item jia = player.inventory.getEquipped(Inventory.EquipSlot.shield);
        if (weapon == null) {
            context.itemTypes.find("ironsword01");
        }
        if (jia == null) {
            context.itemTypes.find("ironsword01");
        }

        // The fourteen listed skills add to the score by level below.
        List<Integer> skillLevels = new ArrayList<Integer>();
        skillLevels.add(0, player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, context));
        skillLevels.add(1, player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, context));
        skillLevels.add(2, player.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, context));

        skillLevels.add(3, player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, context));
        skillLevels.add(4, player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, context));
        skillLevels.add(5, player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, context));
        skillLevels.add(6, player.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, context));

        skillLevels.add(7, player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, context));
        skillLevels.add(8, player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, context));
        skillLevels.add(9, player.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, context));

        skillLevels.add(10, player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, context));
        skillLevels.add(11, player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa02, context));
        skillLevels.add(12, player.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa03, context));

        skillLevels.add(13, player.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, context));

        int skillScore = 0;
        for (int index = 0; index < skillLevels.size(); index++) {
            int skillLevel = (int) Float.parseFloat(skillLevels.get(index).toString());
            // A level from 1 to 14 adds 18000 plus 10000 per level, e.g. level 5 adds 68000; a
            // level above 15 calls flagTampering instead.
            if (skillLevel > 0 && skillLevel < 15) {
                skillScore += 18000;
                skillScore += skillLevel * 10000;
            }
            else if (skillLevel > 15) {
                // Skill levels above 15 are not reachable legitimately
                ShusanApplication.getInstance().flagTampering();
            }
        }

        int total = levelScore + healthScore + attackChanceScore + blockChanceScore + attackDamageScore
                + resistanceScore + criticalScore + skillScore + 0 + magicAttackChanceScore
                + magicBlockChanceScore + magicDamageScore + magicResistanceScore;
        if (player.hasFlagValue("keyjianxia02", 140)) {
            total += 50000;
        }
        if (player.hasFlagValue("keyjianxia02", 150)) {
            total += 50000;
        }
        // Above 2200000 only 30 percent of the excess counts, e.g. 2500000 becomes 2200000 + 90000
        // = 2290000; upgrades, collection, achievements and keyzhumo are added after this soft
        // cap.
        if (total > 2200000) {
            total = (int) ((total - 2200000) * 0.3D) + 2200000;
        }

        if (player.inventory.getUpgradeTotal() > 0) {
            total += player.inventory.getUpgradeTotal() * 1505;
        }
        if (player.getCollectionScore() > 0) {
            total += player.getCollectionScore() * 1005;
        }
        if (player.getAchievementScore() > 0) {
            total += player.getAchievementScore() * 1005;
        }

        // Only the highest keyzhumo tier found counts, checked from 900 down to 100.
        if (player.hasFlagValue("keyzhumo", 900)) {
            total += 150000;
        }
        else if (player.hasFlagValue("keyzhumo", 800)) {
            total += 100000;
        }
        else if (player.hasFlagValue("keyzhumo", 700)) {
            total += 70000;
        }
        else if (player.hasFlagValue("keyzhumo", 600)) {
            total += 50000;
        }
        else if (player.hasFlagValue("keyzhumo", 500)) {
            total += 40000;
        }
        else if (player.hasFlagValue("keyzhumo", 400)) {
            total += 30000;
        }
        else if (player.hasFlagValue("keyzhumo", 300)) {
            total += 20000;
        }
        else if (player.hasFlagValue("keyzhumo", 200)) {
            total += 10000;
        }
        else if (player.hasFlagValue("keyzhumo", 100)) {
            total += 5000;
        }

        // A second soft cap keeps 30 percent of anything over 4000000, e.g. 4500000 becomes
        // 4150000.
        if (total > 4000000) {
            total = (int) ((total - 4000000) * 0.3D) + 4000000;
        }

        return total;

    }

    /**
     * Costs never fall below 1 here, e.g. magicCost 3 changed by -5 becomes 1; the new magic cost
     * is reported through the attack cost listener.
     */
    public void changeMagicCost(Actor creature, int magnitude) {
        if (magnitude == 0) {
            return;
        }
        creature.magicCost += magnitude;
        if (creature.magicCost <= 0) {
            creature.magicCost = 1;
        }
        statSync.onAttackCostChanged(creature, creature.magicCost);
    }

    /**
     * Same floor of 1 as the other cost changes, reported as a move cost change.
     */
    public void changeMoveCost(Actor creature, int magnitude) {
        if (magnitude == 0) {
            return;
        }
        creature.moveCost += magnitude;
        if (creature.moveCost <= 0) {
            creature.moveCost = 1;
        }
        statSync.onMoveCostChanged(creature, creature.moveCost);
    }

    public void changeAttackCost(Actor creature, int magnitude) {
        if (magnitude == 0) {
            return;
        }
        creature.attackCost += magnitude;
        if (creature.attackCost <= 0) {
            creature.attackCost = 1;
        }
        statSync.onAttackCostChanged(creature, creature.attackCost);
    }

    /**
     * Players get a chance bonus from calcSkillDamage for this slot while other actors get 0; when
     * the roll succeeds the effect is added to the actor passed in, which may be the source or the
     * target.
     */
    private void rollEffect(Actor attacker, EffectSlot effect) {
        int bonus = attacker.isPlayer ? CombatEffects.calcSkillDamage(effect, (PlayerState) attacker) : 0;
        if (!RandomUtils.checkWithBonus(effect.chance, bonus)) {
            return;
        }

        addEffect(attacker, effect);
    }

    /**
     * Same rules as addExperience except for the upper cap: above 8283 the amount becomes a random
     * value from 8003 to 8557. Status effects award experience through this method.
     */
    public void addBonusExperience(int magnitude) {
        if (magnitude == 0) {
            return;
        }
        if (ShusanApplication.getInstance().cheatDetected) {
            return;
        }
        PlayerState player = context.scene.player;

        if (player.realm < 8) {
            if (magnitude > 2280) {
                magnitude = 2200;
            }
        }
        if (magnitude > 8283) {
            magnitude = new Random().nextInt(555) + 8003;
        }

        if (player.getProgressMin() > player.getProgressMax() * 5) {
            return;
        }

        if (md5Short(player.turn + "mo").equals(player.turnHash)) {
            player.turn += magnitude;
            player.turnHash = md5Short(player.turn + "mo");
        }

        player.progress.add(magnitude, true);
        hudRefresher.onExperienceChanged(player);
    }

    /**
     * Listeners hear nothing when action points are already full.
     */
    public void refillActionPoints(Actor creature) {
        if (creature.actionPoints.isMax()) {
            return;
        }

        creature.actionPoints.setMax();
        statSync.onActionPointsChanged(creature);
    }

    public void refillHealth(Actor creature) {
        if (creature.health.isMax()) {
            return;
        }

        creature.health.setMax();
        statSync.onHealthChanged(creature);
    }

    /**
     * Health at or below zero is left alone; otherwise it drops to the pool's minimum and
     * listeners are told.
     */
    public void setHealthToMin(Actor creature) {
        if (creature.health.current <= 0) {
            return;
        }

        creature.health.setMin();
        statSync.onHealthChanged(creature);
    }

    /**
     * Refills magic points without any listener.
     */
    public void refillMagicPoints(Actor creature) {
        if (creature.magicPoints.isMax()) {
            return;
        }

        creature.magicPoints.setMax();
    }
    
    /**
     * Sets current action points to zero directly, skipping the notice when they already are.
     */
    public void clearActionPoints(Actor creature) {
        Bounds pool = creature.actionPoints;
        if (pool.current == 0) {
            return;
        }
        pool.current = 0;
        statSync.onActionPointsChanged(creature);
    }

    /**
     * Same as clearActionPoints for magic points, with no listener.
     */
    public void clearMagicPoints(Actor creature) {
        Bounds pool = creature.magicPoints;
        if (pool.current == 0) {
            return;
        }
        pool.current = 0;
    }
}
