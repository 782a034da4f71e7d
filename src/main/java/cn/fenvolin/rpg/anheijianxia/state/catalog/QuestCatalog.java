/*
 * Stores parsed quests keyed by id and keeps them in load order. initialize adds the quests from
 * one data text, getQuests hands them out in that order, and reset empties the catalog.
 */
package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.QuestParser;
import cn.fenvolin.rpg.anheijianxia.quest.Quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The quests by id, in load order (GameState.quests). */
public final class QuestCatalog {
	private final Map<String, Quest> quests = new LinkedHashMap<String, Quest>();

	public void initialize(QuestParser parser, String text) {
		for (Quest q : parser.parse(text)) {
			// A repeated id replaces the stored quest but keeps the position of the first one,
			// because a LinkedHashMap keeps insertion order when a key is overwritten.
			quests.put(q.id, q);
		}
	}

	public List<Quest> getQuests() {
		// A new list is built on every call, so adding to or removing from it leaves the catalog
		// unchanged.
		return new ArrayList<Quest>(quests.values());
	}

	public void reset() {
		quests.clear();
	}
}
