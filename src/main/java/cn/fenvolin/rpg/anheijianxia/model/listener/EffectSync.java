/*
 * Relays changes to an actor's condition entries to registered views: each public method hands the
 * inherited dispatch one prebuilt Action2 object plus the actor and entry, and that object's call
 * invokes the same-named Listener method. The five action fields are built once, when the
 * broadcaster is constructed, so no callback object is created per notification. Adding an event
 * means a new Listener method, a matching public method and a new action field wired together the
 * same way.
 */
package cn.fenvolin.rpg.anheijianxia.model.listener;

import cn.fenvolin.rpg.anheijianxia.model.effect.EffectEntry;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/** Tells views when an actor's active conditions change (BattleManager.effectSync). */
public final class EffectSync extends Broadcaster<EffectSync.Listener> {

    /**
     * Every implementer must provide all five callbacks, so a method added here breaks each
     * existing listener until it implements it.
     */
    public interface Listener {
        void onEffectAdded(Actor actor, EffectEntry effect);
        void onEffectRemoved(Actor actor, EffectEntry effect);
        void onEffectApplied(Actor actor, EffectEntry effect);
        void onEffectMagnitudeChanged(Actor actor, EffectEntry effect);
        void onEffectDurationChanged(Actor actor, EffectEntry effect);
    }

    public void onEffectAdded(Actor actor, EffectEntry effect) {
        dispatch(added, actor, effect);
    }

    public void onEffectRemoved(Actor actor, EffectEntry effect) {
        dispatch(removed, actor, effect);
    }

    public void onEffectApplied(Actor actor, EffectEntry effect) {
        dispatch(applied, actor, effect);
    }

    public void onEffectMagnitudeChanged(Actor actor, EffectEntry effect) {
        dispatch(magnitudeChanged, actor, effect);
    }

    public void onEffectDurationChanged(Actor actor, EffectEntry effect) {
        dispatch(durationChanged, actor, effect);
    }

    /**
     * Field initializers run in the constructor before any method can be called, so these actions
     * are set even though they are declared below the methods that use them.
     */
    private final Action2<Listener, Actor, EffectEntry> added = new Action2<Listener, Actor, EffectEntry>() {
        @Override
        public void call(Listener l, Actor a, EffectEntry e) { l.onEffectAdded(a, e); }
    };
    private final Action2<Listener, Actor, EffectEntry> removed = new Action2<Listener, Actor, EffectEntry>() {
        @Override
        public void call(Listener l, Actor a, EffectEntry e) { l.onEffectRemoved(a, e); }
    };
    private final Action2<Listener, Actor, EffectEntry> applied = new Action2<Listener, Actor, EffectEntry>() {
        @Override
        public void call(Listener l, Actor a, EffectEntry e) { l.onEffectApplied(a, e); }
    };
    private final Action2<Listener, Actor, EffectEntry> magnitudeChanged = new Action2<Listener, Actor, EffectEntry>() {
        @Override
        public void call(Listener l, Actor a, EffectEntry e) { l.onEffectMagnitudeChanged(a, e); }
    };
    private final Action2<Listener, Actor, EffectEntry> durationChanged = new Action2<Listener, Actor, EffectEntry>() {
        @Override
        public void call(Listener l, Actor a, EffectEntry e) { l.onEffectDurationChanged(a, e); }
    };
}
