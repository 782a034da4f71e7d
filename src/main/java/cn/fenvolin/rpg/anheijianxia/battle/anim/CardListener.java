/*
 * Callbacks for a level value, a unit's name, single and bulk LootBag entries, showing, hiding or
 * focusing an Encounter, clearing, and selecting a unit. CardListenerDispatcher implements them
 * and relays each call.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import java.util.Collection;

import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

public interface CardListener{
    void onLevelChanged(int level);
    void onNamed(BattleUnit hero, String name);
    void onAdded(LootBag entry);
    void onShown(Encounter gambit);
    void onAddAll(Collection<LootBag> entries, int replace);
    void onRemoved(LootBag entry);
    void onHidden(Encounter gambit);
    void onRemoveAll(Collection<LootBag> entries, int replace);
    void onFocused(Encounter gambit);
    void onClear();
    void onSelected(BattleUnit tgtHero);
}
