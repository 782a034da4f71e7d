/*
 * Runs the player's encounters with units and map events and keeps the world refreshed. An
 * encounter first passes the same key, time and trigger gating used by the spawner and monster AI,
 * then either starts a fight or names the unit; map events show signs, switch maps, rest, or run
 * keyarea scripts. Area changes are applied once the player holds their flag. The refresh methods
 * share one pattern: reset player stats to varying degrees, tick every map, refill the current
 * map's spawn zones, then refresh the event handler.
 */
package cn.fenvolin.rpg.anheijianxia.battle;

import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.battle.anim.CardListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.battle.anim.UnitListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.AreaChange;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * Central coordinator for encounters, map events and view refreshes of the current scene.
 */
public final class TurnController {

    /**
     * Receives the current map and layout after showResult has presented a result.
     */
    public final UnitListenerDispatcher  movement = new UnitListenerDispatcher();
    /**
     * Receives encounter UI events: selection, naming, shown and hidden events, focus, clearing
     * and level changes.
     */
    public final CardListenerDispatcher actions = new CardListenerDispatcher();

    private final ServiceHub services;

    private final GameState state;

    public TurnController(ServiceHub services, GameState state) {
        this.services = services;
        this.state = state;
    }

    /**
     * Applies every area change not yet applied whose flag the player holds, and reports whether
     * any was applied.
     */
    private boolean refreshChanges(GameMap map, MapLayout layout) {
        // Already-applied changes are skipped, so only newly available ones count towards the
        // returned flag.
        boolean changed = false;
        if (layout.changes != null) {
            for (AreaChange change : layout.changes) {
                if (!change.applied && isAvailable(change)) {
                    layout.applyChange(change);
                    changed = true;
                }
            }
        }
        // Recomputed even when nothing was applied, so hasChanges always matches the list
        // afterwards.
        map.hasChanges = layout.hasActive();
        return changed;
    }

    /**
     * Resting with a penalty: resets the battle, lowers pointSeed, moves experience into gold,
     * then refreshes everything and reports the amount.
     */
    public void restAndHeal() {
        services.battleController.resetBattle(false);

        PlayerState player = state.scene.player;
        // Only a pair whose key equals pointSeed plus "mo" is lowered; the key is rewritten so the
        // pair stays matched, e.g. 250/"250mo" becomes 150/"150mo", and 60/"60mo" becomes 0/"0mo".
        if ((player.pointSeed + "mo").equals(player.pointSeedKey)) {
            player.pointSeed -= 100;
            if (player.pointSeed <= 0) player.pointSeed = 0;
            player.pointSeedKey = player.pointSeed + "mo";
        }

        // 15 percent with integer division, e.g. progress 1000 gives 150 and progress 6 gives 0; a
        // negative result is clamped so experience is never raised here.
        int threat = player.getProgressMin() * 15 / 100;
        if (threat < 0) threat = 0;
        services.battleManager.addExperience(-threat);
        state.scene.player.inventory.addGold(threat);

        services.renderHandler.redraw();
        refreshAll();
        actions.onLevelChanged(threat);
    }

    /**
     * Nothing is presented unless an area change was applied; pendingRefresh is still set when
     * allowUpdate is false.
     */
    public void showResult(Resources res, boolean allowUpdate) {
        Scene scene = state.scene;
        // Nothing else happens unless an area change was actually applied.
        if (!refreshChanges(scene.map, scene.layout)) return;

        // Mark shop data dirty
        state.maps.pendingRefresh = true;

        if (!allowUpdate) return;

        ResultPresenter.show(state, res);

        // Re-read after the presenter runs, so the movement listeners get whatever scene state
        // holds at that point.
        scene = state.scene;
        movement.updateMovement(scene.map, scene.layout);
    }

    /**
     * Blocked when category value is positive and hasFlagValue on keyshuxing succeeds for it, or
     * when keyValue is positive and that check fails; then either the trigger or the time check
     * decides.
     */
    public void handleEncounter(BattleUnit unit, Point position) {
        if (unit.getCategory().value > 0 && state.scene.player.hasFlagValue("keyshuxing", unit.getCategory().value)) return;
        if (unit.getCategory().keyValue > 0 && !state.scene.player.hasFlagValue("keyshuxing", unit.getCategory().keyValue)) return;
        boolean encountered = (unit.getCategory().timeFrom >= 0)
                ? state.scene.player.isTimeMatch(unit.getCategory().timeFrom, unit.getCategory().value)
                : true;
        // A trigger id of zero or more replaces the time check entirely, so a failed time match
        // only blocks categories without a trigger.
        if (unit.getCategory().triggerId >= 0) {
            if (!state.scene.player.canTrigger(unit.getCategory().triggerId, unit.getCategory().value)) return;
        } else if (!encountered) {
            return;
        }

        // Aggressive units are placed as fighters; with autoBattle the choice goes to the
        // listeners, otherwise a battle starts at once. Other units are only named.
        if (unit.isAggressive()) {
            services.battleController.placeFighter(unit, position);
            if (services.settings.autoBattle) {
                actions.onSelected(unit);
            } else {
                services.battleController.startBattle(1);
            }
        } else {
            actions.onNamed(unit, unit.getName());
        }
    }

    /**
     * Encounter types not matched below are ignored.
     */
    public void handleEvent(Encounter encounter, Point position) {
        switch (encounter.type) {
            case sign:
                if (encounter.text != null && encounter.text.length() > 0) {
                    actions.onShown(encounter);
                }
                break;
            case newmap:
                if (encounter.mapName == null || encounter.spawnName == null) return;
                // The player's offset inside the encounter area is carried over, e.g. position
                // (12,7) in an area at (10,5) passes (2,2).
                int offsetX = position.x - encounter.area.origin.x;
                int offsetY = position.y - encounter.area.origin.y;
                services.renderHandler.moveToMap(
                    Encounter.EncounterType.newmap, encounter.mapName, encounter.spawnName, offsetX, offsetY);
                break;
            case rest:
                dispatchEvent(encounter);
                break;
            case keyarea:
                tryScript(encounter);
                break;
        }
    }

    public void moveToMap(String mapName) {
        // No encounter type and no spawn area, so the player keeps his cell.
        services.renderHandler.moveToMap(null, mapName, null, 0, 0);
    }

    /**
     * The script runs only if its check passes; otherwise listeners are told to hide the encounter
     * and false is returned.
     */
    public boolean tryScript(Encounter encounter) {
        if (ScriptRunner.check(state, encounter.script)) {
            ScriptRunner.execute(state, encounter.script);
            return true;
        } else {
            actions.onHidden(encounter);
            return false;
        }
    }

    public boolean isAvailable(AreaChange change) {
        return state.scene.player.hasFlag(change.flag);
    }

    /**
     * Same reset and refresh as restAndHeal, without the pointSeed, experience and gold changes or
     * the listener report.
     */
    public void rest() {
        services.battleController.resetBattle(false);

        PlayerState player = state.scene.player;
        services.renderHandler.redraw();
        refreshAll();
    }

    /**
     * Refreshes first, then records the current map id and the encounter text as the player's
     * location and activity.
     */
    public void runScript(Encounter encounter) {
        refreshAll();
        Scene scene = state.scene;
        scene.player.setLocationAndActivity(scene.map.id, encounter.text);
        actions.onClear();
    }

    /**
     * Temporary effects are removed before stats are recalculated and health and action points
     * refilled; the partner gets only health and action points, and magic points are refilled for
     * the player alone.
     */
    public void refreshAll() {
        PlayerState player = state.scene.player;
        services.battleManager.removeTemporaryEffects(player);
        services.battleManager.recalculatePlayerStats(player);
        services.battleManager.refillHealth(player);
        services.battleManager.refillActionPoints(player);
        if (state.scene.partner != null) {
            services.battleManager.refillHealth(state.scene.partner);
            services.battleManager.refillActionPoints(state.scene.partner);
        }
        services.battleManager.refillMagicPoints(player);
        // Unlike tickBackgroundBattles, no battle is skipped here.
        for (GameMap map : state.maps.getMaps()) {
            map.tick();
        }
        services.monsterSpawner.spawnAllZones(state.scene.map, state.scene.layout);
        services.eventHandler.refresh();
    }

    /**
     * With instantEncounter set, the encounter goes to the listeners instead of running its script
     * here.
     */
    public void dispatchEvent(Encounter encounter) {
        if (services.settings.instantEncounter) {
            actions.onFocused(encounter);
        } else {
            runScript(encounter);
        }
    }

    /**
     * Lightest refresh: no stat recalculation and no refills, only effect removal, map ticks,
     * spawning and the event refresh.
     */
    public void refreshLite() {
        PlayerState player = state.scene.player;
        services.battleManager.removeTemporaryEffects(player);
        for (GameMap map : state.maps.getMaps()) {
            map.tick();
        }
        services.monsterSpawner.spawnAllZones(state.scene.map, state.scene.layout);
        services.eventHandler.refresh();
    }

    /**
     * Same as refreshAll except magic points are not refilled.
     */
    public void refreshAfterMove() {
        PlayerState player = state.scene.player;
        services.battleManager.removeTemporaryEffects(player);
        services.battleManager.recalculatePlayerStats(player);
        services.battleManager.refillHealth(player);
        services.battleManager.refillActionPoints(player);
        if (state.scene.partner != null) {
            services.battleManager.refillHealth(state.scene.partner);
            services.battleManager.refillActionPoints(state.scene.partner);
        }
        for (GameMap map : state.maps.getMaps()) {
            map.tick();
        }
        services.monsterSpawner.spawnAllZones(state.scene.map, state.scene.layout);
        services.eventHandler.refresh();
    }

    /**
     * Same steps in the same order as refreshAll.
     */
    public void refreshFull() {
        PlayerState player = state.scene.player;
        services.battleManager.removeTemporaryEffects(player);
        services.battleManager.recalculatePlayerStats(player);
        services.battleManager.refillHealth(player);
        services.battleManager.refillActionPoints(player);
        if (state.scene.partner != null) {
            services.battleManager.refillHealth(state.scene.partner);
            services.battleManager.refillActionPoints(state.scene.partner);
        }
        services.battleManager.refillMagicPoints(player);
        for (GameMap map : state.maps.getMaps()) {
            map.tick();
        }
        services.monsterSpawner.spawnAllZones(state.scene.map, state.scene.layout);
        services.eventHandler.refresh();
    }

    /**
     * Ticks only maps other than the current one that are neither over nor frozen, and spawns
     * nothing.
     */
    public void tickBackgroundBattles() {
        for (GameMap map : state.maps.getMaps()) {
            if (map == state.scene.map) continue;
            if (map.isOver()) continue;
            if (map.frozen) continue;
            map.tick();
        }
    }
}
