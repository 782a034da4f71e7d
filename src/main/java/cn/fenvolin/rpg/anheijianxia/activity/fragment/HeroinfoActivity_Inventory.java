/*
 * Lists what the hero wears and carries, and applies the action picked on the item screen.
 * onCreate takes the game state, services and hero from the application, onCreateView builds the
 * list, and onStart calls refresh to fill it. refresh keeps rowItems and rowSlots aligned with the
 * adapter rows, so a tapped position maps back to an item and to the slot it is worn in. showItem
 * opens ItemInfoActivity for a result. onActivityResult looks the item up again by its id, passes
 * the returned action to ItemManager, and then rebuilds the rows.
 */
package cn.fenvolin.rpg.anheijianxia.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.activity.ItemInfoActivity;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory tab of the hero screen: worn items first, then the carried stacks. A tap opens the
 * item screen with the one action the item allows (use, equip or unequip); its OK result is
 * carried out through ItemManager.
 */
public final class HeroinfoActivity_Inventory extends Fragment {
	/**
	 * Marks the item screen's result; onActivityResult ignores every other request code.
	 */
	private static final int REQUEST_ITEM = 1;

	private GameState gameState;
	private ServiceHub services;
	private PlayerState hero;
	private ListView list;
	/**
	 * Index i of rowItems and rowSlots describes adapter row i; a null slot marks a carried stack
	 * rather than a worn item.
	 */
	private final List<Item> rowItems = new ArrayList<Item>();
	private final List<EquipSlot> rowSlots = new ArrayList<EquipSlot>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication app = ShusanApplication.getAppFrom(getActivity());
		if (!app.hasGameData()) {
			return;
		}
		gameState = app.getGameDataStatic();
		services = app.getServices();
		hero = gameState.scene.player;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(R.id.heroinfo_inventory_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showItem(rowItems.get(position), rowSlots.get(position));
			}
		});
		return list;
	}

	@Override
	public void onStart() {
		super.onStart();
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		refresh();
	}

	private void refresh() {
		// Both lists are cleared together so their positions match the rows rebuilt below.
		rowItems.clear();
		rowSlots.clear();
		List<String> rows = new ArrayList<String>();
		// Worn items come first, in EquipSlot declaration order; an empty slot adds no row.
		for (EquipSlot slot : EquipSlot.values()) {
			Item item = hero.inventory.getEquipped(slot);
			if (item != null) {
				rowItems.add(item);
				rowSlots.add(slot);
				rows.add("[装备] " + item.getName());
			}
		}
		for (Inventory.ItemStack entry : hero.inventory.entries) {
			rowItems.add(entry.item);
			rowSlots.add(null);
			// The count is shown only above one: a stack of 3 reads "name ×3", a single item just
			// "name".
			rows.add(entry.count > 1 ? entry.item.getName() + " ×" + entry.count : entry.item.getName());
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}

	/** wornIn is the slot a worn item sits in, null for a carried one. */
	private void showItem(Item item, EquipSlot wornIn) {
		ItemInfoActivity.ItemAction action = ItemInfoActivity.ItemAction.none;
		String buttonText = null;
		// Order of precedence: a worn item always offers unequip, even if it is usable; otherwise
		// use comes before equip; with neither, the action stays none and buttonText stays null.
		if (wornIn != null) {
			action = ItemInfoActivity.ItemAction.unequip;
			buttonText = "卸下";
		} else if (item.isUsable()) {
			action = ItemInfoActivity.ItemAction.use;
			buttonText = "使用";
		} else if (item.canEquip()) {
			action = ItemInfoActivity.ItemAction.equip;
			buttonText = "装备";
		}
		Intent intent = new Intent(getActivity(), ItemInfoActivity.class);
		intent.putExtra("itemTypeID", item.itemId);
		intent.putExtra("buttonText", buttonText);
		intent.putExtra("buttonEnabled", true);
		intent.putExtra("action", action.name());
		// Only a worn item carries its slot name; onActivityResult reads it back for unequip.
		intent.putExtra("slot", wornIn != null ? wornIn.name() : null);
		startActivityForResult(intent, REQUEST_ITEM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen, another request or a missing result intent leaves the inventory
		// unchanged.
		if (requestCode != REQUEST_ITEM || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// The item is found again by the "itemTypeID" extra instead of being kept from showItem.
		Item item = gameState.itemTypes.find(data.getStringExtra("itemTypeID"));
		if (item == null) {
			return;
		}
		switch (ItemInfoActivity.ItemAction.valueOf(data.getStringExtra("action"))) {
		case use:
			services.itemManager.useItem(item);
			break;
		case equip:
			// Equip happens only when the item's category names a slot; otherwise the result does
			// nothing.
			if (item.category.slot != null) {
				services.itemManager.equipItem(item, item.category.slot);
			}
			break;
		case unequip:
			services.itemManager.setEquipment(item, EquipSlot.valueOf(data.getStringExtra("slot")));
			break;
		default:
			break;
		}
		// Runs after every accepted result, so the list shows the inventory as ItemManager left
		// it.
		refresh();
	}
}
