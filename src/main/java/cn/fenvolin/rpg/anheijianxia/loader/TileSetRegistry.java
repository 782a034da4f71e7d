package cn.fenvolin.rpg.anheijianxia.loader;

import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Registers the sprite sheets with their grids and collects the tiles the data needs; the
 * collected tiles are cut into the tile cache by loadPreparedTiles.
 */
public final class TileSetRegistry {
	private final TileManager.TileCache cache;
	private final Set<Integer> prepared = new LinkedHashSet<Integer>();

	public TileSetRegistry(TileManager.TileCache cache) {
		this.cache = cache;
	}

	/** grid is the sheet's columns by rows, frameSize the pixel size a tile is drawn at. */
	public void registerTileset(int drawableId, String name, Bounds2 grid, Bounds2 frameSize) {
		cache.register(drawableId, name, grid, frameSize);
	}

	public int prepareTile(int drawableId, int index) {
		int id = TileManager.TileCache.tileId(drawableId, index);
		prepared.add(id);
		return id;
	}

	/** "sheet:index" as written in the data; 0 for an unknown sheet. */
	public int prepareTile(String iconSpec) {
		int id = cache.tileId(iconSpec);
		if (id != 0) prepared.add(id);
		return id;
	}

	public void loadPreparedTiles() {
		cache.load(prepared);
		prepared.clear();
	}

	/** Prepares every tile of the map sheets, the ones registered with a file name ("x.png"). */
	public void prepareMapTiles() {
		for (String name : cache.getSheetNames()) {
			if (name.indexOf('.') < 0) continue;
			int drawableId = cache.getSheet(name);
			int n = cache.getTileCount(drawableId);
			for (int i = 0; i < n; i++) {
				prepareTile(drawableId, i);
			}
		}
	}
}
