package cn.fenvolin.rpg.anheijianxia.util;

import android.util.Log;

/**
 * Writes the loader's progress and error lines to the Android log.
 */
public final class AppLog {
	private static final String TAG = "anheijianxia";

	private AppLog() {
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}
}
