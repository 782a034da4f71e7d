package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import cn.fenvolin.rpg.anheijianxia.loader.Translations;
import cn.fenvolin.rpg.anheijianxia.loader.TileSetRegistry;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectKind;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.ItemBonus;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.StatusEffect;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;
import cn.fenvolin.rpg.anheijianxia.visual.ParticleKind;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads actor conditions: a JSON array of {"id", "name", "icon" ("sheet:index"), "group",
 * "positive", "stacking", "round" and "fullRound" (status effects), "stats" (a stat bonus)}.
 * The status effect and stat bonus forms are shared with the item and monster files.
 */
public final class ActorConditionParser {
	private final TileSetRegistry tiles;
	private final Translations translations;

	public ActorConditionParser(TileSetRegistry tiles, Translations translations) {
		this.tiles = tiles;
		this.translations = translations;
	}

	public List<EffectKind> parse(String text) {
		List<EffectKind> result = new ArrayList<EffectKind>();
		if (text == null || text.length() == 0) return result;
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				EffectKind k = new EffectKind(o.getString("id"));
				k.name = translations.text(o.optString("name", k.id));
				k.iconSpec = o.optString("icon", null);
				tiles.prepareTile(k.iconSpec);
				if (o.has("group")) k.group = EffectKind.Group.valueOf(o.getString("group"));
				k.isPositive = o.optBoolean("positive");
				k.isStacking = o.optBoolean("stacking");
				k.roundEffect = statusEffect(o.optJSONObject("round"));
				k.fullRoundEffect = statusEffect(o.optJSONObject("fullRound"));
				k.statsModifier = itemBonus(o.optJSONObject("stats"));
				result.add(k);
			}
		} catch (JSONException e) {
			AppLog.log("ERROR: actor conditions: " + e);
		}
		return result;
	}

	/** {"hp", "ap", "exp": [low, high], "visual": a particle kind}; null stays null. */
	static StatusEffect statusEffect(JSONObject o) throws JSONException {
		if (o == null) return null;
		StatusEffect s = new StatusEffect();
		s.healthChange = range(o.optJSONArray("hp"));
		s.actionPointChange = range(o.optJSONArray("ap"));
		s.experienceChange = range(o.optJSONArray("exp"));
		if (o.has("visual")) s.visualEffect = ParticleKind.valueOf(o.getString("visual"));
		s.checksum = "mo" + s.healthChange + s.actionPointChange + s.experienceChange;
		return s;
	}

	/** [low, high] as a dice range (current = low, max = high); a single number [n] is n..n. */
	static Bounds range(JSONArray a) throws JSONException {
		if (a == null) return null;
		int low = a.getInt(0);
		int high = a.length() > 1 ? a.getInt(1) : low;
		return new Bounds(high, low);
	}

	/** The fields of ItemBonus by their names, 0 when left out; null stays null. */
	static ItemBonus itemBonus(JSONObject o) throws JSONException {
		if (o == null) return null;
		ItemBonus b = new ItemBonus();
		b.health = o.optInt("health");
		b.actionPoints = o.optInt("actionPoints");
		b.magicPoints = o.optInt("magicPoints");
		b.moveCost = o.optInt("moveCost");
		b.attackCost = o.optInt("attackCost");
		b.attackChance = o.optInt("attackChance");
		b.blockChance = o.optInt("blockChance");
		b.attackDamageMin = o.optInt("attackDamageMin");
		b.attackDamageMax = o.optInt("attackDamageMax");
		b.criticalSkill = o.optInt("criticalSkill");
		b.criticalMultiplier = (float) o.optDouble("criticalMultiplier", 0);
		b.damageResistance = o.optInt("damageResistance");
		b.magicCost = o.optInt("magicCost");
		b.magicAttackChance = o.optInt("magicAttackChance");
		b.magicBlockChance = o.optInt("magicBlockChance");
		b.magicDamageMin = o.optInt("magicDamageMin");
		b.magicDamageMax = o.optInt("magicDamageMax");
		b.magicResistance = o.optInt("magicResistance");
		// Same order as BattleManager.applyStatsModifier checks it.
		b.checksum = "mo" + b.health + b.actionPoints + b.attackCost + b.attackChance
				+ b.blockChance + b.attackDamageMin + b.attackDamageMax + b.criticalSkill
				+ b.criticalMultiplier + b.damageResistance
				+ b.magicCost + b.magicAttackChance + b.magicBlockChance + b.magicDamageMin
				+ b.magicDamageMax + b.magicResistance + b.magicPoints;
		return b;
	}
}
