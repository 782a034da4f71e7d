/*
 * Shows the hero in a screen with five fragment tabs and a header line. The header gives the
 * hero's name, realm, a rounded stage figure and a build label built from stat thresholds.
 * onCreate builds the tabs, reselects the tab saved in the scene's UI state, builds the header,
 * and stores a device-derived identifier on the player when the player's key is short. onPause
 * writes the current tab tag back, so the same tab reopens next time. onResume exits the
 * application when the game state is incomplete and rewrites the header with the current stage.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.activity.fragment.HeroinfoActivity_Inventory;
import cn.fenvolin.rpg.anheijianxia.activity.fragment.HeroinfoActivity_Quests;
import cn.fenvolin.rpg.anheijianxia.activity.fragment.HeroinfoActivity_Skills;
import cn.fenvolin.rpg.anheijianxia.activity.fragment.HeroinfoActivity_Stats;
import cn.fenvolin.rpg.anheijianxia.activity.fragment.HeroinfoActivity_qita;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * Shows the hero's information in tabs.
 */
public final class HeroinfoActivity extends FragmentActivity {
	/** The tabs of this activity. */
	private FragmentTabHost tabHost;

	/** The game state providing the data model. */
	private GameState gameState;
	/**
	 * Header view, set in onCreate and written again in every onResume.
	 */
	private TextView statsText;
	/** The stat-class label of the header, built in onCreate. */
	private String styleName;
	
    // 获取设备Id
    public static String getDeviceId(Context pContext) {
        // Returns a device identifier or null. On Android 10 and later it takes the first nine
        // characters of ANDROID_ID. Earlier versions need READ_PHONE_STATE, return null without
        // it, and read the telephony device ID. If either path leaves a null or empty value,
        // including after an exception, the method falls back to the same nine-character
        // ANDROID_ID prefix.
        String deviceId = null;
        try {
            TelephonyManager phone = (TelephonyManager) pContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = Settings.System.getString(pContext.getContentResolver(), Settings.System.ANDROID_ID).substring(0, 9); // 10Q 上获取设备ID方法
            } else {
                if (ContextCompat.checkSelfPermission(pContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                deviceId = phone.getDeviceId(); // 9及以下获取设备ID方法
            }
            if ((deviceId == null || "".equals(deviceId))) {
                return Settings.System.getString(pContext.getContentResolver(), Settings.System.ANDROID_ID).substring(0, 9);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if ((deviceId == null || "".equals(deviceId))) {
                return Settings.System.getString(pContext.getContentResolver(), Settings.System.ANDROID_ID).substring(0, 9);
            }
        }
        return deviceId;
    }
	@SuppressWarnings("deprecation")
	public Drawable loadDrawable(final int drawableId, final Context context) {
		// The theme-aware overload exists from API 21 on. Older versions use the one-argument
		// form, which ignores the context argument.
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			return getResources().getDrawable(drawableId, context.getTheme());
		} else {
			return getResources().getDrawable(drawableId);
		}
	}
	
	/**
	 * Whether the activity decided to finish itself.
	 * 
	 * @return Whether the activity decided to finish itself.
	 */
	public boolean shouldFinish() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		final ShusanApplication app = ShusanApplication.getAppFrom(this);
		// finish() in onCreate leads straight to onDestroy, so onPause and onResume never touch
		// the unset gameState and tabHost.
		if (!app.hasGameData()) {
			//Activity cannot run without game data.
			finish();
			return;
		}
		gameState = app.getGameDataStatic();
		app.applyWindowFlags(this);

		this.setContentView(R.layout.tabbedlayout);

		final Resources resources = this.getResources();

		final PlayerState playerState = this.gameState.scene.player;

		this.tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab, and tab content is placed in realtabcontent.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		// These tag strings must match the value that onPause saves in uiState.tabTag, because
		// onCreate reselects a tab by that tag.
		tabHost.addTab(tabHost.newTabSpec("char").setIndicator(resources.getString(R.string.heroinfo_char), loadDrawable(R.drawable.char_hero32, this)), HeroinfoActivity_Stats.class, null);
		tabHost.addTab(tabHost.newTabSpec("inv").setIndicator(resources.getString(R.string.heroinfo_inv), loadDrawable(R.drawable.ui_icon_equipment32, this)), HeroinfoActivity_Inventory.class, null);//Inventory
		tabHost.addTab(tabHost.newTabSpec("skills").setIndicator(resources.getString(R.string.heroinfo_skill), loadDrawable(R.drawable.ui_icon_skill, this)), HeroinfoActivity_Skills.class, null);
		tabHost.addTab(tabHost.newTabSpec("quests").setIndicator(resources.getString(R.string.heroinfo_quests), loadDrawable(R.drawable.ui_icon_save32, this)), HeroinfoActivity_Quests.class, null);
		    tabHost.addTab(tabHost.newTabSpec("qita").setIndicator(resources.getString(R.string.heroinfo_qita), loadDrawable(R.drawable.ui_icon_combat32, this)), HeroinfoActivity_qita.class, null);
		
		final String initialTabTag = this.gameState.scene.uiState.tabTag;
		// A null or empty saved tag leaves the first added tab, "char", selected.
		if (null != initialTabTag && 0 < initialTabTag.length()) {
			tabHost.setCurrentTabByTag(initialTabTag);
		}
		
		statsText = ((TextView) findViewById(R.id.tapheroshuxing));
		final String realmName = playerState.getRealmName();
        // Each stat group adds its label when either its outer or its inner value passes the
        // threshold, in the fixed order below. If none passes, styleName stays empty and the
        // header ends with only the "流" suffix.
        styleName = "";
        if(playerState.stats.attackChance > 1588 || playerState.stats.innerAttackChance > 1588)styleName += "命中";
        if(playerState.stats.blockChance > 1588 || playerState.stats.innerBlockChance > 1588)styleName += "闪避";
        if(playerState.stats.damageResistance > 788 || playerState.stats.innerDamageResistance > 788)styleName += "防御";
        if(playerState.stats.damagePotential.max > 788 || playerState.stats.innerDamagePotential.max > 788)styleName += "攻击";
        if(playerState.stats.maxHP > 15666)styleName += "厚血";
	   // Adding 100 before the integer division rounds down, except within the last 100 of each
	   // 10000. For example, a stage of 29,899 gives 2, while 29,900 gives 30,000 / 10000 = 3.
	   final int stage = (ShusanApplication.getStage() + 100) / 10000;
		this.statsText.setText(playerState.getName() + "（" + realmName + stage + "万）" + styleName + "流");
		// The branches are tested from the highest keyzhumo threshold down, and the first match
		// sets the color. Every branch except the last also needs a minimum realm. With no match,
		// the text keeps the color from its layout.
		if (playerState.hasFlagValue("keyzhumo", 800) && playerState.realm > 140)statsText.setTextColor(Color.parseColor("#B23AEE"));
		else if (playerState.hasFlagValue("keyzhumo",600) && playerState.realm > 120)statsText.setTextColor(Color.parseColor("#FF00FF"));
		else if (playerState.hasFlagValue("keyzhumo",500) && playerState.realm > 100)statsText.setTextColor(Color.parseColor("#FF4040"));
		else if (playerState.hasFlagValue("keyzhumo",400) && playerState.realm > 80)statsText.setTextColor(Color.parseColor("#FFD700"));
		else if (playerState.hasFlagValue("keyzhumo",300) && playerState.realm > 60)statsText.setTextColor(Color.parseColor("#FFEC8B"));
		else if (playerState.hasFlagValue("keyzhumo",200) && playerState.realm > 40)statsText.setTextColor(Color.parseColor("#5CACEE"));
		else if (playerState.hasFlagValue("keyzhumo",100) )statsText.setTextColor(Color.parseColor("#ADFF2F"));
		    // The identifier replaces stateKeyA only when it has more than two characters and the
		    // current key is shorter than five, so a key of five or more characters is kept.
		    String shendId = getDeviceId(this);
             if( shendId != null && shendId.length() > 2 && playerState.stateKeyA.length() < 5 )playerState.stateKeyA = shendId;
		ShusanApplication.getInstance().registerActivity(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saves the visible tab's tag so that the next onCreate can select it again.
		gameState.scene.uiState.tabTag = tabHost.getCurrentTabTag();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// exitApp is called before the header is rebuilt.
		if (!gameState.isComplete()) {
			ShusanApplication.getInstance().exitApp();
		}

		if (shouldFinish()) {
			finish();
		}
		// Uses the same stage rounding and label as onCreate and sets the header text again.
		final int stage = (ShusanApplication.getStage() + 100) / 10000;
		// styleName is not recomputed here, so the build label keeps the stats read in onCreate,
		// while the name, realm name and stage are read again.
		this.statsText.setText(gameState.scene.player.getName()+"（"+gameState.scene.player.getRealmName()+stage+"万）"+styleName+"流");
	}

	@Override
	public void onStart() {
		super.onStart();

		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Gaining focus sets flagF and clears the other listed flags, hasFocus among them. Losing
		// focus clears only flagF.
		if (hasFocus) {
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
			ShusanApplication.getInstance().flagF = true;
			ShusanApplication.getInstance().flagV = false;
			ShusanApplication.getInstance().flagT = false;
			ShusanApplication.getInstance().flagA = false;
			ShusanApplication.getInstance().flagB = false;
			ShusanApplication.getInstance().flagC = false;
			ShusanApplication.getInstance().flagD = false;
			ShusanApplication.getInstance().flagE = false;
			ShusanApplication.getInstance().flagG = false;
			ShusanApplication.getInstance().flagH = false;
			ShusanApplication.getInstance().flagI = false;
			ShusanApplication.getInstance().flagJ = false;
			ShusanApplication.getInstance().flagK = false;
			ShusanApplication.getInstance().flagL = false;
			ShusanApplication.getInstance().hasFocus = false;
			ShusanApplication.getInstance().flagN = false;
			ShusanApplication.getInstance().flagO = false;
			ShusanApplication.getInstance().flagP = false;
			ShusanApplication.getInstance().flagQ = false;
			ShusanApplication.getInstance().flagR = false;
			ShusanApplication.getInstance().flagS = false;
			ShusanApplication.getInstance().flagU = false;
		} else {
			ShusanApplication.getInstance().flagF = false;
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		}
	}
}
