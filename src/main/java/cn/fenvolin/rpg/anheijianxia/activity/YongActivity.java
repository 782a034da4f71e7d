/*
 * Shows an about screen: onCreate applies the shared window flags, sets the about layout, loads a
 * remote page into its WebView and fills the version label with fixed text.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

public final class YongActivity extends Activity implements Html.ImageGetter{
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ShusanApplication.getAppFrom(this).applyWindowFlags(this);
		
		setContentView(R.layout.about);
		getResources();
		WebView webView = (WebView) findViewById(R.id.webView01);
		// The page is fetched at runtime, so what the WebView shows depends on network access
		// rather than on bundled resources.
		webView.loadUrl("http://www.game-site.example/yongxieyi.htm");
		TextView version = (TextView) findViewById(R.id.about_version);
		version.setText("v2.8版,QQ交流群：123456789");
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume();
	}

	@Override
	public Drawable getDrawable(String source) {
		return null;
	}
	
}
