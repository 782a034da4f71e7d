/*
 * Lays out an icon, a label, a horizontal progress bar that takes all spare width, and a
 * current/max text in one row. setRange updates the bar and the text together.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A labelled bar for a pool such as health or experience: icon, label, bar and "current/max".
 */
public final class RangeBar extends LinearLayout {
	private final ImageView icon;
	private final TextView label;
	private final ProgressBar bar;
	private final TextView value;

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		icon = new ImageView(context);
		label = new TextView(context);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		value = new TextView(context);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 makes the bar fill whatever the icon, label and value leave over.
		addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setIconAndLabel(int drawableId, int labelId) {
		icon.setImageResource(drawableId);
		label.setText(labelId);
	}

	public void setRange(int current, int max) {
		// A max of at least 1 keeps the bar valid when max is 0, and progress is clamped into
		// 0..max. The text still shows the raw values, so current 120 with max 100 fills the bar
		// and reads 120/100.
		bar.setMax(Math.max(max, 1));
		bar.setProgress(Math.max(0, Math.min(current, max)));
		value.setText(current + "/" + max);
	}
}
