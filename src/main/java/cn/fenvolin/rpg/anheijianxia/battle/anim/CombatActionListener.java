/*
 * Eight callbacks a view implements to follow a battle's turns; CombatActionListenerDispatcher
 * sends, for example, start as onCombatStarted and clear as onRoundEnded.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Turn flow of a battle, sent through BattleController.turnListeners (CombatActionListenerDispatcher).
 */
public interface CombatActionListener {
    void onCombatStarted();
    void onCombatEnded();
    void onRoundEnded();
    void onTurnEnded();
    void onHeroTurnEnd(BattleUnit unit);
    void onHeroHpChanged(BattleUnit monster);
    void onPlayerTurnStarted();
    void onMonsterTurnStarted();
}
