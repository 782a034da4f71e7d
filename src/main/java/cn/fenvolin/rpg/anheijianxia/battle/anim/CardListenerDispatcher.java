/*
 * Relays CardListener callbacks through the inherited Broadcaster.dispatch. Every on* method hands
 * dispatch a prebuilt callback field and its own arguments, and the callback, when given a
 * listener, calls the same-named CardListener method with them. Callbacks are typed Action0 to
 * Action2 by argument count: the no-argument onClear uses Action0, while onAddAll and onRemoveAll
 * pair a collection with an int. Int parameters travel as Integer and are unboxed again inside the
 * callbacks.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import java.util.Collection;

import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

public final class CardListenerDispatcher extends Broadcaster<CardListener> implements CardListener{

    @Override
    public void onLevelChanged(int level){
        // level is autoboxed to Integer to fit levelDispatcher's Action1 type. For example,
        // onLevelChanged(5) passes Integer 5, which levelDispatcher unboxes back to 5 for each
        // listener it is called with.
        dispatch(levelDispatcher, level);
    }
    
    @Override
    public void onNamed(BattleUnit hero, String name){
        dispatch(nameDispatcher, hero, name);
    }
    
    @Override
    public void onAdded(LootBag entry){
        dispatch(addOneDispatcher, entry);
    }
    
    @Override
    public void onAddAll(Collection<LootBag> entries, int replace){
        // replace is boxed to Integer for the Action2 type, and addAllDispatcher unboxes it back
        // to int when calling onAddAll.
        dispatch(addAllDispatcher, entries, replace);
    }
    
    @Override
    public void onRemoved(LootBag entry){
        dispatch(removeOneDispatcher, entry);
    }

    @Override
    public void onRemoveAll(Collection<LootBag> entries, int replace){
        dispatch(removeAllDispatcher, entries, replace);
    }
    
    @Override
    public void onClear(){
        // onClear takes no arguments, so dispatch receives only the Action0 callback.
        dispatch(clearDispatcher);
    }
    
    @Override
    public void onSelected(BattleUnit hero){
        dispatch(selectDispatcher, hero);
    }
    
    @Override
    public void onShown(Encounter gambit) {
        dispatch(showDispatcher, gambit);
    }

    @Override
    public void onHidden(Encounter gambit){
        dispatch(hideDispatcher, gambit);
    }

    @Override
    public void onFocused(Encounter gambit){
        dispatch(focusDispatcher, gambit);
    }
    
    private final Action2<CardListener, BattleUnit, String> nameDispatcher = new Action2<CardListener, BattleUnit, String>(){
        @Override public void call(CardListener listener, BattleUnit hero, String name){
            listener.onNamed(hero, name);
        }
    };
    
    private final Action1<CardListener, BattleUnit> selectDispatcher = new Action1<CardListener, BattleUnit>(){
        @Override public void call(CardListener listener, BattleUnit hero){
            listener.onSelected(hero);
        }
    };
    
    /**
     * showDispatcher, hideDispatcher and focusDispatcher share one type, as do addAllDispatcher
     * and removeAllDispatcher. The compiler cannot detect a method that passes the wrong field;
     * only the field named in each on* method decides which listener method runs.
     */
    private final Action1<CardListener, Encounter> showDispatcher = new Action1<CardListener, Encounter>(){
        @Override public void call(CardListener listener, Encounter gambit){
            listener.onShown(gambit);
        }
    };
    
    private final Action1<CardListener, Encounter> hideDispatcher = new Action1<CardListener, Encounter>(){
        @Override public void call(CardListener listener, Encounter gambit){
            listener.onHidden(gambit);
        }
    };
    
    private final Action1<CardListener, Encounter> focusDispatcher = new Action1<CardListener, Encounter>(){
        @Override public void call(CardListener listener, Encounter gambit){
            listener.onFocused(gambit);
        }
    };
    
    private final Action1<CardListener, LootBag> removeOneDispatcher = new Action1<CardListener, LootBag>(){
        @Override public void call(CardListener listener, LootBag entry){
            listener.onRemoved(entry);
        }
    };
    
    private final Action1<CardListener, LootBag> addOneDispatcher = new Action1<CardListener, LootBag>(){
        @Override public void call(CardListener listener, LootBag entry){
            listener.onAdded(entry);
        }
    };
    
    private final Action2<CardListener, Collection<LootBag>, Integer> removeAllDispatcher = new Action2<CardListener, Collection<LootBag>, Integer>(){
        @Override public void call(CardListener listener, Collection<LootBag> entries, Integer replace){
            listener.onRemoveAll(entries, replace);
        }
    };
    
    private final Action2<CardListener, Collection<LootBag>, Integer> addAllDispatcher = new Action2<CardListener, Collection<LootBag>, Integer>(){
        @Override public void call(CardListener listener, Collection<LootBag> entries, Integer replace){
            listener.onAddAll(entries, replace);
        }
    };
    
    private final Action0<CardListener> clearDispatcher = new Action0<CardListener>(){
        @Override public void call(CardListener listener){
            listener.onClear();
        }
    };
    
    /**
     * The Integer is unboxed to int when onLevelChanged is called here, and a null would throw
     * NullPointerException. onLevelChanged boxes a primitive, so the value it passes is never
     * null.
     */
    private final Action1<CardListener, Integer> levelDispatcher = new Action1<CardListener, Integer>(){
        @Override public void call(CardListener listener, Integer level){
            listener.onLevelChanged(level);
        }
    };
    
}
