package cn.fenvolin.rpg.anheijianxia.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.loader.sprite.SpriteRenderer;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tile graphics of the Android views: the registered sprite sheets, the tiles cut from them,
 * and the sizes the map view draws them at.
 */
public final class TileManager {
	/** Surface pixels per map cell; 32 while the data loads (the unit of the registered frames). */
	public int tileSize = 32;
	/** Canvas pixels per map cell, before scale. */
	public int pixelsPerCell = 32;
	public float scale = 1f;
	public final TileCache tileCache = new TileCache();
	public SpriteRenderer spriteRenderer;

	/** Fits the sizes to the screen density and makes the loaded tiles drawable. */
	public void initialize(Resources resources) {
		scale = resources.getDisplayMetrics().density;
		tileSize = Math.round(pixelsPerCell * scale);
		tileCache.setResources(resources);
		spriteRenderer = new SpriteRenderer(this);
	}

	/** Puts the item's icon left of the title. */
	public void applyStyle(Resources resources, TextView view, Item item) {
		setIcon(resources, view, item.iconSpec);
	}

	/** Puts the unit's portrait left of the title. */
	public void styleTitle(Resources resources, TextView view, BattleUnit unit) {
		setIcon(resources, view, unit.getCategory().iconSpec);
	}

	private void setIcon(Resources resources, TextView view, String iconSpec) {
		Bitmap icon = tileCache.getBitmap(tileCache.tileId(iconSpec));
		if (icon == null) return;
		BitmapDrawable d = new BitmapDrawable(resources, icon);
		view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}

	/** Forgets every sheet and tile; the next load registers them again. */
	public void reset() {
		tileCache.clear();
	}

	/**
	 * Sheets by drawable id and name, and the tiles cut from them. A tile id holds the sheet's
	 * drawable entry and the tile index ((index + 1) &lt;&lt; 16 | entry), so it is never 0 (an empty
	 * map cell) and the same tile always gets the same id.
	 */
	public static final class TileCache {
		private final Map<String, Integer> sheetByName = new HashMap<String, Integer>();
		/** Drawable id to {grid, frame size}. */
		private final SparseArray<Bounds2[]> sheets = new SparseArray<Bounds2[]>();
		private final List<String> sheetNames = new ArrayList<String>();
		private final SparseArray<Bitmap> tiles = new SparseArray<Bitmap>();
		private final List<Integer> queued = new ArrayList<Integer>();
		private int drawablePrefix;
		/** The sheet decoded last, kept while its tiles are cut one after another. */
		private int lastSheetId;
		private Bitmap lastSheet;
		private Resources resources;

		public static int tileId(int drawableId, int index) {
			return ((index + 1) << 16) | (drawableId & 0xFFFF);
		}

		public synchronized void register(int drawableId, String name, Bounds2 grid, Bounds2 frame) {
			drawablePrefix = drawableId & 0xFFFF0000;
			sheets.put(drawableId, new Bounds2[] {grid, frame});
			sheetByName.put(name, drawableId);
			sheetNames.add(name);
		}

		public synchronized List<String> getSheetNames() {
			return new ArrayList<String>(sheetNames);
		}

		/** The drawable id registered under the name, or 0. */
		public synchronized int getSheet(String name) {
			Integer id = sheetByName.get(name);
			return id != null ? id : 0;
		}

		/** Tiles in the sheet's grid. */
		public synchronized int getTileCount(int drawableId) {
			Bounds2[] s = sheets.get(drawableId);
			return s == null ? 0 : s[0].width * s[0].height;
		}

		/** The tile id of "sheet:index" (index 0 when left out), or 0 for an unknown sheet. */
		public int tileId(String iconSpec) {
			if (iconSpec == null) return 0;
			int colon = iconSpec.indexOf(':');
			String name = colon < 0 ? iconSpec : iconSpec.substring(0, colon);
			int index = colon < 0 ? 0 : Integer.parseInt(iconSpec.substring(colon + 1).trim());
			int id = getSheet(name);
			return id == 0 ? 0 : tileId(id, index);
		}

		/** Cuts the tiles now, or when the resources are known. */
		public synchronized void load(Collection<Integer> tileIds) {
			if (resources == null) {
				queued.addAll(tileIds);
				return;
			}
			for (Integer id : tileIds) getBitmap(id);
		}

		synchronized void setResources(Resources res) {
			resources = res;
			List<Integer> waiting = new ArrayList<Integer>(queued);
			queued.clear();
			load(waiting);
		}

		/** The tile's bitmap, cut from its sheet on first use; null for an unknown tile. */
		public synchronized Bitmap getBitmap(int tileId) {
			if (tileId == 0) return null;
			Bitmap b = tiles.get(tileId);
			if (b != null || resources == null) return b;
			int drawableId = drawablePrefix | (tileId & 0xFFFF);
			int index = (tileId >>> 16) - 1;
			Bounds2[] s = sheets.get(drawableId);
			if (s == null || index >= s[0].width * s[0].height) return null;
			if (drawableId != lastSheetId) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inScaled = false;
				lastSheet = BitmapFactory.decodeResource(resources, drawableId, o);
				lastSheetId = drawableId;
			}
			Bitmap sheet = lastSheet;
			if (sheet == null) return null;
			int w = sheet.getWidth() / s[0].width;
			int h = sheet.getHeight() / s[0].height;
			if (w <= 0 || h <= 0) return null;
			b = Bitmap.createBitmap(sheet, (index % s[0].width) * w, (index / s[0].width) * h, w, h);
			if (w != s[1].width || h != s[1].height) {
				b = Bitmap.createScaledBitmap(b, s[1].width, s[1].height, true);
			}
			tiles.put(tileId, b);
			return b;
		}

		synchronized void clear() {
			sheetByName.clear();
			sheets.clear();
			sheetNames.clear();
			tiles.clear();
			queued.clear();
			lastSheetId = 0;
			lastSheet = null;
		}
	}
}
