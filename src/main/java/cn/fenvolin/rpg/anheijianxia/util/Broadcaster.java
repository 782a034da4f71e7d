package cn.fenvolin.rpg.anheijianxia.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of listeners and calls each of them with an action. Listeners may add or remove
 * themselves while a dispatch is running; that dispatch still reaches the listeners it started with.
 */
public class Broadcaster<L> {

    public interface Action0<L> {
        void call(L listener);
    }

    public interface Action1<L, A> {
        void call(L listener, A a);
    }

    public interface Action2<L, A, B> {
        void call(L listener, A a, B b);
    }

    public interface Action3<L, A, B, C> {
        void call(L listener, A a, B b, C c);
    }

    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<L>();

    public void add(L listener) {
        listeners.addIfAbsent(listener);
    }

    public void remove(L listener) {
        listeners.remove(listener);
    }

    protected void dispatch(Action0<L> action) {
        for (L l : listeners) action.call(l);
    }

    protected <A> void dispatch(Action1<L, A> action, A a) {
        for (L l : listeners) action.call(l, a);
    }

    protected <A, B> void dispatch(Action2<L, A, B> action, A a, B b) {
        for (L l : listeners) action.call(l, a, b);
    }

    protected <A, B, C> void dispatch(Action3<L, A, B, C> action, A a, B b, C c) {
        for (L l : listeners) action.call(l, a, b, c);
    }
}
