/*
 * Groups the game's catalogs and loaders; each is created empty when the object is built, and
 * scene stays null until assigned. isComplete walks every action in questData and compares each
 * bonus's expected value with its actual one.
 */
package cn.fenvolin.rpg.anheijianxia.session;

import cn.fenvolin.rpg.anheijianxia.VisualEffects;
import cn.fenvolin.rpg.anheijianxia.data.ConversationLoader;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActorConditionCatalog;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.state.catalog.DropListCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner.PassiveBonus;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ItemCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ItemCategoryCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.MapCatalog;
import cn.fenvolin.rpg.anheijianxia.state.catalog.QuestCatalog;
import cn.fenvolin.rpg.anheijianxia.loader.TileManager;
import cn.fenvolin.rpg.anheijianxia.state.catalog.MonsterCatalog;

public final class GameState {
    public Scene scene;
    public ConversationLoader conversations = new ConversationLoader();
    public ItemCatalog itemTypes  = new ItemCatalog();
    public ItemCategoryCatalog itemCategories = new ItemCategoryCatalog();
    public MonsterCatalog monsterTypes = new MonsterCatalog();
    public VisualEffects visualEffects = new VisualEffects();
    public DropListCatalog questData = new DropListCatalog();
    public TileManager tileManager = new TileManager();
    public MapCatalog maps = new MapCatalog();
    public QuestCatalog quests = new QuestCatalog();
    public ActorConditionCatalog actorConditions = new ActorConditionCatalog();
    public SkillId saveData = new SkillId();

    public boolean isComplete() {
        // Returns true when questData is null or holds no actions, since there is nothing to
        // check.
        if (this.questData != null && this.questData.getActions().size() > 0) {
            for(String key : this.questData.getActions().keySet()) {
                ActionRunner quest = this.questData.getActions().get(key);
                PassiveBonus[] goals = quest.getBonuses();
                // Actions without bonuses count as done; each bonus's expected value must be
                // non-null, because equals is called on it.
                if (goals != null) {
                    for (int i = 0; i < goals.length; i++) {
                        if (!goals[i].expected.equals(goals[i].actual())) {
                            // The first mismatch ends the check and later actions are not
                            // examined; which action comes first follows the map's own iteration
                            // order.
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    public void update() {
        // Only maps are refreshed on update; the other catalogs are untouched.
        maps.refresh();
    }
    /**
     * Resets every store except maps and visualEffects, which keep their contents. questData is
     * refreshed rather than reset, and scene is left as it is.
     */
    public void resetAll() {
        itemCategories.reset();
        itemTypes.reset();
        questData.refresh();
        actorConditions.reset();
        tileManager.reset();
        conversations.reset();
        quests.reset();
        saveData.reset();
        monsterTypes.reset();
    }
}
