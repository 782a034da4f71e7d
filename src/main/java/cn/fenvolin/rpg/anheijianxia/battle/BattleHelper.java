package cn.fenvolin.rpg.anheijianxia.battle;

import android.content.Context;
import android.content.Intent;

import cn.fenvolin.rpg.anheijianxia.activity.DisplayWorldMapActivity;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * Map helpers of the game screens.
 */
public final class BattleHelper {

    private BattleHelper() {
    }

    /**
     * Brings the map in step with the player's keys after a dialog: units that a held
     * "keyshuxing" key hides, or whose required key is missing, leave their spawn areas; the others are
     * restored and stop chasing.
     */
    public static void reset(GameMap map, PlayerState player) {
        for (SpawnArea team : map.spawnAreas) {
            for (int i = team.units.size() - 1; i >= 0; i--) {
                BattleUnit unit = team.units.get(i);
                MonsterType type = unit.getCategory();
                if ((type.value > 0 && player.hasFlagValue("keyshuxing", type.value))
                        || (type.keyValue > 0 && !player.hasFlagValue("keyshuxing", type.keyValue))) {
                    team.units.remove(i);
                } else {
                    unit.restore();
                    unit.stop();
                }
            }
        }
    }

    /** Opens the world map at the segment of the current map. */
    public static void showMap(Context context, GameState state) {
        Intent intent = new Intent(context, DisplayWorldMapActivity.class);
        intent.putExtra("worldMapSegmentName", state.maps.worldSegments.get(state.scene.map.id));
        context.startActivity(intent);
    }
}
