package cn.fenvolin.rpg.anheijianxia.battle;

import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.session.GameState;

/**
 * Applies a changed map state: TurnController marks the maps for refresh, and this runs it.
 */
public final class ResultPresenter {

    private ResultPresenter() {
    }

    public static void show(GameState state, Resources res) {
        state.update();
    }
}
