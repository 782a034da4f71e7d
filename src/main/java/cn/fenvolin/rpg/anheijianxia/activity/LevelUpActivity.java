/*
 * Lets the player pick which stat a new level raises. The list has one row per
 * BattleManager.StatType, and row i is labelled by LABELS[i]. A tap passes types[position] and the
 * current player to addLevelUpStat, then returns RESULT_OK to the caller, while the close button
 * returns RESULT_CANCELED and changes nothing.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.BattleManager;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * Level-up screen (request 6 of the hero stats tab): the hero picks the stat the new level
 * raises; BattleManager.addLevelUpStat applies it. flagI is held while it has focus.
 */
public final class LevelUpActivity extends Activity {
	/** Labels of BattleManager.StatType, in its order. */
	private static final int[] LABELS = { R.string.actorinfo_health, R.string.traitsinfo_attack_chance,
			R.string.traitsinfo_attack_damage, R.string.traitsinfo_defense_chance,
			R.string.traitsinfo_defense_damageresist, R.string.traitsinfo_mattack_chance,
			R.string.traitsinfo_mattack_damage, R.string.traitsinfo_mdefense_chance,
			R.string.traitsinfo_defense_mdamageresist, R.string.traitsinfo_criticalhit_skill,
			R.string.levelup_meili };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		final ShusanApplication app = ShusanApplication.getAppFrom(this);
		// Without loaded game data there is no scene or player to change, so the screen finishes
		// before it builds any views.
		if (!app.hasGameData()) {
			finish();
			return;
		}
		app.applyWindowFlags(this);
		setContentView(R.layout.pickerlist);
		final PlayerState player = app.getGameDataStatic().scene.player;
		final ServiceHub services = app.getServices();
		((TextView) findViewById(R.id.pickerlist_title)).setText(R.string.levelup_choose);
		final BattleManager.StatType[] types = BattleManager.StatType.values();
		String[] rows = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			// LABELS must pair entry for entry with StatType.values(). Every colon in a label
			// becomes a space and the ends are trimmed, so a label ending in ':' shows without it.
			rows[i] = getString(LABELS[i]).replace(':', ' ').trim();
		}
		ListView list = (ListView) findViewById(R.id.pickerlist_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter rows follow the order of types, so the tapped position picks the
				// matching stat directly.
				services.battleManager.addLevelUpStat(player, types[position]);
				// RESULT_OK tells the caller that a stat was applied.
				setResult(RESULT_OK);
				finish();
			}
		});
		((Button) findViewById(R.id.pickerlist_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		// flagI is true only while this screen has window focus.
		ShusanApplication.getInstance().flagI = hasFocus;
	}
}
