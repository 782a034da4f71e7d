package cn.fenvolin.rpg.anheijianxia.model.skill;

import java.util.EnumMap;

/**
 * The skill ids and, as GameState.saveData, the table of skill rules.
 */
public final class SkillId {
    /**
     * Saved games store these ordinals (PlayerState.skillLevels), so the order must not change.
     */
    public enum SkillKind {
        minggongfa01, minggongfa02, minggongfa03, minggongfa04, minggongfa05, minggongfa06, minggongfa07,
        sangongfa01, sangongfa02, sangongfa03, sangongfa04, sangongfa05, sangongfa06, sangongfa07,
        gonggongfa01, gonggongfa02, gonggongfa03, gonggongfa04, gonggongfa05, gonggongfa06, gonggongfa07,
        jiangongfa01, jiangongfa02, jiangongfa03, jiangongfa04, jiangongfa05, jiangongfa06, jiangongfa07,
        jiangongfa08, jiangongfa09,
        fanggongfa01, fanggongfa02, fanggongfa03, fanggongfa04, fanggongfa05, fanggongfa06, fanggongfa07,
        qitawugong01, qitawugong02,
        shenggongfa01, shenggongfa02, shenggongfa03, shenggongfa04, shenggongfa05, shenggongfa06, shenggongfa07,
        qitagongfa01, qitagongfa02, qitagongfa03, qitagongfa04, qitagongfa05, qitagongfa06, qitagongfa07,
        jswugong28, jswugong29, jswugong30, jswugong31, jswugong32, jswugong33, jswugong34, jswugong35,
        jswugong36, jswugong37, jswugong38, jswugong39, jswugong40, jswugong41, jswugong42, jswugong43,
        jswugong44, jswugong45, jswugong46, jswugong47, jswugong48, jswugong49
    }

    /** Highest level any skill can be learned to; PlayerState ends the app above 15. */
    public static final int MAX_SKILL_LEVEL = 10;

    private final EnumMap<SkillKind, SkillRule> rules = new EnumMap<SkillKind, SkillRule>(SkillKind.class);

    /**
     * One rule per skill: learnable up to MAX_SKILL_LEVEL, with no tier flags or other
     * requirements.
     */
    public void loadSkills() {
        for (SkillKind kind : SkillKind.values()) {
            rules.put(kind, new SkillRule(kind, MAX_SKILL_LEVEL, null, new int[] {0, 0, 0, 0}));
        }
    }

    public SkillRule findRule(SkillKind kind) {
        return rules.get(kind);
    }

    public void reset() {
        rules.clear();
    }
}
