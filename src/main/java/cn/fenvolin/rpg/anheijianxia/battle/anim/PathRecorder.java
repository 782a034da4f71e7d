package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Payload;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/**
 * Sends MonsterAi's movement events on to every registered InputListener (MonsterAi.pathRecorder).
 */
public final class PathRecorder extends Broadcaster<InputListener>{

    /** A unit reached the player and engages him. */
    public void recordStep(BattleUnit unit){
        dispatch(focusDispatcher, unit);
    }

    /** A unit moved; previousArea is where it stood before. */
    public void recordMove(GameMap battle, BattleUnit unit, Payload previousArea){
        dispatch(enterDispatcher, battle, unit, previousArea);
    }

    private final Action1<InputListener, BattleUnit> focusDispatcher = new Action1<InputListener, BattleUnit>(){
        @Override public void call(InputListener listener, BattleUnit unit){
            listener.onUnitFocused(unit);
        }
    };

    private final Action3<InputListener, GameMap, BattleUnit, Payload> enterDispatcher = new Action3<InputListener, GameMap, BattleUnit, Payload>(){
        @Override public void call(InputListener listener, GameMap battle, BattleUnit unit, Payload previousArea){
            listener.onUnitEntered(battle, unit, previousArea);
        }
    };
}
