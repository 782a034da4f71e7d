package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;

/**
 * Map callbacks sent through TurnController.movement: the map's buff layers changed, or the
 * player entered or left a cell.
 */
public interface UnitListener{
    void onEnter(GameMap battle, MapLayout buffs);
    void onTileEntered(GameMap battle, Point position);
    void onTileLeft(GameMap battle, Point position);
}
