package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.model.flag.Flag;
import cn.fenvolin.rpg.anheijianxia.session.GameState;

/**
 * Runs an encounter's script: ';'-separated commands "need:key:value" (the player must hold the
 * flag) and "set:key:value" (gives the player the flag). A null script passes and does nothing.
 */
public final class ScriptRunner {

    private ScriptRunner() {
    }

    public static boolean check(GameState state, String script) {
        if (script == null) return true;
        for (String command : script.split(";")) {
            String[] part = command.trim().split(":");
            if (part.length == 3 && part[0].equals("need")
                    && !state.scene.player.hasFlagValue(part[1], Integer.parseInt(part[2]))) {
                return false;
            }
        }
        return true;
    }

    public static void execute(GameState state, String script) {
        if (script == null) return;
        for (String command : script.split(";")) {
            String[] part = command.trim().split(":");
            if (part.length == 3 && part[0].equals("set")) {
                state.scene.player.addFlag(new Flag(part[1], Integer.parseInt(part[2])));
            }
        }
    }
}
