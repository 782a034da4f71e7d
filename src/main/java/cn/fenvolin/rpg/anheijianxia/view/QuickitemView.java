/*
 * Builds one QuickMenu button per quick slot, each holding its slot index and a fixed view id, and
 * shows in it the item the player's inventory holds at that index. The owner calls attach once an
 * activity exists so that long presses open context menus, and pairs subscribe with unsubscribe
 * around the item manager's slot listener. Count events and index events both redraw every slot. A
 * tap hands the slot index to the item manager unless that slot is empty.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.fenvolin.rpg.anheijianxia.GameSettings;
import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CountListener;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

/**
 * The quick-item bar: one button per quick slot of the hero's inventory. A tap uses the item, a
 * long press opens the slot's context menu (QuickMenu). Follows ItemManager.slotListener.
 */
public final class QuickitemView extends LinearLayout implements CountListener, View.OnClickListener {
	/**
	 * Entry i becomes the id of button i, so the activity can tell which slot a context menu came
	 * from; the array needs at least as many entries as slots has.
	 */
	private static final int[] SLOT_IDS = {R.id.quickitem_slot0, R.id.quickitem_slot1, R.id.quickitem_slot2};
	private final ServiceHub services;
	private final GameState gameState;
	private final QuickMenu[] slots = new QuickMenu[Inventory.QUICK_SLOTS];

	public QuickitemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ShusanApplication app = ShusanApplication.getApp(context);
		services = app.getServices();
		gameState = app.getGameDataStatic();
		setOrientation(HORIZONTAL);
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new QuickMenu(context, gameState, i);
			slots[i].setId(SLOT_IDS[i]);
			slots[i].setOnClickListener(this);
			addView(slots[i]);
		}
	}

	/** The activity opens the slots' context menus and receives the choice. */
	public void attach(Activity activity) {
		for (QuickMenu slot : slots) {
			activity.registerForContextMenu(slot);
		}
	}

	/** Puts the bar on the side of the screen the settings ask for. */
	public void setPosition(GameSettings settings) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (!(params instanceof RelativeLayout.LayoutParams)) return;
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) params;
		boolean left = settings.quickSlotsPosition == 1;
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, left ? RelativeLayout.TRUE : 0);
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, left ? 0 : RelativeLayout.TRUE);
		setLayoutParams(p);
	}

	public void subscribe() {
		services.itemManager.slotListener.add(this);
	}

	public void unsubscribe() {
		services.itemManager.slotListener.remove(this);
	}

	public void refresh() {
		// Button i shows inventory slot i, and a null item is passed to show as it is.
		Item[] items = gameState.scene.player.inventory.slots;
		for (int i = 0; i < slots.length; i++) {
			slots[i].show(items[i]);
		}
	}

	@Override
	public void onCountChanged(int slot) {
		refresh();
	}

	@Override
	public void onIndexChanged(int slot) {
		refresh();
	}

	@Override
	public void onClick(View v) {
		int slot = ((QuickMenu) v).slot;
		// An empty slot ignores the tap, so useSlotItem only ever sees filled slots.
		if (gameState.scene.player.inventory.slots[slot] == null) return;
		services.itemManager.useSlotItem(slot);
	}
}
