/*
 * Turns three selection calls into BattleListener callbacks: showSelection reaches onUnitMoved,
 * showTarget reaches onPointReleased and clearTarget reaches onFocusPoint. Each call hands one of
 * the final action fields and its arguments to the inherited dispatch, so no action object is
 * built per event.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/**
 * BattleController's selection sink (selectionListeners): tells the BattleListeners which unit and tile
 * are selected, so they redraw the old and the new place.
 */
public final class BattleListenerDispatcher extends Broadcaster<BattleListener> {

    /**
     * previous is passed on unchanged, so a listener can redraw both the old and the new tile;
     * null means no tile was selected before.
     */
    public void showSelection(BattleUnit unit, Point position, Point previous) {
        dispatch(selectionDispatcher, unit, position, previous);
    }

    public void showTarget(Point position, Point previous) {
        dispatch(targetDispatcher, position, previous);
    }

    public void clearTarget(Point previous) {
        dispatch(clearDispatcher, previous);
    }

    /**
     * Built once when the dispatcher is constructed, before any of the methods above can run, even
     * though it is declared after them.
     */
    private final Action3<BattleListener, BattleUnit, Point, Point> selectionDispatcher = new Action3<BattleListener, BattleUnit, Point, Point>(){
        @Override
        public void call(BattleListener listener, BattleUnit unit, Point position, Point previous) {
            listener.onUnitMoved(unit, position, previous);
        }
    };

    private final Action2<BattleListener, Point, Point> targetDispatcher = new Action2<BattleListener, Point, Point>(){
        @Override
        public void call(BattleListener listener, Point position, Point previous) {
            listener.onPointReleased(position, previous);
        }
    };

    private final Action1<BattleListener, Point> clearDispatcher = new Action1<BattleListener, Point>(){
        @Override
        public void call(BattleListener listener, Point previous) {
            listener.onFocusPoint(previous);
        }
    };
}
