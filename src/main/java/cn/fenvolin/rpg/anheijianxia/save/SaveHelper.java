package cn.fenvolin.rpg.anheijianxia.save;

import android.content.Context;

import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The save slots: one private file "savegame&lt;slot&gt;" each, holding the layout version, the
 * hero's name and summary for the slot lists, then the hero (PlayerState stream), whose location
 * names the map he is on. Slot 0 is the autosave.
 */
public final class SaveHelper {
	/** Layout written; PlayerState reads the older layouts' branches for values up to 33. */
	public static final int VERSION = 40;
	private static final String PREFIX = "savegame";

	/** The name and summary shown for a slot. */
	public static final class SaveSlot {
		public String playerName;
		public String summary;
	}

	private SaveHelper() {
	}

	/** Writes the scene into the slot; false when there is no scene, the hero fails his checks, or the write fails. */
	public static boolean saveGame(GameState gameState, Context context, int slot, String summary) {
		if (gameState.scene == null) return false;
		PlayerState player = gameState.scene.player;
		try {
			ByteArrayOutputStream heroBytes = new ByteArrayOutputStream();
			player.write(new DataOutputStream(heroBytes), VERSION);
			// PlayerState.write writes nothing when a checked key fails; such a hero is not saved.
			if (heroBytes.size() == 0) return false;
			File file = context.getFileStreamPath(PREFIX + slot);
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(VERSION);
				out.writeUTF(player.getName() == null ? "" : player.getName());
				out.writeUTF(summary == null ? "" : summary);
				heroBytes.writeTo(out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			AppLog.log("ERROR: saving slot " + slot + ": " + e);
			return false;
		}
	}

	/** The slot's name and summary, or null when the slot is empty or unreadable. */
	public static SaveSlot readSlot(Context context, int slot) {
		File file = context.getFileStreamPath(PREFIX + slot);
		if (!file.exists()) return null;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readInt();
				SaveSlot s = new SaveSlot();
				s.playerName = in.readUTF();
				s.summary = in.readUTF();
				return s;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The used slot numbers, ascending. */
	public static List<Integer> listSaves(Context context) {
		List<Integer> slots = new ArrayList<Integer>();
		String[] files = context.fileList();
		if (files == null) return slots;
		for (String name : files) {
			if (name.startsWith(PREFIX) && name.length() > PREFIX.length()) {
				try {
					slots.add(Integer.parseInt(name.substring(PREFIX.length())));
				} catch (NumberFormatException e) {
					// another file with the same prefix
				}
			}
		}
		Collections.sort(slots);
		return slots;
	}

	/**
	 * Makes the hero of the slot the current scene, on the map he was saved on ("home" when that
	 * map is unknown). False, and the scene unchanged, when the slot cannot be read.
	 */
	public static boolean loadGame(GameState gameState, ServiceHub services, Context context, int slot) {
		File file = context.getFileStreamPath(PREFIX + slot);
		if (!file.exists()) return false;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			PlayerState player;
			try {
				int version = in.readInt();
				in.readUTF();
				in.readUTF();
				player = PlayerState.read(in, gameState, services, version);
			} finally {
				in.close();
			}
			GameMap map = gameState.maps.find(player.getLocation());
			if (map == null) map = gameState.maps.find("home");
			if (map == null) return false;
			Scene scene = new Scene(player);
			scene.enterMap(map);
			gameState.scene = scene;
			services.battleManager.recalculatePlayerStats(player);
			return true;
		} catch (IOException e) {
			AppLog.log("ERROR: loading slot " + slot + ": " + e);
			return false;
		}
	}
}
