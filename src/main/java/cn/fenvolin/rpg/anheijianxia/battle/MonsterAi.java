package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.battle.anim.InputListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;

/**
 * Implements monster AI behaviors - wandering, chasing, pathfinding, and turn
 * simulation.
 */
public final class MonsterAi implements Pathfinder.AreaCheck {

    // ---- fields ----------------------------------------------------------
    /** Notified on movement / encounter state transitions. */
    public final InputListenerDispatcher listeners = new InputListenerDispatcher();
    /**
     * Passes this instance as the AreaCheck, so canStandOn decides which cells the
     * pathfinder treats as standable.
     */
    private final Pathfinder pathfinder = new Pathfinder(150, 150, this);
    private final ServiceHub services;
    private final GameState state;

    // ---- construction ----------------------------------------------------

    public MonsterAi(ServiceHub services, GameState state) {
        this.services = services;
        this.state = state;
    }

    // ---- helpers ---------------------------------------------------------

    private static int sign(int val) {
        // Reduces a distance to a single step direction, e.g. -7 gives -1 and 0 gives 0.
        if (val <= -1) {
            return -1;
        }
        if (val >= 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Clears the unit's target and pushes back its next-move timestamp by
     * its move delay scaled with a random factor.
     */
    private static void settleTurn(BattleUnit unit) {
        // Clearing the target makes the next chase pick a new one.
        unit.target = null;
        // Added on top of any delay chase has already applied this turn.
        unit.nextMoveTime += (long) (moveDelay(unit) * RandomUtils.rollDice(RandomUtils.defaultRoll));
    }

    /** Computes the movement-turn delay from the unit's speed and weight. */
    private static int moveDelay(BattleUnit unit) {
        // Integer arithmetic, e.g. speed 5 and weight 20 give 300; weight must not be 0 or the
        // division throws.
        return unit.getMoveCost() * 1200 / unit.getMaxActionPoints();
    }

    /**
     * Sets the unit's next step toward its target. Protect-spawn units (for a
     * {@code pursuitTarget} inside their team area) and whole-map units first
     * try the pathfinder; otherwise the unit steps straight toward its target,
     * two cells at a time for helpOthers units in cooperative mode.
     */
    private void moveTowards(BattleUnit unit, SpawnArea team, Point pursuitTarget) {
        // Protect-spawn units only try the pathfinder while the pursuit target lies inside their
        // team area.
        if (unit.getNpcType() == MonsterType.NpcType.protectSpawn) {
            if (team.area.contains(pursuitTarget) && isReachable(unit, pursuitTarget)) {
                // When a route exists, the straight step below is skipped.
                return;
            }
        } else if (unit.getNpcType() == MonsterType.NpcType.wholeMap
                && isReachable(unit, pursuitTarget)) {
            return;
        }

        // The straight step aims at unit.target, not pursuitTarget.
        if (state.scene.map.cooperative
                && unit.getNpcType() == MonsterType.NpcType.helpOthers) {
            // Two cells per axis, e.g. position (4,4) and target (9,2) give (6,2).
            unit.area.origin.set(unit.position.x + sign(unit.target.x - unit.position.x) * 2,
                    unit.position.y + sign(unit.target.y - unit.position.y) * 2);
        } else {
            // One cell per axis, e.g. position (4,4) and target (9,2) give (5,3).
            unit.area.origin.set(unit.position.x + sign(unit.target.x - unit.position.x),
                    unit.position.y + sign(unit.target.y - unit.position.y));
        }
    }

    /**
     * Returns {@code true} if {@code area} is walkable on the layout, holds
     * no unit and has no newmap or keyarea encounter at its origin on
     * {@code map}.
     *
     * @param layout the layout to test against, or null to
     *               skip the walkable check
     */
    public static boolean canStandAt(GameMap map, MapLayout layout, TileRect area) {
        // The walkable check is skipped when the layout is null.
        if (layout != null && !layout.isWalkable(area)) {
            return false;
        }

        BattleUnit obstacle = map.unitAt(area);
        if (obstacle != null) {
            return false;
        }

        // Only newmap and keyarea encounters block the origin cell; other types do not.
        Encounter blockEncounter = map.encounterAt(area.origin);
        if (blockEncounter != null
                && blockEncounter.type == Encounter.EncounterType.newmap) {
            return false;
        } else if (blockEncounter != null
                && blockEncounter.type == Encounter.EncounterType.keyarea) {
            return false;
        }

        return true;
    }

    // ---- AI logic methods ------------------------------------------------

    /**
     * Performs a single AI chase step for a unit within 10 cells of the
     * player — advances toward the current pursuit target, picks a new one
     * if needed, and checks for player interception.
     *
     * Unlike {@link #settleTurn(BattleUnit)} this advances the movement timer
     * by the unscaled move delay.
     */
    private void chase(BattleUnit unit, SpawnArea team) {
        // Same key, time and trigger gates as TurnController.handleEncounter.
        if (unit.getCategory().value > 0 && state.scene.player.hasFlagValue("keyshuxing", unit.getCategory().value)) return;
        if (unit.getCategory().keyValue > 0 && !state.scene.player.hasFlagValue("keyshuxing", unit.getCategory().keyValue)) return;
        boolean encountered = (unit.getCategory().timeFrom >= 0)
                ? state.scene.player.isTimeMatch(unit.getCategory().timeFrom, unit.getCategory().value)
                : true;
        if (unit.getCategory().triggerId >= 0) {
            if (!state.scene.player.canTrigger(unit.getCategory().triggerId, unit.getCategory().value)) return;
        } else if (!encountered) {
            return;
        }

        int deltaX = Math.abs(unit.position.x - state.scene.player.position.x);
        int deltaY = Math.abs(unit.position.y - state.scene.player.position.y);
        // Each axis is checked on its own, so the unit must be within a 21 by 21 box around the
        // player.
        if (deltaX > 10 || deltaY > 10) {
            return;
        }

        Scene scene = state.scene;
        GameMap map = scene.map;

        // Every chase step past the gates and range check costs one unscaled move delay, including
        // the one that only picks a target.
        unit.nextMoveTime += moveDelay(unit);

        if (unit.target == null) {
            // Starts from a copy of the position and then changes one random axis inside the team
            // area; the area size must be positive for nextInt.
            unit.target = new Point(unit.position);
            if (state.scene.map.cooperative
                    && unit.getNpcType() == MonsterType.NpcType.helpOthers) {
                // Pursue the player directly on cooperative maps
                unit.target = state.scene.player.position;
            } else {
                if (RandomUtils.random.nextBoolean()) {
                    unit.target.x = team.area.origin.x
                            + RandomUtils.random.nextInt(team.area.size.width);
                } else {
                    unit.target.y = team.area.origin.y
                            + RandomUtils.random.nextInt(team.area.size.height);
                }
            }
        } else if (unit.position.sameAs(unit.target)) {
            settleTurn(unit);
        } else {
            moveTowards(unit, team, state.scene.player.position);

            // This clears the target, but the step below still completes.
            if (!state.scene.map.cooperative
                    && unit.getNpcType() == MonsterType.NpcType.helpOthers) {
                // Non-cooperative maps: helpOthers NPCs finish their turn
                settleTurn(unit);
            }

            // On contact, non-blocking units just end their turn; blocking units record the
            // encounter and do not move.
            if (unit.isInRange(state.scene.player.position)) {
                if (!unit.isAggressive()) {
                    settleTurn(unit);
                    return;
                }
                listeners.recordStep(unit);
                services.battleController.commitFighter(unit);
                return;
            }

            // A step onto another unit, a cell the map rejects or a newmap or keyarea encounter
            // ends the turn in place.
            if (!canStandAt(map, scene.layout, unit.area)) {
                settleTurn(unit);
                return;
            }

            moveNpc(unit, map);
        }
    }

    /**
     * Checks every blocking unit in range of the player. The first one that
     * passes its key, time and trigger checks and the chance roll has its
     * encounter recorded.
     */
    public void engageNearbyUnit() {
        for (SpawnArea team : state.scene.map.spawnAreas) {
            for (BattleUnit unit : team.units) {
                if (!unit.isAggressive() || !unit.isInRange(state.scene.player)) {
                    continue;
                }

                // A failed key check skips this unit only.
                if (unit.getCategory().value > 0 && state.scene.player.hasFlagValue("keyshuxing", unit.getCategory().value)) continue;
                if (unit.getCategory().keyValue > 0 && !state.scene.player.hasFlagValue("keyshuxing", unit.getCategory().keyValue)) continue;
                boolean encountered = (unit.getCategory().timeFrom >= 0)
                        ? state.scene.player.isTimeMatch(unit.getCategory().timeFrom, unit.getCategory().value)
                        : true;
                // A trigger result overrides the time result.
                if (unit.getCategory().triggerId >= 0) {
                    encountered = state.scene.player.canTrigger(unit.getCategory().triggerId, unit.getCategory().value);
                }
                // Only the first unit that passes is recorded; the method then returns.
                if (!encountered || unit == null || !RandomUtils.chancePercent(100)) continue;

                listeners.recordStep(unit);
                services.battleController.commitFighter(unit);
                return;
            }
        }
    }

    /**
     * Checks whether the pathfinder can find a route for {@code unit} to
     * reach {@code destination} without crossing cells it cannot walk on or other units.
     */
    public boolean isReachable(BattleUnit unit, Point destination) {
        return pathfinder.canReach(unit.bounds, destination, unit.area);
    }

    /**
     * Runs one chase step for the unit.
     */
    public void tryChase(BattleUnit unit, SpawnArea team) {
        chase(unit, team);
    }

    /**
     * Moves the unit to the step chosen in its area and reports the move
     * together with its previous bounds.
     */
    public void moveNpc(BattleUnit unit, GameMap map) {
        // Position is copied before being overwritten, so recordMove gets the old bounds; the size
        // object is shared, not copied.
        TileRect previousArea = new TileRect(new Point(unit.position),
                unit.bounds.size);
        unit.position.setTo(unit.area.origin);
        listeners.recordMove(map, unit, previousArea);
    }

    @Override
    public boolean canStandOn(TileRect area) {
        return canStandAt(state.scene.map, state.scene.layout, area);
    }

    /**
     * Runs a chase step for every unit whose next move time has come.
     */
    public void chaseDueUnits() {
        // nextMoveTime is compared against wall-clock milliseconds.
        long currentTime = System.currentTimeMillis();
        for (SpawnArea team : state.scene.map.spawnAreas) {
            for (BattleUnit unit : team.units) {
                if (unit.nextMoveTime <= currentTime) {
                    chase(unit, team);
                }
            }
        }
    }
}
