/*
 * Shows the world map image in a zoomable WebView, and only while the application holds game data.
 * onCreate sets up the WebView and the close button. onResume loads the image, so the page is
 * requested again each time the activity returns to the foreground. The lifecycle callbacks record
 * the last active time on the application, and focus changes are copied into its flagD field.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

/**
 * A simple Activity with a WebView to display the world map image.
 */
public final class DisplayWorldMapActivity extends Activity {

	private WebView webView;

    /**
     * Called from onResume, not from onCreate, so the remote image is fetched again after every
     * pause and resume.
     */
    private void loadMapImage() {
		webView.loadUrl("http://www.game-maps.example/moguaiditu.jpg");
	}

	/**
	 * Called once from onCreate, so JavaScript is on before onResume loads any page.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    public void enableJavaScript() {
		webView.getSettings().setJavaScriptEnabled(true);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		final ShusanApplication app = ShusanApplication.getAppFrom(this);
		if (!app.hasGameData()) {
			//Activity cannot run without game data.
			finish();
			return;
		}
		app.getGameDataStatic();
		app.applyWindowFlags(this);
		this.setContentView(R.layout.displayworldmap);
		this.webView = (WebView) findViewById(R.id.displayworldmap_webview);
		// Wide viewport together with overview mode opens the page zoomed out to fit its width,
		// and the built-in zoom controls let the user zoom back in.
		webView.getSettings().setBuiltInZoomControls(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
		enableJavaScript();
		((Button) findViewById(R.id.displayworldmap_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				finish();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadMapImage();
	}

	@Override
	public void onStart() {
		super.onStart();

		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// flagD follows the focus state, and the timestamp is refreshed both when focus is gained
		// and when it is lost.
		if (hasFocus) {
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
			ShusanApplication.getInstance().flagD = true;
		} else {
			ShusanApplication.getInstance().flagD = false;
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		}
	}
}
