package cn.fenvolin.rpg.anheijianxia.view;

import android.app.Activity;

import cn.fenvolin.rpg.anheijianxia.model.effect.EffectEntry;
import cn.fenvolin.rpg.anheijianxia.model.listener.EffectSync;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

import com.badlogic.gdx.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the hero's active conditions for the status-effect icons (not an Android View). While
 * subscribed it follows the condition events of the BattleManager and keeps statusEffects in step
 * with the hero's effect list; a libGDX host gets the changes on its render thread.
 */
public class GameView implements EffectSync.Listener {

    /** One icon: the condition's "sheet:index" icon and, for conditions that run out, its rounds left. */
    public static class StatusIcon {
        public String iconSpec;
        public Timer timer;
    }

    public static class Timer {
        public int remaining;
    }

    public final List<StatusIcon> statusEffects = new ArrayList<StatusIcon>();

    private final ServiceHub services;
    private final GameState gameState;
    private final Activity activity;

    public GameView(ServiceHub services, GameState gameState, Activity activity) {
        this.services = services;
        this.gameState = gameState;
        this.activity = activity;
    }

    public void subscribe() {
        services.battleManager.effectSync.add(this);
        refresh();
    }

    public void unsubscribe() {
        services.battleManager.effectSync.remove(this);
    }

    public void start() {
        subscribe();
    }

    public void stop() {
        unsubscribe();
    }

    @Override
    public void onEffectAdded(Actor actor, EffectEntry effect) {
        changed(actor);
    }

    @Override
    public void onEffectRemoved(Actor actor, EffectEntry effect) {
        changed(actor);
    }

    @Override
    public void onEffectMagnitudeChanged(Actor actor, EffectEntry effect) {
        changed(actor);
    }

    @Override
    public void onEffectApplied(Actor actor, EffectEntry effect) {
        changed(actor);
    }

    @Override
    public void onEffectDurationChanged(Actor actor, EffectEntry effect) {
        changed(actor);
    }

    private void changed(Actor actor) {
        if (gameState.scene != null && actor == gameState.scene.player) {
            refresh();
        }
    }

    /**
     * Rebuilds the icons from the hero's effect list. A libGDX host draws them on its own thread,
     * so there the list is replaced between two frames.
     */
    private void refresh() {
        if (gameState.scene == null || gameState.scene.player == null) {
            return;
        }
        final List<StatusIcon> icons = new ArrayList<StatusIcon>();
        for (EffectEntry effect : gameState.scene.player.effectList) {
            StatusIcon icon = new StatusIcon();
            icon.iconSpec = effect.kind.iconSpec;
            if (effect.isTemporary()) {
                icon.timer = new Timer();
                icon.timer.remaining = effect.duration;
            }
            icons.add(icon);
        }
        Runnable swap = new Runnable() {
            @Override
            public void run() {
                statusEffects.clear();
                statusEffects.addAll(icons);
            }
        };
        if (activity instanceof Application) {
            ((Application) activity).postRunnable(swap);
        } else {
            swap.run();
        }
    }
}
