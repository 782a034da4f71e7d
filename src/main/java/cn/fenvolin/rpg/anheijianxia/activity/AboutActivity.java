/*
 * Shows the About screen, with a version line, an HTML description from a string resource and a
 * button that opens YongActivity. The screen stamps the last active time on creation and on every
 * focus change, and keeps flagB equal to its window focus.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

/**
 * The About screen opened from the start screen: version line, the game's short description and
 * the way to the user agreement (YongActivity). flagB is held while it has focus.
 */
public final class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication.getAppFrom(this).applyWindowFlags(this);
		setContentView(R.layout.about);
		TextView version = (TextView) findViewById(R.id.about_version);
		version.setText("v2.8版,QQ交流群：123456789");
		WebView webView = (WebView) findViewById(R.id.webView01);
		// The HTML comes from the about_text string, loaded with no base URL and as UTF-8.
		webView.loadDataWithBaseURL(null, getString(R.string.about_text), "text/html", "utf-8", null);
		Button agreement = (Button) findViewById(R.id.about_agreement);
		agreement.setVisibility(View.VISIBLE);
		agreement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, YongActivity.class));
			}
		});
		Button close = (Button) findViewById(R.id.about_close);
		close.setVisibility(View.VISIBLE);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		// flagB is set on both gain and loss of focus, so it stays true only while this screen is
		// in front.
		ShusanApplication.getInstance().flagB = hasFocus;
	}
}
