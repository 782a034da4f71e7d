package cn.fenvolin.rpg.anheijianxia;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import cn.fenvolin.rpg.anheijianxia.loader.ResourceLoader;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

/**
 * The setup of a session: what the start screen asked for (mode, slot, hero name), the resource
 * load that fills the GameState stores, and whether that load has finished.
 */
public final class GameSetup {
	/** 0 continue, 1 new hero, 2 load the save in slot. */
	public int gameMode;
	public int slot;
	public String newHeroName;
	/** True once every store of the GameState is loaded. */
	public volatile boolean ready;
	public boolean enabled = true;

	private final GameState gameState;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GameSettings observer;
	private boolean loading;

	/** The services and the application are built around the same GameState; only it is kept. */
	public GameSetup(GameState gameState, ServiceHub services, ShusanApplication application) {
		this.gameState = gameState;
	}

	/**
	 * Starts the load on a background thread. Later calls, while loading or after it, do nothing,
	 * so the stores are filled once per process.
	 */
	public synchronized void loadResources(final Resources resources) {
		if (loading || ready) return;
		loading = true;
		new Thread(new Runnable() {
			public void run() {
				ResourceLoader.loadAll(gameState, resources);
				ready = true;
				notifyObserver();
			}
		}, "ResourceLoader").start();
	}

	/** The observer told when loading ends; told at once when it has already ended. */
	public synchronized void setObserver(GameSettings observer) {
		this.observer = observer;
		if (ready) notifyObserver();
	}

	private void notifyObserver() {
		mainHandler.post(new Runnable() {
			public void run() {
				GameSettings o;
				synchronized (GameSetup.this) {
					o = observer;
				}
				if (o != null) o.onResourcesLoaded();
			}
		});
	}
}
