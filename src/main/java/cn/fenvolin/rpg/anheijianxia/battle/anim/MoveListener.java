package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.battle.Hud.HudEvent;

public interface MoveListener{
    void onPulse(HudEvent event);
    /**
     * onPulse carries only the event, while onMove adds the from and to ints.
     */
    void onMove(HudEvent event, int from, int to);
}
