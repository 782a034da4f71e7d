package cn.fenvolin.rpg.anheijianxia;

import cn.fenvolin.rpg.anheijianxia.loader.TileSetRegistry;

/**
 * The visual effects: the splash animations whose frames are loaded with the other tiles.
 * redSplash plays effect_blood4 (14 frames), blueSwirl effect_heal2 (16 frames); a frame's tile id
 * is TileManager.TileCache.tileId(sheet, frame).
 */
public final class VisualEffects {

	public void loadEffects(TileSetRegistry tiles) {
		prepare(tiles, R.drawable.effect_blood4, 14);
		prepare(tiles, R.drawable.effect_heal2, 16);
	}

	private static void prepare(TileSetRegistry tiles, int drawableId, int count) {
		for (int i = 0; i < count; i++) {
			tiles.prepareTile(drawableId, i);
		}
	}
}
