/*
 * Runs the main game screen: it builds the map, status, combat, quick-item and toolbox views, and
 * shows combat, loot and encounter events as text, toasts and dialogs. The activity registers
 * itself with the turn, battle and render controllers in onStart and removes itself in onStop, so
 * events reach it only while it is visible. Events are written to a shared scene log and shown in
 * a status line, while encounter texts go to a second line that hides itself after a delay through
 * a Timer and the main-thread Handler. onCreate, onResume and onBattleWon check the loaded player
 * state against stored keys and stat bounds and call flagTampering on any mismatch. It saves to
 * slot 0 on pause and after won battles, and to a chosen slot when the save menu returns.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvolin.rpg.anheijianxia.GameSettings;
import cn.fenvolin.rpg.anheijianxia.InstallationIdStore;
import cn.fenvolin.rpg.anheijianxia.LauncherHelper;
import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.BattleHelper;
import cn.fenvolin.rpg.anheijianxia.battle.MessageTexts;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CombatActionListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CardListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CombatListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.TileListener;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.sound.SoundManager;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.view.CombatView;
import cn.fenvolin.rpg.anheijianxia.view.GameView;
import cn.fenvolin.rpg.anheijianxia.view.MainView;
import cn.fenvolin.rpg.anheijianxia.view.QuickMenu;
import cn.fenvolin.rpg.anheijianxia.view.QuickitemView;
import cn.fenvolin.rpg.anheijianxia.view.StatusView;
import cn.fenvolin.rpg.anheijianxia.view.ToolboxView;
import cn.fenvolin.rpg.anheijianxia.view.VirtualDpadView;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the listener for all four interfaces, so each callback below runs only while
 * registerListeners has added it. Many callbacks are empty because this screen has nothing to show
 * for them.
 */
public final class MainActivity extends Activity
	implements TileListener, CombatListener, CombatActionListener, CardListener {
    private MainView mainView;
    private QuickitemView quickItemView;
    private MessageTexts.Resolver dialogHelper;
    private StatusView statusView;
    private ToolboxView toolboxView;
    private GameView statusIcons;
    private CombatView combatView;
    private GameState gameState;
    private ServiceHub services;
    private TextView statusText;
    private TextView infoText;
    /**
     * Encounter text waiting to be shown. onShown sets it, and the Handler reads it when message 2
     * arrives.
     */
    private String pendingMessage;
    /**
     * Created in onCreate and cancelled in onDestroy. It stays null when onCreate finishes early,
     * and showInfoMessage then schedules no hide task.
     */
    private Timer timer;
    /**
     * The hide task that is currently pending, kept so that a newer message can cancel it.
     */
    private HideMessageTask hideTask;
    /**
     * Identifier of this device. onCreate compares it with the save's stateKeyA to decide whether
     * the save belongs to this device.
     */
    private String deviceId = "0";
	/**
	 * onCreate replaces this with the first 7 characters of the installation id when that id is
	 * longer than 7, as a second accepted match for stateKeyA.
	 */
	private String archiveKey = "00000000";
    
    /**
     * Returns a device identifier. On API 29 and above it uses the first 9 characters of
     * ANDROID_ID. Below that it uses TelephonyManager.getDeviceId, but only with READ_PHONE_STATE
     * granted, and returns null without that permission. A null or empty id falls back to the
     * ANDROID_ID prefix.
     */
    public static String getDeviceId(Context context) {
		String str = null;
		try {         
            TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= 29) {
				str = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 9);				
			} else {								
				// Without the permission the method returns before any fallback runs, so callers
				// can receive null on older devices.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return null;
				}  
				str = tm.getDeviceId();
			}	
			if (str == null || "".equals(str)) {
				str = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 9);
			}
        } catch (Exception e) {
            e.printStackTrace();
			if (str == null || "".equals(str)) {
				str = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 9);
			}
        }
		return str;
    }
	
	/**
	 * Hashes the input with MD5 and returns the first 6 lowercase hex characters of the digest.
	 * onCreate compares this prefix with the stored realmHash.
	 */
	public static String md5Prefix(String input){
        MessageDigest md5;
        try{
            md5 = MessageDigest.getInstance("MD5");
        }catch (Exception e){
            e.printStackTrace();
            // When MD5 cannot be obtained, the method returns an empty string instead of a prefix.
            return "";
        }
        char[] chars = input.toCharArray();
        byte[] bytes = new byte[chars.length];
        // Keeps only the low 8 bits of each char, so the hash matches a Latin-1 encoding of the
        // string and differs from UTF-8 for characters above 0xFF.
        for(int i =0;i<chars.length;i++){
            bytes[i]=(byte)chars[i];
        }
        byte[] md5Bytes = md5.digest(bytes);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            int val = ((int) md5Bytes[i]) & 0xff;
            // Pads with a leading zero so that every byte gives two hex digits. For example, byte
            // 0x0a becomes "0a" and not "a", which keeps the 6-character prefix aligned to 3
            // bytes.
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString().substring(0, 6);
    }

	/**
	 * Held weakly so the last Toast can be reused while it is alive, without keeping it from being
	 * collected.
	 */
	private WeakReference<Toast> toastRef = null;
	
    /**
     * Null and empty messages are ignored. When the previous Toast is still reachable, its text
     * and duration are replaced and it is shown again, so quick pickups update one toast instead
     * of queueing many.
     */
    private void showToast(String message, int duration) {
        if(message ==null) return;
        if(message.length()==0) return;
        Toast t = null;
        if(toastRef!=null) {
            t = toastRef.get();
        }
		if (t == null) {
			t = Toast.makeText(this, message, duration);
			toastRef = new WeakReference<Toast>(t);
		} else {
        	t.setText(message);
        	t.setDuration(duration);
        }

		t.show();
}
    
    /**
     * Appends to the scene log and shows the whole log text in red. Several messages from one
     * event therefore stack in the status line until hideStatusText clears the log.
     */
    private void showErrorMessage(String errorMessage) {
        gameState.scene.log.add(errorMessage);
        statusText.setTextColor(Color.parseColor("#E22922"));
        statusText.setText(gameState.scene.log.getText());
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * A fight that is still on is reset before the save is written. Slot 0 is used for
     * automatic saves.
     */
    private boolean saveToSlot(int slot) {
		// Stops a running fight through resetBattle(true) so that the saved state does not capture
		// the middle of a battle.
		if (gameState.scene.status.active) services.battleController.resetBattle(true);
		PlayerState h = gameState.scene.player;

        // The slot description is formatted from the hero's realm, turn and inventory capacity, in
        // that order, for the save list.
        return SaveHelper.saveGame(gameState, this, slot,
                getString(R.string.savegame_currenthero_displayinfo,
                        h.getRealm(), h.getTurn(), h.getInventoryCapacity()));
	}
	
	/**
	 * Works like showErrorMessage, but shows the accumulated log in green. The colour applies to
	 * the whole line, including earlier entries.
	 */
	private void showSuccessMessage(String message) {
        gameState.scene.log.add(message);
        statusText.setTextColor(Color.parseColor("#20AF56"));
        statusText.setText(gameState.scene.log.getText());
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Decides whether a pickup gets a toast. Treasure bags play the sound first, whatever the
     * mode. Modes 1 and 4 always notify, mode 5 notifies only when the bag has a rare item, and
     * modes 0, 2, 3 and any unknown value do not notify.
     */
    private boolean shouldNotify(LootBag i) {
    	if(i.isTreasure()) SoundManager.play("facai", 1.0f, false);
		int mode = services.settings.notifyMode;
		switch(mode) {
		case 0:
			return false;
		case 1:
			return true;
		case 2:
			return false;
		case 3:
			return false;
		case 4:
			return true;
		case 5:
			return i.hasRareItem();
		}
		return false;
	}

    /**
     * Any earlier hide task is cancelled, so the newest message gets the full 10 s. The timer is
     * made in onCreate and cancelled in onDestroy.
     */
    private void showInfoMessage(String message) {
            // clearAnimation is called before the view is made visible, so that an animation still
            // running cannot change the freshly shown text.
            infoText.setTextColor(Color.parseColor("#20E056"));
    infoText.setText(message);
    infoText.clearAnimation();
    infoText.setVisibility(View.VISIBLE);

    if(timer !=null) {
        TimerTask task = this.hideTask;
        if(task!=null) {
            task.cancel();
        }
        this.hideTask = new HideMessageTask();
        // Schedules the hide task 10,000 ms after the message is shown.
        timer.schedule(hideTask, 10000);
    }


	}
	/**
	 * Wall-clock time of the last accepted autosave prompt. Its start value of 0 makes the first
	 * check pass.
	 */
	public long lastPromptTime = 0;
	/**
	 * Returns true at most once every 200,000 ms (200 s) and records the time only when it returns
	 * true. For example, a call 150 s after the last accepted one returns false and leaves
	 * lastPromptTime unchanged.
	 */
	private boolean isIntervalElapsed() {
		long c = System.currentTimeMillis();
		if (c - lastPromptTime < (100000 + 100000)) return false;
		lastPromptTime = c;
		return true;
	}
	/**
	 * Clears the scene log as well, so the next message starts a fresh status line instead of
	 * adding to old text.
	 */
	private void hideStatusText() {
		gameState.scene.log.clear();
		statusText.setVisibility(View.GONE);
	}

	private void hideInfoText() {
		infoText.setVisibility(View.GONE);
	}
	
	/**
	 * Adds this activity to the controller listener lists and subscribes each view.
	 * unregisterListeners undoes these steps in reverse order, and the two must stay paired
	 * through onStart and onStop so that nothing is added twice.
	 */
	private void registerListeners() {
		services.turnController.actions.add(this);
		services.battleController.combatListeners.add(this);
		services.battleController.turnListeners.add(this);
		services.renderHandler.listeners.add(this);
		statusView.subscribe();
		quickItemView.subscribe();
		mainView.registerListeners();
		
		combatView.subscribe();
		statusIcons.subscribe();
	}
	
	private void unregisterListeners() {
		statusIcons.unsubscribe();
		combatView.unsubscribe();
		mainView.unregisterListeners();
		quickItemView.unsubscribe();
		statusView.unsubscribe();		
		services.renderHandler.listeners.remove(this);
		services.battleController.turnListeners.remove(this);
		services.battleController.combatListeners.remove(this);
		services.turnController.actions.remove(this);
	}

	/**
	 * Redraws the four views from the current game state. onResume calls it after the checks.
	 */
	private void refreshViews() {
		statusView.refresh();
		quickItemView.refresh();
		combatView.refresh();
		toolboxView.refresh();
    }
	
	/**
	 * Request codes matched in onActivityResult. Each selects how the result from a menu screen is
	 * handled.
	 */
	private static final int REQUEST_MENU_RESUME = 2;
	private static final int REQUEST_MENU_NEWGAME = 4;
	private static final int REQUEST_MENU_SAVE = 8;
	/**
	 * Holds the menu info from the "assign" item until the follow-up choice in the assign group
	 * arrives, because that second item carries no slot of its own.
	 */
	private ContextMenu.ContextMenuInfo contextMenuInfo = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application records this time as the last active time.
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());

		ShusanApplication app = ShusanApplication.getAppFrom(this);
		// Without game data there is nothing to show, so the activity finishes before any field is
		// set. Later lifecycle methods guard against this case through the gameSetup ready check
		// or the null check on gameState.
		if(!app.hasGameData()) {
		    finish();
		    return;
        }
		GameSettings settings = app.getSettings();
		// The application's gameSetup is marked as not enabled once this screen takes over.
		app.gameSetup.enabled = false;

		gameState = app.getGameDataStatic();

		services = app.getServices();
		app.registerActivity(this);
		dialogHelper = new MessageTexts.Resolver(gameState, app.getServices(), getResources());

		setContentView(R.layout.mmain);
		mainView = (MainView) findViewById(R.id.main_mainview);
		statusView = (StatusView) findViewById(R.id.main_statusview);
		combatView = (CombatView) findViewById(R.id.main_combatview);
		quickItemView = (QuickitemView) findViewById(R.id.main_quickitemview);
		statusIcons = new GameView(services, gameState, this);
		VirtualDpadView virtualDpadView = (VirtualDpadView) findViewById(R.id.main_virtual_dpad);
		toolboxView = (ToolboxView) findViewById(R.id.main_toolboxview);
		// The status view gets the toolbox and quick-item views so it can control them.
		statusView.bind(toolboxView, quickItemView);
		statusText = (TextView) findViewById(R.id.statusview_statustext);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusText.setVisibility(View.GONE);
            }
        });
        infoText = (TextView) findViewById(R.id.statusview_statustext01);
        // The timer must exist before the first showInfoMessage call, because that method
        // schedules nothing without it.
        timer = new Timer();
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoText.setVisibility(View.GONE);
            }
        });
        hideStatusText();
		hideInfoText();
		// The quick-item bar starts hidden, and its position comes from the settings.
		quickItemView.setVisibility(View.GONE);
		quickItemView.attach(this);
		quickItemView.setPosition(settings);
        // Each bringToFront call raises a view above the others, so the last call wins. The status
        // view ends up on top, with the combat, toolbox and quick-item views below it in that
        // order.
        quickItemView.bringToFront();
        toolboxView.bringToFront();

		combatView.bringToFront();
        statusView.bringToFront();

		// Integrity checks on the loaded save
		PlayerState state = gameState.scene.player;
		// The realm is stored together with a hash of realm plus "mo". A changed realm without a
		// matching realmHash fails this check.
		if (! md5Prefix(state.realm+"mo").equals(state.realmHash)) {
			ShusanApplication.getInstance().flagTampering();
		}
		// The current money becomes the reference score that later money checks compare against.
		ShusanApplication.setLastScore(gameState.scene.player.money);
		ShusanApplication.setTurnCount(0);
		ShusanApplication.getInstance().unitTurnStarted = false;
		// moneyKey must equal the money value followed by "mo". For example, money 1200 requires
		// the key "1200mo".
		if (! (state.money+"mo").equals(state.moneyKey)) {
			ShusanApplication.getInstance().flagTampering();
		}
		if (state.money != ShusanApplication.getLastScore()) {
			ShusanApplication.getInstance().flagTampering();
		}
		if (! (state.money+"mo").equals(state.moneyKey)) {
			ShusanApplication.getInstance().flagTampering();
		}
		if (ShusanApplication.getTurnCount() > 0) {
			state.turn = ShusanApplication.getTurnCount();
			ShusanApplication.setUnusedE(ShusanApplication.getTurnCount());
		}
		if (! state.isSkillTotalMatched()) {
			ShusanApplication.getInstance().flagTampering();
		}
		// A realm above 175 is outside the range this check accepts.
		if (state.realm > 175) {
			ShusanApplication.getInstance().flagTampering();
		}

		// A save made on another device runs with limited features
		deviceId = getDeviceId(this);
		// The installation id is read up to three times here, and it must be longer than 7
		// characters before its 7-character prefix is used.
		if (InstallationIdStore.getInstallationId(this) != null &&
			InstallationIdStore.getInstallationId(this).length() > 7) {
			archiveKey = InstallationIdStore.getInstallationId(this).substring(0, 7);
		}
		// The foreign-save flag is set only when the save has a key longer than 3 characters that
		// matches neither the device id nor the installation-id prefix. Saves with short or empty
		// keys are not marked.
		if ((state.stateKeyA.length() > 3 || state.stateKeyA.length() > 3)&& ! deviceId.equals(state.stateKeyA) && ! archiveKey.substring(0, 7).equals(state.stateKeyA)) {
			ShusanApplication.getInstance().foreignSave = true;
			Toast t = Toast.makeText(this, "非本机存档，功能受限！", Toast.LENGTH_LONG);
			t.show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	/**
	 * The battle is stopped only when a fight is still on. Without game data onCreate finished
	 * early and left gameState unset.
	 */
	@Override
	protected void onDestroy() {
		// gameState is null when onCreate finished early, and the check stops a null dereference
		// before the battle state is read.
		if(gameState != null && gameState.scene.status.active) {
			services.battleController.stopBattle(false);
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Both handlers are paused. onResume resumes only the event handler.
		services.eventHandler.pause();
		services.renderHandler.pause();
		// Autosaves to slot 0 only while the application's hasFocus flag is set, which
		// onWindowFocusChanged maintains.
		if (ShusanApplication.getInstance().hasFocus) {
			saveToSlot(0);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
	    // Returns before any check or refresh when game setup is not ready, as it is when onCreate
	    // left without game data.
	    if(!ShusanApplication.getAppFrom(this).getGameSetup().ready) {
	    	return;
	    }
		ShusanApplication.setLastScore(gameState.scene.player.money);

		// Stat sanity checks against edited saves
		PlayerState usr = gameState.scene.player;
		PlayerState.Stats stt = usr.stats;
		// Each bound here and in the next checks is an upper or lower limit on a stat of the
		// loaded hero. Any value past a limit flags tampering but does not change the value.
		if ( stt.attackChance > 9500 || stt.blockChance > 9500 || (stt.damagePotential.current > 9500) || stt.maxHP > 352000 || stt.damageResistance > 9200 || usr.realm < (-1) || usr.experience > 126) {
			ShusanApplication.getInstance().flagTampering();
		}
		if ( stt.innerAttackChance > 9500 ||  stt.innerBlockChance > 9500 || stt.maxSteps > 95 || (stt.innerDamagePotential.current > 9500) || stt.maxHP > 352000 || stt.innerDamageResistance > 9200 || usr.realm < (-1) || usr.experience > 126) {
			ShusanApplication.getInstance().flagTampering();
		}
		if ( stt.criticalSkill > 50 ||  stt.criticalMultiplier > 1.2F || stt.attackCost < 10 || stt.innerAttackCost < 10) {
			ShusanApplication.getInstance().flagTampering();
		}
		// The allowed ratio of getProgressMin to getProgressMax depends on the realm. For example,
		// with a maximum of 100, realm 3 is flagged above 5,000 and realm 6 above 900.
		if (usr.realm < 6 ? usr.getProgressMin() > usr.getProgressMax()*50 : usr.getProgressMin() > usr.getProgressMax()*9) {
			ShusanApplication.getInstance().flagTampering();
		}
		// The current progress may exceed its max by up to 1,000 and fall to -100, and health may
		// exceed getMaxHp by up to 200, before a flag is raised.
		if ( usr.progress.current > (usr.progress.max + 1000) || (usr.health.current > (usr.getMaxHp()+200)) || usr.progress.current < (-100)) {
			ShusanApplication.getInstance().flagTampering();
		}
		if ( ! usr.isStateValid()) {
			ShusanApplication.getInstance().flagTampering();
		}
		if (usr.shouldSkip(gameState)) {
			ShusanApplication.getInstance().flagTampering();
		}
		// Events resume only after the checks, so no game event runs before the state has been
		// checked.
		services.eventHandler.resume();

		refreshViews();
    }

	@Override
	protected void onStart() {
 		super.onStart();
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
	    // The same guard as in onResume. Listeners are registered only when setup is ready.
	    if(!ShusanApplication.getAppFrom(this).getGameSetup().ready) {
	    	return;
	    }
        registerListeners();
	}

	@Override
	protected void onStop() {
 		super.onStop();
        // Runs unconditionally, even when onStart skipped registration because setup was not
        // ready.
        unregisterListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
		case REQUEST_MENU_RESUME:
			if (resultCode == RESULT_OK) {
				// A positive result restarts the battle with startBattle(0), and any other result
				// stops it without the flag that onBattleWon passes.
				services.battleController.startBattle(0);
			} else {
				services.battleController.stopBattle(false);
			}
			break;
		case REQUEST_MENU_NEWGAME:
			// The new-game branch ignores resultCode. It resets the map and player and shows the
			// result through the turn controller.
			Scene scene = gameState.scene;
			BattleHelper.reset(scene.map, scene.player);
			services.turnController.showResult(getResources(), true);
			break;
		case REQUEST_MENU_SAVE:
			if (resultCode == RESULT_OK) {
				// The slot comes from the "slot" extra and defaults to 1. Slot 0 is left to
				// autosaves.
				int slot = intent.getIntExtra("slot", 1);
				boolean saved = saveToSlot(slot);
				if (saved) {
					Toast t = Toast.makeText(this, getResources().getString(R.string.menu_save_gamesaved, slot), Toast.LENGTH_SHORT);
					t.show();
				} else {
					Toast t = Toast.makeText(this, R.string.menu_save_failed, Toast.LENGTH_LONG);
					t.show();
				}
			}
			break;
		}
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// The second step of assigning an item. The item id is the index into the inventory
		// entries, and the slot comes from the info stored at the first step.
		if (menuItem.getGroupId() == R.id.quick_menu_assign_group) {
			QuickMenu.Info menuInfo = (QuickMenu.Info) contextMenuInfo;
			int itemIndex = menuItem.getItemId();
			services.itemManager.placeInBag(gameState.scene.player.inventory.entries.get(itemIndex).item, menuInfo.slot);
			return true;
		}
		switch (menuItem.getItemId()) {
		case R.id.quick_menu_assign:
			// Only remembers which quick slot was chosen. The item is placed when the group item
			// arrives.
			contextMenuInfo = (QuickMenu.Info) menuItem.getMenuInfo();
			return true;
		case R.id.quick_menu_unassign:
			QuickMenu.Info menuInfo = (QuickMenu.Info) menuItem.getMenuInfo();
			// Placing null into the slot empties it.
			services.itemManager.placeInBag(null, menuInfo.slot);
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Gaining focus sets hasFocus, which onPause and onBattleWon need before they autosave,
    	// and clears all the listed application flags.
    	if (hasFocus) {
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
    		ShusanApplication.getInstance().hasFocus = true;
    		ShusanApplication.getInstance().flagT = false;
    		ShusanApplication.getInstance().flagV = false;
			ShusanApplication.getInstance().flagA = false;
    		ShusanApplication.getInstance().flagB = false;
			ShusanApplication.getInstance().flagC = false;
			ShusanApplication.getInstance().flagD = false;
			ShusanApplication.getInstance().flagE = false;
			ShusanApplication.getInstance().flagF = false;
			ShusanApplication.getInstance().flagG = false;
			ShusanApplication.getInstance().flagH = false;
			ShusanApplication.getInstance().flagI = false;
			ShusanApplication.getInstance().flagJ = false;
			ShusanApplication.getInstance().flagK = false;
			ShusanApplication.getInstance().flagL = false;
			ShusanApplication.getInstance().flagN = false;
			ShusanApplication.getInstance().flagO = false;
			ShusanApplication.getInstance().flagP = false;
			ShusanApplication.getInstance().flagQ = false;
			ShusanApplication.getInstance().flagR = false;
			ShusanApplication.getInstance().flagS = false;
			ShusanApplication.getInstance().flagU = false;
		} else {
			// Losing focus clears hasFocus, so a pause that follows does not autosave.
			ShusanApplication.getInstance().hasFocus = false;
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
    	}
	}

	@Override
	public void onCombatStarted() {
        hideStatusText();
    }

	@Override
	public void onLevelChanged(int newLevel) {
		// The new level is formatted into the message, a sound plays, and the first and third slot
		// states are cleared.
		showErrorMessage(getString(R.string.combat_hero_dies, newLevel));
		SoundManager.play("death", 1.0f, false);
		ShusanApplication.setSlotOneState(null);
		ShusanApplication.setSlotThreeState(null);
	}
	
	@Override
	public void onHeroHpChanged(final BattleUnit bu) {
	}
	
	@Override
	public void onHeroAttackResult(final BattleUnit target, final AttackResult command) {
		// highlighted chooses between the green success line and the red error line. The skill
		// lines that follow are always red.
		if (command.highlighted) {
            showSuccessMessage(getString(R.string.xcombat_result_heromiss));
            } else {
        showErrorMessage(getString(R.string.combat_result_heromiss));
        }
        // One line is added for each non-null skill, from skill1 to skill8, each with its matching
        // skillValue. They are added to the log in that order, so they appear in that order.
        if (command.skill1 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill1)), command.skillValue1));
        }
        if (command.skill2 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill2)), command.skillValue2));
        }
        if (command.skill3 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill3)), command.skillValue3));
        }
        if (command.skill4 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill4)), command.skillValue4));
        }
        if (command.skill5 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill5)), command.skillValue5));
        }
        if (command.skill6 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill6)), command.skillValue6));
        }
        if (command.skill7 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill7)), command.skillValue7));
		}
		if (command.skill8 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill8)), command.skillValue8));
        }
	}
	
	@Override
	public void onNamed(final BattleUnit bu, final String oldName) {
		
	}
	
	@Override
	public void onAdded(final LootBag i) {
		// Mode 2 returns before shouldNotify runs, so in this mode not even the treasure sound
		// plays.
		if(services.settings.notifyMode == 2) {
			return;
		}
		if(!shouldNotify(i)) {
			return;
		}
		// LauncherHelper builds the pickup text. showToast ignores a null or empty result.
		String msg = LauncherHelper.pickupText(this, i);
		showToast(msg, Toast.LENGTH_LONG);
	}
	
	@Override
	public void onShown(final Encounter en) {
        // The text is resolved here, but it is shown through the Handler, which runs
        // showInfoMessage on the main thread.
        pendingMessage = dialogHelper.resolve(en.text);
			  if(pendingMessage!=null) {
			Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
	}
	
	@Override
	public void onPlace(final GameMap map, final Point newPos) {

	}
	
	@Override
	public void onSwap(final Point src, final Point dest) {

	}
	
	@Override
	public void onAddAll(Collection<LootBag> items, int gold) {
		// The same mode-2 early return as in onAdded. The bags are then merged so that one toast
		// covers the whole pickup.
		if(services.settings.notifyMode == 2) {
			return;
		}
		LootBag i = LootBag.merge(items);
		if(!shouldNotify(i)) {
			return;
		}
		String message = LauncherHelper.pickupAllText(this, i, gold);
		showToast(message, Toast.LENGTH_LONG);		
	}
	
	@Override
	public void onRoundEnded() {
	}
	
	@Override
	public void onHeroTurnEnd(final BattleUnit bu) {

	}
	
	@Override
	public void onHeroAttackHit(final BattleUnit target, final AttackResult command) {
		String name = target.getName();
		// Skills 1 to 6 use the herohitjineng format and skills 7 and 8 use herohitjineng01, each
		// with its skillValue.
		if (command.skill1 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill1)), command.skillValue1));
        }
        if (command.skill2 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill2)), command.skillValue2));
        }
        if (command.skill3 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill3)), command.skillValue3));
		}
        if (command.skill4 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill4)), command.skillValue4));
        }
        if (command.skill5 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill5)), command.skillValue5));
        }
        if (command.skill6 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill6)), command.skillValue6));
		}
		if (command.skill7 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill7)), command.skillValue7));
		}
		if (command.skill8 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill8)), command.skillValue8));
        }
		// critical and highlighted together choose one of four formats. Each takes the target name
		// and the damage.
		if (command.critical) {
            if(!command.highlighted) {
                showErrorMessage(getString(R.string.combat_result_herohitcritical, name, command.damage));
            } else {
                showSuccessMessage(getString(R.string.xcombat_result_herohitcritical, name, command.damage));
    		}
        } else {
    			if(!command.highlighted) {
                showErrorMessage(getString(R.string.combat_result_herohit, name, command.damage));
            } else {
                showSuccessMessage(getString(R.string.xcombat_result_herohit, name, command.damage));
            }
        }

		// A kill adds one more red line after the hit line.
		if(command.killed) {
			showErrorMessage(getString(R.string.combat_result_herokillsmonster, name, command.damage));
		}
	}
	
	@Override
	public void onRemoved(final LootBag e) {
		String message = LauncherHelper.removeText(this, e);
		// The text is built first and then passed to the dialog, which also gets the services and
		// game state.
		LauncherHelper.showRemoveDialog(this, services, gameState, e, message);		
	}
	
	@Override
	public void onHidden(final Encounter en) {
	}
	
	@Override
	public void onRemoveAll(final Collection<LootBag> opens, int gold) {
		// All bags are merged for the text, but the dialog also receives the original collection.
		LootBag e = LootBag.merge(opens);
		String message = LauncherHelper.removeAllText(this, e, gold);
		LauncherHelper.showRemoveAllDialog(this, services, gameState, opens, e, message);
	}

	@Override
	public void onCombatEnded() {
		hideStatusText();
	}
	
	@Override
	public void onBattleWon(final BattleUnit bu) {
		// The battle is stopped only if it is still running.
		if(services.battleController.isRunning()) services.battleController.stopBattle(true);

		ShusanApplication.getInstance().unitTurnStarted = true;
		// A mtiaozhan win increments the save slot counter and clears the first and third slot
		// states before the lite refresh.
		if (bu.getKind() == MonsterType.Kind.mtiaozhan) {
			ShusanApplication.setSaveSlot(ShusanApplication.getSaveSlot()+1);
			ShusanApplication.setSlotOneState(null);
			ShusanApplication.setSlotThreeState(null);
			services.turnController.refreshLite();
		} else if (bu.getKind() == MonsterType.Kind.mchongwu) {
			services.turnController.refreshLite();

			// When a second-slot unit exists, its stats are rebuilt from their current values:
			// each scaled stat becomes 80% of itself plus the fraction v of itself, with both
			// parts truncated separately.
			if (ShusanApplication.getSlotTwoState() != null) {
				// v is the max slots value divided by 4006.0. For example, a value of 2003 gives v
				// = 0.5.
				float v = ShusanApplication.getMaxSlotsValue() / 4006.0F;
				services.battleManager.refreshPartner();
       
                BattleUnit bu2 = ShusanApplication.getSlotTwoState();
                // Current attack damage and attack chance are only scaled by 0.8, with no v term.
                bu2.attackDamage.current = (int) (bu2.attackDamage.current*0.8F);
                bu2.attackChance = (int) (bu2.attackChance*0.8F);
                bu2.attackDamage.max = (int) (bu2.attackDamage.max*0.8F) + (int) (bu2.attackDamage.max*v);
				bu2.damageResistance = (int) (bu2.damageResistance*0.8F) + (int) (bu2.damageResistance*v);
				// With health.max 1000 and v 0.5, c = 800 + 500 = 1300, and both current and max
				// health are set to 1300.
				int c = (int) (bu2.health.max*0.8F) + (int) (bu2.health.max*v);
                bu2.health.set(c, c);
				int d = (int) (bu2.actionPoints.max*0.8F) + (int) (bu2.actionPoints.max*v);
                bu2.actionPoints.set(d, d);
                bu2.restore();
            }
            // Without a first-slot state, the third-slot state is cleared too.
            if (ShusanApplication.getSlotOneState() == null) {
				ShusanApplication.setSlotThreeState(null);
            }
		}

		// After the battle, money must still match both its key and the reference score set in
		// onCreate and onResume.
		if (! (gameState.scene.player.money+"mo").equals(gameState.scene.player.moneyKey) || gameState.scene.player.money != ShusanApplication.getLastScore()) {
			ShusanApplication.getInstance().flagTampering();
		}
		// Autosaves at most once every 200 s, and only while focused. Because the interval is
		// checked first, a battle won without focus still uses up the interval.
		if (isIntervalElapsed()) {
			if (ShusanApplication.getInstance().hasFocus) {
				saveToSlot(0);
			}
		}
	}
	
	@Override
	public void onHeroDodged(final BattleUnit target, final AttackResult command) {
        
        if (command.highlighted) {
            // The partner's name fills the message in both branches, so scene.partner must be set
            // when this event fires.
            showSuccessMessage(getString(R.string.xcombat_result_mheromiss, gameState.scene.partner.getName()));
            } else {
        showErrorMessage(getString(R.string.combat_result_mheromiss, gameState.scene.partner.getName()));
        }
        // The skill lines use herohitjineng01 for all eight slots.
        if (command.skill1 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill1)), command.skillValue1));
		}
		if (command.skill2 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill2)), command.skillValue2));
        }
        if (command.skill3 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill3)), command.skillValue3));
        }
        if (command.skill4 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill4)), command.skillValue4));
		}
		if (command.skill5 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill5)), command.skillValue5));
		}
		if (command.skill6 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill6)), command.skillValue6));
		}
		if (command.skill7 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill7)), command.skillValue7));
        }
        if (command.skill8 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill8)), command.skillValue8));
        }
	}
	
	@Override
	public void onFocused(final Encounter en) {
		// Shows the encounter dialog at once, unlike onShown, which goes through the info line.
		LauncherHelper.showEncounterDialog(this, services, en);	
        }
	
	@Override
	public void onTurnEnded() {
	}
	
	@Override
	public void onMonsterMoved(final BattleUnit bu) {
		// A null unit produces no message.
		if (bu != null) {
			String name = bu.getName();
			showErrorMessage(getString(R.string.combat_result_monstermoved, name));
		}
	}
	
    @Override
    public void onMonsterMissed(final BattleUnit bu, final AttackResult command) {
		String name;
		// Returns before reading the name, so a null unit shows nothing.
		if(bu == null) return;

		name = bu.getName();
        if (command.highlighted) {
            showSuccessMessage(getString(R.string.xcombat_result_monstermiss, name));
            } else {
        showErrorMessage(getString(R.string.combat_result_monstermiss, name));
        }
        if (command.skill1 != null) {
		// All eight skill lines here use the herohitjineng format.
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill1)), command.skillValue1));
		}
        if (command.skill2 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill2)), command.skillValue2));
        }
        if (command.skill3 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill3)), command.skillValue3));
		}
		if (command.skill4 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill4)), command.skillValue4));
		}
		if (command.skill5 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill5)), command.skillValue5));
        }
        if (command.skill6 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill6)), command.skillValue6));
        }
        if (command.skill7 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill7)), command.skillValue7));
		}
		if (command.skill8 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill8)), command.skillValue8));
        }
	}
	
	@Override
	public void onPlayerTurnStarted() {
		// The message comes from the combat_not_enough_ap string and is added to the log each time
		// this event fires.
		showErrorMessage(getString(R.string.combat_not_enough_ap));
	}

	@Override
	public void onMonsterTurnStarted() {
	}
	
	/**
	 * Holds the last offset between wall-clock time and elapsed realtime in ms, not an elapsed
	 * time. 0 means no reading has been taken yet.
	 */
	long lastElapsed = 0;
	/**
	 * Counts drift jumps. Nothing in this class resets it, so it only grows for the life of the
	 * activity.
	 */
	int speedWarnings = 0;
	@Override
	public void onMonsterAttacked(final BattleUnit bu, final AttackResult command) {
		// Detects a sped-up clock by watching the offset between wall time and uptime drift
		long sys = SystemClock.elapsedRealtime();
		long wall = System.currentTimeMillis();
		// The first attack only records the offset. Later attacks compare against it.
		if(lastElapsed == 0) {
			lastElapsed = wall - sys;
		} else {
			// Once more than 10 jumps have been counted, that is from the 11th on, every later
			// attack shows the alert, sets the hero's health to its minimum, rests through the
			// turn controller and returns without showing the attack text.
			if (speedWarnings > 10) {
				ShusanApplication.setLastActiveTime(System.currentTimeMillis());
            GameDialog.AlertBuilder alertBuilder = new GameDialog.AlertBuilder(this);
                alertBuilder.setMessage("检测到游戏速度异常，请勿用加速器");
            alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
            });
            alertBuilder.create().show();
				services.battleManager.setHealthToMin(gameState.scene.player);
				services.turnController.rest();
				return;
			}
			// Normal play moves both clocks together and leaves the offset steady. For example, a
			// stored offset of 5000 and a new offset of 3500 give a difference of 1500, which
			// exceeds 1000 and counts as one jump. A change to the wall clock shifts the offset
			// the same way.
			long clockDiff = wall - sys;
			long elapsedDiff = this.lastElapsed - clockDiff;
			if (elapsedDiff > 1000 || elapsedDiff < -1000) {
				// The offset is re-based after each jump, so one sustained shift counts once and
				// not on every attack.
				lastElapsed = clockDiff;
				speedWarnings++;
			}
		}

		String name = bu.getName();
		// critical and highlighted choose among four formats, as for the hero's hits, followed by
		// the eight optional skill lines.
		if (command.critical) {
            if(!command.highlighted) {
                showErrorMessage(getString(R.string.combat_result_monsterhitcritical, name, command.damage));
            } else {
                showSuccessMessage(getString(R.string.xcombat_result_monsterhitcritical, name, command.damage));
    		}
        } else {
            if(!command.highlighted) {
                showErrorMessage(getString(R.string.combat_result_monsterhit, name, command.damage));
            } else {
                showSuccessMessage(getString(R.string.xcombat_result_monsterhit, name, command.damage));
            }
        }
        if (command.skill1 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill1)), command.skillValue1));
        }
        if (command.skill2 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill2)), command.skillValue2));
        }
        if (command.skill3 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill3)), command.skillValue3));
        }
        if (command.skill4 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill4)), command.skillValue4));
        }
        if (command.skill5 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill5)), command.skillValue5));
        }
        if (command.skill6 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill6)), command.skillValue6));
		}
		if (command.skill7 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill7)), command.skillValue7));
		}
		if (command.skill8 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng01, getString(SkillInfoActivity.getSkillTitleResId(command.skill8)), command.skillValue8));
        }
	}
	
	@Override
	public void onClear() {
		// Shows the clear dialog.
		LauncherHelper.showClearDialog(this, services);
	}
	
	@Override
	public void onSelected(final BattleUnit bu) {
		// Shows the selected unit in a dialog.
		LauncherHelper.showUnitDialog(this, services, bu);
	}
	
	@Override
	public void onMonsterHitHero(final BattleUnit bu, final AttackResult command) {
		String name = bu.getName();
		if (command.critical) {
            if(!command.highlighted) {
                // The format takes the partner's name, the monster's name and the damage, so
                // scene.partner must not be null here.
                showErrorMessage(getString(R.string.combat_result_mherohitcritical, gameState.scene.partner.getName(), name, command.damage));
            } else {
                showSuccessMessage(getString(R.string.xcombat_result_mherohitcritical, gameState.scene.partner.getName(), name, command.damage));
    		}
        } else {
			if(!command.highlighted) {
                showErrorMessage(getString(R.string.combat_result_mherohit, gameState.scene.partner.getName(), name, command.damage));
            } else {
                showSuccessMessage(getString(R.string.xcombat_result_mherohit, gameState.scene.partner.getName(), name, command.damage));
            }
        }
        if (command.skill1 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill1)), command.skillValue1));
        }
        if (command.skill2 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill2)), command.skillValue2));
        }
        if (command.skill3 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill3)), command.skillValue3));
		}
		if (command.skill4 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill4)), command.skillValue4));
		}
		if (command.skill5 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill5)), command.skillValue5));
		}
		if (command.skill6 != null) {
        showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill6)), command.skillValue6));
        }
        if (command.skill7 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill7)), command.skillValue7));
		}
		if (command.skill8 != null) {
		showErrorMessage(getString(R.string.combat_result_herohitjineng, getString(SkillInfoActivity.getSkillTitleResId(command.skill8)), command.skillValue8));
		}
		// On a kill, the monster's name and the damage are shown through the same format as the
		// hero's kills.
		if(command.killed) {
			showErrorMessage(getString(R.string.combat_result_herokillsmonster, name, command.damage));
		}
	}
	
	@Override
	public void onFleeFailed() {
		showErrorMessage(getString(R.string.combat_flee_failed));
	}
	
	@Override
	public void onFleeSucceeded() {
		// Success is reported in the same red status line as failure.
		showErrorMessage(getString(R.string.combat_begin_flee));
	}

    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's looper. Message 1 hides the info line, and message 2 shows pendingMessage when
     * it is not null.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                hideInfoText();
                break;
                case 2:
                if(pendingMessage!=null) {
					showInfoMessage(pendingMessage);
                }
            }
			super.handleMessage(msg);
        }
    };

	/**
	 * Runs on the Timer's background thread. It posts message 1 instead of touching the view,
	 * because Android views may only be changed on the main thread.
	 */
	class HideMessageTask extends TimerTask {
        @Override
        public void run() {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
		}
    }
}
