package cn.fenvolin.rpg.anheijianxia.battle;

import android.os.Handler;
import android.os.Looper;

import cn.fenvolin.rpg.anheijianxia.battle.anim.MoveListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.visual.ParticleKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the map's visual effects (particles with a number) frame by frame and tells the
 * MoveListeners about each frame. A splash hands its state to a BattleListener when it ends.
 */
public final class SplashPlayer {

    /** One running effect: its kind, cell, shown value and current frame. */
    public static final class Splash {
        public final ParticleKind kind;
        public final Point position;
        public final int value;
        public int frame;
        private final BattleEvents.BattleListener listener;
        private final int state;

        Splash(ParticleKind kind, Point position, int value, BattleEvents.BattleListener listener, int state) {
            this.kind = kind;
            this.position = position;
            this.value = value;
            this.listener = listener;
            this.state = state;
        }
    }

    /** Frames per effect and the time between two frames. */
    static final int FRAMES = 4;
    static final int FRAME_MS = 80;

    public final MoveListenerDispatcher listeners = new MoveListenerDispatcher();
    private final ServiceHub services;
    private final GameState state;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Effects queued by showEffect until refresh names their cell. */
    private final List<Splash> queued = new ArrayList<Splash>();
    private final List<Splash> running = new ArrayList<Splash>();

    public SplashPlayer(ServiceHub services, GameState state) {
        this.services = services;
        this.state = state;
    }

    /** True while an effect is still playing. */
    public boolean isBusy() {
        return !running.isEmpty();
    }

    /** Queues an effect; it starts at the cell given to the next refresh. */
    public void showEffect(ParticleKind kind, int value) {
        queued.add(new Splash(kind, null, value, null, 0));
    }

    /** Starts the queued effects at position and marks that cell for redraw. */
    public void refresh(Point position) {
        for (Splash e : queued) {
            start(new Splash(e.kind, new Point(position), e.value, null, 0));
        }
        queued.clear();
        services.monsterSpawner.listeners.onApply(state.scene.map, position);
    }

    /** Plays a splash at position; listener.onStep(stepState) follows its last frame. */
    public void spawnSplash(Point position, ParticleKind kind, int value,
                            BattleEvents.BattleListener listener, int stepState) {
        start(new Splash(kind, new Point(position), value, listener, stepState));
    }

    /** Drops the effects still showing on a removed unit and frees its cell. */
    public void releaseUnit(GameMap map, BattleUnit unit) {
        for (int i = running.size() - 1; i >= 0; i--) {
            Splash e = running.get(i);
            if (e.listener == null && e.position.sameAs(unit.position)) {
                running.remove(i);
            }
        }
        services.monsterSpawner.listeners.onRelease(map, unit.position);
    }

    private void start(final Splash event) {
        running.add(event);
        listeners.onPulse(event);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!running.contains(event)) return;
                event.frame++;
                listeners.onMove(event, event.frame - 1, event.frame);
                if (event.frame < FRAMES) {
                    handler.postDelayed(this, FRAME_MS);
                    return;
                }
                running.remove(event);
                if (event.listener != null) {
                    event.listener.onStep(event.state);
                }
            }
        }, FRAME_MS);
    }
}
