package cn.fenvolin.rpg.anheijianxia.model.world;

import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One map: its id, size, layout, spawn areas with their units, encounters and
 * the loot bags and chests lying on it. A frozen map lets no unique monster spawn.
 */
public final class GameMap {
    public final String id;
    public final Bounds2 size;
    public final MapLayout layout;
    public final List<SpawnArea> spawnAreas = new ArrayList<SpawnArea>();
    public final List<Encounter> encounters = new ArrayList<Encounter>();
    public final List<LootBag> chests = new ArrayList<LootBag>();
    public boolean frozen;
    /** On a cooperative map helpOthers monsters chase the hero directly (MonsterAi). */
    public boolean cooperative;
    public boolean hasChanges;

    public GameMap(String id, Bounds2 size, MapLayout layout) {
        this.id = id;
        this.size = size;
        this.layout = layout;
    }

    /** A living unit standing on the tile, or null. */
    public BattleUnit unitAt(Point p) {
        for (SpawnArea team : spawnAreas) {
            for (BattleUnit unit : team.units) {
                if (!unit.isDead() && unit.bounds.contains(p)) return unit;
            }
        }
        return null;
    }

    /** A living unit overlapping the area, or null. */
    public BattleUnit unitAt(TileRect area) {
        for (SpawnArea team : spawnAreas) {
            for (BattleUnit unit : team.units) {
                if (!unit.isDead() && unit.bounds.intersects(area)) return unit;
            }
        }
        return null;
    }

    public Encounter encounterAt(Point p) {
        for (Encounter e : encounters) {
            if (e.area.contains(p)) return e;
        }
        return null;
    }

    /** True when the area does not lie wholly on the map (the map view draws map cells only). */
    public boolean isOffMap(TileRect area) {
        return area.origin.x < 0 || area.origin.y < 0
                || area.origin.x + area.size.width > size.width
                || area.origin.y + area.size.height > size.height;
    }

    /** The bag or chest lying on the tile, or null. */
    public LootBag lootAt(Point p) {
        for (LootBag b : chests) {
            if (b.position.sameAs(p)) return b;
        }
        return null;
    }

    /** The bag on the tile, or a new empty one there (not yet on the map: see addBag). */
    public LootBag bagAt(Point p) {
        LootBag b = lootAt(p);
        if (b == null) {
            b = new LootBag();
            b.position = new Point(p);
        }
        return b;
    }

    public void addBag(LootBag bag) {
        if (!chests.contains(bag)) chests.add(bag);
    }

    /** One turn passes: bags age, and emptied bags disappear. */
    public void tick() {
        Iterator<LootBag> it = chests.iterator();
        while (it.hasNext()) {
            LootBag b = it.next();
            b.age++;
            if (!b.isAvailable()) it.remove();
        }
    }

    /**
     * One fresh unit per monster type of either sprite family (the sheet its iconSpec names, e.g.
     * "moguai01:0" is of "moguai") that spawns on this map: the hero screen's idle-claim list.
     */
    public List<BattleUnit> getMonsters(String family1, String family2, GameState gameState) {
        List<BattleUnit> result = new ArrayList<BattleUnit>();
        List<String> seen = new ArrayList<String>();
        for (SpawnArea team : spawnAreas) {
            for (String typeId : team.monsterIds) {
                MonsterType type = gameState.monsterTypes.find(typeId);
                if (type != null && type.iconSpec != null && !seen.contains(typeId)
                        && (type.iconSpec.startsWith(family1) || type.iconSpec.startsWith(family2))) {
                    seen.add(typeId);
                    result.add(new BattleUnit(type));
                }
            }
        }
        return result;
    }

    /** Nothing left on the map that changes: no units and no bags. */
    public boolean isOver() {
        if (!chests.isEmpty()) return false;
        for (SpawnArea team : spawnAreas) {
            if (!team.units.isEmpty() || team.needsSpawn()) return false;
        }
        return true;
    }
}
