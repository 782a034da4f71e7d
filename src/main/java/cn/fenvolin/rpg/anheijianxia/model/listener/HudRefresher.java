/*
 * Relays the hero's experience changes to registered views: onExperienceChanged hands the
 * inherited dispatch a prebuilt Action1 whose call invokes the listener's matching method with the
 * same player.
 */
package cn.fenvolin.rpg.anheijianxia.model.listener;

import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/** Tells views when the hero's experience changes (BattleManager.hudRefresher). */
public final class HudRefresher extends Broadcaster<HudRefresher.Listener> {

    public interface Listener {
        void onExperienceChanged(PlayerState player);
    }

    public void onExperienceChanged(PlayerState player) {
        dispatch(experience, player);
    }

    /**
     * Built once with the broadcaster and reused for every dispatch.
     */
    private final Action1<Listener, PlayerState> experience = new Action1<Listener, PlayerState>() {
        @Override
        public void call(Listener l, PlayerState p) { l.onExperienceChanged(p); }
    };
}
