/*
 * Shows the player's health and experience as two RangeBars above a row of two toggle buttons.
 * After bind supplies the quick-item bar and the toolbox, each button flips its target between
 * visible and gone. subscribe and unsubscribe pair with the battle manager's stat and HUD
 * listeners. A stat event about the player, or any experience event, redraws both bars from the
 * shared game state.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.model.listener.HudRefresher;
import cn.fenvolin.rpg.anheijianxia.model.listener.StatSync;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

/**
 * The hero's health and experience bars at the top of the map screen, with the buttons that show
 * and hide the quick-item bar and the toolbox. Follows BattleManager's stat and experience events.
 */
public final class StatusView extends LinearLayout implements StatSync.Listener, HudRefresher.Listener, View.OnClickListener {
	private final ServiceHub services;
	private final GameState gameState;
	private final RangeBar healthBar;
	private final RangeBar expBar;
	/**
	 * Null until bind, so clicks before then do nothing.
	 */
	private ToolboxView toolboxView;
	private QuickitemView quickitemView;

	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ShusanApplication app = ShusanApplication.getApp(context);
		services = app.getServices();
		gameState = app.getGameDataStatic();
		setOrientation(VERTICAL);
		healthBar = new RangeBar(context, null);
		healthBar.setIconAndLabel(R.drawable.ui_progress_health, R.string.status_hp);
		addView(healthBar);
		expBar = new RangeBar(context, null);
		expBar.setIconAndLabel(R.drawable.ui_progress_exp, R.string.status_exp);
		addView(expBar);
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(button(context, R.id.statusview_quickitems, R.string.heroinfo_inv));
		buttons.addView(button(context, R.id.statusview_toolbox, R.string.statusview_toolbox));
		addView(buttons);
	}

	private Button button(Context context, int id, int text) {
		Button b = new Button(context);
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(this);
		return b;
	}

	/** The toolbox and the quick-item bar this view's buttons show and hide. */
	public void bind(ToolboxView toolboxView, QuickitemView quickitemView) {
		this.toolboxView = toolboxView;
		this.quickitemView = quickitemView;
	}

	public void subscribe() {
		// Both listeners are added, so that health changes and experience changes each reach
		// refresh.
		services.battleManager.statSync.add(this);
		services.battleManager.hudRefresher.add(this);
	}

	public void unsubscribe() {
		services.battleManager.hudRefresher.remove(this);
		services.battleManager.statSync.remove(this);
	}

	public void refresh() {
		PlayerState player = gameState.scene.player;
		healthBar.setRange(player.health.current, player.getMaxHp());
		// The experience bar takes getProgressMin as its current value and getProgressMax as its
		// maximum.
		expBar.setRange(player.getProgressMin(), player.getProgressMax());
	}

	@Override
	public void onClick(View v) {
		// Any button other than the quick-item one toggles the toolbox.
		View target = v.getId() == R.id.statusview_quickitems ? quickitemView : toolboxView;
		if (target == null) return;
		target.setVisibility(target.getVisibility() == VISIBLE ? GONE : VISIBLE);
		// A panel that has just been shown is raised above its siblings so that they don't cover
		// it.
		if (target.getVisibility() == VISIBLE) target.bringToFront();
	}

	private void onStatChanged(Actor actor) {
		// Events for monsters or other actors are ignored; only the player's own actor, compared
		// by identity, triggers a redraw.
		if (actor == gameState.scene.player) refresh();
	}

	@Override
	public void onActionPointsChanged(Actor actor) {
		onStatChanged(actor);
	}

	@Override
	public void onHealthChanged(Actor actor) {
		onStatChanged(actor);
	}

	@Override
	public void onAttackCostChanged(Actor actor, int cost) {
		onStatChanged(actor);
	}

	@Override
	public void onMoveCostChanged(Actor actor, int cost) {
		onStatChanged(actor);
	}

	@Override
	public void onExperienceChanged(PlayerState player) {
		// Experience events redraw without checking which player sent them.
		refresh();
	}
}
