/*
 * Callbacks that carry a GameMap with either a BattleUnit (plus a TileRect for onUse) or a Point.
 * ActorListenerDispatcher implements them and relays every call through dispatch.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

public interface ActorListener{
    void onEnter(GameMap map, BattleUnit actor);
    void onUse(GameMap map, BattleUnit actor, TileRect payload);
    void onApply(GameMap map, Point position);
    void onRemove(GameMap map, Point position);
    void onRelease(GameMap map, Point position);
}
