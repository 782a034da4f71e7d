package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import cn.fenvolin.rpg.anheijianxia.loader.Translations;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a conversation file: a JSON array of phrases {"id", "message"}.
 */
public final class ConversationParser {
	private final Translations translations;

	public ConversationParser(Translations translations) {
		this.translations = translations;
	}

	/** The phrases of the file, id to message, in file order; null or empty text gives none. */
	public Map<String, String> parse(String text) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) return result;
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				result.put(o.getString("id"), translations.text(o.optString("message", "")));
			}
		} catch (JSONException e) {
			AppLog.log("ERROR: conversations: " + e);
		}
		return result;
	}
}
