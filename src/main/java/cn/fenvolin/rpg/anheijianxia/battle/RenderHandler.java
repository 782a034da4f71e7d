package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.battle.anim.TileListenerDispatcher;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

/**
 * Puts the player on a map and tells the TileListeners: onPlace when he enters a map, onSwap when
 * the view must show him again or follow his step.
 */
public final class RenderHandler {

    public final TileListenerDispatcher listeners = new TileListenerDispatcher();
    private final ServiceHub services;
    private final GameState state;
    /** While false (game paused, or a battle holds the view) the view does not follow steps. */
    private boolean active = true;

    public RenderHandler(ServiceHub services, GameState state) {
        this.services = services;
        this.state = state;
    }

    public void pause() {
        active = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The views centre on the player again and redraw. */
    public void redraw() {
        Point p = state.scene.player.position;
        listeners.onSwap(p, p);
    }

    /** The view follows the player's step from one cell to the next. */
    public void follow(Point to, Point from) {
        if (active) listeners.onSwap(to, from);
    }

    /**
     * Moves the player to the map called mapName. With a spawnName he stands in that spawn area of
     * the new map, offset by (dx, dy); without one he keeps his cell. An unknown map is ignored.
     * The new map's zones are filled before the views are told.
     */
    public void moveToMap(Encounter.EncounterType type, String mapName, String spawnName, int dx, int dy) {
        Scene scene = state.scene;
        GameMap target = state.maps.find(mapName);
        if (target == null) return;
        for (SpawnArea spawn : target.spawnAreas) {
            if (spawn.id.equals(spawnName)) {
                scene.player.position.set(spawn.area.origin.x + dx, spawn.area.origin.y + dy);
            }
        }
        for (Encounter arrival : target.encounters) {
            // the map reader keeps a mapchange object's name (the place others arrive on) as its text
            if (arrival.type == Encounter.EncounterType.newmap && spawnName != null && spawnName.equals(arrival.text)) {
                scene.player.position.set(arrival.area.origin.x + dx, arrival.area.origin.y + dy);
            }
        }
        scene.enterMap(target);
        services.turnController.refreshLite();
        active = true;
        listeners.onPlace(target, scene.player.position);
    }
}
