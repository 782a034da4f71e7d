package cn.fenvolin.rpg.anheijianxia.quest;

/**
 * A quest: its id, name and the stages of its log. The hero's progress in a quest is the flag
 * named by the quest id (PlayerState.hasFlagValue(id, progress)).
 */
public final class Quest {

    /** A condition a portal or key area asks for: type, the id it concerns, and a value. */
    public static final class Requirement {

        public enum RequireType { questProgress, inventoryRemove, inventoryKeep, killedMonster, skillLevel, wear }

        public final RequireType type;
        public final String id;
        public final int value;

        public Requirement(RequireType type, String id, int value) {
            this.type = type;
            this.id = id;
            this.value = value;
        }
    }

    /** One log entry, shown once the quest has reached progress. */
    public static final class Stage {
        public final int progress;
        public final String logText;
        public final boolean finishesQuest;

        public Stage(int progress, String logText, boolean finishesQuest) {
            this.progress = progress;
            this.logText = logText;
            this.finishesQuest = finishesQuest;
        }
    }

    public final String id;
    public final String name;
    public final Stage[] stages;

    public Quest(String id, String name, Stage[] stages) {
        this.id = id;
        this.name = name;
        this.stages = stages;
    }
}
