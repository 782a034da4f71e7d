/*
 * Arranges four direction buttons as up, a left-right row, and down. Each tap becomes the matching
 * d-pad key code for the map input controller.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.MapInput;

/**
 * On-screen direction pad: each button walks the hero one cell, like the d-pad keys of MainView.
 */
public final class VirtualDpadView extends LinearLayout implements View.OnClickListener {
	private final MapInput controller;

	public VirtualDpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The controller comes from the application's services, so every pad drives the same map
		// input.
		controller = ShusanApplication.getApp(context).getServices().mapInput;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addView(button(context, R.id.dpad_up, R.string.dpad_up));
		LinearLayout row = new LinearLayout(context);
		row.addView(button(context, R.id.dpad_left, R.string.dpad_left));
		row.addView(button(context, R.id.dpad_right, R.string.dpad_right));
		addView(row);
		addView(button(context, R.id.dpad_down, R.string.dpad_down));
	}

	private Button button(Context context, int id, int text) {
		Button b = new Button(context);
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(this);
		return b;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Any id other than up, down or left falls through to right.
		int keyCode = id == R.id.dpad_up ? KeyEvent.KEYCODE_DPAD_UP
				: id == R.id.dpad_down ? KeyEvent.KEYCODE_DPAD_DOWN
				: id == R.id.dpad_left ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;
		// A press and its release are sent at once, so each tap acts as a single key stroke rather
		// than a key that stays held.
		controller.handleKey(keyCode);
		controller.handleKeyUp();
	}
}
