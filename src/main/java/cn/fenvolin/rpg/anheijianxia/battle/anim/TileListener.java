package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.geom.Point;

/**
 * onSwap carries no GameMap, so a listener that needs battle state must hold its own.
 */
public interface TileListener{
    void onPlace(GameMap map, Point position);
    void onSwap(Point position, Point direction);
}
