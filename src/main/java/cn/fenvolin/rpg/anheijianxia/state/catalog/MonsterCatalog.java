package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.MonsterParser;
import cn.fenvolin.rpg.anheijianxia.state.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The monster, partner and NPC types by id (GameState.monsterTypes). */
public final class MonsterCatalog {
	private final Map<String, Category> types = new LinkedHashMap<String, Category>();

	/** Adds the types parsed from one data file. */
	public void initialize(MonsterParser parser, String text) {
		for (Category c : parser.parse(text)) {
			types.put(c.id, c);
		}
	}

	/** The type with this id, or null. */
	public Category find(String id) {
		return id == null ? null : types.get(id);
	}

	public Category lookup(String id) {
		return find(id);
	}

	public Category findById(String id) {
		return find(id);
	}

	/** Every type of the group, in load order. */
	public ArrayList<Category> findByGroup(String group) {
		ArrayList<Category> result = new ArrayList<Category>();
		for (Category c : types.values()) {
			if (group != null && group.equals(c.group)) result.add(c);
		}
		return result;
	}

	public void reset() {
		types.clear();
	}
}
