package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * Finds the fighter the hero faces next.
 */
public final class OpponentFinder {

    private OpponentFinder() {
    }

    /**
     * The first living aggressive unit of the map that stands next to the player, or null when the
     * player is free.
     */
    public static BattleUnit findUnit(GameMap map, PlayerState player) {
        if (map == null) {
            return null;
        }
        for (SpawnArea team : map.spawnAreas) {
            for (BattleUnit unit : team.units) {
                if (!unit.isDead() && unit.isAggressive() && unit.isInRange(player)) {
                    return unit;
                }
            }
        }
        return null;
    }
}
