/*
 * Keeps item categories in a map keyed by category id. initialize fills it from parsed data text,
 * find looks one up, and reset empties it before a fresh load.
 */
package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.ItemCategoryParser;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;

import java.util.HashMap;

/** The item categories by id (GameState.itemCategories). */
public final class ItemCategoryCatalog {
    private final HashMap<String, Item.Category> categories = new HashMap<String, Item.Category>();

    public void initialize(ItemCategoryParser parser, String text) {
        for (Item.Category c : parser.parse(text)) {
            // A category whose id is already present replaces the stored one, so the last parsed
            // entry with that id wins.
            categories.put(c.id, c);
        }
    }

    /** The category with this id, or null. */
    public Item.Category find(String id) {
        return id == null ? null : categories.get(id);
    }

    public void reset() {
        categories.clear();
    }
}
