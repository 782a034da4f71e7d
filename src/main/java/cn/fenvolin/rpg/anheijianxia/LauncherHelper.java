package cn.fenvolin.rpg.anheijianxia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.fenvolin.rpg.anheijianxia.activity.GameDialog;
import cn.fenvolin.rpg.anheijianxia.activity.DisplayWorldMapActivity;
import cn.fenvolin.rpg.anheijianxia.activity.LevelUpActivity;
import cn.fenvolin.rpg.anheijianxia.activity.MonsterInfoActivity;
import cn.fenvolin.rpg.anheijianxia.activity.SlotPickerActivity;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;

import java.util.Collection;

/**
 * Texts and dialogs for game events, shared by the libGDX host (AndroidLauncher, MapScreen) and
 * the Android-view host (MainActivity); also the intents of the level-up and slot screens and
 * the unit lookup of the monster info screen. Every dialog is a GameDialog, so it holds a
 * watchdog flag while shown.
 */
public final class LauncherHelper {
	/** Request code of the save-slot picker; the host saves to the returned "slot". */
	private static final int REQUEST_SAVE = 8;
	/** Request code of the load-slot picker, handled by the start screen. */
	private static final int REQUEST_LOAD = 9;

	private LauncherHelper() {
	}

	/** "获得" line for a bag that went straight into the inventory. */
	public static String pickupText(Context context, LootBag entry) {
		return "获得：" + describe(entry, entry.gold);
	}

	/** The same for several bags merged into one; gold is the amount handed over with them. Empty when nothing came. */
	public static String pickupAllText(Context context, LootBag entry, int gold) {
		if (!entry.hasItems() && entry.gold + gold <= 0) return "";
		return "获得：" + describe(entry, entry.gold + gold);
	}

	/** Text of a bag that could not be stored at once and waits in a dialog. */
	public static String removeText(Context context, LootBag entry) {
		return "发现：" + describe(entry, entry.gold);
	}

	public static String removeAllText(Context context, LootBag entry, int gold) {
		return "发现：" + describe(entry, entry.gold + gold);
	}

	private static String describe(LootBag entry, int gold) {
		StringBuilder sb = new StringBuilder();
		for (Inventory.ItemStack e : entry.items.entries) {
			if (sb.length() > 0) {
				sb.append('，');
			}
			sb.append(e.item.getName()).append('×').append(e.count);
		}
		if (gold > 0) {
			if (sb.length() > 0) {
				sb.append('，');
			}
			sb.append("金钱").append(gold);
		}
		if (sb.length() == 0) {
			sb.append("无");
		}
		return sb.toString();
	}

	/** Offers the bag: "拾取" moves its items into the hero's inventory and empties it. */
	public static void showRemoveDialog(Activity activity, final ServiceHub services, final GameState gameState,
			final LootBag entry, String message) {
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(activity);
		builder.setTitle("物品");
		builder.setMessage(message);
		if (entry.hasItems()) {
			builder.setPositiveButton("拾取", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gameState.scene.player.inventory.load(entry);
					entry.clear();
					services.eventHandler.refresh();
				}
			});
		}
		builder.setButton(R.string.dialog_close, null);
		builder.create().show();
	}

	/** Offers several bags at once; "拾取" takes the merged contents and empties every bag. */
	public static void showRemoveAllDialog(Activity activity, final ServiceHub services, final GameState gameState,
			final Collection<LootBag> bags, final LootBag merged, String message) {
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(activity);
		builder.setTitle("物品");
		builder.setMessage(message);
		if (merged.hasItems()) {
			builder.setPositiveButton("全部拾取", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gameState.scene.player.inventory.load(merged);
					for (LootBag bag : bags) {
						bag.clear();
					}
					services.eventHandler.refresh();
				}
			});
		}
		builder.setButton(R.string.dialog_close, null);
		builder.create().show();
	}

	/** A focused map event (a rest point): resting runs its script and refreshes the hero. */
	public static void showEncounterDialog(Activity activity, final ServiceHub services, final Encounter encounter) {
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(activity);
		if (encounter.type == Encounter.EncounterType.rest) {
			builder.setTitle("休息");
			builder.setMessage("在此休息，恢复气血和元气？");
			builder.setPositiveButton("休息", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					services.turnController.runScript(encounter);
				}
			});
		} else {
			builder.setMessage(encounter.text);
		}
		builder.setButton(R.string.dialog_close, null);
		builder.create().show();
	}

	/** Shown after resting. */
	public static void showClearDialog(Activity activity, ServiceHub services) {
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(activity);
		builder.setTitle("休息");
		builder.setMessage("休息完毕，气血已恢复。");
		builder.setButton(R.string.dialog_close, null);
		builder.create().show();
	}

	/** A blocking unit met in auto battle: fight it or leave it. */
	public static void showUnitDialog(final Activity activity, final ServiceHub services, final BattleUnit unit) {
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(activity);
		builder.setTitle(unit.getName());
		builder.setMessage("遭遇" + unit.getName() + "，是否战斗？");
		builder.setPositiveButton("战斗", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				services.battleController.startBattle(1);
			}
		});
		builder.setButton(R.string.dialog_close, null);
		builder.create().show();
	}

	/**
	 * A unit that does not block (an NPC): its name, what it says (the phrase its conversation id
	 * names) and the way to its info screen.
	 */
	public static void showEventDialog(final Activity activity, ServiceHub services, String name, final BattleUnit unit) {
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(activity);
		builder.setTitle(name);
		String text = null;
		if (unit != null && unit.getCategory().conversationId != null) {
			text = ShusanApplication.getAppFrom(activity).getGameDataStatic().conversations
					.getPhrase(activity.getResources(), unit.getCategory().conversationId);
		}
		builder.setMessage(text != null ? text : name + "看了你一眼。");
		if (unit != null) {
			builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showUnitInfo(activity, unit);
				}
			});
		}
		builder.setButton(R.string.dialog_close, null);
		GameDialog dialog = builder.create();
		if (unit != null) {
			unit.talking = true;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					unit.talking = false;
				}
			});
		}
		dialog.show();
	}

	/** Opens the monster info screen for a unit on the current map (found again by its tile). */
	public static void showUnitInfo(Context context, BattleUnit unit) {
		Intent intent = new Intent(context, MonsterInfoActivity.class);
		intent.putExtra("x", unit.position.x);
		intent.putExtra("y", unit.position.y);
		intent.putExtra("monsterTypeID", unit.getTypeId());
		context.startActivity(intent);
	}

	/**
	 * The game menu of the HUD: save to a slot (the host handles result 8), the world map and the
	 * hero screen.
	 */
	public static void showGameDialog(final Context context, ServiceHub services, GameState gameState) {
		final Activity activity = (Activity) context;
		final String[] entries = { "保存游戏", "世界地图" };
		ListView list = new ListView(context);
		list.setId(R.id.gamemenu_list);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, entries));
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(context);
		builder.setTitle("记录");
		builder.setView(list);
		builder.setButton(R.string.dialog_close, null);
		final GameDialog dialog = builder.create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (position == 0) {
					activity.startActivityForResult(getSaveIntent(activity), REQUEST_SAVE);
				} else {
					activity.startActivity(new Intent(activity, DisplayWorldMapActivity.class));
				}
			}
		});
		dialog.show();
	}

	/** The load-slot picker; the start screen loads the returned "slot" (result 9). */
	public static void showLoadDialog(Activity activity) {
		activity.startActivityForResult(new Intent(activity, SlotPickerActivity.class), REQUEST_LOAD);
	}

	/** The save-slot picker; the host saves to the returned "slot" (result 8). */
	public static Intent getSaveIntent(Activity activity) {
		return new Intent(activity, SlotPickerActivity.class).putExtra(SlotPickerActivity.EXTRA_SAVE, true);
	}

	/** The level-up screen (request 6 of the hero stats tab). */
	public static Intent getLevelUpIntent(Activity activity) {
		return new Intent(activity, LevelUpActivity.class);
	}

	/** First start of a new version. */
	public static void onNewVersion(Activity activity) {
		GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(activity);
		builder.setTitle("v2.8");
		builder.setMessage("游戏已更新到v2.8版。");
		builder.setButton(R.string.dialog_close, null);
		builder.create().show();
	}

	/** The unit standing on the tile given by the extras "x"/"y" of the current map, or null. */
	public static BattleUnit findUnit(Intent intent, GameState gameState) {
		if (!intent.hasExtra("x") || gameState.scene == null || gameState.scene.map == null) {
			return null;
		}
		return gameState.scene.map.unitAt(new Point(intent.getIntExtra("x", 0), intent.getIntExtra("y", 0)));
	}

	/** A fresh unit of the monster type in the extra "monsterTypeID" (e.g. the hero's partner), or null. */
	public static BattleUnit findUnitFallback(Intent intent, GameState gameState) {
		String typeId = intent.getStringExtra("monsterTypeID");
		if (typeId == null) {
			return null;
		}
		MonsterType type = gameState.monsterTypes.find(typeId);
		return type == null ? null : new BattleUnit(type);
	}
}
