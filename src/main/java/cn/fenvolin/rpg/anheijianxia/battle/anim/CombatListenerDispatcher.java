/*
 * Maps BattleController's eleven result calls onto CombatListener callbacks whose names often
 * differ from the calls: showMiss reaches onHeroAttackResult, showOpponentMiss reaches
 * onHeroDodged and showOpponentHit reaches onMonsterHitHero. Each public method passes one
 * prebuilt action and its arguments to the inherited dispatch. The actions are final fields
 * created once at construction, and two of them serve two calls each.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/**
 * BattleController's combat-result sink (combatListeners): passes each shown result on to the
 * CombatListeners. The monster's skill results go to the same callbacks as its attack results.
 */
public final class CombatListenerDispatcher extends Broadcaster<CombatListener> {

    /**
     * Reaches listeners as onHeroAttackResult with the same unit and result.
     */
    public void showMiss(BattleUnit unit, AttackResult result) {
        dispatch(heroMissDispatcher, unit, result);
    }

    public void showHit(BattleUnit unit, AttackResult result) {
        dispatch(heroHitDispatcher, unit, result);
    }

    /**
     * Reaches listeners as onHeroDodged; the unit argument lands in the parameter that
     * CombatListener calls monster.
     */
    public void showOpponentMiss(BattleUnit unit, AttackResult result) {
        dispatch(opponentMissDispatcher, unit, result);
    }

    /**
     * Reaches listeners as onMonsterHitHero.
     */
    public void showOpponentHit(BattleUnit unit, AttackResult result) {
        dispatch(opponentHitDispatcher, unit, result);
    }

    /**
     * showEnemyMiss and onSkillApplied both end in onMonsterMissed, so a listener cannot tell them
     * apart by the callback alone.
     */
    public void showEnemyMiss(BattleUnit unit, AttackResult result) {
        dispatch(enemyMissDispatcher, unit, result);
    }

    public void showEnemyHit(BattleUnit unit, AttackResult result) {
        dispatch(enemyHitDispatcher, unit, result);
    }

    /**
     * Same path as showEnemyMiss: the listener sees onMonsterMissed with this unit and result.
     */
    public void onSkillApplied(BattleUnit unit, AttackResult result) {
        dispatch(enemyMissDispatcher, unit, result);
    }

    /**
     * Same path as showEnemyHit: the listener sees onMonsterAttacked.
     */
    public void onSkillAnimated(BattleUnit unit, AttackResult result) {
        dispatch(enemyHitDispatcher, unit, result);
    }

    /**
     * Reaches listeners as onMonsterMoved.
     */
    public void onMoved(BattleUnit unit) {
        dispatch(movedDispatcher, unit);
    }

    /**
     * Reaches listeners as onBattleWon with the defeated unit.
     */
    public void onDefeated(BattleUnit unit) {
        dispatch(defeatedDispatcher, unit);
    }

    /**
     * Takes no arguments and reaches listeners as onFleeFailed.
     */
    public void showInterrupted() {
        dispatch(fleeFailedDispatcher);
    }

    /**
     * The action fields are final and built at construction, so every dispatch reuses the same
     * instance and builds nothing per event; each one only forwards its arguments unchanged.
     */
    private final Action2<CombatListener, BattleUnit, AttackResult> heroMissDispatcher = new Action2<CombatListener, BattleUnit, AttackResult>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit, AttackResult result) {
            listener.onHeroAttackResult(unit, result);
        }
    };

    private final Action2<CombatListener, BattleUnit, AttackResult> heroHitDispatcher = new Action2<CombatListener, BattleUnit, AttackResult>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit, AttackResult result) {
            listener.onHeroAttackHit(unit, result);
        }
    };

    private final Action2<CombatListener, BattleUnit, AttackResult> opponentMissDispatcher = new Action2<CombatListener, BattleUnit, AttackResult>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit, AttackResult result) {
            listener.onHeroDodged(unit, result);
        }
    };

    private final Action2<CombatListener, BattleUnit, AttackResult> opponentHitDispatcher = new Action2<CombatListener, BattleUnit, AttackResult>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit, AttackResult result) {
            listener.onMonsterHitHero(unit, result);
        }
    };

    /**
     * Shared by showEnemyMiss and onSkillApplied.
     */
    private final Action2<CombatListener, BattleUnit, AttackResult> enemyMissDispatcher = new Action2<CombatListener, BattleUnit, AttackResult>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit, AttackResult result) {
            listener.onMonsterMissed(unit, result);
        }
    };

    /**
     * Shared by showEnemyHit and onSkillAnimated.
     */
    private final Action2<CombatListener, BattleUnit, AttackResult> enemyHitDispatcher = new Action2<CombatListener, BattleUnit, AttackResult>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit, AttackResult result) {
            listener.onMonsterAttacked(unit, result);
        }
    };

    private final Action1<CombatListener, BattleUnit> movedDispatcher = new Action1<CombatListener, BattleUnit>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit) {
            listener.onMonsterMoved(unit);
        }
    };

    private final Action1<CombatListener, BattleUnit> defeatedDispatcher = new Action1<CombatListener, BattleUnit>(){
        @Override
        public void call(CombatListener listener, BattleUnit unit) {
            listener.onBattleWon(unit);
        }
    };

    private final Action0<CombatListener> fleeFailedDispatcher = new Action0<CombatListener>(){
        @Override
        public void call(CombatListener listener) {
            listener.onFleeFailed();
        }
    };
}
