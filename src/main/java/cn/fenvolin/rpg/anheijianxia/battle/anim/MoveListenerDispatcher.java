package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.battle.Hud.HudEvent;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

public final class MoveListenerDispatcher extends Broadcaster<MoveListener> implements MoveListener{

    @Override
    public void onPulse(HudEvent event){
        dispatch(pulseDispatcher, event);
    }

    @Override
    public void onMove(HudEvent event, int from, int to){
        dispatch(moveDispatcher, event, from, to);
    }
    
    private final Action1<MoveListener, HudEvent> pulseDispatcher = new Action1<MoveListener, HudEvent>(){
        @Override
        public void call(MoveListener listener, HudEvent event) {
            listener.onPulse(event);
        }
    };
    
    /**
     * from and to are boxed for the generic action and unboxed in call. Keep their order: both are
     * Integer, so a swap would still compile.
     */
    private final Action3<MoveListener, HudEvent, Integer, Integer> moveDispatcher = new Action3<MoveListener, HudEvent, Integer, Integer>(){
        @Override
        public void call(MoveListener listener, HudEvent event, Integer from, Integer to) {
            listener.onMove(event, from, to);
        }
    };
    
}
