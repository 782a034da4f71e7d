package cn.fenvolin.rpg.anheijianxia.model.item;

/**
 * One item type: its id, category, rarity, value, stat block and effects. The checksum is fixed by
 * seal() when the item is loaded, so later changes to its fields fail the checks that rebuild it.
 */
public final class Item {

    public enum Rarity {
        ordinary, ordinary01, quest, rare, rare01, extraordinary, extraordinary01,
        legendary, legendary01, shenji, shenji01, shenji02
    }

    /** An item category: what slot it is worn in (null = not wearable) and whether it can be used. */
    public static final class Category {
        public final String id;
        public final String label;
        public final Inventory.EquipSlot slot;
        public final boolean usable;
        public final boolean twoHanded;

        public Category(String id, String label, Inventory.EquipSlot slot, boolean usable, boolean twoHanded) {
            this.id = id;
            this.label = label;
            this.slot = slot;
            this.usable = usable;
            this.twoHanded = twoHanded;
        }
    }

    public final String itemId;
    private final String name;
    private final String description;
    public final Category category;
    public Rarity rarity = Rarity.ordinary;
    public int baseValue;
    /** "sheet:index" of the item's icon. */
    public String iconSpec;
    public int level;

    public EquipmentStats stats;
    public Effect equipEffect;
    public Effect useEffect;
    public Effect onHitEffect;
    public Effect onCritEffect;
    public SkillSlot skillSlot;

    public int stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8;
    public int attackGain, attackStep, evasionGain, evasionStep, focusGain, focusStep, speedGain, speedStep;
    public int damageBonus, healthBonus, manaBonus, expBonus, goldBonus, critBonus, dodgeBonus;

    private String checksum;

    public Item(String itemId, String name, String description, Category category) {
        this.itemId = itemId;
        this.name = name;
        this.description = description;
        this.category = category;
    }

    /** Fixes the checksum from the loaded values; the loader calls it once all fields are set. */
    public void seal() {
        StringBuilder sb = new StringBuilder();
        sb.append((String) null);
        if (stats != null && stats.bonus != null) {
            sb.append("mo");
            sb.append(stats.bonus.damageResistance);
            sb.append(stats.bonus.attackDamageMax);
            sb.append(stats.bonus.attackChance);
            sb.append(stats.bonus.criticalMultiplier);
            sb.append(stats.bonus.moveCost);
            sb.append(stats.bonus.magicResistance);
            sb.append(stats.bonus.magicResistance);
            sb.append(stats.bonus.magicBlockChance);
            sb.append(stats.bonus.magicPoints);
            sb.append(stats.bonus.criticalSkill);
            sb.append(stats.bonus.health);
            sb.append(stats.bonus.attackCost);
            sb.append(stats.bonus.magicAttackChance);
            sb.append(stats.bonus.attackDamageMin);
            sb.append(stats.bonus.actionPoints);
            sb.append(stats.bonus.magicDamageMax);
            sb.append(stats.bonus.magicDamageMin);
            sb.append(stats.bonus.blockChance);
            sb.append("bb").append(stat1).append(stat2).append(stat3).append(stat4)
                    .append(stat5).append(stat6).append(stat7).append(stat8);
        } else if (useEffect != null && useEffect.statusEffect != null) {
            sb.append(useEffect.statusEffect.hashCode());
        }
        sb.append(baseValue);
        checksum = sb.toString();
    }

    public String checksum() {
        return checksum;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isUsable() {
        return category != null && category.usable;
    }

    public boolean canEquip() {
        return category != null && category.slot != null;
    }

    /** True for an item that is worn as a weapon (in either hand). */
    public boolean isWeapon() {
        return category != null && category.slot == Inventory.EquipSlot.weapon;
    }

    public boolean clearsOffhand() {
        return category != null && category.twoHanded;
    }

    /** Every rarity but ordinary carries a display-type label. */
    public boolean hasDisplayType() {
        return rarity != Rarity.ordinary;
    }
}
