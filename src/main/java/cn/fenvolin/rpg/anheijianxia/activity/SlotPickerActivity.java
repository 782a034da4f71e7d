package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Save-slot picker. Without extras it lists the saves to load (the start screen's request 9);
 * with {@link #EXTRA_SAVE} it lists the slots to save to (request 8 of the game screens). A tap
 * returns RESULT_OK with the extra "slot". flagJ is held while it has focus.
 */
public final class SlotPickerActivity extends Activity {
	public static final String EXTRA_SAVE = "save";
	/** Slots offered for saving; slot 0 is the autosave and is only listed for loading. */
	private static final int SAVE_SLOTS = 5;

	private final List<Integer> slots = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication.getAppFrom(this).applyWindowFlags(this);
		setContentView(R.layout.pickerlist);
		boolean save = getIntent().getBooleanExtra(EXTRA_SAVE, false);
		((TextView) findViewById(R.id.pickerlist_title)).setText(save ? R.string.slot_save_title : R.string.slot_load_title);
		if (save) {
			for (int i = 1; i <= SAVE_SLOTS; i++) {
				slots.add(i);
			}
		} else {
			slots.addAll(SaveHelper.listSaves(this));
		}
		List<String> rows = new ArrayList<String>();
		for (int slot : slots) {
			SaveHelper.SaveSlot info = SaveHelper.readSlot(this, slot);
			String label = slot == 0 ? "自动存档" : "存档" + slot;
			rows.add(info == null ? label + " " + getString(R.string.slot_empty)
					: label + " " + info.playerName + " " + info.summary);
		}
		ListView list = (ListView) findViewById(R.id.pickerlist_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("slot", slots.get(position).intValue()));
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
		ShusanApplication.getInstance().flagJ = hasFocus;
	}
}
