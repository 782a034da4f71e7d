package cn.fenvolin.rpg.anheijianxia.battle;

/**
 * Battle step callbacks. BattleController passes itself to SplashPlayer.spawnSplash, which reports the step
 * code (0 after a monster's blow, 1 after the player's or companion's) once the splash is done.
 */
public final class BattleEvents {

    private BattleEvents() {
    }

    public interface BattleListener {
        void onStep(int state);
    }
}
