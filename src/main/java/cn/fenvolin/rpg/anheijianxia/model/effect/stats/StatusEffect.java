package cn.fenvolin.rpg.anheijianxia.model.effect.stats;

import cn.fenvolin.rpg.anheijianxia.util.Bounds;
import cn.fenvolin.rpg.anheijianxia.visual.ParticleKind;

/**
 * What a condition does each round: dice ranges for health, action points and experience (null
 * for none), and the splash to show. checksum is "mo" + the three ranges, set by the parser.
 */
public final class StatusEffect {
    public Bounds healthChange;
    public Bounds actionPointChange;
    public Bounds experienceChange;
    public ParticleKind visualEffect;
    public String checksum;
}
