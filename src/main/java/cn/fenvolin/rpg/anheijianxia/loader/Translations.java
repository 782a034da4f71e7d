package cn.fenvolin.rpg.anheijianxia.loader;

import android.content.res.AssetManager;
import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Display texts of the data files in the device language. The table is the asset
 * translation/&lt;language&gt;.json (original text to translated text); without it every text stays
 * as written in the data.
 */
public final class Translations {
	private final Map<String, String> texts = new HashMap<String, String>();

	public Translations(AssetManager assets, Resources resources) {
		String language = resources.getConfiguration().locale.getLanguage();
		try {
			InputStream in = new BufferedInputStream(assets.open("translation/" + language + ".json"));
			try {
				BufferedReader reader = new BufferedReader(ResourceLoader.openBomReader(in));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) sb.append(line);
				JSONObject table = new JSONObject(sb.toString());
				Iterator<String> keys = table.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					texts.put(key, table.getString(key));
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no table for this language: the data texts are used as they are
		} catch (JSONException e) {
			AppLog.log("ERROR: translation/" + language + ".json: " + e);
		}
	}

	/** The translated text, or the text itself when the table has none. */
	public String text(String original) {
		if (original == null) return null;
		String t = texts.get(original);
		return t != null ? t : original;
	}

	public void release() {
		texts.clear();
	}
}
