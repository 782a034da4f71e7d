/*
 * Fans map events out to the registered UnitListeners while being a UnitListener itself, so it can
 * stand wherever one is expected, and its onEnter, onTileEntered and onTileLeft forward to every
 * listener it holds. Each one forwards through a final action field to the inherited dispatch.
 */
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
     * The map's layout changed, so listeners redraw the map.
     */
    public void updateMovement(GameMap map, MapLayout layout){
        // Only an alias: it routes through onEnter, so listeners receive onEnter with the same map
        // and layout.
        onEnter(map, layout);
    }

    @Override
    public void onEnter(GameMap map, MapLayout layout){
        dispatch(enterDispatcher, map, layout);
    }

    @Override
    public void onTileEntered(GameMap map, Point position){
        dispatch(tileEnteredDispatcher, map, position);
    }

    @Override
    public void onTileLeft(GameMap map, Point position){
        dispatch(tileLeftDispatcher, map, position);
    }

    /**
     * Each action calls one UnitListener method with its arguments unchanged; each is built once
     * at construction and reused for every event.
     */
    private final Action2<UnitListener, GameMap, MapLayout> enterDispatcher = new Action2<UnitListener, GameMap, MapLayout>(){
        @Override public void call(UnitListener listener, GameMap map, MapLayout layout){
            listener.onEnter(map, layout);
        }
    };

    private final Action2<UnitListener, GameMap, Point> tileEnteredDispatcher = new Action2<UnitListener, GameMap, Point>(){
        @Override public void call(UnitListener listener, GameMap map, Point position){
            listener.onTileEntered(map, position);
        }
    };

    private final Action2<UnitListener, GameMap, Point> tileLeftDispatcher = new Action2<UnitListener, GameMap, Point>(){
        @Override public void call(UnitListener listener, GameMap map, Point position){
            listener.onTileLeft(map, position);
        }
    };
}
