/*
 * Immutable record of one attack, with every field final and set in the single constructor. Skills
 * are held as eight fixed pairs, skillN with skillValueN, rather than as a list. NONE passes false
 * for the four flags other than hit, 0 damage, and null and 0 for all eight pairs.
 */
package cn.fenvolin.rpg.anheijianxia.model;

import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;

/**
 * Outcome of one attack: hit, critical, damage, whether the defender fell, whether it is shown as
 * a success (highlighted), and up to eight skills that fired with their values.
 */
public final class AttackResult {

    /** No attack took place, or it did nothing. */
    public static final AttackResult NONE = new AttackResult(false, false, 0, false, false,
            null, 0, null, 0, null, 0, null, 0, null, 0, null, 0, null, 0, null, 0);

    public final boolean hit;
    public final boolean critical;
    public final int damage;
    public final boolean killed;
    public final boolean highlighted;
    /**
     * Each skillN goes with the skillValueN of the same number.
     */
    public final SkillId.SkillKind skill1, skill2, skill3, skill4, skill5, skill6, skill7, skill8;
    public final int skillValue1, skillValue2, skillValue3, skillValue4, skillValue5, skillValue6,
            skillValue7, skillValue8;

    /**
     * After the five leading values, the arguments come as skill-then-value pairs in order 1 to 8.
     * Passing a value in the wrong position shifts it onto another skill.
     */
    public AttackResult(boolean hit, boolean critical, int damage, boolean killed, boolean highlighted,
                        SkillId.SkillKind skill1, int skillValue1, SkillId.SkillKind skill2, int skillValue2,
                        SkillId.SkillKind skill3, int skillValue3, SkillId.SkillKind skill4, int skillValue4,
                        SkillId.SkillKind skill5, int skillValue5, SkillId.SkillKind skill6, int skillValue6,
                        SkillId.SkillKind skill7, int skillValue7, SkillId.SkillKind skill8, int skillValue8) {
        this.hit = hit;
        this.critical = critical;
        this.damage = damage;
        this.killed = killed;
        this.highlighted = highlighted;
        this.skill1 = skill1;
        this.skillValue1 = skillValue1;
        this.skill2 = skill2;
        this.skillValue2 = skillValue2;
        this.skill3 = skill3;
        this.skillValue3 = skillValue3;
        this.skill4 = skill4;
        this.skillValue4 = skillValue4;
        this.skill5 = skill5;
        this.skillValue5 = skillValue5;
        this.skill6 = skill6;
        this.skillValue6 = skillValue6;
        this.skill7 = skill7;
        this.skillValue7 = skillValue7;
        this.skill8 = skill8;
        this.skillValue8 = skillValue8;
    }
}
