package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Battle-side callbacks. Actor events carry the unit, while apply, remove and release identify
 * only a board position.
 */
public interface ActorListener{
    void onEnter(GameMap battle, BattleUnit actor);
    void onUse(GameMap battle, BattleUnit actor, TileRect payload);
    void onApply(GameMap battle, Point position);
    void onRemove(GameMap battle, Point position);
    void onRelease(GameMap battle, Point position);
}
