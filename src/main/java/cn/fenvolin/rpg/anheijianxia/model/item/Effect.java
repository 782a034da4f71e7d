package cn.fenvolin.rpg.anheijianxia.model.item;

import cn.fenvolin.rpg.anheijianxia.model.effect.EffectSlot;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.StatusEffect;

/**
 * What an item does when worn (addedEffects), used or striking: effects rolled on the user
 * (effectsToSource) and on the target (effectsToTarget), and a status change of the user.
 */
public final class Effect {
    public EffectSlot[] addedEffects;
    public EffectSlot[] effectsToSource;
    public EffectSlot[] effectsToTarget;
    public StatusEffect statusEffect;
}
