package cn.fenvolin.rpg.anheijianxia.model.skill;

import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * How far a skill can be learned and what each next level needs.
 */
public final class SkillRule {
    public enum UnlockMode {
        onlyByQuests,
        firstLevelRequiresQuest
    }

    public final SkillId.SkillKind kind;
    /** 0 means no maximum. */
    public final int maxLevel;
    /** null for a skill learned the normal way. */
    public final UnlockMode unlockMode;
    /** Tier flags (keyjianxia02 values) for tiers 100, 200, 300 and 400; all 0 for none. */
    public final int[] requiredFlags;
    public final SkillRequirement[] requirements;

    public SkillRule(SkillId.SkillKind kind, int maxLevel, UnlockMode unlockMode, int[] requiredFlags,
                     SkillRequirement... requirements) {
        this.kind = kind;
        this.maxLevel = maxLevel;
        this.unlockMode = unlockMode;
        this.requiredFlags = requiredFlags;
        this.requirements = requirements;
    }

    public boolean hasMaxLevel() {
        return maxLevel > 0;
    }

    public boolean isAvailable() {
        return unlockMode != UnlockMode.onlyByQuests;
    }

    public boolean meetsRequirements(PlayerState player, int level) {
        for (SkillRequirement requirement : requirements) {
            if (!requirement.isSatisfiedBy(player, level)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One condition for learning a level: another skill's level, the player's realm, or a player
     * attribute, each at least base + perLevel * level.
     */
    public static final class SkillRequirement {
        public enum RequirementKind {
            skillLevel,
            experienceLevel,
            playerStat
        }

        public final RequirementKind kind;
        /** A SkillKind name for skillLevel, a PlayerState.Attribute name for playerStat. */
        public final String value;
        public final int base;
        public final int perLevel;

        public SkillRequirement(RequirementKind kind, String value, int base, int perLevel) {
            this.kind = kind;
            this.value = value;
            this.base = base;
            this.perLevel = perLevel;
        }

        public int resolveValue(int level) {
            return base + perLevel * level;
        }

        public boolean isSatisfiedBy(PlayerState player, int level) {
            int needed = resolveValue(level);
            switch (kind) {
                case skillLevel:
                    return player.getSkillLevel(SkillId.SkillKind.valueOf(value)) >= needed;
                case experienceLevel:
                    return player.getRealm() >= needed;
                case playerStat:
                    return player.getAttribute(PlayerState.Attribute.valueOf(value)) >= needed;
                default:
                    return false;
            }
        }
    }
}
