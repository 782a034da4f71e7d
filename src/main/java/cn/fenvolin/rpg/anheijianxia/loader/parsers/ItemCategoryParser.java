package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import cn.fenvolin.rpg.anheijianxia.loader.Translations;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads item categories: a JSON array of {"id", "name", "slot" (an equip slot, absent = not
 * wearable), "usable", "twoHanded"}.
 */
public final class ItemCategoryParser {
	private final Translations translations;

	public ItemCategoryParser(Translations translations) {
		this.translations = translations;
	}

	/** The categories of the file; null or empty text gives none. */
	public List<Item.Category> parse(String text) {
		List<Item.Category> result = new ArrayList<Item.Category>();
		if (text == null || text.length() == 0) return result;
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				String slot = o.optString("slot", null);
				result.add(new Item.Category(o.getString("id"), translations.text(o.optString("name", o.getString("id"))),
						slot == null ? null : Inventory.EquipSlot.valueOf(slot),
						o.optBoolean("usable"), o.optBoolean("twoHanded")));
			}
		} catch (JSONException e) {
			AppLog.log("ERROR: item categories: " + e);
		}
		return result;
	}
}
