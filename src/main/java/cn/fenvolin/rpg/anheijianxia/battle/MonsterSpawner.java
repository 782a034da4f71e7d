package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.battle.anim.ActorListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;

/**
 * Finds free spawn positions within battle zones and creates new battle units
 * at those locations based on team membership and collision rules.
 */
public final class MonsterSpawner {

    /** Observes NPC / monster spawn lifecycle events. */
    public final ActorListenerDispatcher listeners  = new ActorListenerDispatcher();
    private final ServiceHub services;
    private final GameState state;

    // ---- construction ----------------------------------------------------

    public MonsterSpawner(ServiceHub services, GameState state) {
        this.services = services;
        this.state = state;
    }

    // ---- private helpers -------------------------------------------------

    /**
     * Searches for a random collision-free position within {@code area}.
     * Returns the candidate's origin, or null after 100 failed attempts.
     *
     * @param unitBounds          bounds of the candidate area
     * @param previousPosition    if non-null, the candidate area must not
     *                            contain this point
     */
    public static Point findSpawnPoint(GameMap map, MapLayout layout, TileRect area,
                                      Bounds2 unitBounds, Point previousPosition) {
        // A new TileRect per call, so the returned origin is not shared between calls.
        TileRect candidate = new TileRect(unitBounds);
        for (int attempt = 0; attempt < 100; attempt++) {
            // Area sizes must be positive for nextInt.
            int x = area.origin.x + RandomUtils.random.nextInt(area.size.width);
            int y = area.origin.y + RandomUtils.random.nextInt(area.size.height);
            candidate.origin.set(x, y);

            if (!MonsterAi.canStandAt(map, layout, candidate)
                    || previousPosition != null && candidate.contains(previousPosition)) {
                continue;
            }

            return candidate.origin;
        }
        return null;
    }

    // ---- public methods --------------------------------------------------

    /**
     * Tries to create a new battle unit from {@code category} at a free
     * position inside the team's area. Returns false if no free spot was
     * found (after 100 attempts).
     *
     * Also blocked if the category has a key requirement the player hasn't
     * met, or if a time/trigger check fails.
     */
    private boolean trySpawn(GameMap map, MapLayout layout, SpawnArea team, MonsterType category, Point previousPosition) {
        if (category == null) {
            return false;
        }

        // The position search runs before the key, time and trigger checks, so a spot may be found
        // and then discarded.
        Point spawnPoint = findSpawnPoint(map, layout, team.area, category.size, previousPosition);
        if (spawnPoint == null) {
            return false;
        }

        if (category.value > 0
                && state.scene.player.hasFlagValue("keyshuxing", category.value)) {
            return false;
        }

        if (category.keyValue > 0
                && !state.scene.player.hasFlagValue("keyshuxing", category.keyValue)) {
            return false;
        }

        boolean encountered = (category.timeFrom >= 0)
                ? state.scene.player.isTimeMatch(category.timeFrom, category.value)
                : true;
        // As in chase, a trigger id replaces the time check.
        if (category.triggerId >= 0) {
            if (!state.scene.player.canTrigger(category.triggerId, category.value)) {
                return false;
            }
        } else if (!encountered) {
            return false;
        }

        BattleUnit unit = team.createUnit(spawnPoint, category);
        listeners.onEnter(map, unit);
        return true;
    }

  /**
     * Spawns a single new battle unit from {@code team} at a random free
     * position, using the team's category selector.
     */
    private boolean trySpawnAt(GameMap map, MapLayout layout, SpawnArea team, Point previousPosition) {
        return trySpawn(map, layout, team, team.pickType(state), previousPosition);
    }

    /**
     * Continuously spawns units into {@code team} until the cap is reached
     * or no more units can fit inside the zone bounds.
     *
     * @param stationary passed to the team's spawn check
     */
    public void spawnZone(GameMap map, MapLayout layout, SpawnArea team, boolean stationary) {
        // Stops at the first failed spawn or when the team refuses more; the team view is
        // refreshed once afterwards.
        while (team.canSpawn(stationary) && trySpawnAt(map, layout, team, null)) {
            // loop until cap reached or no more free spots
        }
        services.battleManager.resetTeam(team);
    }

    /**
     * Attempts to spawn one unit in each team that still needs units.
     * A spawned unit's area must not contain the player's position.
     */
    public void spawnAll(GameMap map, MapLayout layout) {
        for (SpawnArea team : map.spawnAreas) {
            // At most one unit per team per call.
            if (team.canSpawn(false) && team.needsSpawn()) {
                trySpawnAt(map, layout, team, state.scene.player.position);
            }
        }
    }

    /**
     * Adds {@code unit} to every spawn area of {@code map} and reports it
     * together with its bounds.
     */
    public void placeNpc(GameMap map, BattleUnit unit) {
        for (SpawnArea team : map.spawnAreas) {
            // The same unit object is added to every team.
            team.addUnit(unit);
        }
        listeners.onUse(map, unit, unit.bounds);
    }

    /**
     * Takes a defeated unit out of every spawn area of {@code map} and reports the cell it held.
     */
    public void removeBody(GameMap map, BattleUnit unit) {
        for (SpawnArea team : map.spawnAreas) {
            team.units.remove(unit);
        }
        listeners.onRemove(map, unit.position);
    }

    /**
     * Fills every team of the battle; the spawn check flag is the inverse
     * of the battle's frozen flag.
     */
    public void spawnAllZones(GameMap map, MapLayout layout) {
        // Frozen battles pass false to each team's spawn check.
        boolean allowStationary = !map.frozen;
        for (SpawnArea team : map.spawnAreas) {
            spawnZone(map, layout, team, allowStationary);
        }
    }
}
