package cn.fenvolin.rpg.anheijianxia;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The game settings the screens and services read, and the observer that tells the attached
 * activity when the resource load of the setup object has finished.
 */
public final class GameSettings {

	/** Implemented by an activity that wants to hear when the game data is loaded. */
	public interface Listener {
		void onResourcesLoaded();
	}

	public boolean fullscreen = true;
	/** Loot storing: 0 refuses every entry, 3 and 4 refuse bound entries, any other mode accepts. */
	public int mode = 1;
	/** Pick-up messages: 0 never, 1 and 4 always, 2 silent, 5 only for rare entries. */
	public int notifyMode = 1;
	/** 0 or less reports damage without the splash animation. */
	public int splashLevel = 1;
	/** Delay in milliseconds before the next combat turn; 0 or less runs it at once. */
	public int turnDelay = 500;
	public boolean autoBattle = false;
	public boolean instantEncounter = false;
	/** Side of the map screen the quick-item bar sits on: 0 right, 1 left. */
	public int quickSlotsPosition = 0;

	private WeakReference<Activity> attached = new WeakReference<Activity>(null);

	/** The activity told about the end of the load from now on; replaces the previous one. */
	public void attach(Activity activity) {
		attached = new WeakReference<Activity>(activity);
	}

	/** Called on the main thread once the resources are loaded. */
	public void onResourcesLoaded() {
		Activity activity = attached.get();
		if (activity instanceof Listener && !activity.isFinishing()) {
			((Listener) activity).onResourcesLoaded();
		}
	}
}
