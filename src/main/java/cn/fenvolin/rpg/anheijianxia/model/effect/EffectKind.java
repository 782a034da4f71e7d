package cn.fenvolin.rpg.anheijianxia.model.effect;

import cn.fenvolin.rpg.anheijianxia.model.effect.stats.ItemBonus;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.StatusEffect;

/**
 * An actor condition type (poison, blessing ...), loaded into GameState.actorConditions.
 */
public final class EffectKind {
    public enum Group {
        physical,
        mental,
        spiritual,
        blood
    }

    public final String id;
    public String name;
    public String iconSpec;
    public Group group = Group.physical;
    public boolean isPositive;
    public boolean isStacking;
    /** Applied every round the condition lasts. */
    public StatusEffect roundEffect;
    /** Applied on each full round (between fights too). */
    public StatusEffect fullRoundEffect;
    /** Stat changes per magnitude while the condition is active. */
    public ItemBonus statsModifier;

    public EffectKind(String id) {
        this.id = id;
    }

    /**
     * A condition that changes nothing.
     */
    public boolean isInactive() {
        return roundEffect == null && fullRoundEffect == null && statsModifier == null;
    }
}
