package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.fenvolin.rpg.anheijianxia.GameSettings;
import cn.fenvolin.rpg.anheijianxia.AndroidLauncher;
import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.GameSetup;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * The loading step between the start screen and the game screen. It reads gameMode, slot and
 * newHeroName from the setup object, waits until the resource load has finished, builds
 * gameData.scene (mode 1: a new hero; modes 0 and 2: the save in slot) and starts AndroidLauncher.
 * flagA is held while it has focus.
 */
public final class LoadingActivity extends Activity implements GameSettings.Listener {
	/** The map a new hero starts on. */
	private static final String START_MAP = "home";

	private boolean started;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication app = ShusanApplication.getAppFrom(this);
		app.applyWindowFlags(this);
		setContentView(R.layout.loading);
		GameSettings observer = app.getSettings();
		observer.attach(this);
		// Tells this activity at once when the load is already done.
		app.getGameSetup().setObserver(observer);
	}

	@Override
	public void onResourcesLoaded() {
		if (started) {
			return;
		}
		started = true;
		ShusanApplication app = ShusanApplication.getAppFrom(this);
		GameSetup setup = app.getGameSetup();
		GameState gameState = app.getGameDataStatic();
		boolean loaded;
		if (setup.gameMode == 1) {
			loaded = createHero(gameState, app.getServices(), setup.newHeroName);
		} else {
			loaded = SaveHelper.loadGame(gameState, app.getServices(), this, setup.slot);
		}
		if (loaded) {
			startActivity(new Intent(this, AndroidLauncher.class));
		} else {
			Toast.makeText(this, "读取存档失败！", Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * A new hero with the start stats and items, placed in the middle of the start map (the
	 * position kept in effects is the spawn pixel of the game screen, tile to pixel as in MapScreen),
	 * with the combat values worked out from the stats as after loading a save.
	 */
	private static boolean createHero(GameState gameState, ServiceHub services, String name) {
		GameMap map = gameState.maps.find(START_MAP);
		if (map == null) {
			return false;
		}
		PlayerState player = new PlayerState();
		player.initialize(gameState.itemTypes, gameState.questData, name);
		Scene scene = new Scene(player);
		scene.enterMap(map);
		int tx = map.size.width / 2;
		int ty = map.size.height / 2;
		int h = map.size.height;
		player.position.set(tx, ty);
		player.effects.set(32 * h + 32 * (tx - ty), 16 * h - 16 * (tx + ty));
		gameState.scene = scene;
		services.battleManager.recalculatePlayerStats(player);
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication.getInstance().flagA = hasFocus;
	}
}
