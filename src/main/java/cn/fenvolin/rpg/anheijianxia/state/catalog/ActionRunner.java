package cn.fenvolin.rpg.anheijianxia.state.catalog;

import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

import java.util.Random;

/**
 * A drop list: each entry gives an item (or gold, item id "gold") with a chance in percent and a
 * count range. Each entry keeps the values it was loaded with (expected) to show changes.
 */
public final class ActionRunner {

    public static final class PassiveBonus {
        public final Item source;
        public final int minCount;
        public final int maxCount;
        public final int chance;
        public final Object expected;

        public PassiveBonus(Item source, int minCount, int maxCount, int chance) {
            this.source = source;
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.chance = chance;
            this.expected = actual();
        }

        /** The entry's current values in the form expected holds. */
        public Object actual() {
            return (source == null ? null : source.itemId) + ":" + minCount + "-" + maxCount + "@" + chance;
        }
    }

    private static final Random RANDOM = new Random();

    public final String id;
    private final PassiveBonus[] bonuses;

    public ActionRunner(String id, PassiveBonus[] bonuses) {
        this.id = id;
        this.bonuses = bonuses;
    }

    public PassiveBonus[] getBonuses() {
        return bonuses;
    }

    /** Rolls every entry once and puts what drops into the bag. */
    public void apply(LootBag bag, PlayerState player) {
        if (bonuses == null) return;
        for (PassiveBonus b : bonuses) {
            if (b.source == null || RANDOM.nextInt(100) >= b.chance) continue;
            int n = b.minCount + (b.maxCount > b.minCount ? RANDOM.nextInt(b.maxCount - b.minCount + 1) : 0);
            if (n <= 0) continue;
            if ("gold".equals(b.source.itemId)) {
                bag.gold += n;
            } else {
                bag.items.addItem(b.source, n);
            }
        }
    }
}
