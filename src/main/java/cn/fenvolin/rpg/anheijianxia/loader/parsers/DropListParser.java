/*
 * Turns drop-list JSON text into ActionRunner objects, one per list, each holding a PassiveBonus
 * for every entry whose item the ItemCatalog already knows. Items are resolved by id while
 * parsing, so the catalog must be filled before parse is called. An entry with an unknown item is
 * logged and left out, and the rest of its list is kept. A JSON error ends the whole parse, and
 * the lists finished before it are still returned.
 */
package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ItemCatalog;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads drop lists: a JSON array of {"id", "items": [{"item" (an item id, "gold" for money),
 * "count": [min, max], "chance" (percent, default 100)}]}.
 */
public final class DropListParser {
	private final ItemCatalog items;

	public DropListParser(ItemCatalog items) {
		this.items = items;
	}

	public List<ActionRunner> parse(String text) {
		List<ActionRunner> result = new ArrayList<ActionRunner>();
		if (text == null || text.length() == 0) return result;
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				JSONArray entries = o.getJSONArray("items");
				List<ActionRunner.PassiveBonus> bonuses = new ArrayList<ActionRunner.PassiveBonus>();
				for (int j = 0; j < entries.length(); j++) {
					JSONObject e = entries.getJSONObject(j);
					Item item = items.find(e.getString("item"));
					if (item == null) {
						AppLog.log("ERROR: drop list " + o.getString("id") + ": unknown item " + e.getString("item"));
						continue;
					}
					JSONArray count = e.optJSONArray("count");
					// Without "count" both bounds are 1. With [2, 5] min is 2 and max is 5. A
					// one-element [3] gives 3..3, because the last element is also the first.
					int min = count == null ? 1 : count.getInt(0);
					int max = count == null ? min : count.getInt(count.length() - 1);
					// A missing "chance" counts as 100.
					bonuses.add(new ActionRunner.PassiveBonus(item, min, max, e.optInt("chance", 100)));
				}
				result.add(new ActionRunner(o.getString("id"),
						bonuses.toArray(new ActionRunner.PassiveBonus[bonuses.size()])));
			}
		} catch (JSONException e) {
			AppLog.log("ERROR: drop lists: " + e);
		}
		return result;
	}
}
