package cn.fenvolin.rpg.anheijianxia.model.effect.stats;

/**
 * Stat changes that an item or a condition adds per unit of magnitude. checksum is "mo" + the
 * fields in the order BattleManager.applyStatsModifier checks them, set by the parser.
 */
public final class ItemBonus {
    public int health;
    public int actionPoints;
    public int magicPoints;
    public int moveCost;
    public int attackCost;
    public int attackChance;
    public int blockChance;
    public int attackDamageMin;
    public int attackDamageMax;
    public int criticalSkill;
    public float criticalMultiplier;
    public int damageResistance;
    public int magicCost;
    public int magicAttackChance;
    public int magicBlockChance;
    public int magicDamageMin;
    public int magicDamageMax;
    public int magicResistance;
    public String checksum;
}
