/*
 * Turns quest JSON text into Quest objects, each with its stages in file order, passing the name
 * and each stage log through Translations. A JSON error stops the parse and keeps the quests
 * finished before it. This includes a quest without "stages" or a stage without "progress".
 */
package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import cn.fenvolin.rpg.anheijianxia.loader.Translations;
import cn.fenvolin.rpg.anheijianxia.quest.Quest;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads quests: a JSON array of {"id", "name", "stages": [{"progress", "log", "finishes"}]}.
 */
public final class QuestParser {
	private final Translations translations;

	public QuestParser(Translations translations) {
		this.translations = translations;
	}

	public List<Quest> parse(String text) {
		List<Quest> result = new ArrayList<Quest>();
		if (text == null || text.length() == 0) return result;
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				JSONArray s = o.getJSONArray("stages");
				Quest.Stage[] stages = new Quest.Stage[s.length()];
				for (int j = 0; j < stages.length; j++) {
					JSONObject st = s.getJSONObject(j);
					// A missing log becomes empty text, and a missing "finishes" becomes false.
					stages[j] = new Quest.Stage(st.getInt("progress"), translations.text(st.optString("log", "")),
							st.optBoolean("finishes"));
				}
				// The name falls back to the quest id.
				result.add(new Quest(o.getString("id"), translations.text(o.optString("name", o.getString("id"))), stages));
			}
		} catch (JSONException e) {
			AppLog.log("ERROR: quests: " + e);
		}
		return result;
	}
}
