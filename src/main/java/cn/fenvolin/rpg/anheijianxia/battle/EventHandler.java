package cn.fenvolin.rpg.anheijianxia.battle;

import android.os.Handler;
import android.os.Looper;

import cn.fenvolin.rpg.anheijianxia.battle.anim.RenderListener;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map's game loop: while the game runs, each tick respawns and moves monsters and advances
 * background maps, then asks the views to redraw. Paused with the activity.
 */
public final class EventHandler {

    static final int TICK_MS = 500;

    public final List<RenderListener> listeners = new CopyOnWriteArrayList<RenderListener>();
    private final ServiceHub services;
    private final GameState state;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean paused = true;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            reset();
        }
    };

    public EventHandler(ServiceHub services, GameState state) {
        this.services = services;
        this.state = state;
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(tick);
        for (RenderListener l : listeners) l.onPauseGame();
    }

    /** The loop runs again and the map view follows the player. */
    public void resume() {
        paused = false;
        services.renderHandler.setActive(true);
        reset();
        for (RenderListener l : listeners) l.onResumeGame();
    }

    /** Starts the tick timer again from now, if the loop runs. */
    public void reset() {
        handler.removeCallbacks(tick);
        if (!paused) handler.postDelayed(tick, TICK_MS);
    }

    /**
     * One tick: spawn areas short of units respawn one each, monsters whose time has come move (not
     * during a battle, which holds the map still), other maps advance, views redraw.
     */
    public void update() {
        if (state.scene == null || state.scene.map == null) return;
        services.monsterSpawner.spawnAll(state.scene.map, state.scene.layout);
        if (!state.scene.status.active) services.monsterAi.chaseDueUnits();
        services.turnController.tickBackgroundBattles();
        refresh();
    }

    /** Views redraw what they marked dirty. */
    public void refresh() {
        for (RenderListener l : listeners) l.flushDirty();
    }

    /** A battle is being torn down: the loop's tick starts over from now. */
    public void hideBattleUi() {
        reset();
    }

    /** Back to the map after a battle: the loop runs again and views redraw. */
    public void restoreUi() {
        reset();
        refresh();
    }

    /** A battle ended without a win: monsters move again from now. */
    public void notifyEnd() {
        reset();
    }
}
