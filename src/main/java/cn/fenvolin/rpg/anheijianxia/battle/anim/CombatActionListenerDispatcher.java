package cn.fenvolin.rpg.anheijianxia.battle.anim;

import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.util.Broadcaster;

/**
 * BattleController's turn-flow sink (turnListeners): passes each step of a battle on to the
 * CombatActionListeners.
 */
public final class CombatActionListenerDispatcher extends Broadcaster<CombatActionListener> {

    /** Battle start, and the start of each new round. */
    public void start() {
        dispatch(startDispatcher);
    }

    public void stop() {
        dispatch(stopDispatcher);
    }

    /** The round is over; nothing carries over into the next one. */
    public void clear() {
        dispatch(clearDispatcher);
    }

    /** A monster takes its attack, so the hero's turn is over. */
    public void enqueue(BattleUnit unit) {
        dispatch(enqueueDispatcher, unit);
    }

    /** A monster uses its skill, the last step of its turn. */
    public void recordSkill(BattleUnit unit) {
        dispatch(skillDispatcher);
    }

    /** Nobody can act any more this round; unit is the current target. */
    public void remove(BattleUnit unit) {
        dispatch(removeDispatcher, unit);
    }

    private final Action0<CombatActionListener> startDispatcher = new Action0<CombatActionListener>(){
        @Override
        public void call(CombatActionListener listener) {
            listener.onCombatStarted();
        }
    };

    private final Action0<CombatActionListener> stopDispatcher = new Action0<CombatActionListener>(){
        @Override
        public void call(CombatActionListener listener) {
            listener.onCombatEnded();
        }
    };

    private final Action0<CombatActionListener> clearDispatcher = new Action0<CombatActionListener>(){
        @Override
        public void call(CombatActionListener listener) {
            listener.onRoundEnded();
        }
    };

    private final Action0<CombatActionListener> skillDispatcher = new Action0<CombatActionListener>(){
        @Override
        public void call(CombatActionListener listener) {
            listener.onTurnEnded();
        }
    };

    private final Action1<CombatActionListener, BattleUnit> enqueueDispatcher = new Action1<CombatActionListener, BattleUnit>(){
        @Override
        public void call(CombatActionListener listener, BattleUnit unit) {
            listener.onHeroTurnEnd(unit);
        }
    };

    private final Action1<CombatActionListener, BattleUnit> removeDispatcher = new Action1<CombatActionListener, BattleUnit>(){
        @Override
        public void call(CombatActionListener listener, BattleUnit unit) {
            listener.onHeroHpChanged(unit);
        }
    };
}
