package cn.fenvolin.rpg.anheijianxia.battle;

import android.view.KeyEvent;
import android.view.View;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Input of the map view: taps go to the battle, touches and the d-pad walk the hero one cell at a
 * time. A long press starts dragging, which lasts until the finger or key is lifted.
 */
public final class MapInput implements View.OnClickListener, View.OnLongClickListener {

    public boolean dragging = false;
    private final ServiceHub services;
    private final GameState state;

    public MapInput(ServiceHub services, GameState state) {
        this.services = services;
        this.state = state;
    }

    /** A tap on a cell during a battle (the automatic attack taps the focused unit). */
    public void handleTapAt(int x, int y) {
        services.battleController.onTouch(x, y);
    }

    /** Walks the hero one step toward the cell (x, y). */
    public void handleTouch(int x, int y) {
        Point p = state.scene.player.position;
        step(Integer.signum(x - p.x), Integer.signum(y - p.y));
    }

    public void handleTouchUp() {
        dragging = false;
    }

    /** The d-pad walks the hero; other keys are not handled. */
    public boolean handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: step(0, -1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: step(0, 1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: step(-1, 0); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: step(1, 0); return true;
            default: return false;
        }
    }

    public void handleKeyUp() {
        dragging = false;
    }

    @Override
    public void onClick(View v) {
        dragging = false;
    }

    @Override
    public boolean onLongClick(View v) {
        dragging = true;
        return true;
    }

    /**
     * A living unit on the target cell is engaged instead of walked onto. Otherwise the hero moves
     * if the map lets him stand there, the views follow, the cell's encounter fires and nearby
     * monsters may engage him. There is no walking during a battle.
     */
    private void step(int dx, int dy) {
        Scene scene = state.scene;
        if ((dx == 0 && dy == 0) || scene.status.active) return;
        GameMap map = scene.map;
        Point from = new Point(scene.player.position);
        Point to = new Point(from.x + dx, from.y + dy);
        if (to.x < 0 || to.y < 0 || to.x >= map.size.width || to.y >= map.size.height) return;
        BattleUnit unit = map.unitAt(to);
        if (unit != null) {
            if (!unit.isDead()) services.turnController.handleEncounter(unit, to);
            return;
        }
        if (!scene.layout.isWalkable(new TileRect(to, scene.player.size))) return;
        services.turnController.movement.onTileLeft(map, from);
        scene.player.position.setTo(to);
        services.renderHandler.follow(to, from);
        services.turnController.movement.onTileEntered(map, to);
        Encounter encounter = map.encounterAt(to);
        if (encounter != null) services.turnController.handleEvent(encounter, to);
        services.monsterAi.engageNearbyUnit();
    }
}
