package cn.fenvolin.rpg.anheijianxia;

import cn.fenvolin.rpg.anheijianxia.loader.TileSetRegistry;
import cn.fenvolin.rpg.anheijianxia.visual.ParticleKind;

import java.util.EnumMap;
import java.util.Map;

/**
 * The visual effects: for each particle kind the tiles of its animation, in frame order.
 */
public final class EventLog {
	private final Map<ParticleKind, int[]> frames = new EnumMap<ParticleKind, int[]>(ParticleKind.class);

	/** Prepares the frames of each effect; redSplash is effect_blood4, blueSwirl effect_heal2. */
	public void loadEffects(TileSetRegistry tiles) {
		frames.put(ParticleKind.redSplash, prepare(tiles, R.drawable.effect_blood4, 14));
		frames.put(ParticleKind.blueSwirl, prepare(tiles, R.drawable.effect_heal2, 16));
	}

	/** The frame tiles of the effect; empty before loadEffects. */
	public int[] getFrames(ParticleKind kind) {
		int[] f = frames.get(kind);
		return f != null ? f : new int[0];
	}

	private static int[] prepare(TileSetRegistry tiles, int drawableId, int count) {
		int[] f = new int[count];
		for (int i = 0; i < count; i++) {
			f[i] = tiles.prepareTile(drawableId, i);
		}
		return f;
	}
}
