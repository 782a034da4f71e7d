/*
 * A vertical bar with the selected opponent's name and health, plus attack and flee buttons, shown
 * only while a battle is active. After subscribe it is one of the battle controller's turn
 * listeners, and unsubscribe takes it off that list. Every turn event and every button tap calls
 * refresh, which reads the scene's battle status again. The bar therefore keeps no battle state of
 * its own.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CombatActionListener;
import cn.fenvolin.rpg.anheijianxia.model.BattleStatus;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * The combat bar, shown while a fight is on: the opponent's name and health, an attack button
 * (a tap on the battle, as the automatic attack of the libGDX screen) and a flee button.
 * Follows the turn flow of BattleController.turnListeners.
 */
public final class CombatView extends LinearLayout implements CombatActionListener, View.OnClickListener {
	private final ServiceHub services;
	private final GameState gameState;
	private final TextView targetName;
	private final RangeBar targetHealth;

	public CombatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ShusanApplication app = ShusanApplication.getApp(context);
		services = app.getServices();
		gameState = app.getGameDataStatic();
		setOrientation(VERTICAL);
		targetName = new TextView(context);
		addView(targetName);
		targetHealth = new RangeBar(context, null);
		targetHealth.setIconAndLabel(R.drawable.ui_progress_health, R.string.status_hp);
		addView(targetHealth);
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(button(context, R.id.combatview_attack, R.string.combat_attack));
		buttons.addView(button(context, R.id.combatview_flee, R.string.combat_flee));
		addView(buttons);
		// The bar starts hidden, and the first refresh sets its visibility from the battle status.
		setVisibility(GONE);
	}

	/**
	 * Both buttons send their clicks to onClick, which tells them apart by the id set here.
	 */
	private Button button(Context context, int id, int text) {
		Button b = new Button(context);
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(this);
		return b;
	}

	public void subscribe() {
		services.battleController.turnListeners.add(this);
	}

	public void unsubscribe() {
		services.battleController.turnListeners.remove(this);
	}

	/** Visible only during a fight; shows the unit fought. */
	public void refresh() {
		BattleStatus status = gameState.scene.status;
		setVisibility(status.active ? VISIBLE : GONE);
		BattleUnit unit = status.selected;
		// With no selected unit the name is blanked and the health bar hidden, so values from an
		// earlier target do not stay on screen.
		if (unit == null) {
			targetName.setText("");
			targetHealth.setVisibility(GONE);
			return;
		}
		targetName.setText(unit.getName());
		targetHealth.setVisibility(VISIBLE);
		// The bar shows the unit's current health against the maximum from getMaxHp.
		targetHealth.setRange(unit.health.current, unit.getMaxHp());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.combatview_attack) {
			// The attack button goes through the map input as a tap at (0, 0), the same path a tap
			// on the battle takes, and does not call the battle controller itself.
			services.mapInput.handleTapAt(0, 0);
		} else {
			// Any click that is not the attack button counts as fleeing and stops the battle.
			services.battleController.stopBattle(true);
		}
		// Refreshing at once shows the outcome of the tap without waiting for the next turn event.
		refresh();
	}

	/**
	 * Each turn-flow callback below only refreshes, because refresh rebuilds the whole bar from
	 * the battle status.
	 */
	@Override
	public void onCombatStarted() {
		refresh();
	}

	@Override
	public void onCombatEnded() {
		refresh();
	}

	@Override
	public void onRoundEnded() {
		refresh();
	}

	@Override
	public void onTurnEnded() {
		refresh();
	}

	@Override
	public void onHeroTurnEnd(BattleUnit unit) {
		refresh();
	}

	@Override
	public void onHeroHpChanged(BattleUnit monster) {
		refresh();
	}

	@Override
	public void onPlayerTurnStarted() {
		refresh();
	}

	@Override
	public void onMonsterTurnStarted() {
		refresh();
	}
}
