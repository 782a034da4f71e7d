/*
 * Holds the player character's saved state: base stats in the inner Stats object, skill levels,
 * flag sets, named counters, realm and turn progression, money and the inventory. Many values are
 * paired with a check string, either a six-hex MD5 prefix of value + "mo" or the plain value +
 * "mo". Loading, initialize, resetForRebirth and resetToStart set these check strings, and
 * isStateValid, isChecksumValid, getValidExp and hasExp compare them again. read builds the object
 * from a versioned stream and then runs Serializer.finishLoad, and write emits the same field
 * order. syncStats copies Stats into the inherited Actor combat fields and recomputes progress.
 */
package cn.fenvolin.rpg.anheijianxia.state;

import android.util.SparseIntArray;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectEntry;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillRule;
import cn.fenvolin.rpg.anheijianxia.state.catalog.DropListCatalog;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ItemCatalog;
import cn.fenvolin.rpg.anheijianxia.model.flag.Flag;
import cn.fenvolin.rpg.anheijianxia.persist.Serializer;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * Extends Actor. The inherited pools and combat fields (actionPoints, magicPoints, health,
 * attackDamage, magicDamage and the chances) are working copies that syncStats fills from stats,
 * while stats holds the base values that initialize and the reset methods restore.
 */
public final class PlayerState extends Actor {

    /**
     * Maps a SkillKind ordinal to its learned level. SparseIntArray.get returns 0 for a missing
     * key, so hasSkill, getSkillLevelRaw and getEffectiveSkillLevel all treat an unknown skill as
     * level 0.
     */
    private final SparseIntArray skillLevels;
    /**
     * Flag key to the set of values recorded under it. A key can stay present with an empty set,
     * because removeFlag never removes keys and the stream constructor adds every saved key, so
     * hasUnlockSet answers on key presence alone.
     */
    private final HashMap<String, HashSet<Integer>> unlockedSets;
    /**
     * Named integer tallies. getCounter returns 0 for an absent name, which lets addCounter start
     * any new name at its amount.
     */
    private final HashMap<String, Integer> counters;
    public final Stats stats;
    public final Point bonuses;
    public final Point penalties;
    public final Point effects;
    /**
     * Derived rather than saved: updateProgress sets its max to the requirement of the current
     * realm and its current value to turn minus the requirements of all lower realms.
     */
    public final Bounds progress;
    public final Inventory inventory;
    public int realm;
    /**
     * Used as a running total toward realms. For example, realm 3 with turn 500 gives progress 200
     * of 540, because the realms below need 60 + 240 = 300.
     */
    public int turn;
    public int moveCount;
    /**
     * Default "0". These strings go into the stream and come back out as they are, with no check
     * string of their own.
     */
    public String stateKeyA;
    public String stateKeyB;
    /**
     * Must equal skillTotal for getSkillLevel to report levels. applySkillBooks lowers it by each
     * level it turns into books, and experienceHash guards it in getValidExp and hasExp.
     */
    public int experience;
    public int money;
    /**
     * Plain check form money + "mo", compared directly (not through MD5) in isStateValid.
     */
    public String moneyKey;
    public int trait1;
    public int trait2;
    public int trait3;
    public int trait4;
    public int pointSeed;
    /**
     * Plain check form pointSeed + "mo", the first comparison made by isStateValid.
     */
    public String pointSeedKey;
    public int reserveA;
    public int reserveB;
    public int innerLevel;
    public int outerLevel;
    private String location;
    private String activity;
    /**
     * Sum of loaded skill levels plus one per addSkill call. resetForRebirth sets it equal to
     * experience after applySkillBooks.
     */
    public int skillTotal;
    public String title;
    /**
     * Each of these three holds md5Prefix(value + "mo") for turn, realm and experience. They are
     * set together with their values and compared in isChecksumValid, isStateValid, getValidExp
     * and hasExp.
     */
    public String turnHash;
    public String realmHash;
    public String experienceHash;
    /** Bare-handed attack values; an active weapon sets both to 0 (ItemManager). */
    public int unarmedAttack;
    public int unarmedDamage;

    static {
        // Hex digit table; the result is not kept.
        "0123456789abcdef".toCharArray();
    }

    /**
     * Builds an empty state. On its own it fails isStateValid, because pointSeedKey is "mo" rather
     * than "0mo" and the hash fields are null, so write emits nothing until initialize or the
     * stream constructor has run.
     */
    public PlayerState() {
        super(new Bounds2(1,1), true, false);
        moveCount = 0;
        stateKeyA = "0";
        stateKeyB = "0";
        stats = new Stats();
        skillLevels = new SparseIntArray();
        experience = 0;
        moneyKey = "mo";
        money = 0;
        trait1 = 0;
        trait2 = 0;
        trait3 = 0;
        trait4 = 0;
        pointSeed = 0;
        pointSeedKey = "mo";
        reserveA = 0;
        reserveB = 0;
        skillTotal = 0;
        title = null;
        unlockedSets = new HashMap<String, HashSet<Integer>>();
        counters = new HashMap<String, Integer>();
        bonuses = new Point();
        penalties = new Point();
        effects = new Point();
        progress = new Bounds();
        inventory = new Inventory();
    }

    /**
     * Reads fields in exactly the order write emits them, with version gates for older layouts.
     * All check strings are rebuilt at the end from the values read, since the stream carries none
     * of them.
     */
    public PlayerState(DataInputStream stream, GameState gameState, int version) throws IOException {
        this();
        // Saves up to version 33 start with a legacy block that Serializer skips before the
        // current fields begin.
        if (version <= 33) {
            Serializer.skipLegacy(stream, version);
        }

        stats.seed = stream.readInt();
        if (version <= 33) {
            // The legacy Bounds2 is read and discarded, only to move the stream past it.
            new Bounds2(stream, version);
        }
        stats.maxAP = stream.readInt();
        stats.innerMaxAP = stream.readInt();
        stats.maxHP = stream.readInt();
        name = stream.readUTF();
        moveCost = stream.readInt();
        stats.attackCost = stream.readInt();
        stats.attackChance = stream.readInt();
        stats.innerAttackCost = stream.readInt();
        stats.innerAttackChance = stream.readInt();
        stats.criticalSkill = stream.readInt();
        // Before version 21 the multiplier was stored as an int, and it is widened to float here.
        if (version <= 20) {
            stats.criticalMultiplier = stream.readInt();
        } else {
            stats.criticalMultiplier = stream.readFloat();
        }
        stats.damagePotential.read(stream, version);
        stats.blockChance = stream.readInt();
        stats.damageResistance = stream.readInt();
        stats.innerDamagePotential.read(stream, version);
        stats.innerBlockChance = stream.readInt();
        stats.innerDamageResistance = stream.readInt();
        // Versions up to 16 have no separate stats.moveCost, so the Actor moveCost read a few
        // lines earlier is reused.
        stats.moveCost = version <= 16 ? moveCost : stream.readInt();
        stats.maxSteps = stream.readInt();

        // The pools are read into temporaries and copied in, because the Actor fields are existing
        // objects rather than reassignable ones.
        actionPoints.copyFrom(new Bounds(stream, version));
        health.copyFrom(new Bounds(stream, version));
        position.setTo(new Point(stream, version));
        // Active effects exist in the stream only after version 16, written as a count followed by
        // that many entries.
        if (version > 16) {
            int i = stream.readInt();
            for (int j = 0; j < i; ++j) {
                effectList.add(new EffectEntry(stream, gameState, version));
            }
        }

        bonuses.read(stream, version);
        penalties.read(stream, version);
        effects.read(stream, version);
        realm = stream.readInt();
        turn = stream.readInt();
        moveCount = stream.readInt();
        stateKeyA = stream.readUTF();
        stateKeyB = stream.readUTF();
        money = stream.readInt();
        // The check string is rebuilt from the loaded money instead of being read.
        moneyKey = money + "mo";
        trait1 = stream.readInt();
        trait2 = stream.readInt();
        trait3 = stream.readInt();
        trait4 = stream.readInt();
        pointSeed = stream.readInt();
        reserveA = stream.readInt();
        reserveB = stream.readInt();
        // Inventory parses its own section, and its layout is defined in Inventory.
        this.inventory.read(stream, gameState, version);
        if (version <= 13) {
            // Saves up to version 13 carry an extra legacy block that Serializer applies to this
            // object.
            Serializer.readLegacy(this, stream, gameState, version);
        }

        stats.innerAP = stream.readInt();
        stats.innerHP = stream.readInt();
        int i = stream.readInt();
        for (int j = 0; j < i; ++j) {
            // Up to version 21 each entry is a bare level whose skill key is its position j. Later
            // entries are (ordinal, level) pairs, which is the form write produces. Both forms add
            // the level to skillTotal, so levels 2 and 3 give skillTotal 5.
            if (version <= 21) {
                int k = stream.readInt();
                skillLevels.put(j, k);
                skillTotal += k;
            } else {
                int k = stream.readInt();
                int l = stream.readInt();
                skillLevels.put(k, l);
                skillTotal += l;
            }
        }

        location = stream.readUTF();
        activity = stream.readUTF();
        if (version > 13) {
            int j = stream.readInt();
            for (int k = 0; k < j; ++k) {
                String s = stream.readUTF();
                // An empty set is stored even when the count is 0, so the key survives for
                // hasUnlockSet.
                this.unlockedSets.put(s, new HashSet<Integer>());
                int l = stream.readInt();
                for (int i1 = 0; i1 < l; ++i1) {
                    int j1 = stream.readInt();
                    this.unlockedSets.get(s).add(j1);
                }
            }

        }

        // Versions up to 21 have no experience field, so it stays 0. Any loaded skill levels then
        // leave skillTotal different from experience, and getSkillLevel returns 0.
        experience = 0;
        if (version > 21) {
            experience = stream.readInt();
        }

        // Counters exist only from version 26 on, as a count followed by name and value pairs.
        if (version >= 26) {
            int j = stream.readInt();
            for (int k = 0; k < j; ++k) {
                String s = stream.readUTF();
                int l = stream.readInt();
                this.counters.put(s, l);
            }
        }
        // charm is read unconditionally, last in the stream, mirroring the last write.
        stats.charm = stream.readInt();

        // Every check string is recomputed from the values just loaded, so a freshly read player
        // matches its own keys in isStateValid.
        pointSeedKey = pointSeed + "mo";
        turnHash = md5Prefix(turn + "mo");
        realmHash = md5Prefix(realm + "mo");
        experienceHash = md5Prefix(experience + "mo");
        stats.maxApKey = md5Prefix(stats.maxAP + "mo");
        stats.maxHpKey = md5Prefix(stats.maxHP + "mo");
        stats.attackCostKey = md5Prefix(stats.attackCost + "mo");
        stats.attackChanceKey = md5Prefix(stats.attackChance + "mo");
        stats.criticalSkillKey = md5Prefix(stats.criticalSkill + "mo");
        stats.criticalMultiplierKey = md5Prefix(stats.criticalMultiplier + "mo");
        stats.damagePotentialKey = md5Prefix(stats.damagePotential.max + "mo");
        stats.blockChanceKey = md5Prefix(stats.blockChance + "mo");
        stats.damageResistanceKey = md5Prefix(stats.damageResistance + "mo");
        stats.innerMaxApKey = md5Prefix(stats.innerMaxAP + "mo");
        stats.innerAttackCostKey = md5Prefix(stats.innerAttackCost + "mo");
        stats.innerAttackChanceKey = md5Prefix(stats.innerAttackChance + "mo");
        stats.innerDamagePotentialKey = md5Prefix(stats.innerDamagePotential.max + "mo");
        stats.innerBlockChanceKey = md5Prefix(stats.innerBlockChance + "mo");
        stats.innerDamageResistanceKey = md5Prefix(stats.innerDamageResistance + "mo");
        stats.maxStepsKey = md5Prefix(stats.maxSteps + "mo");
        stats.charmKey = md5Prefix(stats.charm + "mo");
        // Runs last because it depends on realm and turn, which are both known by now.
        updateProgress();
    }

    /**
     * Builds the player from the stream first and then hands it to Serializer.finishLoad with the
     * services. finishLoad needs the fully parsed object, so the two steps cannot swap.
     */
    public static PlayerState read(DataInputStream stream, GameState gameState, ServiceHub services, int version) throws IOException {
        PlayerState player = new PlayerState(stream, gameState, version);
        Serializer.finishLoad(player, gameState, services, version);
        return player;
    }

    /**
     * Sums expForLevel over levels 1 to realm - 1, so realm 1 gives 0 and realm 3 gives 60 + 240 =
     * 300.
     */
    private static int sumExpUpTo(int realm) {
        int s = 0;
        for (int i = 1; i < realm; ++i) {
            s += expForLevel(i);
        }
        return s;
    }

    /**
     * Requirement of one level, scaled from levelPower in bands. Levels up to 39 use 60·l², so
     * level 2 needs 4·60 = 240, and level 40 uses 180·l² = 288000. From 41 to 150 the value is
     * 2l·l², except that levels 80 and 120 use 6l·l², giving 3072000 at 80. Above 150 it is 3l·l².
     */
    private static int expForLevel(int l) {
        if (l <= 40) {
            if (l == 40)
                return (int)(levelPower(l) * 180.0);
            return (int)(levelPower(l) * 60.0);
        } else if (l <= 80) {
            if (l == 80)
                return (int)((double)(l*6) * levelPower(l));
            return (int)((double)(l*2) * levelPower(l));
        } else if (l <= 150) {
            if (l == 120)
                return (int)((double)(l*6) * levelPower(l));
            return (int)((double)(l*2) * levelPower(l));
        } else {
            return (int)((double)(l*3) * levelPower(l));
        }
    }

    /**
     * Integer division keeps the exponent at 2 for every level below 400 and at 3 from 400 to 799,
     * so realms up to 161 always square the level.
     */
    private static double levelPower(int l) {
        return Math.pow((double)l, (double)(l / 400 + 2));
    }

    /**
     * True for even counts. Java's % gives -1 for odd negatives, which also yields false.
     */
    private static boolean isEvenStep(int stepCount) {
        return (stepCount - 2)%2 == 0;
    }

    // First six hex digits of the MD5 of the string's low bytes.
    public static String md5Prefix(String s) {
        // Failing to obtain an MD5 instance prints the stack trace and returns an empty string
        // instead of throwing.
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
        // Each char is narrowed to its low 8 bits. Callers pass numbers followed by "mo", which
        // are all single-byte characters.
        char[] cs = s.toCharArray();
        byte[] bs = new byte[cs.length];
        for (int i = 0; i < cs.length; i++)
            bs[i] = (byte) cs[i];
        bs = messageDigest.digest(bs);
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            int j = bs[i] & 0xff;
            // Pads bytes below 16 so that every byte contributes exactly two hex digits.
            if (j < 16)
                stringbuffer.append('0');
            stringbuffer.append(Integer.toHexString(j));
        }

        // The 16-byte digest becomes 32 hex characters, and only the first six are kept and
        // compared by callers.
        return stringbuffer.toString().substring(0, 6);
    }

    /**
     * progress.checksum is compared to the plain current + "mo" string, not to an MD5 prefix.
     */
    public boolean isChecksumValid() {
        // The realm, progress and turn checks must all pass before the result of progress.isMax()
        // is returned.
        if (!md5Prefix(realm + "mo").equals(realmHash)) return false;
        if (!(progress.current + "mo").equals(progress.checksum)) return false;
        if (!md5Prefix(turn + "mo").equals(turnHash)) return false;
        return progress.isMax();
    }

    public boolean isSkillTotalMatched() {
        // Exact equality between the sum of learned levels and experience. getSkillLevel reports 0
        // for every skill while they differ.
        return this.skillTotal == this.experience;
    }

    // Rejects stats that exceed what the current realm allows.
    public boolean isWithinLimits() {
        // Fixed caps at the starting values: 12 action points, 12 inner AP and 52 steps, with
        // critical skill above 0 and multiplier above 1.0 rejected outright.
        if (stats.maxAP > 12) return false;
        if (stats.innerMaxAP > 12) return false;
        if (stats.maxSteps > 52) return false;
        if (stats.criticalSkill > 0) return false;
        if (stats.criticalMultiplier > 1f) return false;
        // Rejects a damage range whose current value exceeds its max.
        if (stats.damagePotential.current > stats.damagePotential.max) return false;
        int i;
        // Counts upgrade steps above the starting stats, using Java's truncating division. With
        // the starting values at realm 1, the HP term is (995 - 995 - 400) / 400 = -1 and every
        // other term is 0 (for example (9 - 10) / 20 truncates to 0), so the total -1 is within
        // realm 1.
        i = (stats.maxHP - 995 - this.realm * 400) / 400;
        i += (stats.attackChance - 100)/40;
        i += (stats.blockChance - 80)/40;
        i += stats.damageResistance / 20;
        i += (stats.damagePotential.max - 10) / 20;
        i += (stats.innerAttackChance - 100) / 40;
        i += (stats.innerBlockChance - 80) / 40;
        i += stats.innerDamageResistance / 20;
        i += (stats.innerDamagePotential.max - 10) / 20;
        // Allows at most one counted step per realm number.
        return i <= this.realm;
    }

    public int getValidExp() {
        // Returns 0 instead of the stored value when experience no longer matches experienceHash.
        if (!md5Prefix(experience + "mo").equals(experienceHash)) return 0;
        return experience;
    }

    /**
     * Maps the realm to a band prefix followed by a level number. The first six bands of 20 ranks
     * show ceil(offset / 2), so rank 45 shows 3. The next bands of 10 ranks (the last covering 151
     * to 161) show the offset directly, so rank 125 shows 5 and rank 161 shows 11.
     */
    public String getRealmName() {
        int rank = this.realm;
        // Ranks up to 120 use float division, so rank 3 gives ceil(1.5) = 2 and rank 21 gives 1.
        if (rank <= 20) {
            return "\u6b66\u8005" + (int)Math.ceil(this.realm / 2.0f) + "\u7ea7";
        }
        if (rank <= 40) {
            return "\u7ec3\u6c14" + (int)Math.ceil((rank - 20) / 2.0f) + "\u7ea7";
        }
        if (rank <= 60) {
            return "\u7b51\u57fa" + (int)Math.ceil((rank - 40) / 2.0f) + "\u7ea7";
        }
        if (rank <= 80) {
            return "\u907f\u8c37" + (int)Math.ceil((rank - 60) / 2.0f) + "\u7ea7";
        }
        if (rank <= 100) {
            return "\u91d1\u4e39" + (int)Math.ceil((rank - 80) / 2.0f) + "\u7ea7";
        }
        if (rank <= 120) {
            return "\u5143\u5a74" + (int)Math.ceil((rank - 100) / 2.0f) + "\u7ea7";
        }
        if (rank <= 130) {
            return "\u5929\u5a74" + (rank - 120) + "\u7ea7";
        }
        if (rank <= 140) {
            return "\u5316\u795e" + (rank - 130) + "\u7ea7";
        }
        if (rank <= 150) {
            return "\u53cd\u865a" + (rank - 140) + "\u7ea7";
        }
        if (rank <= 161) {
            return "\u5206\u795e" + (rank - 150) + "\u7ea7";
        }
        // Ranks above 161 fall through to the first band's prefix with no level number.
        return "\u6b66\u8005";
    }


    public int getProgressMin() {
        return this.progress.current;
    }

    public int getInventoryCapacity() {
        // Returns inventory.gold, the same field that resetForRebirth caps at 500000.
        return this.inventory.gold;
    }

    public int getRealm() {
        return this.realm;
    }

    public int getProgressMax() {
        return this.progress.max;
    }

    public int getInnerLevel() {
        return this.innerLevel;
    }

    public String getLocation() {
        return this.location;
    }

    public String getActivity() {
        return this.activity;
    }

    public int getTurn() {
        return this.turn;
    }

    public int getOuterLevel() {
        return this.outerLevel;
    }

    public int getWeaponArmorBonus() {
        // Only the item in the shenyu slot is considered, and an empty slot gives 0.
        Item outerItem = this.inventory.getEquipped(Inventory.EquipSlot.shenyu);
        if (outerItem != null) {
            return getWeaponArmorBonus(outerItem.itemId);
        }
        return 0;
    }

    private int getWeaponArmorBonus(String itemId) {
        // Substring tests in ascending order, where the first match wins. Numbers 01 to 09 give 5
        // up to 21 in steps of 2, 10 to 14 give 22 up to 30 in steps of 2, and ids matching none
        // give 0.
        if (itemId.contains("wfangfabao01")) return 5;
        if (itemId.contains("wfangfabao02")) return 7;
        if (itemId.contains("wfangfabao03")) return 9;
        if (itemId.contains("wfangfabao04")) return 11;
        if (itemId.contains("wfangfabao05")) return 13;
        if (itemId.contains("wfangfabao06")) return 15;
        if (itemId.contains("wfangfabao07")) return 17;
        if (itemId.contains("wfangfabao08")) return 19;
        if (itemId.contains("wfangfabao09")) return 21;
        if (itemId.contains("wfangfabao10")) return 22;
        if (itemId.contains("wfangfabao11")) return 24;
        if (itemId.contains("wfangfabao12")) return 26;
        if (itemId.contains("wfangfabao13")) return 28;
        if (itemId.contains("wfangfabao14")) return 30;
        return 0;
    }

    public int getSecondaryArmorBonus() {
        // Reads the same shenyu slot as getWeaponArmorBonus but matches a different id family.
        Item outerItem = this.inventory.getEquipped(Inventory.EquipSlot.shenyu);
        if (outerItem != null) {
            return getSecondaryArmorBonus(outerItem.itemId);
        }
        return 0;
    }

    private int getSecondaryArmorBonus(String itemId) {
        // Same value table as the other family: 01 gives 5, 09 gives 21, 10 gives 22 and 14 gives
        // 30, with the first match winning.
        if (itemId.contains("xfangfabao01")) return 5;
        if (itemId.contains("xfangfabao02")) return 7;
        if (itemId.contains("xfangfabao03")) return 9;
        if (itemId.contains("xfangfabao04")) return 11;
        if (itemId.contains("xfangfabao05")) return 13;
        if (itemId.contains("xfangfabao06")) return 15;
        if (itemId.contains("xfangfabao07")) return 17;
        if (itemId.contains("xfangfabao08")) return 19;
        if (itemId.contains("xfangfabao09")) return 21;
        if (itemId.contains("xfangfabao10")) return 22;
        if (itemId.contains("xfangfabao11")) return 24;
        if (itemId.contains("xfangfabao12")) return 26;
        if (itemId.contains("xfangfabao13")) return 28;
        if (itemId.contains("xfangfabao14")) return 30;
        return 0;
    }

    public int getBloodBonus() {
        // Reads the shenyu slot again, giving 0 when it is empty.
        Item outerItem = this.inventory.getEquipped(Inventory.EquipSlot.shenyu);
        if (outerItem != null) {
            return getBloodBonus(outerItem.itemId);
        }
        return 0;
    }

    private int getBloodBonus(String itemId) {
        // Requires "xue" plus a two-digit number anywhere in the id. The checks run in 01 to 14
        // order, so the lowest number present decides. Values rise from 1 to 8 at 08, then 09
        // gives 8, 10 and 11 give 9, 12 and 13 give 10, and 14 gives 12.
        if (itemId.contains("xue") && itemId.contains("01")) return 1;
        if (itemId.contains("xue") && itemId.contains("02")) return 2;
        if (itemId.contains("xue") && itemId.contains("03")) return 3;
        if (itemId.contains("xue") && itemId.contains("04")) return 4;
        if (itemId.contains("xue") && itemId.contains("05")) return 5;
        if (itemId.contains("xue") && itemId.contains("06")) return 6;
        if (itemId.contains("xue") && itemId.contains("07")) return 7;
        if (itemId.contains("xue") && itemId.contains("08")) return 8;
        if (itemId.contains("xue") && itemId.contains("09")) return 8;
        if (itemId.contains("xue") && itemId.contains("10")) return 9;
        if (itemId.contains("xue") && itemId.contains("11")) return 9;
        if (itemId.contains("xue") && itemId.contains("12")) return 10;
        if (itemId.contains("xue") && itemId.contains("13")) return 10;
        if (itemId.contains("xue") && itemId.contains("14")) return 12;
        return 0;
    }


    public boolean hasExp() {
        // False both when the experience hash mismatches and when experience is 0 or below.
        if (!md5Prefix(experience + "mo").equals(experienceHash)) return false;
        return experience > 0;
    }

    public boolean isStateValid() {
        // Compares every guarded value with its key in turn and stops at the first mismatch. Money
        // and pointSeed use the plain + "mo" form, while the rest use MD5 prefixes. Block chance,
        // critical multiplier and charm keys are not compared here.
        if (!(pointSeed + "mo").equals(pointSeedKey)) return false;
        if (!md5Prefix(realm + "mo").equals(realmHash)) return false;
        if (!md5Prefix(experience + "mo").equals(experienceHash)) return false;
        if (!md5Prefix(turn + "mo").equals(turnHash)) return false;
        if (!md5Prefix(stats.maxAP + "mo").equals(stats.maxApKey)) return false;
        if (!md5Prefix(stats.maxHP + "mo").equals(stats.maxHpKey)) return false;
        if (!md5Prefix(stats.attackCost + "mo").equals(stats.attackCostKey)) return false;
        if (!md5Prefix(stats.attackChance + "mo").equals(stats.attackChanceKey)) return false;
        if (!md5Prefix(stats.criticalSkill + "mo").equals(stats.criticalSkillKey)) return false;
        if (!md5Prefix(stats.damagePotential.max + "mo").equals(stats.damagePotentialKey)) return false;
        if (!md5Prefix(stats.damageResistance + "mo").equals(stats.damageResistanceKey)) return false;
        if (!md5Prefix(stats.innerMaxAP + "mo").equals(stats.innerMaxApKey)) return false;
        if (!md5Prefix(stats.innerAttackCost + "mo").equals(stats.innerAttackCostKey)) return false;
        if (!md5Prefix(stats.innerAttackChance + "mo").equals(stats.innerAttackChanceKey)) return false;
        if (!md5Prefix(stats.innerDamagePotential.max + "mo").equals(stats.innerDamagePotentialKey)) return false;
        if (!md5Prefix(stats.innerBlockChance + "mo").equals(stats.innerBlockChanceKey)) return false;
        if (!md5Prefix(stats.innerDamageResistance + "mo").equals(stats.innerDamageResistanceKey)) return false;
        if (!md5Prefix(stats.maxSteps + "mo").equals(stats.maxStepsKey)) return false;
        if (!(money + "mo").equals(moneyKey)) return false;
        return true;
    }

    public boolean canAdvanceRealm() {
        // Passes realm + 1 to isEvenStep, so the result is true exactly when realm is odd: realm 1
        // gives true and realm 2 gives false.
        return isEvenStep(realm + 1);
    }

    public int getAttribute(Attribute a) {
        // Every constant of Attribute has a case, and names starting with m (or "damagem") read
        // the inner stats.
        switch (a) {
            case maxHP:
                return stats.maxHP;
            case maxAP:
                return stats.maxAP;
            case moveCost:
                return stats.moveCost;
            case attackCost:
                return stats.attackCost;
            case attackChance:
                return stats.attackChance;
            case criticalSkill:
                return stats.criticalSkill;
            case criticalMultiplier:
                // The float multiplier is floored, so 1.5 reports 1.
                return (int) Math.floor(stats.criticalMultiplier);
            case damagePotentialMin:
                return stats.damagePotential.current;
            case damagePotentialMax:
                return stats.damagePotential.max;
            case blockChance:
                return stats.blockChance;
            case damageResistance:
                return stats.damageResistance;
            case damagemPotentialMin:
                return stats.innerDamagePotential.current;
            case damagemPotentialMax:
                return stats.innerDamagePotential.max;
            case mblockChance:
                return stats.innerBlockChance;
            case mdamageResistance:
                return stats.innerDamageResistance;
            case mattackChance:
                return stats.innerAttackChance;
        }
        return 0;
    }

    public void applySkillBooks(GameState gameState) {

        // Each learned skill in this list is turned into its book item, whose id is "miji" plus
        // the kind name, with the raw level as addItem's second argument, and experience drops by
        // that level. removeSkill comes last in each block because getSkillLevelRaw returns 0
        // afterwards. For example, level 3 with experience 10 adds the book with 3 and leaves
        // experience 7. skillTotal is not changed here.
        if(this.hasSkill(SkillId.SkillKind.sangongfa05)){
            inventory.addItem(gameState.itemTypes.find("mijisangongfa05"), this.getSkillLevelRaw(SkillId.SkillKind.sangongfa05));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.sangongfa05);
            removeSkill(SkillId.SkillKind.sangongfa05);
        }
        if(this.hasSkill(SkillId.SkillKind.sangongfa06)){
            inventory.addItem(gameState.itemTypes.find("mijisangongfa06"), this.getSkillLevelRaw(SkillId.SkillKind.sangongfa06));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.sangongfa06);
            removeSkill(SkillId.SkillKind.sangongfa06);
        }
        if(this.hasSkill(SkillId.SkillKind.sangongfa07)){
            inventory.addItem(gameState.itemTypes.find("mijisangongfa07"), this.getSkillLevelRaw(SkillId.SkillKind.sangongfa07));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.sangongfa07);
            removeSkill(SkillId.SkillKind.sangongfa07);
        }
        if(this.hasSkill(SkillId.SkillKind.gonggongfa06)){
            inventory.addItem(gameState.itemTypes.find("mijigonggongfa06"), this.getSkillLevelRaw(SkillId.SkillKind.gonggongfa06));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.gonggongfa06);
            removeSkill(SkillId.SkillKind.gonggongfa06);
        }
        if(this.hasSkill(SkillId.SkillKind.gonggongfa07)){
            inventory.addItem(gameState.itemTypes.find("mijigonggongfa07"), this.getSkillLevelRaw(SkillId.SkillKind.gonggongfa07));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.gonggongfa07);
            removeSkill(SkillId.SkillKind.gonggongfa07);
        }
        if(this.hasSkill(SkillId.SkillKind.fanggongfa03)){
            inventory.addItem(gameState.itemTypes.find("mijifanggongfa03"), this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa03));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa03);
            removeSkill(SkillId.SkillKind.fanggongfa03);
        }
        if(this.hasSkill(SkillId.SkillKind.fanggongfa04)){
            inventory.addItem(gameState.itemTypes.find("mijifanggongfa04"), this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa04));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa04);
            removeSkill(SkillId.SkillKind.fanggongfa04);
        }
        if(this.hasSkill(SkillId.SkillKind.fanggongfa05)){
            inventory.addItem(gameState.itemTypes.find("mijifanggongfa05"), this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa05));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa05);
            removeSkill(SkillId.SkillKind.fanggongfa05);
        }
        if(this.hasSkill(SkillId.SkillKind.fanggongfa07)){
            inventory.addItem(gameState.itemTypes.find("mijifanggongfa07"), this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa07));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.fanggongfa07);
            removeSkill(SkillId.SkillKind.fanggongfa07);
        }
        if(this.hasSkill(SkillId.SkillKind.minggongfa06)){
            inventory.addItem(gameState.itemTypes.find("mijiminggongfa06"), this.getSkillLevelRaw(SkillId.SkillKind.minggongfa06));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.minggongfa06);
            removeSkill(SkillId.SkillKind.minggongfa06);
        }
        if(this.hasSkill(SkillId.SkillKind.minggongfa07)){
            inventory.addItem(gameState.itemTypes.find("mijiminggongfa07"), this.getSkillLevelRaw(SkillId.SkillKind.minggongfa07));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.minggongfa07);
            removeSkill(SkillId.SkillKind.minggongfa07);
        }
        if(this.hasSkill(SkillId.SkillKind.jiangongfa04)){
            inventory.addItem(gameState.itemTypes.find("mijijiangongfa04"), this.getSkillLevelRaw(SkillId.SkillKind.jiangongfa04));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.jiangongfa04);
            removeSkill(SkillId.SkillKind.jiangongfa04);
        }
        if(this.hasSkill(SkillId.SkillKind.jiangongfa05)){
            inventory.addItem(gameState.itemTypes.find("mijijiangongfa05"), this.getSkillLevelRaw(SkillId.SkillKind.jiangongfa05));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.jiangongfa05);
            removeSkill(SkillId.SkillKind.jiangongfa05);
        }
        if(this.hasSkill(SkillId.SkillKind.qitagongfa01)){
            inventory.addItem(gameState.itemTypes.find("mijiqitagongfa01"), this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa01));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa01);
            removeSkill(SkillId.SkillKind.qitagongfa01);
        }
        if(this.hasSkill(SkillId.SkillKind.qitagongfa02)){
            inventory.addItem(gameState.itemTypes.find("mijiqitagongfa02"), this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa02));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa02);
            removeSkill(SkillId.SkillKind.qitagongfa02);
        }


        // The remaining qitagongfa kinds follow the same three steps, reading the level before
        // removal.
        if(this.hasSkill(SkillId.SkillKind.qitagongfa03)){
            inventory.addItem(gameState.itemTypes.find("mijiqitagongfa03"), this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa03));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa03);
            removeSkill(SkillId.SkillKind.qitagongfa03);
        }
        if(this.hasSkill(SkillId.SkillKind.qitagongfa04)){
            inventory.addItem(gameState.itemTypes.find("mijiqitagongfa04"), this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa04));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa04);
            removeSkill(SkillId.SkillKind.qitagongfa04);
        }
        if(this.hasSkill(SkillId.SkillKind.qitagongfa05)){
            inventory.addItem(gameState.itemTypes.find("mijiqitagongfa05"), this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa05));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.qitagongfa05);
            removeSkill(SkillId.SkillKind.qitagongfa05);
        }

        // The qitawugong kinds also convert to books, which subtracts from experience just as the
        // kinds above do.
        if(this.hasSkill(SkillId.SkillKind.qitawugong01)){
            inventory.addItem(gameState.itemTypes.find("mijiqitawugong01"), this.getSkillLevelRaw(SkillId.SkillKind.qitawugong01));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.qitawugong01);
            removeSkill(SkillId.SkillKind.qitawugong01);
        }
        if(this.hasSkill(SkillId.SkillKind.qitawugong02)){
            inventory.addItem(gameState.itemTypes.find("mijiqitawugong02"), this.getSkillLevelRaw(SkillId.SkillKind.qitawugong02));
            experience -= this.getSkillLevelRaw(SkillId.SkillKind.qitawugong02);
            removeSkill(SkillId.SkillKind.qitawugong02);
        }
    }

    public void removeSkill(SkillId.SkillKind skillKind) {
        // Deletes the SparseIntArray entry, so the skill reads as level 0. skillTotal is left
        // unchanged.
        skillLevels.delete(skillKind.ordinal());
    }

    public void addSkill(SkillId.SkillKind skillKind, GameState gameState) {
        // The new level is the effective level plus one, so a rule's max caps the base, and a
        // skill with no rule restarts at 1. experience is not touched here, and getSkillLevel
        // returns 0 whenever skillTotal and experience differ.
        skillLevels.put(skillKind.ordinal(), getEffectiveSkillLevel(skillKind, gameState) + 1);
        skillTotal += 1;
    }

    /**
     * Sets up a new character: starting base stats, realm 1 and turn 1, cleared collections, full
     * pools, matching keys, starting items, random money and traits, and the home/rest location.
     */
    public void initialize(ItemCatalog catalog, DropListCatalog dropLists, String name) {
        stats.seed = 1;
        stats.maxAP = 12;
        stats.maxHP = 995;
        stats.moveCost = 5;
        stats.attackCost = 12;
        stats.attackChance = 100;
        stats.criticalSkill = 0;
        stats.criticalMultiplier = 1.0f;
        stats.damagePotential.set(9, 5);
        stats.blockChance = 80;
        stats.damageResistance = 0;
        stats.innerAP = 8;
        stats.innerHP = 8;
        stats.innerMaxAP = 12;
        stats.innerAttackCost = 12;
        stats.innerAttackChance = 100;
        stats.innerDamagePotential.set(9, 5);
        stats.innerBlockChance = 80;
        stats.innerDamageResistance = 0;
        stats.maxSteps = 30;
        this.name = name;
        this.realm = 1;
        this.turn = 1;
        // Both hashes are computed from 1, matching the realm and turn just assigned.
        turnHash = md5Prefix(1 + "mo");
        realmHash = md5Prefix(1 + "mo");
        inventory.reset();
        unlockedSets.clear();
        skillLevels.clear();
        experience = 0;
        counters.clear();
        // Fills each Actor pool to its max so the character starts at full strength.
        actionPoints.set(stats.maxAP, stats.maxAP);
        magicPoints.set(stats.innerMaxAP, stats.innerMaxAP);
        health.set(stats.maxHP, stats.maxHP);
        effectList.clear();
        experienceHash = md5Prefix(0 + "mo");
        stats.maxApKey = md5Prefix(12 + "mo");
        stats.maxHpKey = md5Prefix(995 + "mo");
        stats.attackCostKey = md5Prefix(12 + "mo");
        stats.attackChanceKey = md5Prefix(100 + "mo");
        stats.criticalSkillKey = md5Prefix(0 + "mo");
        stats.criticalMultiplierKey = md5Prefix(1 + "mo");
        stats.damagePotentialKey = md5Prefix(9 + "mo");
        stats.blockChanceKey = md5Prefix(80 + "mo");
        stats.damageResistanceKey = md5Prefix(0 + "mo");
        stats.innerMaxApKey = md5Prefix(12 + "mo");
        stats.innerAttackCostKey = md5Prefix(12 + "mo");
        stats.innerAttackChanceKey = md5Prefix(100 + "mo");
        stats.innerDamagePotentialKey = md5Prefix(9 + "mo");
        stats.innerBlockChanceKey = md5Prefix(80 + "mo");
        stats.innerDamageResistanceKey = md5Prefix(0 + "mo");
        stats.maxStepsKey = md5Prefix(30 + "mo");
        // Starting items come from the "startitems" drop list rolled into a fresh bag, then
        // loaded into the inventory.
        LootBag bag = new LootBag();
        // The drop list fills the fresh bag, and Inventory.load then moves the bag's contents into
        // the inventory.
        dropLists.get("startitems").apply(bag, this);
        inventory.load(bag);
        Random random = new Random();
        // nextInt(8200) yields 0 to 8199, so money lands in 698 to 8897, and moneyKey is set to
        // match right after.
        money = random.nextInt(8200) + 698;
        moneyKey = money + "mo";
        // Trait ranges come from the same pattern: trait1 598 to 9497, trait2 698 to 8797, trait3
        // 598 to 9197 and trait4 98 to 297.
        trait1 = random.nextInt(8900) + 598;
        trait2 = random.nextInt(8100) + 698;
        trait3 = random.nextInt(8600) + 598;
        trait4 = random.nextInt(200) + 98;
        pointSeed = 12000;
        pointSeedKey = 12000 + "mo";
        reserveA = 111;
        reserveB = 111;
        location = "home";
        activity = "rest";
        // At realm 1 and turn 1, progress becomes max 60 and current 1.
        updateProgress();
    }

    public void write(DataOutputStream stream, int version) throws IOException {
        // When any guarded value mismatches its key, nothing at all is written for the player.
        if (!isStateValid()) {
            return;
        }
        // The order here must match the stream constructor field by field. This writer always uses
        // the newest layout: a float multiplier, a separate stats.moveCost, and (ordinal, level)
        // skill pairs.
        stream.writeInt(stats.seed);
        stream.writeInt(stats.maxAP);
        stream.writeInt(stats.innerMaxAP);
        stream.writeInt(stats.maxHP);
        stream.writeUTF(name);
        stream.writeInt(moveCost);
        stream.writeInt(stats.attackCost);
        stream.writeInt(stats.attackChance);
        stream.writeInt(stats.innerAttackCost);
        stream.writeInt(stats.innerAttackChance);
        stream.writeInt(stats.criticalSkill);
        stream.writeFloat(stats.criticalMultiplier);
        stats.damagePotential.write(stream, version);
        stream.writeInt(stats.blockChance);
        stream.writeInt(stats.damageResistance);

        stats.innerDamagePotential.write(stream, version);
        stream.writeInt(stats.innerBlockChance);
        stream.writeInt(stats.innerDamageResistance);
        stream.writeInt(stats.moveCost);
        stream.writeInt(stats.maxSteps);

        actionPoints.write(stream, version);
        health.write(stream, version);
        position.write(stream, version);
        // The count is written before the entries, which is how the constructor knows how many
        // EffectEntry objects to read.
        stream.writeInt(effectList.size());
        for (EffectEntry effectEntry : effectList) {
            effectEntry.write(stream, version);
        }

        bonuses.write(stream, version);
        penalties.write(stream, version);
        effects.write(stream, version);
        stream.writeInt(realm);
        stream.writeInt(turn);
        stream.writeInt(moveCount);
        stream.writeUTF(stateKeyA);
        stream.writeUTF(stateKeyB);
        stream.writeInt(money);
        stream.writeInt(trait1);
        stream.writeInt(trait2);
        stream.writeInt(trait3);
        stream.writeInt(trait4);
        stream.writeInt(pointSeed);
        stream.writeInt(reserveA);
        stream.writeInt(reserveB);
        this.inventory.write(stream, version);

        stream.writeInt(stats.innerAP);
        stream.writeInt(stats.innerHP);
        // SparseIntArray keyAt and valueAt iterate by index in ascending key order, giving the
        // pairs the constructor reads for versions after 21.
        stream.writeInt(skillLevels.size());
        for (int k = 0; k < skillLevels.size(); ++k) {
            stream.writeInt(this.skillLevels.keyAt(k));
            stream.writeInt(this.skillLevels.valueAt(k));
        }

        stream.writeUTF(location);
        stream.writeUTF(activity);
        // Each flag key is written with its value count, including empty sets, so loaded keys keep
        // their presence.
        stream.writeInt(unlockedSets.size());
        for (Map.Entry<String, HashSet<Integer>> entry : unlockedSets.entrySet()) {
            stream.writeUTF(entry.getKey());
            stream.writeInt(entry.getValue().size());
            for (Integer integer : entry.getValue()) {
                stream.writeInt(integer);
            }
        }

        // Experience sits after the flag sets, the same place the constructor reads it for
        // versions after 21.
        stream.writeInt(experience);
        stream.writeInt(counters.size());
        for (Map.Entry<String, Integer> entry2 : counters.entrySet()) {
            stream.writeUTF(entry2.getKey());
            stream.writeInt(entry2.getValue());
        }
        // charm is written last, matching the constructor's final read.
        stream.writeInt(stats.charm);
    }

    public void addCounter(String name, int amount) {
        // An absent name starts at 0, and a negative amount lowers the tally.
        int value = getCounter(name);
        value += amount;
        this.counters.put(name, value);
    }

    public void setLocationAndActivity(String location, String activity) {
        this.activity = activity;
        this.location = location;
    }

    public boolean canTrigger(int interval, int keyId) {
        // A nonzero keyId must be recorded under flag key "keyjianxia02". A turn count of 0 blocks
        // triggering, and a negative interval always passes.
        if (keyId != 0 && !hasFlagValue("keyjianxia02", keyId)) return false;
        if (ShusanApplication.getTurnCount() == 0) return false;
        if (interval < 0) return true;

        // Buckets the turn count by tens into 0 to 11. For example, turn count 235 gives 23 % 12 =
        // 11.
        int mod = (ShusanApplication.getTurnCount() / 10) % 12;
        if (interval < 12) {
            return interval == mod;
        }
        // Intervals of 12 or more pass when interval - mod divides 12. Since mod is at most 11 the
        // divisor is at least 1. Interval 13 with mod 11 gives 12 % 2 = 0, so it triggers.
        return 12 % (interval - mod) == 0;
    }

    public boolean addFlag(Flag flag) {
        // Returns false for a value already present. Otherwise it creates the key's set on first
        // use and records the value.
        if (hasFlagValue(flag.key, flag.value)) return false;
        if (!unlockedSets.containsKey(flag.key)) {
            unlockedSets.put(flag.key, new HashSet<Integer>());
        }
        unlockedSets.get(flag.key).add(flag.value);
        return true;
    }

    public void updateProgress() {
        // Turns the cumulative turn into progress within the current realm. Realm 3 with turn 500
        // gives max expForLevel(3) = 540 and current 500 - 300 = 200.
        int i = sumExpUpTo(realm);
        progress.set(expForLevel(realm), turn - i);
    }

    public int getSkillLevel(SkillId.SkillKind skillKind) {
        // Reports 0 for every skill while skillTotal and experience differ. getSkillLevelRaw skips
        // this gate.
        if (!isSkillTotalMatched()) return 0;
        return skillLevels.get(skillKind.ordinal());
    }

    public int getEffectiveSkillLevel(SkillId.SkillKind skillKind, GameState gameState) {
        // No rule for the kind gives 0, whatever is stored.
        SkillRule rule = gameState.saveData.findRule(skillKind);
        int level = skillLevels.get(skillKind.ordinal());
        if (rule == null) return 0;
        // Clamps to the rule's max level when the rule defines one.
        if (rule.hasMaxLevel() && level > rule.maxLevel) {
            level = rule.maxLevel;
        }
        // A level above 15 after clamping calls exitApp on the application instance before the
        // return.
        if (level > 15) {
            ShusanApplication.getInstance().exitApp();
        }
        return level;
    }

    /**
     * Rebirth keeps a third of turn and returns base stats, pools and keys to their starting
     * values. It converts the listed skills to books, caps inventory gold and resets pointSeed to
     * 8000. Progress is not recomputed here, and updateProgress (for example via syncStats) brings
     * it in line with the new realm and turn.
     */
    public void resetForRebirth(GameState gameState) {
        stats.maxAP = 12;
        stats.maxHP = 995;
        stats.moveCost = 5;
        stats.attackCost = 12;
        stats.attackChance = 100;
        stats.criticalSkill = 0;
        stats.criticalMultiplier = 1.0f;
        stats.damagePotential.set(9, 5);
        stats.blockChance = 80;
        stats.damageResistance = 0;
        stats.innerAP = 8;
        stats.innerHP = 8;
        stats.innerMaxAP = 12;
        stats.innerAttackCost = 12;
        stats.innerAttackChance = 100;
        stats.innerDamagePotential.set(9, 5);
        stats.innerBlockChance = 80;
        stats.innerDamageResistance = 0;
        stats.maxSteps = 30;
        realm = 1;
        // Integer division, so turn 1000 becomes 333, and turnHash is recomputed from the new
        // value.
        this.turn /= 3;
        turnHash = md5Prefix(this.turn + "mo");
        this.realmHash = md5Prefix(1 + "mo");
        unlockedSets.clear();
        // Must run before experienceHash and skillTotal are set, because it lowers experience by
        // the levels it converts. Afterwards skillTotal equals experience, so getSkillLevel
        // reports levels again.
        this.applySkillBooks(gameState);
        this.experienceHash = md5Prefix(experience + "mo");
        this.skillTotal = this.experience;
        counters.clear();
        actionPoints.set(stats.maxAP, stats.maxAP);
        magicPoints.set(stats.innerMaxAP, stats.innerMaxAP);
        health.set(stats.maxHP, stats.maxHP);
        effectList.clear();
        // The bags are cleared for rebirth first, then capacity is capped at 500000 with its hash
        // refreshed alongside it.
        this.inventory.clearForRebirth(this);
        // A gold value above 500000 is cut down, and its checksum is refreshed from the new value
        // so the two stay paired.
        if (this.inventory.gold > 500000) {
            this.inventory.gold = 500000;
            this.inventory.checksum = md5Prefix(this.inventory.gold + "mo");
        }

        stats.maxApKey = md5Prefix(12 + "mo");
        stats.maxHpKey = md5Prefix(995 + "mo");
        stats.attackCostKey = md5Prefix(12 + "mo");
        stats.attackChanceKey = md5Prefix(100 + "mo");
        stats.criticalSkillKey = md5Prefix(0 + "mo");
        stats.criticalMultiplierKey = md5Prefix(1 + "mo");
        stats.damagePotentialKey = md5Prefix(9 + "mo");
        stats.blockChanceKey = md5Prefix(80 + "mo");
        stats.damageResistanceKey = md5Prefix(0 + "mo");
        stats.innerMaxApKey = md5Prefix(12 + "mo");
        stats.innerAttackCostKey = md5Prefix(12 + "mo");
        stats.innerAttackChanceKey = md5Prefix(100 + "mo");
        stats.innerDamagePotentialKey = md5Prefix(9 + "mo");
        stats.innerBlockChanceKey = md5Prefix(80 + "mo");
        stats.innerDamageResistanceKey = md5Prefix(0 + "mo");
        stats.maxStepsKey = md5Prefix(30 + "mo");
        pointSeed = 8000;
        pointSeedKey = 8000 + "mo";
        location = "home";
        activity = "rest";
    }

    public boolean isTimeMatch(int period, int scoreThreshold) {
        // A turn count of 0 fails, as does a turn label differing from turnCount + "mo". A
        // negative period always passes.
        if (ShusanApplication.getTurnCount() == 0) return false;
        if (!ShusanApplication.getTurnLabel().equals(ShusanApplication.getTurnCount() + "mo")) return false;
        if (period < 0) return true;

        // Matches when turnCount % period falls in 1 to 8. For period 10, turn count 23 gives 3
        // and matches, while 29 gives 9 and 30 gives 0, neither of which matches.
        if (scoreThreshold > 0) {
            // With a positive threshold, the window applies only after more than that many turns
            // since the last score.
            if (ShusanApplication.getTurnCount() - ShusanApplication.getLastScore() > scoreThreshold) {
                if (ShusanApplication.getTurnCount() % period == 1) return true;
                if (ShusanApplication.getTurnCount() % period == 2) return true;
                if (ShusanApplication.getTurnCount() % period == 3) return true;
                if (ShusanApplication.getTurnCount() % period == 4) return true;
                if (ShusanApplication.getTurnCount() % period == 5) return true;
                if (ShusanApplication.getTurnCount() % period == 6) return true;
                if (ShusanApplication.getTurnCount() % period == 7) return true;
                if (ShusanApplication.getTurnCount() % period == 8) return true;
            }
        } else {
            if (ShusanApplication.getTurnCount() % period == 1) return true;
            if (ShusanApplication.getTurnCount() % period == 2) return true;
            if (ShusanApplication.getTurnCount() % period == 3) return true;
            if (ShusanApplication.getTurnCount() % period == 4) return true;
            if (ShusanApplication.getTurnCount() % period == 5) return true;
            if (ShusanApplication.getTurnCount() % period == 6) return true;
            if (ShusanApplication.getTurnCount() % period == 7) return true;
            if (ShusanApplication.getTurnCount() % period == 8) return true;
        }
        return false;
    }

    public boolean removeFlag(Flag flag) {
        // Removes the value if present but keeps the key and any empty set, and returns true
        // either way.
        if (hasFlagValue(flag.key, flag.value)) {
            unlockedSets.get(flag.key).remove(flag.value);
        }
        return true;
    }

    public boolean hasFlagValue(String key, int value) {
        // False for an unknown key, otherwise membership in that key's set.
        if (!unlockedSets.containsKey(key)) return false;
        return unlockedSets.get(key).contains(value);
    }

    public void syncStats() {
        // Copies each base stat into the Actor field used in combat. Base innerAP and innerHP land
        // in outerLevel and innerLevel respectively.
        actorSeed = stats.seed;
        actionPoints.max = stats.maxAP;
        magicPoints.max = stats.innerMaxAP;
        health.max = stats.maxHP;
        moveCost = stats.moveCost;
        attackCost = stats.attackCost;
        attackChance = stats.attackChance;
        magicCost = stats.innerAttackCost;
        magicAttackChance = stats.innerAttackChance;
        criticalSkill = stats.criticalSkill;
        criticalMultiplier = stats.criticalMultiplier;
        attackDamage.copyFrom(stats.damagePotential);
        blockChance = stats.blockChance;
        damageResistance = stats.damageResistance;
        magicDamage.copyFrom(stats.innerDamagePotential);
        magicBlockChance = stats.innerBlockChance;
        magicResistance = stats.innerDamageResistance;
        maxSteps = stats.maxSteps;
        outerLevel = stats.innerAP;
        innerLevel = stats.innerHP;
        // progress is not saved; it follows realm and turn.
        updateProgress();

        // Hashes are computed here but not stored.
        md5Prefix(stats.maxAP + "mo");
        md5Prefix(stats.maxHP + "mo");
        md5Prefix(stats.attackCost + "mo");
        md5Prefix(stats.attackChance + "mo");
        md5Prefix(stats.criticalSkill + "mo");
        md5Prefix(stats.criticalMultiplier + "mo");
        md5Prefix(stats.damagePotential.max + "mo");
        md5Prefix(stats.blockChance + "mo");
        md5Prefix(stats.damageResistance + "mo");
        md5Prefix(stats.innerMaxAP + "mo");
        md5Prefix(stats.innerAttackCost + "mo");
        md5Prefix(stats.innerAttackChance + "mo");
        md5Prefix(stats.innerDamagePotential.max + "mo");
        md5Prefix(stats.innerBlockChance + "mo");
        md5Prefix(stats.innerDamageResistance + "mo");
        md5Prefix(stats.maxSteps + "mo");
    }

    public int getSkillLevelRaw(SkillId.SkillKind skillKind) {
        // Reads the stored level with no consistency gate, giving 0 for an absent skill.
        return skillLevels.get(skillKind.ordinal());
    }

    public int getCounter(String name) {
        // Unboxes the stored value, giving 0 for a name never counted.
        Integer counter = this.counters.get(name);
        if (counter == null) return 0;
        else return counter;
    }

    /**
     * Restores base stats, pools, keys, realm 1, pointSeed 8000 and the reserves. It clears flags
     * and counters and resets the inventory bags, but turn, experience and skill levels stay as
     * they were.
     */
    public void resetToStart(GameState gameState) {
        stats.maxAP = 12;
        stats.maxHP = 995;
        stats.moveCost = 5;
        stats.attackCost = 12;
        stats.attackChance = 100;
        stats.criticalSkill = 0;
        stats.criticalMultiplier = 1.0f;
        stats.damagePotential.set(9, 5);
        stats.blockChance = 80;
        stats.damageResistance = 0;
        stats.innerAP = 8;
        stats.innerHP = 8;
        stats.innerMaxAP = 12;
        stats.innerAttackCost = 12;
        stats.innerAttackChance = 100;
        stats.innerDamagePotential.set(9, 5);
        stats.innerBlockChance = 80;
        stats.innerDamageResistance = 0;
        stats.maxSteps = 30;
        realm = 1;
        // Only realmHash is rehashed, because turn and experience are not changed here.
        realmHash = md5Prefix(1 + "mo");
        unlockedSets.clear();
        counters.clear();
        actionPoints.set(stats.maxAP, stats.maxAP);
        magicPoints.set(stats.innerMaxAP, stats.innerMaxAP);
        health.set(stats.maxHP, stats.maxHP);
        effectList.clear();
        this.inventory.resetBags();
        stats.maxApKey = md5Prefix(12 + "mo");
        stats.maxHpKey = md5Prefix(995 + "mo");
        stats.attackCostKey = md5Prefix(12 + "mo");
        stats.attackChanceKey = md5Prefix(100 + "mo");
        stats.criticalSkillKey = md5Prefix(0 + "mo");
        stats.criticalMultiplierKey = md5Prefix(1 + "mo");
        stats.damagePotentialKey = md5Prefix(9 + "mo");
        stats.blockChanceKey = md5Prefix(80 + "mo");
        stats.damageResistanceKey = md5Prefix(0 + "mo");
        stats.innerMaxApKey = md5Prefix(12 + "mo");
        stats.innerAttackCostKey = md5Prefix(12 + "mo");
        stats.innerAttackChanceKey = md5Prefix(100 + "mo");
        stats.innerDamagePotentialKey = md5Prefix(9 + "mo");
        stats.innerBlockChanceKey = md5Prefix(80 + "mo");
        stats.innerDamageResistanceKey = md5Prefix(0 + "mo");
        stats.maxStepsKey = md5Prefix(30 + "mo");
        pointSeed = 8000;
        pointSeedKey = 8000 + "mo";
        reserveA = 111;
        reserveB = 111;
        location = "home";
        activity = "rest";
    }

    public boolean hasFlag(Flag flag) {
        // Delegates to hasFlagValue with the flag's key and value.
        return hasFlagValue(flag.key, flag.value);
    }

    public boolean shouldSkip(GameState gameState) {
        // Returns false for every player and game state.
        return false;
    }

    public boolean hasSkill(SkillId.SkillKind skillKind) {
        // Level above 0 in the raw table, ignoring the skillTotal and experience gate that
        // getSkillLevel applies.
        return skillLevels.get(skillKind.ordinal()) > 0;
    }

    public boolean hasUnlockSet(String key) {
        // Key presence only, so it stays true after every value under the key has been removed.
        return this.unlockedSets.containsKey(key);
    }

    /**
     * Start of a stats recalculation: drops what equipment and conditions set, before
     * syncStats (applyBaseStats) copies the base values back.
     */
    public void resetStats() {
        onHitEffects = null;
        magicCriticalMultiplier = 0;
    }

    /** Named tally "collection"; counts toward combat power. */
    public int getCollectionScore() {
        return getCounter("collection");
    }

    /** Named tally "achievement"; counts toward combat power. */
    public int getAchievementScore() {
        return getCounter("achievement");
    }

    /**
     * Names a stat for getAttribute. Entries starting with m (or "damagem") select the inner
     * counterparts.
     */
    public enum Attribute {
        maxHP,
        maxAP,
        moveCost,
        attackCost,
        attackChance,
        criticalSkill,
        criticalMultiplier,
        damagePotentialMin,
        damagePotentialMax,
        blockChance,
        damageResistance,
        damagemPotentialMin,
        damagemPotentialMax,
        mblockChance,
        mdamageResistance,
        mattackChance
    }

    /**
     * Base character values that are saved, reset and copied into Actor by syncStats. An inner
     * class, so each Stats belongs to one PlayerState.
     */
    public class Stats {
        /**
         * Copied into actorSeed by syncStats, and first in the saved stream.
         */
        public int seed;
        public int maxAP;
        public int maxHP;
        public int moveCost;
        public int attackCost;
        public int attackChance;
        public int criticalSkill;
        public float criticalMultiplier;
        /**
         * Its max is guarded by damagePotentialKey, and its current value is what getAttribute
         * reports as damagePotentialMin.
         */
        public final Bounds damagePotential;
        public int blockChance;
        public int damageResistance;
        public final Bounds innerDamagePotential;
        public int innerAttackCost;
        public int innerAttackChance;
        public int innerBlockChance;
        public int innerDamageResistance;
        public int maxSteps;
        /**
         * Both reset to 8 and are copied by syncStats into outerLevel and innerLevel.
         */
        public int innerAP;
        public int innerHP;
        public int innerMaxAP;
        /**
         * Each key holds md5Prefix(value + "mo") for the stat of the same name. Keys are set by
         * initialize, the resets and loading, and isStateValid compares them.
         */
        public String maxApKey;
        public String maxHpKey;
        public String attackCostKey;
        public String attackChanceKey;
        public String criticalSkillKey;
        public String criticalMultiplierKey;
        public String damagePotentialKey;
        public String blockChanceKey;
        public String damageResistanceKey;
        public String innerMaxApKey;
        public String innerAttackCostKey;
        public String innerAttackChanceKey;
        public String innerDamagePotentialKey;
        public String innerBlockChanceKey;
        public String innerDamageResistanceKey;
        public String maxStepsKey;
        /** Chosen at level-ups (meili); scales the partner. */
        public int charm;
        public String charmKey;
        /** Signed at level-ups; not part of isStateValid. */
        public String moveCostKey;

        public Stats() {
            damagePotential = new Bounds();
            innerDamagePotential = new Bounds();
            // charm starts at 0 here, so charmKey holds the hash of "0mo" until loading recomputes
            // it.
            charmKey = md5Prefix(charm + "mo");
        }
    }
}
