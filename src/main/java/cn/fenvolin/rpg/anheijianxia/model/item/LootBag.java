package cn.fenvolin.rpg.anheijianxia.model.item;

import cn.fenvolin.rpg.anheijianxia.geom.Point;

import java.util.Collection;

/**
 * A loot bag or chest on a map tile: items, gold, where it lies, where it came from and
 * how many turns it has lain there.
 */
public final class LootBag {

    /** Stacks a bag holds before it counts as full. */
    public static final int CAPACITY = 8;

    public final Inventory items = new Inventory();
    public int gold;
    public String itemId;
    public Point position = new Point(0, 0);
    public int source;
    public int age;
    private boolean locked;

    public LootBag() {
    }

    public LootBag(Point position, boolean locked) {
        this.position = position;
        this.locked = locked;
    }

    /** One bag holding the items and gold of all the given bags. */
    public static LootBag merge(Collection<LootBag> bags) {
        LootBag sum = new LootBag();
        for (LootBag b : bags) {
            for (Inventory.ItemStack e : b.items.entries) sum.items.addItem(e.item, e.count);
            sum.gold += b.gold;
        }
        return sum;
    }

    public boolean hasItems() {
        return !items.entries.isEmpty();
    }

    /** Something is left to pick up. */
    public boolean isAvailable() {
        return gold > 0 || hasItems();
    }

    public boolean isFull() {
        return items.entries.size() >= CAPACITY;
    }

    /** More than half full: drawn as the big chest. */
    public boolean isLarge() {
        return items.entries.size() > CAPACITY / 2;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Holds a quest item, which is bound to its finder. */
    public boolean isBound() {
        return holds(Item.Rarity.quest, Item.Rarity.quest);
    }

    /** Holds anything above ordinary and quest rarity. */
    public boolean hasRareItem() {
        return holds(Item.Rarity.rare, Item.Rarity.shenji02);
    }

    /** Holds a shenji item. */
    public boolean isTreasure() {
        return holds(Item.Rarity.shenji, Item.Rarity.shenji02);
    }

    private boolean holds(Item.Rarity from, Item.Rarity to) {
        for (Inventory.ItemStack e : items.entries) {
            int r = e.item.rarity.ordinal();
            if (r >= from.ordinal() && r <= to.ordinal()) return true;
        }
        return false;
    }

    public void clear() {
        items.entries.clear();
        gold = 0;
    }
}
