/*
 * Relays ActorListener callbacks through the inherited Broadcaster.dispatch. Every on* method
 * hands dispatch one of the private callback fields together with its own arguments. That
 * callback, when given a listener, calls the same-named ActorListener method on it with those
 * arguments unchanged. The class itself implements ActorListener, so it can be passed anywhere a
 * single listener is expected.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

public final class ActorListenerDispatcher extends Broadcaster<ActorListener> implements ActorListener{

    @Override
    public void onEnter(GameMap map, BattleUnit actor){
        dispatch(enterDispatcher, map, actor);
    }
    
    @Override
    public void onUse(GameMap map, BattleUnit actor, TileRect payload){
        dispatch(useDispatcher, map, actor, payload);
    }
    
    @Override
    public void onApply(GameMap map, Point position){
        dispatch(applyDispatcher, map, position);
    }
    
    @Override
    public void onRemove(GameMap map, Point position){
        dispatch(removeDispatcher, map, position);
    }
    
    @Override
    public void onRelease(GameMap map, Point position){
        dispatch(releaseDispatcher, map, position);        
    }
    
    /**
     * The callbacks are built once per dispatcher by instance field initializers. These run during
     * construction, so the callbacks exist before any on* method can be called, and each is reused
     * for every event rather than created per call. As anonymous inner classes, they also hold a
     * reference to the enclosing dispatcher.
     */
    private final Action2<ActorListener, GameMap, BattleUnit> enterDispatcher = new Action2<ActorListener, GameMap, BattleUnit>(){
        @Override public void call(ActorListener listener, GameMap map, BattleUnit actor){
            listener.onEnter(map, actor);
        }
    };
    
    private final Action3<ActorListener, GameMap, BattleUnit, TileRect> useDispatcher = new Action3<ActorListener, GameMap, BattleUnit, TileRect>(){
        @Override public void call(ActorListener listener, GameMap map, BattleUnit actor, TileRect payload){
            listener.onUse(map, actor, payload);
        }
    };    

    /**
     * applyDispatcher, releaseDispatcher and removeDispatcher share one type. The compiler
     * therefore cannot catch a method that passes the wrong one to dispatch; only the field named
     * in each on* method keeps the events apart.
     */
    private final Action2<ActorListener, GameMap, Point> applyDispatcher = new Action2<ActorListener, GameMap, Point>(){
        @Override public void call(ActorListener listener, GameMap map, Point position){
            listener.onApply(map, position);
        }
    };    

    private final Action2<ActorListener, GameMap, Point> releaseDispatcher = new Action2<ActorListener, GameMap, Point>(){
        @Override
        public void call(ActorListener listener, GameMap map, Point position){
            listener.onRelease(map, position);
        }
    };
    
    private final Action2<ActorListener, GameMap, Point> removeDispatcher = new Action2<ActorListener, GameMap, Point>(){
        @Override
        public void call(ActorListener listener, GameMap map, Point position){
            listener.onRemove(map, position);
        }
    };
    
}
