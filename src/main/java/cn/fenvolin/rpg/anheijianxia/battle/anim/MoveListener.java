/*
 * Callbacks for a Splash pulse and a Splash moving between two ints.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.battle.SplashPlayer.Splash;

public interface MoveListener{
    void onPulse(Splash event);
    void onMove(Splash event, int from, int to);
}
