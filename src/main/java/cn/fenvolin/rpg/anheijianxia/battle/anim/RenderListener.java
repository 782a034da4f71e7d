package cn.fenvolin.rpg.anheijianxia.battle.anim;

/**
 * Game-loop callbacks sent by EventHandler: the loop stops, starts again, or asks views to redraw
 * what they marked dirty.
 */
public interface RenderListener{
    void onPauseGame();
    void onResumeGame();
    void flushDirty();
}
