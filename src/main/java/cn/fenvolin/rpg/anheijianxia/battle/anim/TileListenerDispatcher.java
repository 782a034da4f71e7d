/*
 * Relays TileListener callbacks through the inherited Broadcaster.dispatch. onPlace and onSwap
 * pass their prebuilt callback and arguments, and the callback, when given a listener, calls the
 * matching TileListener method. The two callbacks differ only in their first argument type,
 * GameMap versus Point.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;
import cn.fenvolin.rpg.anheijianxia.geom.Point;

public final class TileListenerDispatcher extends Broadcaster<TileListener> implements TileListener{

    @Override
    public void onPlace(GameMap map, Point position){
        dispatch(placeDispatcher, map, position);
    }
    
    @Override
    public void onSwap(Point position, Point direction){
        // onSwap carries two Points and no GameMap. The order, position then direction, must match
        // swapDispatcher's call parameters, because both are Point and swapping them would still
        // compile.
        dispatch(swapDispatcher, position, direction);
    }
    
    private final Action2<TileListener, Point, Point> swapDispatcher = new Action2<TileListener, Point, Point>(){
        @Override
        public void call(TileListener listener, Point position, Point direction){
            listener.onSwap(position, direction);
        }
    };
    
    private final Action2<TileListener, GameMap, Point> placeDispatcher = new Action2<TileListener, GameMap, Point>(){
        @Override
        public void call(TileListener listener, GameMap map,  Point position){
            listener.onPlace(map, position);
        }
    };
    
}
