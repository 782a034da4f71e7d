package cn.fenvolin.rpg.anheijianxia.model.item;

import cn.fenvolin.rpg.anheijianxia.model.effect.stats.ItemBonus;

/** The stat block of a wearable item. */
public final class EquipmentStats {
    public ItemBonus bonus;

    public EquipmentStats(ItemBonus bonus) {
        this.bonus = bonus;
    }
}
