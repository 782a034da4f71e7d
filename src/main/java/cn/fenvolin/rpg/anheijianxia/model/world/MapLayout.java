package cn.fenvolin.rpg.anheijianxia.model.world;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.model.map.TileMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of one map: its tile layers, which cells can be walked on, and the area changes
 * that apply once their flag is held.
 */
public final class MapLayout {

    public static final class Layers {
        public final TileMap ground;
        public final TileMap objects;
        public final TileMap overlay;

        public Layers(TileMap ground, TileMap objects, TileMap overlay) {
            this.ground = ground;
            this.objects = objects;
            this.overlay = overlay;
        }
    }

    public final Layers layers;
    public final List<AreaChange> changes = new ArrayList<AreaChange>();
    private final boolean[][] walkable;

    /** walkable is indexed [x][y]. */
    public MapLayout(Layers layers, boolean[][] walkable) {
        this.layers = layers;
        this.walkable = walkable;
    }

    /** True when every cell of the area lies on the map and can be walked on. */
    public boolean isWalkable(TileRect area) {
        for (int x = area.origin.x; x < area.origin.x + area.size.width; x++) {
            for (int y = area.origin.y; y < area.origin.y + area.size.height; y++) {
                if (x < 0 || y < 0 || x >= walkable.length || y >= walkable[x].length) return false;
                if (!walkable[x][y]) return false;
            }
        }
        return true;
    }

    /** Applies the change to its area and marks it applied; it stays in changes. */
    public void applyChange(AreaChange change) {
        if (change.applied) return;
        TileRect a = change.area;
        for (int x = Math.max(0, a.origin.x); x < a.origin.x + a.size.width && x < walkable.length; x++) {
            for (int y = Math.max(0, a.origin.y); y < a.origin.y + a.size.height && y < walkable[x].length; y++) {
                walkable[x][y] = change.walkable;
            }
        }
        change.applied = true;
    }

    /** True when some change has been applied. */
    public boolean hasActive() {
        for (AreaChange change : changes) {
            if (change.applied) return true;
        }
        return false;
    }
}
