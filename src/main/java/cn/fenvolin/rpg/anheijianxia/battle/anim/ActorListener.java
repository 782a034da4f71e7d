package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.world.Battle;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Battle-side callbacks. Actor events carry the unit, while apply, remove and release identify
 * only a board position.
 */
public interface ActorListener{
    void onEnter(Battle battle, BattleUnit actor);
    void onUse(Battle battle, BattleUnit actor, TileRect payload);
    void onApply(Battle battle, Point position);
    void onRemove(Battle battle, Point position);
    void onRelease(Battle battle, Point position);
}
