/*
 * Shows two buttons: one opens the hero screen, the other launches the save picker and waits for
 * its result. The save button is enabled only while no fight is active. The click handler checks
 * the same flag again, because the button state only changes when refresh runs.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.fenvolin.rpg.anheijianxia.LauncherHelper;
import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.activity.HeroinfoActivity;
import cn.fenvolin.rpg.anheijianxia.session.GameState;

/**
 * The toolbox at the bottom of the map screen: opens the hero screen and the save-slot picker
 * (its result comes back to MainActivity as request 8). Saving waits until no fight is on.
 */
public final class ToolboxView extends LinearLayout implements View.OnClickListener {
	/** MainActivity's REQUEST_MENU_SAVE. */
	private static final int REQUEST_SAVE = 8;
	private final GameState gameState;
	private final Button saveButton;

	public ToolboxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gameState = ShusanApplication.getApp(context).getGameDataStatic();
		setOrientation(HORIZONTAL);
		addView(button(context, R.id.toolbox_heroinfo, R.string.heroinfo_char));
		saveButton = button(context, R.id.toolbox_save, R.string.toolbox_save);
		addView(saveButton);
	}

	private Button button(Context context, int id, int text) {
		Button b = new Button(context);
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(this);
		return b;
	}

	public void refresh() {
		// Call this after the fight state changes so that the button matches it.
		saveButton.setEnabled(!gameState.scene.status.active);
	}

	@Override
	public void onClick(View v) {
		// The view must sit in an Activity context, or this cast fails.
		Activity activity = (Activity) getContext();
		if (v.getId() == R.id.toolbox_heroinfo) {
			activity.startActivity(new Intent(activity, HeroinfoActivity.class));
		} else if (!gameState.scene.status.active) {
			activity.startActivityForResult(LauncherHelper.getSaveIntent(activity), REQUEST_SAVE);
		}
	}
}
