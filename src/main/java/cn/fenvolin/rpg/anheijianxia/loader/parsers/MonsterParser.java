/*
 * Turns monster JSON text into MonsterType objects, looking up drop lists and actor conditions in
 * catalogs that must be loaded first and queuing each icon with the TileSetRegistry. category
 * fills a type field by field, each with its own default. It builds the hit effects through
 * ItemTypeParser.effect and, last, derives a checksum string from the combat stats. A JSON error
 * stops the parse, and the types finished before it are returned.
 */
package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.loader.Translations;
import cn.fenvolin.rpg.anheijianxia.loader.TileSetRegistry;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.state.catalog.DropListCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActorConditionCatalog;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads monster, partner and NPC types: a JSON array of {"id", "name", "group", "icon",
 * "size": [w, h], "kind", "npcType", "aggressive", "conversation", "droplist", "experience", "value",
 * "keyValue", "timeFrom", "triggerId", the stats "hp", "ap", "mp", "moveCost", "attackCost",
 * "attackChance", "criticalSkill", "criticalMultiplier", "attackDamage": [low, high],
 * "blockChance", "damageResistance", "magicCost", "magicAttackChance", "magicDamage",
 * "magicBlockChance", "magicResistance", "magicCriticalMultiplier", "critImmune", and "hit": a
 * list of hit effects}.
 */
public final class MonsterParser {
	private final DropListCatalog dropLists;
	private final ActorConditionCatalog conditions;
	private final TileSetRegistry tiles;
	private final Translations translations;

	public MonsterParser(DropListCatalog dropLists, ActorConditionCatalog conditions, TileSetRegistry tiles, Translations translations) {
		this.dropLists = dropLists;
		this.conditions = conditions;
		this.tiles = tiles;
		this.translations = translations;
	}

	public List<MonsterType> parse(String text) {
		List<MonsterType> result = new ArrayList<MonsterType>();
		if (text == null || text.length() == 0) return result;
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				result.add(category(a.getJSONObject(i)));
			}
		} catch (JSONException e) {
			AppLog.log("ERROR: monsters: " + e);
		}
		return result;
	}

	private MonsterType category(JSONObject o) throws JSONException {
		MonsterType c = new MonsterType(o.getString("id"));
		c.name = translations.text(o.optString("name", c.id));
		// A type without "group" gets its own id as group, so it forms a group by itself.
		c.group = o.optString("group", c.id);
		c.iconSpec = o.optString("icon", null);
		tiles.prepareTile(c.iconSpec);
		JSONArray size = o.optJSONArray("size");
		// Both elements are needed: a one-element array throws a JSONException and ends the whole
		// parse.
		if (size != null) c.size = new Bounds2(size.getInt(0), size.getInt(1));
		if (o.has("kind")) c.kind = MonsterType.Kind.valueOf(o.getString("kind"));
		if (o.has("npcType")) c.npcType = MonsterType.NpcType.valueOf(o.getString("npcType"));
		c.aggressive = o.optBoolean("aggressive");
		c.conversationId = o.optString("conversation", null);
		if (o.has("droplist")) {
			c.dropList = dropLists.get(o.getString("droplist"));
			// An unknown drop list is only logged; the monster is kept with a null dropList.
			if (c.dropList == null) AppLog.log("ERROR: monster " + c.id + ": unknown drop list " + o.getString("droplist"));
		}
		c.experience = o.optInt("experience");
		c.value = o.optInt("value");
		c.keyValue = o.optInt("keyValue");
		// These two default to -1, not 0, when left out.
		c.timeFrom = o.optInt("timeFrom", -1);
		c.triggerId = o.optInt("triggerId", -1);
		// Defaults when left out: hp 1; ap, moveCost, attackCost and magicCost 10; both critical
		// multipliers 1. The other stats are 0.
		c.maxHP = o.optInt("hp", 1);
		c.maxAP = o.optInt("ap", 10);
		c.maxMP = o.optInt("mp");
		c.moveCost = o.optInt("moveCost", 10);
		c.attackCost = o.optInt("attackCost", 10);
		c.attackChance = o.optInt("attackChance");
		c.criticalSkill = o.optInt("criticalSkill");
		c.criticalMultiplier = (float) o.optDouble("criticalMultiplier", 1);
		// copyFrom writes into the damage range the type already holds, so [4, 9] gives current 4
		// and max 9. Without the key, the range keeps its starting values.
		if (o.has("attackDamage")) c.attackDamage.copyFrom(ActorConditionParser.range(o.getJSONArray("attackDamage")));
		c.blockChance = o.optInt("blockChance");
		c.damageResistance = o.optInt("damageResistance");
		c.magicCost = o.optInt("magicCost", 10);
		c.magicAttackChance = o.optInt("magicAttackChance");
		if (o.has("magicDamage")) c.magicDamage.copyFrom(ActorConditionParser.range(o.getJSONArray("magicDamage")));
		c.magicBlockChance = o.optInt("magicBlockChance");
		c.magicResistance = o.optInt("magicResistance");
		c.magicCriticalMultiplier = (float) o.optDouble("magicCriticalMultiplier", 1);
		c.critImmune = o.optBoolean("critImmune");
		JSONArray hits = o.optJSONArray("hit");
		if (hits != null) {
			// One effect per entry of "hit", in file order. Without "hit", onHitEffects is not
			// touched.
			c.onHitEffects = new Effect[hits.length()];
			for (int i = 0; i < hits.length(); i++) {
				c.onHitEffects[i] = ItemTypeParser.effect(hits.getJSONObject(i), conditions);
			}
		}
		// Built after every stat above is set, defaults included. It uses only the max of each
		// damage range and appends the values in this fixed order.
		c.checksum = "mo" + c.maxHP + c.maxAP + c.attackCost + c.attackChance + c.attackDamage.max
				+ c.criticalSkill + c.criticalMultiplier + c.blockChance + c.damageResistance + c.maxMP
				+ c.magicCost + c.magicAttackChance + c.magicDamage.max + c.magicBlockChance
				+ c.magicResistance + c.triggerId;
		return c;
	}
}
