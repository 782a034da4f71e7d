package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.DropListParser;

import java.util.HashMap;
import java.util.Map;

/** The drop lists by id (GameState.questData); "startitems" fills a new hero's bag. */
public final class DropListCatalog {
    private final HashMap<String, ActionRunner> actions = new HashMap<String, ActionRunner>();

    public void initialize(DropListParser parser, String text) {
        for (ActionRunner a : parser.parse(text)) {
            actions.put(a.id, a);
        }
    }

    public Map<String, ActionRunner> getActions() {
        return actions;
    }

    /** The drop list with this id, or null. */
    public ActionRunner get(String id) {
        return actions.get(id);
    }

    /** Drops the loaded lists so that the next load fills them afresh. */
    public void refresh() {
        actions.clear();
    }
}
