package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.MonsterParser;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The monster, partner and NPC types by id (GameState.monsterTypes). */
public final class MonsterCatalog {
	private final Map<String, MonsterType> types = new LinkedHashMap<String, MonsterType>();

	/** Adds the types parsed from one data file. */
	public void initialize(MonsterParser parser, String text) {
		for (MonsterType c : parser.parse(text)) {
			types.put(c.id, c);
		}
	}

	/** The type with this id, or null. */
	public MonsterType find(String id) {
		return id == null ? null : types.get(id);
	}

	public MonsterType lookup(String id) {
		return find(id);
	}

	public MonsterType findById(String id) {
		return find(id);
	}

	/** Every type of the group, in load order. */
	public ArrayList<MonsterType> findByGroup(String group) {
		ArrayList<MonsterType> result = new ArrayList<MonsterType>();
		for (MonsterType c : types.values()) {
			if (group != null && group.equals(c.group)) result.add(c);
		}
		return result;
	}

	public void reset() {
		types.clear();
	}
}
