package cn.fenvolin.rpg.anheijianxia.model.state;

import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectEntry;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A combatant: the hero (state.PlayerState) or a map unit (state.BattleUnit). Holds the pools
 * (health, action points, magic points), the combat stats and the active conditions.
 */
public abstract class Actor {
    public String name;
    /** Icon / look of the actor. */
    public int actorSeed;
    public final boolean isPlayer;
    private final boolean critImmune;
    public final Bounds2 size;
    public final Point position = new Point();
    public final Bounds health = new Bounds();
    public final Bounds actionPoints = new Bounds();
    public final Bounds magicPoints = new Bounds();
    public int moveCost;
    public int attackCost;
    public int attackChance;
    public int criticalSkill;
    public float criticalMultiplier;
    public final Bounds attackDamage = new Bounds();
    public int blockChance;
    public int damageResistance;
    public int magicCost;
    public int magicAttackChance;
    public final Bounds magicDamage = new Bounds();
    public int magicBlockChance;
    public int magicResistance;
    public float magicCriticalMultiplier;
    public int maxSteps;
    public final List<EffectEntry> effectList = new ArrayList<EffectEntry>();
    /** Effects a hit by this actor applies (may be null). */
    public Effect[] onHitEffects;
    /** "mo" + the partner stats in BattleManager order; null when not sealed. */
    public String checksum;

    protected Actor(Bounds2 size, boolean isPlayer, boolean critImmune) {
        this.size = size;
        this.isPlayer = isPlayer;
        this.critImmune = critImmune;
    }

    public String getName() {
        return name;
    }

    public int getHp() {
        return health.current;
    }

    public int getMaxHp() {
        return health.max;
    }

    public int getEnergy() {
        return actionPoints.current;
    }

    public int getMaxActionPoints() {
        return actionPoints.max;
    }

    public int getMana() {
        return magicPoints.current;
    }

    public int getMaxMagicPoints() {
        return magicPoints.max;
    }

    public Bounds getAttack() {
        return attackDamage;
    }

    public Bounds getSecondaryAttack() {
        return magicDamage;
    }

    public int getDefense() {
        return damageResistance;
    }

    public int getSecondaryDefense() {
        return magicResistance;
    }

    public int getAttackChance() {
        return attackChance;
    }

    public int getMagicAttackChance() {
        return magicAttackChance;
    }

    public int getBlockChance() {
        return blockChance;
    }

    public int getMagicBlockChance() {
        return magicBlockChance;
    }

    public int getCritChance() {
        return criticalSkill;
    }

    public float getCritMultiplier() {
        return criticalMultiplier;
    }

    public boolean canCrit() {
        return criticalSkill > 0;
    }

    public boolean isCritImmune() {
        return critImmune;
    }

    public int getAttackCost() {
        return attackCost;
    }

    public int getSkillCost() {
        return magicCost;
    }

    public int getMoveCost() {
        return moveCost;
    }

    /** Attacks per round: full action points over the attack cost. */
    public float getAttackFactor() {
        return (float) getMaxActionPoints() / getAttackCost();
    }

    /** Skills per round: full magic points over the skill cost. */
    public float getSecondaryFactor() {
        return (float) getMaxMagicPoints() / getSkillCost();
    }

    /** Enough action points left for an attack costing cost. */
    public boolean canAttack(int cost) {
        return actionPoints.current >= cost;
    }

    /** Enough magic points left for a skill costing cost. */
    public boolean canCastSkill(int cost) {
        return magicPoints.current >= cost;
    }

    public boolean isDead() {
        return health.current <= 0;
    }

    public Effect[] getOnHitEffects() {
        return onHitEffects;
    }

    /** The unit kind; null for the hero and for ordinary monsters. */
    public MonsterType.Kind getKind() {
        return null;
    }
}
