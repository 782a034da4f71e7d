package cn.fenvolin.rpg.anheijianxia.state;

import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.state.catalog.ActionRunner;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;

import java.util.List;

/**
 * A monster / partner / NPC type, loaded into GameState.monsterTypes. BattleUnits are built from it.
 */
public final class MonsterType {
    /** Special unit kinds; ordinary monsters have none (null). */
    public enum Kind {
        mtiaozhan,
        ghost,
        mchongwu
    }

    /** How an NPC moves and helps. */
    public enum NpcType {
        none,
        protectSpawn,
        helpOthers,
        wholeMap
    }

    public final String id;
    public String name;
    public String group;
    /** "sheet:index" of the portrait / map icon. */
    public String iconSpec;
    public Bounds2 size = new Bounds2(1, 1);
    public Kind kind;
    public NpcType npcType = NpcType.none;
    /** Starts a fight when the hero meets it. */
    public boolean aggressive;
    /** Conversation an NPC starts; null for none. */
    public String conversationId;
    public ActionRunner dropList;
    /** Experience the hero gains for a kill. */
    public int experience;
    /** Values used by mtiaozhan / ghost units in place of their own. */
    public List<?> partyList;

    /** Hidden once the hero holds this "keyshuxing" value (0 = never). */
    public int value;
    /** Shown only while the hero holds this "keyshuxing" value (0 = always). */
    public int keyValue;
    /** Time window for PlayerState.isTimeMatch (-1 = any time). */
    public int timeFrom = -1;
    /** Trigger for PlayerState.canTrigger (-1 = none). */
    public int triggerId = -1;

    public int maxHP;
    public int maxAP;
    public int maxMP;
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
    public boolean critImmune;
    public Effect[] onHitEffects;
    /**
     * "mo" + maxHP + maxAP + attackCost + attackChance + attackDamage.max + criticalSkill
     * + criticalMultiplier + blockChance + damageResistance + maxMP + magicCost + magicAttackChance
     * + magicDamage.max + magicBlockChance + magicResistance + triggerId.
     */
    public String checksum;

    public MonsterType(String id) {
        this.id = id;
    }
}
