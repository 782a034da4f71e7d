package cn.fenvolin.rpg.anheijianxia.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the short game sounds (res/raw/&lt;name&gt;) through one SoundPool. A sound is loaded the
 * first time it is asked for and played as soon as the pool has it.
 */
public final class SoundManager {
	private static SoundPool pool;
	private static Context context;
	private static final Map<String, Integer> soundIds = new HashMap<String, Integer>();
	/** Sounds asked for while still loading: sample id to {volume, loop}. */
	private static final Map<Integer, float[]> pending = new HashMap<Integer, float[]>();

	private SoundManager() {
	}

	public static synchronized void init() {
		if (pool != null) return;
		pool = new SoundPool.Builder()
				.setMaxStreams(4)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				float[] request;
				synchronized (SoundManager.class) {
					request = pending.remove(sampleId);
				}
				if (request != null && status == 0) {
					soundPool.play(sampleId, request[0], request[0], 1, request[1] != 0 ? -1 : 0, 1f);
				}
			}
		});
	}

	public static synchronized void load(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** Resumes streams paused with the pool. */
	public static synchronized void start() {
		if (pool != null) pool.autoResume();
	}

	/** Plays res/raw/name at the volume; loop repeats it until the pool is released. */
	public static synchronized void play(String name, float volume, boolean loop) {
		if (pool == null || context == null) return;
		ShusanApplication app = ShusanApplication.getInstance();
		if (app != null && !app.soundEnabled) return;
		Integer id = soundIds.get(name);
		if (id == null) {
			int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			if (resId == 0) return;
			id = pool.load(context, resId, 1);
			soundIds.put(name, id);
			pending.put(id, new float[] {volume, loop ? 1 : 0});
			return;
		}
		if (pending.containsKey(id)) return;
		pool.play(id, volume, volume, 1, loop ? -1 : 0, 1f);
	}
}
