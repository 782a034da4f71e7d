package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Combat results, sent through BattleController.combatListeners (CombatListenerDispatcher). A result with special
 * set comes from a secondary (X) attack.
 */
public interface CombatListener {
    void onHeroAttackResult(BattleUnit unit, AttackResult r);
    void onHeroAttackHit(BattleUnit unit, AttackResult r);
    void onHeroDodged(BattleUnit monster, AttackResult r);
    void onMonsterHitHero(BattleUnit unit, AttackResult r);
    void onMonsterMissed(BattleUnit unit, AttackResult r);
    void onMonsterAttacked(BattleUnit unit, AttackResult r);
    void onMonsterMoved(BattleUnit unit);
    void onBattleWon(BattleUnit unit);
    void onFleeFailed();
    void onFleeSucceeded();
}
