package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.quest.Quest.Requirement;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * Checks and fulfils the requirements of locked portals and key barriers.
 */
public final class RequirementChecker {

    public RequirementChecker(ServiceHub services, GameState state) {
    }

    /**
     * True when the player meets the requirement: holds the quest flag, carries value items,
     * has killed value monsters of the type, has the skill at level value, or wears the item.
     */
    public static boolean tryComplete(GameState state, Requirement requirement) {
        PlayerState player = state.scene.player;
        switch (requirement.type) {
            case questProgress:
                return player.hasFlagValue(requirement.id, requirement.value);
            case inventoryRemove:
            case inventoryKeep:
                return player.inventory.countOf(requirement.id) >= requirement.value;
            case killedMonster:
                return state.scene.killLog.getCount(requirement.id) >= requirement.value;
            case skillLevel:
                return player.getEffectiveSkillLevel(SkillId.SkillKind.valueOf(requirement.id), state) >= requirement.value;
            case wear:
                for (Inventory.EquipSlot slot : Inventory.EquipSlot.values()) {
                    Item item = player.inventory.getEquipped(slot);
                    if (item != null && item.itemId.equals(requirement.id)) return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Only an inventoryRemove requirement costs something: its items are taken. */
    public static void complete(GameState state, Requirement requirement) {
        if (requirement.type == Requirement.RequireType.inventoryRemove) {
            state.scene.player.inventory.take(requirement.id, requirement.value);
        }
    }
}
