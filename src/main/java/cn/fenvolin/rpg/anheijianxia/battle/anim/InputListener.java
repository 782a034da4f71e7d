package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Monster movement callbacks (sent by MonsterAi through its InputListenerDispatcher): a unit that engages the
 * player, and a unit that stepped away from previousArea.
 */
public interface InputListener{
    void onUnitFocused(BattleUnit unit);
    void onUnitEntered(GameMap map, BattleUnit unit, TileRect previousArea);
}
