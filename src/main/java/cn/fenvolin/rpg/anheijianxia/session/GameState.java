package cn.fenvolin.rpg.anheijianxia.session;

import cn.fenvolin.rpg.anheijianxia.VisualEffects;
import cn.fenvolin.rpg.anheijianxia.data.ItemData;
import cn.fenvolin.rpg.anheijianxia.model.BattleState;
import cn.fenvolin.rpg.anheijianxia.state.settings.SettingsData;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionLibrary;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner.PassiveBonus;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ItemCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.StatTable;
import cn.fenvolin.rpg.anheijianxia.state.shop.ShopCatalog;
import cn.fenvolin.rpg.anheijianxia.state.achievement.AchievementData;
import cn.fenvolin.rpg.anheijianxia.loader.skill.SkillLoader;
import cn.fenvolin.rpg.anheijianxia.state.flags.FlagData;

/**
 * Holds the per-session data. Every field except scene starts with a fresh instance.
 */
public final class GameState {
    public BattleState scene;
    public ItemData itemData = new ItemData();
    public ItemCatalog playerData  = new ItemCatalog();
    public StatTable statData = new StatTable();
    public FlagData flagData = new FlagData();
    public VisualEffects visualEffects = new VisualEffects();
    public ActionLibrary questData = new ActionLibrary();
    public SkillLoader skillData = new SkillLoader();
    public ShopCatalog shopData = new ShopCatalog();
    public AchievementData achievementData = new AchievementData();
    public SettingsData settingsData = new SettingsData();
    public SkillId saveData = new SkillId();

    /**
     * True when no quest has an unmet goal. A null or empty quest set, or quests whose goals are
     * null, count as complete. Returns false at the first goal whose expected value differs from
     * actual().
     */
    public boolean isComplete() {
        if (this.questData != null && this.questData.getActions().size() > 0) {
            for(String key : this.questData.getActions().keySet()) {
                ActionRunner quest = this.questData.getActions().get(key);
                PassiveBonus[] goals = quest.getBonuses();
                if (goals != null) {
                    for (int i = 0; i < goals.length; i++) {
                        // expected must be non-null, since equals is called on it.
                        if (!goals[i].expected.equals(goals[i].actual())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    public void update() {
        shopData.refresh();
    }
    /**
     * Resets every store except shopData and visualEffects, which keep their contents. questData is
     * refreshed rather than reset, and scene is left as it is.
     */
    public void resetAll() {
        statData.reset();
        playerData.reset();
        questData.refresh();
        settingsData.reset();
        skillData.reset();
        itemData.reset();
        achievementData.reset();
        saveData.reset();
        flagData.reset();
    }
}
