/*
 * Relays MoveListener callbacks through the inherited Broadcaster.dispatch. Each method passes its
 * prebuilt callback and its arguments, and the callback, when given a listener, calls the
 * same-named MoveListener method.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.battle.SplashPlayer.Splash;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

public final class MoveListenerDispatcher extends Broadcaster<MoveListener> implements MoveListener{

    @Override
    public void onPulse(Splash event){
        dispatch(pulseDispatcher, event);
    }

    @Override
    public void onMove(Splash event, int from, int to){
        // from and to are boxed to Integer for moveDispatcher's Action3 type and unboxed on
        // delivery. For example, onMove(e, 3, 7) reaches each listener as onMove(e, 3, 7), with
        // from still before to.
        dispatch(moveDispatcher, event, from, to);
    }
    
    private final Action1<MoveListener, Splash> pulseDispatcher = new Action1<MoveListener, Splash>(){
        @Override
        public void call(MoveListener listener, Splash event) {
            listener.onPulse(event);
        }
    };
    
    private final Action3<MoveListener, Splash, Integer, Integer> moveDispatcher = new Action3<MoveListener, Splash, Integer, Integer>(){
        @Override
        public void call(MoveListener listener, Splash event, Integer from, Integer to) {
            listener.onMove(event, from, to);
        }
    };
    
}
