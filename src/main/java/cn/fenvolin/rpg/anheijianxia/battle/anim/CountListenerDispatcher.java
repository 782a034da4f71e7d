/*
 * Relays CountListener callbacks through the inherited Broadcaster.dispatch. Each method passes
 * its prebuilt callback and the int, boxed to Integer; the callback unboxes it and calls the
 * same-named listener method.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

public final class CountListenerDispatcher extends Broadcaster<CountListener> implements CountListener{

    @Override
    public void onCountChanged(int level){
        dispatch(countDispatcher, level);
    }
    
    @Override
    public void onIndexChanged(int level){
        dispatch(indexDispatcher, level);
    }

    /**
     * countDispatcher and indexDispatcher share a type, so only the field chosen in each method
     * keeps count and index events apart.
     */
    private final Action1<CountListener, Integer> countDispatcher = new Action1<CountListener, Integer>(){
        @Override
        public void call(CountListener listener, Integer level) {
            listener.onCountChanged(level);
        }
    };    

    private final Action1<CountListener, Integer> indexDispatcher = new Action1<CountListener, Integer>(){
        @Override
        public void call(CountListener listener, Integer level) {
            listener.onIndexChanged(level);
        }
    };
    
}
