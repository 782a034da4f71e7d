package cn.fenvolin.rpg.anheijianxia.persist;

import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The parts of the hero's save stream that differ between layouts. The game writes only the
 * current layout (SaveHelper.VERSION), so the blocks of layouts up to 33 cannot be read.
 */
public final class Serializer {
	private Serializer() {
	}

	/** The leading block of layouts up to 33. */
	public static void skipLegacy(DataInputStream stream, int version) throws IOException {
		throw new IOException("Save layout " + version + " is not supported");
	}

	/** The block between inventory and inner stats of layouts up to 13. */
	public static void readLegacy(PlayerState player, DataInputStream stream, GameState gameState, int version) throws IOException {
		throw new IOException("Save layout " + version + " is not supported");
	}

	/**
	 * Gives the loaded hero the play values of the stats just read and a full MP pool (the save
	 * holds none); equipment and skill bonuses follow when the services recalculate him.
	 */
	public static void finishLoad(PlayerState player, GameState gameState, ServiceHub services, int version) throws IOException {
		player.syncStats();
		services.battleManager.refillMagicPoints(player);
	}
}
