package cn.fenvolin.rpg.anheijianxia.model.item;

import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An item container: stacks of items (entries), gold with its checksum (PlayerState.md5Prefix(gold + "mo")),
 * worn items per slot and the quick-use slots. Serves the hero's inventory and loot bags.
 */
public final class Inventory {

    public enum EquipSlot {
        weapon, shield, head, body, hand, feet, neck, leftring, rightring, shenyu, zmoka
    }

    /** A stack: an item and how many of it. */
    public static final class ItemStack {
        public final Item item;
        public int count;

        public ItemStack(Item item, int count) {
            this.item = item;
            this.count = count;
        }
    }

    public static final int QUICK_SLOTS = 3;

    public final List<ItemStack> entries = new ArrayList<ItemStack>();
    public final Item[] slots = new Item[QUICK_SLOTS];
    private final Item[] equipped = new Item[EquipSlot.values().length];
    public int gold;
    public String checksum = PlayerState.md5Prefix(0 + "mo");

    public void addItem(Item item, int count) {
        if (item == null || count <= 0) return;
        for (ItemStack e : entries) {
            if (e.item.itemId.equals(item.itemId)) {
                e.count += count;
                return;
            }
        }
        entries.add(new ItemStack(item, count));
    }

    /** Removes count of the item with this id; takes nothing and returns false when fewer are held. */
    public boolean take(String itemId, int count) {
        if (countOf(itemId) < count) return false;
        Iterator<ItemStack> it = entries.iterator();
        while (it.hasNext() && count > 0) {
            ItemStack e = it.next();
            if (!e.item.itemId.equals(itemId)) continue;
            int n = Math.min(count, e.count);
            e.count -= n;
            count -= n;
            if (e.count <= 0) it.remove();
        }
        return true;
    }

    public int countOf(String itemId) {
        int n = 0;
        for (ItemStack e : entries) {
            if (e.item.itemId.equals(itemId)) n += e.count;
        }
        return n;
    }

    public boolean hasItem(String itemId) {
        return countOf(itemId) > 0;
    }

    public Item getEquipped(EquipSlot slot) {
        return equipped[slot.ordinal()];
    }

    public void setEquipped(EquipSlot slot, Item item) {
        equipped[slot.ordinal()] = item;
    }

    public boolean isEquipped(EquipSlot slot) {
        return equipped[slot.ordinal()] != null;
    }

    /** The worn card names the partner's monster type. */
    public String getPartnerId() {
        Item card = getEquipped(EquipSlot.zmoka);
        return card == null ? null : card.itemId;
    }

    /** MainView's name for getPartnerId (it looks the monster type up with it). */
    public String getEquippedName() {
        return getPartnerId();
    }

    public int getTou01Count() { return countWorn("tou01"); }
    public int getTou02Count() { return countWorn("tou02"); }
    public int getTou03Count() { return countWorn("tou03"); }
    public int getTou04Count() { return countWorn("tou04"); }
    public int getTou05Count() { return countWorn("tou05"); }

    /** Worn pieces whose id names the set. */
    private int countWorn(String set) {
        int n = 0;
        for (Item item : equipped) {
            if (item != null && item.itemId.contains(set)) n++;
        }
        return n;
    }

    /** Sum of the upgrade levels of the worn items. */
    public int getUpgradeTotal() {
        int total = 0;
        for (Item item : equipped) {
            if (item != null) total += item.level;
        }
        return total;
    }

    /** Adds a bag's items and gold. */
    public void load(LootBag bag) {
        for (ItemStack e : bag.items.entries) addItem(e.item, e.count);
        if (bag.gold > 0) addGold(bag.gold);
    }

    /** Adds gold while the stored checksum still matches. */
    public void addGold(int amount) {
        if (PlayerState.md5Prefix(gold + "mo").equals(checksum)) {
            gold += amount;
            checksum = PlayerState.md5Prefix(gold + "mo");
        }
    }

    /** Empties everything, gold included (new game). */
    public void reset() {
        resetBags();
        gold = 0;
        checksum = PlayerState.md5Prefix(gold + "mo");
    }

    /** Empties the items, worn items and quick slots; gold stays. */
    public void resetBags() {
        entries.clear();
        for (int i = 0; i < equipped.length; i++) equipped[i] = null;
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }

    /** Rebirth: the hero keeps gold and skill books, everything else is dropped. */
    public void clearForRebirth(PlayerState player) {
        Iterator<ItemStack> it = entries.iterator();
        while (it.hasNext()) {
            ItemStack e = it.next();
            if (e.item.category == null || !"miji".equals(e.item.category.id)) it.remove();
        }
        for (int i = 0; i < equipped.length; i++) equipped[i] = null;
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }

    public void write(DataOutputStream out, int version) throws IOException {
        out.writeInt(gold);
        out.writeUTF(checksum == null ? "" : checksum);
        out.writeInt(entries.size());
        for (ItemStack e : entries) {
            out.writeUTF(e.item.itemId);
            out.writeInt(e.count);
        }
        out.writeInt(equipped.length);
        for (Item item : equipped) writeItemId(out, item);
        out.writeInt(slots.length);
        for (Item item : slots) writeItemId(out, item);
    }

    public void read(DataInputStream in, GameState gameState, int version) throws IOException {
        entries.clear();
        gold = in.readInt();
        checksum = in.readUTF();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String id = in.readUTF();
            addItem(gameState.itemTypes.find(id), in.readInt());
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            Item item = readItem(in, gameState);
            if (i < equipped.length) equipped[i] = item;
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            Item item = readItem(in, gameState);
            if (i < slots.length) slots[i] = item;
        }
    }

    private static void writeItemId(DataOutputStream out, Item item) throws IOException {
        out.writeBoolean(item != null);
        if (item != null) out.writeUTF(item.itemId);
    }

    private static Item readItem(DataInputStream in, GameState gameState) throws IOException {
        return in.readBoolean() ? gameState.itemTypes.find(in.readUTF()) : null;
    }
}
