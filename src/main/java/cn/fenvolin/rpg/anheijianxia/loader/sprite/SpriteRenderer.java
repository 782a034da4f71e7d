package cn.fenvolin.rpg.anheijianxia.loader.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import cn.fenvolin.rpg.anheijianxia.loader.TileManager;

/**
 * Draws the tiles of the tile cache onto the map view's canvas. MainView also locks on it while
 * it draws, so the tiles are not swapped in the middle of a frame.
 */
public final class SpriteRenderer {
	private final TileManager tiles;

	public SpriteRenderer(TileManager tiles) {
		this.tiles = tiles;
	}

	/** Draws the tile with its top left corner at (x, y); an unknown tile draws nothing. */
	public void drawSprite(Canvas canvas, int sprite, int x, int y, Paint paint) {
		Bitmap b = tiles.tileCache.getBitmap(sprite);
		if (b == null) return;
		canvas.drawBitmap(b, x, y, paint);
	}
}
