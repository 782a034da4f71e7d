package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

/**
 * The 排行 (ranking) page opened from the start screen. The ranking has no server here, so it
 * shows its offline text and a close button; flagE is held while it has focus.
 */
public final class Paihang01 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication.getAppFrom(this).applyWindowFlags(this);
		setContentView(R.layout.textpage);
		((TextView) findViewById(R.id.textpage_text)).setText(R.string.paihang_text);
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
		ShusanApplication.getInstance().flagE = hasFocus;
	}
}
