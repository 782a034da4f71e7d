package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Selection callbacks sent by BattleController.selectionListeners (BattleListenerDispatcher). previous is the tile that
 * was selected before, or null.
 */
public interface BattleListener{
    void onUnitMoved(BattleUnit unit, Point position, Point previous);
    void onPointReleased(Point position, Point previous);
    void onFocusPoint(Point previous);
}
