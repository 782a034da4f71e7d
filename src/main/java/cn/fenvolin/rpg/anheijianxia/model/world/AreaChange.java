package cn.fenvolin.rpg.anheijianxia.model.world;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.model.flag.Flag;

/**
 * A change of a map area that comes into force once the hero holds flag: the area becomes
 * walkable (or blocked). applied is set once the change has been made.
 */
public final class AreaChange {
    public final Flag flag;
    public final TileRect area;
    public final boolean walkable;
    public boolean applied;

    public AreaChange(Flag flag, TileRect area, boolean walkable) {
        this.flag = flag;
        this.area = area;
        this.walkable = walkable;
    }
}
