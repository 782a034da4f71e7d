package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

/**
 * The 大师 (master) page opened from the start screen. A text and a close button; flagC is held while it has focus.
 */
public final class AboutActivity01 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication.getAppFrom(this).applyWindowFlags(this);
		setContentView(R.layout.textpage);
		((TextView) findViewById(R.id.textpage_text)).setText(R.string.dashi_text);
		((Button) findViewById(R.id.textpage_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication.getInstance().flagC = hasFocus;
	}
}
