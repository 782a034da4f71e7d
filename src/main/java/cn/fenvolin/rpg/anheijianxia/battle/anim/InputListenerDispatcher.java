package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/**
 * Sends MonsterAi's movement events on to every registered InputListener (MonsterAi.listeners).
 */
public final class InputListenerDispatcher extends Broadcaster<InputListener>{

    /** A unit reached the player and engages him. */
    public void recordStep(BattleUnit unit){
        dispatch(focusDispatcher, unit);
    }

    /** A unit moved; previousArea is where it stood before. */
    public void recordMove(GameMap map, BattleUnit unit, TileRect previousArea){
        dispatch(enterDispatcher, map, unit, previousArea);
    }

    private final Action1<InputListener, BattleUnit> focusDispatcher = new Action1<InputListener, BattleUnit>(){
        @Override public void call(InputListener listener, BattleUnit unit){
            listener.onUnitFocused(unit);
        }
    };

    private final Action3<InputListener, GameMap, BattleUnit, TileRect> enterDispatcher = new Action3<InputListener, GameMap, BattleUnit, TileRect>(){
        @Override public void call(InputListener listener, GameMap map, BattleUnit unit, TileRect previousArea){
            listener.onUnitEntered(map, unit, previousArea);
        }
    };
}
