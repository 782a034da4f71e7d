/*
 * Relays changes to an actor's action points, health, attack cost or move cost to registered
 * views, each public method passing dispatch a prebuilt action whose call invokes the matching
 * Listener method.
 */
package cn.fenvolin.rpg.anheijianxia.model.listener;

import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/** Tells views when an actor's pools or costs change (BattleManager.statSync). */
public final class StatSync extends Broadcaster<StatSync.Listener> {

    /**
     * The cost callbacks receive the new cost as an argument, while the pool callbacks receive
     * only the actor and must read the current value from it.
     */
    public interface Listener {
        void onActionPointsChanged(Actor actor);
        void onHealthChanged(Actor actor);
        void onAttackCostChanged(Actor actor, int cost);
        void onMoveCostChanged(Actor actor, int cost);
    }

    public void onActionPointsChanged(Actor actor) {
        dispatch(actionPoints, actor);
    }

    public void onHealthChanged(Actor actor) {
        dispatch(health, actor);
    }

    public void onAttackCostChanged(Actor actor, int cost) {
        dispatch(attackCost, actor, cost);
    }

    public void onMoveCostChanged(Actor actor, int cost) {
        dispatch(moveCost, actor, cost);
    }

    private final Action1<Listener, Actor> actionPoints = new Action1<Listener, Actor>() {
        @Override
        public void call(Listener l, Actor a) { l.onActionPointsChanged(a); }
    };
    private final Action1<Listener, Actor> health = new Action1<Listener, Actor>() {
        @Override
        public void call(Listener l, Actor a) { l.onHealthChanged(a); }
    };
    /**
     * The int cost from onAttackCostChanged and onMoveCostChanged is boxed to Integer on the way
     * in and unboxed when call passes it on, so it is never null here.
     */
    private final Action2<Listener, Actor, Integer> attackCost = new Action2<Listener, Actor, Integer>() {
        @Override
        public void call(Listener l, Actor a, Integer cost) { l.onAttackCostChanged(a, cost); }
    };
    private final Action2<Listener, Actor, Integer> moveCost = new Action2<Listener, Actor, Integer>() {
        @Override
        public void call(Listener l, Actor a, Integer cost) { l.onMoveCostChanged(a, cost); }
    };
}
