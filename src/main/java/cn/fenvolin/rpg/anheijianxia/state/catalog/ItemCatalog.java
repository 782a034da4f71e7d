package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.ItemTypeParser;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;

import java.util.HashMap;

/** All item types by id (GameState.itemTypes). */
public final class ItemCatalog {
    private final HashMap<String, Item> items = new HashMap<String, Item>();

    /** Adds the items parsed from one data file. */
    public void initialize(ItemTypeParser parser, String text) {
        for (Item item : parser.parse(text)) {
            items.put(item.itemId, item);
        }
    }

    /** The item type with this id, or null. */
    public Item find(String itemId) {
        return itemId == null ? null : items.get(itemId);
    }

    public void reset() {
        items.clear();
    }
}
