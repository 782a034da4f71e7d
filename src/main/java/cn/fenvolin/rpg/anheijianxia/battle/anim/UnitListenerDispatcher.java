package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/**
 * Sends UnitListener events on to every registered listener (TurnController.movement).
 */
public final class UnitListenerDispatcher extends Broadcaster<UnitListener> implements UnitListener{

    /**
     * The map's buff layers were rebuilt, so listeners redraw the map.
     */
    public void updateMovement(GameMap battle, MapLayout buffs){
        onEnter(battle, buffs);
    }

    @Override
    public void onEnter(GameMap battle, MapLayout buffs){
        dispatch(enterDispatcher, battle, buffs);
    }

    @Override
    public void onTileEntered(GameMap battle, Point position){
        dispatch(tileEnteredDispatcher, battle, position);
    }

    @Override
    public void onTileLeft(GameMap battle, Point position){
        dispatch(tileLeftDispatcher, battle, position);
    }

    private final Action2<UnitListener, GameMap, MapLayout> enterDispatcher = new Action2<UnitListener, GameMap, MapLayout>(){
        @Override public void call(UnitListener listener, GameMap battle, MapLayout buffs){
            listener.onEnter(battle, buffs);
        }
    };

    private final Action2<UnitListener, GameMap, Point> tileEnteredDispatcher = new Action2<UnitListener, GameMap, Point>(){
        @Override public void call(UnitListener listener, GameMap battle, Point position){
            listener.onTileEntered(battle, position);
        }
    };

    private final Action2<UnitListener, GameMap, Point> tileLeftDispatcher = new Action2<UnitListener, GameMap, Point>(){
        @Override public void call(UnitListener listener, GameMap battle, Point position){
            listener.onTileLeft(battle, position);
        }
    };
}
