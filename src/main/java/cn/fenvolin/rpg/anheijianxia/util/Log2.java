package cn.fenvolin.rpg.anheijianxia.util;

import android.util.Log;

/**
 * Writes the loader's progress and error lines to the Android log.
 */
public final class Log2 {
	private static final String TAG = "anheijianxia";

	private Log2() {
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}
}
