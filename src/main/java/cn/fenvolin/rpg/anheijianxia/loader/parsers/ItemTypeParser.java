/*
 * Builds Item objects from item-type JSON text. Categories and actor conditions are resolved
 * through catalogs that must already be filled, and each icon is queued with the TileSetRegistry
 * so it is cut at the next loadPreparedTiles. For each object, parse calls item, which fills the
 * fixed fields and the stat bonus (through ActorConditionParser.itemBonus). It then builds the
 * four effects through effect and slots, copies the 23 plain int fields by their index in
 * INT_FIELDS, and seals the item. A JSON error anywhere ends the parse and keeps only the items
 * finished before it.
 */
package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import cn.fenvolin.rpg.anheijianxia.loader.Translations;
import cn.fenvolin.rpg.anheijianxia.loader.TileSetRegistry;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectKind;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectSlot;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.model.item.EquipmentStats;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.item.SkillSlot;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ItemCategoryCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActorConditionCatalog;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads item types: a JSON array of {"id", "name", "description", "icon", "category" (an item
 * category id), "rarity", "value", "level", "stats" (stat bonus of a wearable item), "equip",
 * "use", "hit", "crit" (effects), "skill" (a skill name), and the int fields of Item by their
 * names ("stat1".."stat8", "attackGain", "damageBonus" ...)}.
 * An effect is {"added", "source", "target": [{"condition", "magnitude", "duration", "chance"
 * (percent, default 100)}], "status": a status effect}.
 */
public final class ItemTypeParser {
	/**
	 * The keys are read by index, and item copies v[0]..v[22] to fields by position. Adding,
	 * removing or reordering a name here therefore needs the same change in the assignments in
	 * item.
	 */
	private static final String[] INT_FIELDS = {"stat1", "stat2", "stat3", "stat4", "stat5", "stat6",
			"stat7", "stat8", "attackGain", "attackStep", "evasionGain", "evasionStep", "focusGain",
			"focusStep", "speedGain", "speedStep", "damageBonus", "healthBonus", "manaBonus", "expBonus",
			"goldBonus", "critBonus", "dodgeBonus"};

	private final TileSetRegistry tiles;
	private final ActorConditionCatalog conditions;
	private final ItemCategoryCatalog categories;
	private final Translations translations;

	public ItemTypeParser(TileSetRegistry tiles, ActorConditionCatalog conditions, ItemCategoryCatalog categories, Translations translations) {
		this.tiles = tiles;
		this.conditions = conditions;
		this.categories = categories;
		this.translations = translations;
	}

	public List<Item> parse(String text) {
		List<Item> result = new ArrayList<Item>();
		if (text == null || text.length() == 0) return result;
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				result.add(item(a.getJSONObject(i)));
			}
		} catch (JSONException e) {
			AppLog.log("ERROR: items: " + e);
		}
		return result;
	}

	private Item item(JSONObject o) throws JSONException {
		String id = o.getString("id");
		// The name falls back to the id. The description stays null when left out, since
		// Translations.text returns null for null.
		Item item = new Item(id, translations.text(o.optString("name", id)),
				translations.text(o.optString("description", null)), categories.find(o.optString("category", null)));
		item.iconSpec = o.optString("icon", null);
		tiles.prepareTile(item.iconSpec);
		if (o.has("rarity")) item.rarity = Item.Rarity.valueOf(o.getString("rarity"));
		item.baseValue = o.optInt("value");
		item.level = o.optInt("level");
		JSONObject stats = o.optJSONObject("stats");
		// "stats" is read with the same form as an actor condition's stat bonus. Without it,
		// item.stats is not touched.
		if (stats != null) item.stats = new EquipmentStats(ActorConditionParser.itemBonus(stats));
		item.equipEffect = effect(o.optJSONObject("equip"));
		item.useEffect = effect(o.optJSONObject("use"));
		item.onHitEffect = effect(o.optJSONObject("hit"));
		item.onCritEffect = effect(o.optJSONObject("crit"));
		if (o.has("skill")) item.skillSlot = new SkillSlot(o.getString("skill"));
		int[] v = new int[INT_FIELDS.length];
		// A missing key gives 0.
		for (int i = 0; i < v.length; i++) v[i] = o.optInt(INT_FIELDS[i]);
		item.stat1 = v[0]; item.stat2 = v[1]; item.stat3 = v[2]; item.stat4 = v[3];
		item.stat5 = v[4]; item.stat6 = v[5]; item.stat7 = v[6]; item.stat8 = v[7];
		item.attackGain = v[8]; item.attackStep = v[9]; item.evasionGain = v[10]; item.evasionStep = v[11];
		item.focusGain = v[12]; item.focusStep = v[13]; item.speedGain = v[14]; item.speedStep = v[15];
		item.damageBonus = v[16]; item.healthBonus = v[17]; item.manaBonus = v[18]; item.expBonus = v[19];
		item.goldBonus = v[20]; item.critBonus = v[21]; item.dodgeBonus = v[22];
		// Called only after every field above is set.
		item.seal();
		return item;
	}

	private Effect effect(JSONObject o) throws JSONException {
		return effect(o, conditions);
	}

	/** Also read by MonsterParser for the monsters' hit effects; null stays null. */
	static Effect effect(JSONObject o, ActorConditionCatalog conditions) throws JSONException {
		if (o == null) return null;
		// Each of the three lists is null when its key is missing, not an empty array.
		Effect e = new Effect();
		e.addedEffects = slots(o.optJSONArray("added"), conditions);
		e.effectsToSource = slots(o.optJSONArray("source"), conditions);
		e.effectsToTarget = slots(o.optJSONArray("target"), conditions);
		e.statusEffect = ActorConditionParser.statusEffect(o.optJSONObject("status"));
		return e;
	}

	private static EffectSlot[] slots(JSONArray a, ActorConditionCatalog conditions) throws JSONException {
		if (a == null) return null;
		List<EffectSlot> slots = new ArrayList<EffectSlot>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject s = a.getJSONObject(i);
			EffectKind kind = conditions.find(s.getString("condition"));
			// An unknown condition drops only that slot; the other slots of the list are kept.
			if (kind == null) {
				AppLog.log("ERROR: unknown actor condition " + s.getString("condition"));
				continue;
			}
			// Magnitude defaults to 1 and duration to 0. The chance is a range with max 100 and
			// current at the given percent, so "chance": 25 gives 25 of 100.
			slots.add(new EffectSlot(kind, s.optInt("magnitude", 1), s.optInt("duration"),
					new Bounds(100, s.optInt("chance", 100))));
		}
		// When the key is present the result is always an array, and it is empty if every
		// condition in it was unknown.
		return slots.toArray(new EffectSlot[slots.size()]);
	}
}
