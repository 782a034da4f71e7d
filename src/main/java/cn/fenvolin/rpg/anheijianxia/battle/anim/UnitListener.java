package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.world.Battle;
import cn.fenvolin.rpg.anheijianxia.model.world.BuffList;

/**
 * Map callbacks sent through TurnController.movement: the map's buff layers changed, or the
 * player entered or left a cell.
 */
public interface UnitListener{
    void onEnter(Battle battle, BuffList buffs);
    void onTileEntered(Battle battle, Point position);
    void onTileLeft(Battle battle, Point position);
}
