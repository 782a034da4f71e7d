package cn.fenvolin.rpg.anheijianxia.state;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * A monster, partner or NPC on a map, built from its MonsterType.
 */
public final class BattleUnit extends Actor {
    /** Kills of one type after which its loot starts to thin out. */
    private static final int FARMED_KILLS = 588;
    private static final Random random = new Random();

    private final MonsterType category;
    private final HashSet<String> tags = new HashSet<String>();
    /** The tiles the unit covers; its origin is the unit's position. */
    public final TileRect bounds;
    /** The tiles of the next step the unit is moving to. */
    public final TileRect area;
    /** Where the unit is heading; null picks a new destination. */
    public Point target;
    /** Wall-clock time (ms) of the unit's next move. */
    public long nextMoveTime;
    /** Set while the unit's dialog is shown. */
    public boolean talking;

    public BattleUnit(MonsterType category) {
        super(category.size, false, category.critImmune);
        this.category = category;
        this.name = category.name;
        this.bounds = new TileRect(position, size);
        this.area = new TileRect(size);
        resetToTypeStats();
        health.setMax();
        actionPoints.setMax();
        magicPoints.setMax();
    }

    public MonsterType getCategory() {
        return category;
    }

    @Override
    public MonsterType.Kind getKind() {
        return category.kind;
    }

    public MonsterType.NpcType getNpcType() {
        return category.npcType;
    }

    public String getTypeId() {
        return category.id;
    }

    public String getIconName() {
        return category.iconSpec;
    }

    public ActionRunner getDropTable() {
        return category.dropList;
    }

    /** Aggressive units start a fight on contact; the others only show their name. */
    public boolean isAggressive() {
        return category.aggressive;
    }

    public boolean isTalking() {
        return talking;
    }

    /** The hero stands on or next to one of the unit's tiles. */
    public boolean isInRange(PlayerState player) {
        Point p = player.position;
        return p.x >= position.x - 1 && p.x <= position.x + size.width
                && p.y >= position.y - 1 && p.y <= position.y + size.height;
    }

    /** p is on or next to one of the unit's tiles. */
    public boolean isInRange(Point p) {
        return p.x >= position.x - 1 && p.x <= position.x + size.width
                && p.y >= position.y - 1 && p.y <= position.y + size.height;
    }

    /**
     * Partners (mchongwu) are rescaled by the hero's charm, so their stats no longer match the
     * type's checksum.
     */
    public boolean isExempt() {
        return category.kind == MonsterType.Kind.mchongwu;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    /** Puts back the type's stats; current pools stay (capped later by the caller). */
    public void resetToTypeStats() {
        health.max = category.maxHP;
        actionPoints.max = category.maxAP;
        magicPoints.max = category.maxMP;
        moveCost = category.moveCost;
        attackCost = category.attackCost;
        attackChance = category.attackChance;
        criticalSkill = category.criticalSkill;
        criticalMultiplier = category.criticalMultiplier;
        attackDamage.copyFrom(category.attackDamage);
        blockChance = category.blockChance;
        damageResistance = category.damageResistance;
        magicCost = category.magicCost;
        magicAttackChance = category.magicAttackChance;
        magicDamage.copyFrom(category.magicDamage);
        magicBlockChance = category.magicBlockChance;
        magicResistance = category.magicResistance;
        magicCriticalMultiplier = category.magicCriticalMultiplier;
        onHitEffects = category.onHitEffects;
    }

    /** Back to full pools after a fight it survived. */
    public void restore() {
        health.setMax();
        actionPoints.setMax();
        magicPoints.setMax();
    }

    /** Stops chasing; the next move picks a new destination. */
    public void stop() {
        target = null;
    }

    /** Ends the unit's turn: no action points left. */
    public void endAction() {
        actionPoints.setMin();
    }

    public void dropLoot(LootBag bag, PlayerState player) {
        if (category.dropList != null) {
            category.dropList.apply(bag, player);
        }
    }

    /**
     * After FARMED_KILLS kills of the type, loot drops only with chance FARMED_KILLS / kills.
     */
    public void dropLoot(LootBag bag, PlayerState player, int kills) {
        if (kills <= FARMED_KILLS || random.nextInt(kills) < FARMED_KILLS) {
            dropLoot(bag, player);
        }
    }
}
