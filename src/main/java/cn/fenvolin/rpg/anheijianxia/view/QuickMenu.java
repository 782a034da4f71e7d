package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.session.GameState;

import java.util.List;

/**
 * One quick slot of the quick-item bar. Its context menu offers the usable items of the bag
 * (group quick_menu_assign_group, item id = index in the inventory entries) and the unassign
 * entry; MainActivity.onContextItemSelected carries the choice out for the slot in Info.
 */
public final class QuickMenu extends TextView {

	/** The slot whose context menu is open. */
	public static final class Info implements ContextMenu.ContextMenuInfo {
		public final int slot;

		Info(int slot) {
			this.slot = slot;
		}
	}

	final int slot;
	private final GameState gameState;

	QuickMenu(Context context, GameState gameState, int slot) {
		super(context);
		this.gameState = gameState;
		this.slot = slot;
		setPadding(8, 8, 8, 8);
		setCompoundDrawablePadding(4);
	}

	/** Shows the item of the slot, or the empty label. */
	void show(Item item) {
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		if (item == null) {
			setText(R.string.quickitem_empty);
			return;
		}
		setText(item.getName());
		gameState.tileManager.applyStyle(getResources(), this, item);
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return new Info(slot);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		SubMenu assign = menu.addSubMenu(Menu.NONE, R.id.quick_menu_assign, Menu.NONE, R.string.quickmenu_assign);
		List<Inventory.ItemStack> entries = gameState.scene.player.inventory.entries;
		for (int i = 0; i < entries.size(); i++) {
			Item item = entries.get(i).item;
			if (item.isUsable()) assign.add(R.id.quick_menu_assign_group, i, Menu.NONE, item.getName());
		}
		menu.add(Menu.NONE, R.id.quick_menu_unassign, Menu.NONE, R.string.quickmenu_unassign);
	}
}
