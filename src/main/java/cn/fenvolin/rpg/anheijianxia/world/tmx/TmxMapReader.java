/*
 * Parses TMX xml in a single pull-parser pass, keeping the latest tileset first gid, the layer
 * name and the current object's fields as it goes. Each read call builds one GameMap with its tile
 * layers, a walkable grid, encounters, spawn areas, area changes and chests. Chests are remembered
 * with their drop list names, because those lists are filled later. Call read for every map, then
 * transformMaps once: it clears the pending chests, so a second call fills none.
 */
package cn.fenvolin.rpg.anheijianxia.world.tmx;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.loader.TileManager;
import cn.fenvolin.rpg.anheijianxia.model.flag.Flag;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.map.TileMap;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.AreaChange;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.state.catalog.DropListCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner;
import cn.fenvolin.rpg.anheijianxia.state.catalog.MonsterCatalog;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the maps (TMX, orthogonal, in res/xml) into Battles. Tile layers "ground", "objects",
 * "above" are drawn; in a "walkable" layer any tile blocks its cell. Objects (in pixels) by type:
 * "mapchange" (properties map, place: the name of the mapchange object of that map the hero
 * arrives on), "sign" (text), "rest", "key" (text, script), "container" (droplist, locked), "buff" (flag,
 * value, walkable), "spawn" (monsters: ids separated by ',', quantity, unique).
 */
public final class TmxMapReader {
	private final List<GameMap> maps = new ArrayList<GameMap>();
	/** Chests waiting for their drop list. */
	private final Map<LootBag, String> chestDrops = new LinkedHashMap<LootBag, String>();

	/** Reads the map in the xml resource; name becomes the map id. */
	public void read(Resources resources, int resourceId, String name) {
		XmlResourceParser xml = resources.getXml(resourceId);
		String pkg = resources.getResourcePackageName(resourceId);
		try {
			int width = 0, height = 0, tileW = 32, tileH = 32;
			// Maps each tileset's first gid to its drawable id; the entry is filled when that
			// tileset's image tag is reached.
			Map<Integer, Integer> sheetByGid = new HashMap<Integer, Integer>();
			int firstGid = 0;
			Map<String, TileMap> layers = new HashMap<String, TileMap>();
			String layer = null;
			List<Encounter> encounters = new ArrayList<Encounter>();
			List<SpawnArea> teams = new ArrayList<SpawnArea>();
			List<AreaChange> buffs = new ArrayList<AreaChange>();
			Map<LootBag, String> chests = new LinkedHashMap<LootBag, String>();
			String type = null, objName = null;
			TileRect area = null;
			Map<String, String> props = new HashMap<String, String>();
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				String tag = xml.getName();
				if (e == XmlPullParser.START_TAG) {
					if ("map".equals(tag)) {
						width = number(xml, "width", 0);
						height = number(xml, "height", 0);
						tileW = number(xml, "tilewidth", 32);
						tileH = number(xml, "tileheight", 32);
					} else if ("tileset".equals(tag)) {
						firstGid = number(xml, "firstgid", 1);
					} else if ("image".equals(tag)) {
						String source = xml.getAttributeValue(null, "source");
						// The drawable name is the file name without folders or extension, so
						// a/b/tiles_1.png becomes tiles_1. getIdentifier yields 0 when no such
						// drawable exists.
						String base = source.substring(source.lastIndexOf('/') + 1);
						if (base.indexOf('.') >= 0) base = base.substring(0, base.indexOf('.'));
						sheetByGid.put(firstGid, resources.getIdentifier(base, "drawable", pkg));
					} else if ("layer".equals(tag)) {
						layer = xml.getAttributeValue(null, "name").toLowerCase();
					} else if ("data".equals(tag) && layer != null) {
						// Only data inside a layer becomes tiles, and this relies on the map's
						// width and height having been read first.
						layers.put(layer, tiles(xml.nextText(), width, height, sheetByGid));
					} else if ("object".equals(tag)) {
						type = xml.getAttributeValue(null, "type");
						objName = xml.getAttributeValue(null, "name");
						// Pixel values are divided by the tile size and truncated: x 100 with
						// 32-pixel tiles gives column 3, and a width under one tile still gives
						// one cell.
						int x = number(xml, "x", 0) / tileW;
						int y = number(xml, "y", 0) / tileH;
						int w = Math.max(1, number(xml, "width", 0) / tileW);
						int h = Math.max(1, number(xml, "height", 0) / tileH);
						area = new TileRect(new Point(x, y), new Bounds2(w, h));
						// props is reused, so clearing it here keeps properties of the map, of a
						// layer or of the previous object out of this one.
						props.clear();
					} else if ("property".equals(tag)) {
						props.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
					}
				} else if (e == XmlPullParser.END_TAG && "object".equals(tag) && type != null) {
					// Objects without a type attribute keep type null and are skipped.
					addObject(type, objName, area, props, encounters, teams, buffs, chests);
					type = null;
				} else if (e == XmlPullParser.END_TAG && "layer".equals(tag)) {
					layer = null;
				}
			}
			boolean[][] walkable = new boolean[width][height];
			TileMap blocked = layers.get("walkable");
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					// A cell is walkable when there is no walkable layer or its tile there is 0. A
					// walkable-layer tile whose gid found no drawable stays 0 and so does not
					// block.
					walkable[x][y] = blocked == null || blocked.tiles[x][y] == 0;
				}
			}
			// A missing drawn layer becomes an empty map of the same size, so MapLayout always
			// gets all three.
			MapLayout layout = new MapLayout(new MapLayout.Layers(layer(layers, "ground", width, height),
					layer(layers, "objects", width, height), layer(layers, "above", width, height)), walkable);
			layout.changes.addAll(buffs);
			GameMap map = new GameMap(name, new Bounds2(width, height), layout);
			map.hasChanges = !buffs.isEmpty();
			map.encounters.addAll(encounters);
			map.spawnAreas.addAll(teams);
			map.chests.addAll(chests.keySet());
			// Chests join the pending drop lists only after the map is built, so a map that fails
			// to parse leaves none behind.
			chestDrops.putAll(chests);
			maps.add(map);
		} catch (XmlPullParserException e) {
			// Parse and IO errors are logged and the map is not added. Other exceptions, such as
			// NumberFormatException from a bad number, pass out of read. finally closes the parser
			// in every case.
			AppLog.log("ERROR: map " + name + ": " + e);
		} catch (IOException e) {
			AppLog.log("ERROR: map " + name + ": " + e);
		} finally {
			xml.close();
		}
	}

	/**
	 * The maps read so far, with the monster ids of each spawn area checked against the monster
	 * types and the chests filled from their drop lists.
	 */
	public List<GameMap> transformMaps(MonsterCatalog monsterTypes, DropListCatalog dropLists) {
		for (GameMap map : maps) {
			for (SpawnArea team : map.spawnAreas) {
				Iterator<String> it = team.monsterIds.iterator();
				while (it.hasNext()) {
					String id = it.next();
					// Unknown ids are removed in place through the iterator, so spawn areas keep
					// only known monsters.
					if (monsterTypes.find(id) == null) {
						AppLog.log("ERROR: map " + map.id + ": unknown monster " + id);
						it.remove();
					}
				}
			}
		}
		for (Map.Entry<LootBag, String> chest : chestDrops.entrySet()) {
			ActionRunner drops = dropLists.get(chest.getValue());
			// A chest whose drop list is not found stays as it was built.
			if (drops != null) drops.apply(chest.getKey(), null);
		}
		chestDrops.clear();
		return maps;
	}

	private static void addObject(String type, String name, TileRect area, Map<String, String> p,
			List<Encounter> encounters, List<SpawnArea> teams, List<AreaChange> buffs, Map<LootBag, String> chests) {
		if ("mapchange".equals(type)) {
			// mapchange passes the object name along with map and place; sign and key pass the
			// text property; rest passes the object name. Every kind passes the script property.
			encounters.add(new Encounter(Encounter.EncounterType.newmap, area, name, p.get("map"), p.get("place"), p.get("script")));
		} else if ("sign".equals(type)) {
			encounters.add(new Encounter(Encounter.EncounterType.sign, area, p.get("text"), null, null, p.get("script")));
		} else if ("rest".equals(type)) {
			encounters.add(new Encounter(Encounter.EncounterType.rest, area, name, null, null, p.get("script")));
		} else if ("key".equals(type)) {
			encounters.add(new Encounter(Encounter.EncounterType.keyarea, area, p.get("text"), null, null, p.get("script")));
		} else if ("container".equals(type)) {
			// A chest sits at the top-left cell of the object's area and is locked only when
			// locked is exactly true.
			chests.put(new LootBag(area.origin, "true".equals(p.get("locked"))), p.get("droplist"));
		} else if ("buff".equals(type)) {
			// value must parse as an integer, or parseInt throws. The area is walkable unless
			// walkable is exactly false.
			buffs.add(new AreaChange(new Flag(p.get("flag"), Integer.parseInt(p.get("value"))), area, !"false".equals(p.get("walkable"))));
		} else if ("spawn".equals(type)) {
			String ids = p.get("monsters");
			// A missing monsters property gives an empty list. The list is a new ArrayList so that
			// transformMaps can remove from it, and spaces around commas stay part of an id.
			// quantity defaults to 1.
			List<String> monsterIds = new ArrayList<String>(ids == null ? new ArrayList<String>() : Arrays.asList(ids.split(",")));
			int quantity = p.get("quantity") == null ? 1 : Integer.parseInt(p.get("quantity"));
			teams.add(new SpawnArea(name, area, monsterIds, quantity, "true".equals(p.get("unique"))));
		}
	}

	/** CSV gids, row by row, into tile ids by [x][y]; gid 0 stays empty. */
	private static TileMap tiles(String csv, int width, int height, Map<Integer, Integer> sheetByGid) {
		TileMap map = new TileMap(width, height);
		String[] cells = csv.trim().split("\\s*,\\s*");
		for (int i = 0; i < cells.length && i < width * height; i++) {
			int gid = Integer.parseInt(cells[i].trim());
			if (gid == 0) continue;
			int first = 0;
			// Picks the largest first gid not above this gid, which is the tileset holding it.
			// With tilesets at 1 and 65, gid 70 belongs to 65 and is tile 5 of that sheet. No
			// match leaves first at 0, and then the cell stays empty.
			for (Integer f : sheetByGid.keySet()) {
				if (f <= gid && f > first) first = f;
			}
			Integer sheet = sheetByGid.get(first);
			if (sheet == null || sheet == 0) continue;
			// Cells run row by row: with width 20, cell 45 lands at x 5, y 2.
			map.tiles[i % width][i / width] = TileManager.TileCache.tileId(sheet, gid - first);
		}
		return map;
	}

	/** An attribute as a number (TMX writes pixel positions as decimals); def when absent. */
	private static int number(XmlResourceParser xml, String name, int def) {
		String v = xml.getAttributeValue(null, name);
		return v == null ? def : (int) Float.parseFloat(v);
	}

	private static TileMap layer(Map<String, TileMap> layers, String name, int width, int height) {
		TileMap m = layers.get(name);
		return m != null ? m : new TileMap(width, height);
	}
}
