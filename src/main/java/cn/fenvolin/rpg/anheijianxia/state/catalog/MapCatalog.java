package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The maps of the world (GameState.maps) and the world-map segment each map is drawn in.
 */
public final class MapCatalog {
	private final List<GameMap> maps = new ArrayList<GameMap>();
	/** Map id to the name of its world-map segment (WorldMapParser). */
	public final Map<String, String> worldSegments = new HashMap<String, String>();
	/** Set when a map's layout changed, so the world map has to be brought up to date. */
	public boolean pendingRefresh;

	public void setMaps(List<GameMap> maps) {
		this.maps.clear();
		this.maps.addAll(maps);
	}

	public List<GameMap> getMaps() {
		return maps;
	}

	/** The map with this id, or null. */
	public GameMap find(String id) {
		for (GameMap b : maps) {
			if (b.id.equals(id)) return b;
		}
		return null;
	}

	/** Brings the world map in line with the maps: segments of maps no longer known are dropped. */
	public void refresh() {
		if (!pendingRefresh) return;
		Iterator<String> it = worldSegments.keySet().iterator();
		while (it.hasNext()) {
			if (find(it.next()) == null) it.remove();
		}
		pendingRefresh = false;
	}
}
