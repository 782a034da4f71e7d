package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.world.Battle;
import cn.fenvolin.rpg.anheijianxia.model.world.BuffList;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/**
 * Sends UnitListener events on to every registered listener (TurnController.movement).
 */
public final class UnitListenerDispatcher extends Broadcaster<UnitListener> implements UnitListener{

    /**
     * The map's buff layers were rebuilt, so listeners redraw the map.
     */
    public void updateMovement(Battle battle, BuffList buffs){
        onEnter(battle, buffs);
    }

    @Override
    public void onEnter(Battle battle, BuffList buffs){
        dispatch(enterDispatcher, battle, buffs);
    }

    @Override
    public void onTileEntered(Battle battle, Point position){
        dispatch(tileEnteredDispatcher, battle, position);
    }

    @Override
    public void onTileLeft(Battle battle, Point position){
        dispatch(tileLeftDispatcher, battle, position);
    }

    private final Action2<UnitListener, Battle, BuffList> enterDispatcher = new Action2<UnitListener, Battle, BuffList>(){
        @Override public void call(UnitListener listener, Battle battle, BuffList buffs){
            listener.onEnter(battle, buffs);
        }
    };

    private final Action2<UnitListener, Battle, Point> tileEnteredDispatcher = new Action2<UnitListener, Battle, Point>(){
        @Override public void call(UnitListener listener, Battle battle, Point position){
            listener.onTileEntered(battle, position);
        }
    };

    private final Action2<UnitListener, Battle, Point> tileLeftDispatcher = new Action2<UnitListener, Battle, Point>(){
        @Override public void call(UnitListener listener, Battle battle, Point position){
            listener.onTileLeft(battle, position);
        }
    };
}
