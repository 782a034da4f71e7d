package cn.fenvolin.rpg.anheijianxia.model.item;

import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;

/** Links an item to the skill that strengthens it, by the skill's name. */
public final class SkillSlot {
    public final String id;

    public SkillSlot(String id) {
        this.id = id;
    }

    /** The skill named by id, or null when no skill has that name. */
    public SkillId.SkillKind resolve() {
        if (id == null) return null;
        for (SkillId.SkillKind kind : SkillId.SkillKind.values()) {
            if (kind.name().equals(id)) return kind;
        }
        return null;
    }
}
