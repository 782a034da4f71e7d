package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;

/**
 * Map callbacks sent through TurnController.movement: the map's layout changed, or the
 * player entered or left a cell.
 */
public interface UnitListener{
    void onEnter(GameMap map, MapLayout layout);
    void onTileEntered(GameMap map, Point position);
    void onTileLeft(GameMap map, Point position);
}
