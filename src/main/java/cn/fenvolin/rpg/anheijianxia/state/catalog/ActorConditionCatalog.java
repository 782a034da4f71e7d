package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.ActorConditionParser;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectKind;

import java.util.HashMap;
import java.util.Map;

/** The actor condition types by id (GameState.actorConditions). */
public final class ActorConditionCatalog {
	private final Map<String, EffectKind> conditions = new HashMap<String, EffectKind>();

	public void initialize(ActorConditionParser parser, String text) {
		for (EffectKind k : parser.parse(text)) {
			conditions.put(k.id, k);
		}
	}

	/** The condition with this id, or null. */
	public EffectKind find(String id) {
		return id == null ? null : conditions.get(id);
	}

	public void reset() {
		conditions.clear();
	}
}
