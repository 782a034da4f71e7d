package cn.fenvolin.rpg.anheijianxia.model.world;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A spawn area of a map: the monster types (monsterIds) that appear in it, how many at most, and
 * the units living there now. A unique team (a boss) spawns only when the caller allows it.
 */
public final class SpawnArea {
    private static final Random RANDOM = new Random();

    public final String id;
    public final TileRect area;
    public final List<String> monsterIds;
    public final int maxUnits;
    public final boolean unique;
    public final List<BattleUnit> units = new ArrayList<BattleUnit>();

    public SpawnArea(String id, TileRect area, List<String> monsterIds, int maxUnits, boolean unique) {
        this.id = id;
        this.area = area;
        this.monsterIds = monsterIds;
        this.maxUnits = maxUnits;
        this.unique = unique;
    }

    /** Room for another unit; a unique team only when includeUnique. */
    public boolean canSpawn(boolean includeUnique) {
        return units.size() < maxUnits && (!unique || includeUnique);
    }

    /** Fewer units than the area holds. */
    public boolean needsSpawn() {
        return units.size() < maxUnits;
    }

    /** One of the area's monster types, at random; null when it has none. */
    public MonsterType pickType(GameState gameState) {
        if (monsterIds == null || monsterIds.isEmpty()) return null;
        return gameState.monsterTypes.find(monsterIds.get(RANDOM.nextInt(monsterIds.size())));
    }

    /** Makes a unit of the type standing at position and adds it to the team. */
    public BattleUnit createUnit(Point position, MonsterType category) {
        BattleUnit unit = new BattleUnit(category);
        unit.position.setTo(position);
        units.add(unit);
        return unit;
    }

    public void addUnit(BattleUnit unit) {
        if (!units.contains(unit)) units.add(unit);
    }
}
