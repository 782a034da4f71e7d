package cn.fenvolin.rpg.anheijianxia.model.effect;

import cn.fenvolin.rpg.anheijianxia.util.Bounds;

/**
 * A condition that an item, a skill or a hit may put on an actor: kind, magnitude, duration and
 * the chance range it is rolled with. checksum is "mo" + magnitude + duration.
 */
public final class EffectSlot {
    /** Magnitude of a slot that removes every entry of its kind. */
    public static final int REMOVE_ALL = -99;

    public final EffectKind kind;
    public final int magnitude;
    public final int duration;
    public final Bounds chance;
    public String checksum;

    public EffectSlot(EffectKind kind, int magnitude, int duration, Bounds chance) {
        this.kind = kind;
        this.magnitude = magnitude;
        this.duration = duration;
        this.chance = chance;
        this.checksum = "mo" + magnitude + duration;
    }

    public boolean isRemoval() {
        return magnitude == REMOVE_ALL;
    }

    public EffectEntry createEntry(int duration) {
        return new EffectEntry(kind, magnitude, duration);
    }
}
