/*
 * Shows one item type's details: name, description, category, effects and an optional display-type
 * label, with the text colored by the item's rarity. The caller passes the item type ID and the
 * action button's text and enabled state as intent extras. The close button ends with
 * RESULT_CANCELED. The action button ends with RESULT_OK and returns the same extras, so the
 * caller can tell which item was acted on. Without game data the activity finishes at once, and
 * focus changes are copied into flagG.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.view.ItemEffectsView;

import java.util.Collections;

/**
 * An Activity that presents detailed item information.
 * 
 * Input: <br />
 * - "itemTypeID": String ID of the item type. <br />
 * - "buttonText": Text of the action button; no button if empty. <br />
 * - "buttonEnabled": Whether the action button is enabled. <br />
 * Output: the input extras when the action button is pressed.
 */
public final class ItemInfoActivity extends Activity {
	private PlayerState playerState;

	public static enum ItemAction {
		none,
		use,
		equip,
		unequip,
		buy,
		sell,
	}
	
	/**
	 * Maps the item's rarity to its localized label, and any rarity without a case here returns
	 * the empty string. onCreate calls this only when hasDisplayType is true.
	 */
	public static String getDisplayTypeName(final Resources res, final Item item) {
		switch (item.rarity) {
		case rare:
			return res.getString(R.string.iteminfo_displaytypes_rare);
		case rare01:
			return res.getString(R.string.iteminfo_displaytypes_rare01);
		case extraordinary:
			return res.getString(R.string.iteminfo_displaytypes_extraordinary);
		case extraordinary01:
			return res.getString(R.string.iteminfo_displaytypes_extraordinary01);
		case legendary:
			return res.getString(R.string.iteminfo_displaytypes_legendary);
		case legendary01:
			return res.getString(R.string.iteminfo_displaytypes_legendary01);
		case ordinary:
			return res.getString(R.string.iteminfo_displaytypes_ordinary);
		case ordinary01:
			return res.getString(R.string.iteminfo_displaytypes_ordinary01);
		case quest:
			return res.getString(R.string.iteminfo_displaytypes_quest);
		case shenji:
			return res.getString(R.string.iteminfo_displaytypes_shenji);
		case shenji01:
			return res.getString(R.string.iteminfo_displaytypes_shenji01);
		case shenji02:
			return res.getString(R.string.iteminfo_displaytypes_shenji02);
		default:
			break;
		}

		return "";
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		final ShusanApplication app = ShusanApplication.getAppFrom(this);
		if (!app.hasGameData()) {
			//Activity cannot run without game data.
			finish();
			return;
		}

		final GameState gameState = app.getGameDataStatic();
		app.applyWindowFlags(this);

		// Kept in a field because setEffects below takes the player state.
		playerState = gameState.scene.player;

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// itemTypeID must name a known item type, because the result of find is used directly when
		// the title is set.
		final String typeId = extras.getString("itemTypeID");
		final Item item = gameState.itemTypes.find(typeId);

		final String buttonText = extras.getString("buttonText");
		// getBoolean yields false when the extra is absent, so a caller that passes only
		// buttonText gets a disabled button.
		final boolean buttonEnabled = extras.getBoolean("buttonEnabled");
		
		setContentView(R.layout.iteminfo);

		final TextView titleView = ((TextView) findViewById(R.id.iteminfo_title));
		titleView.setText(item.getName());
		// Paired rarities share a color: extraordinary with extraordinary01, legendary with
		// legendary01, and rare with rare01. Any rarity not listed keeps the layout's color. The
		// same chain is repeated for the description, category and display-type views.
		if (item.rarity == Item.Rarity.extraordinary) {
			titleView.setTextColor(Color.parseColor("#FF0000"));
		} else if (item.rarity == Item.Rarity.extraordinary01) {
			titleView.setTextColor(Color.parseColor("#FF0000"));
		} else if (item.rarity == Item.Rarity.shenji) {
			titleView.setTextColor(Color.parseColor("#EFEF72"));
		} else if (item.rarity == Item.Rarity.shenji01) {
			titleView.setTextColor(Color.parseColor("#FF6655"));
		} else if (item.rarity == Item.Rarity.shenji02) {
			titleView.setTextColor(Color.parseColor("#8B008B"));
		} else if (item.rarity == Item.Rarity.legendary) {
			titleView.setTextColor(Color.parseColor("#228B22"));
		} else if (item.rarity == Item.Rarity.legendary01) {
			titleView.setTextColor(Color.parseColor("#228B22"));
		} else if (item.rarity == Item.Rarity.rare) {
			titleView.setTextColor(Color.parseColor("#8A2BE2"));
		} else if (item.rarity == Item.Rarity.rare01) {
			titleView.setTextColor(Color.parseColor("#8A2BE2"));
		}
		// Runs after the rarity color has been set on the title.
		gameState.tileManager.applyStyle(getResources(),titleView,item);
		

		final TextView descriptionView = (TextView) findViewById(R.id.iteminfo_description);
		final String description = item.getDescription();
		// A null description hides the view, and the rarity color below is applied in both cases.
		if (null != description) {
			descriptionView.setText(description);
			descriptionView.setVisibility(View.VISIBLE);
		} else {
			descriptionView.setVisibility(View.GONE);
		}
		if (item.rarity == Item.Rarity.extraordinary) {
			descriptionView.setTextColor(Color.parseColor("#FF0000"));
		} else if (item.rarity == Item.Rarity.extraordinary01) {
			descriptionView.setTextColor(Color.parseColor("#FF0000"));
		} else if (item.rarity == Item.Rarity.shenji) {
			descriptionView.setTextColor(Color.parseColor("#EFEF72"));
		} else if (item.rarity == Item.Rarity.shenji01) {
			descriptionView.setTextColor(Color.parseColor("#FF6655"));
		} else if (item.rarity == Item.Rarity.shenji02) {
			descriptionView.setTextColor(Color.parseColor("#8B008B"));
		} else if (item.rarity == Item.Rarity.legendary) {
			descriptionView.setTextColor(Color.parseColor("#228B22"));
		} else if (item.rarity == Item.Rarity.legendary01) {
			descriptionView.setTextColor(Color.parseColor("#228B22"));
		} else if (item.rarity == Item.Rarity.rare) {
			descriptionView.setTextColor(Color.parseColor("#8A2BE2"));
		} else if (item.rarity == Item.Rarity.rare01) {
			descriptionView.setTextColor(Color.parseColor("#8A2BE2"));
		}

		final TextView categoryView = (TextView) findViewById(R.id.iteminfo_category);
		categoryView.setText(item.category.label);

		final ItemEffectsView effectsView = (ItemEffectsView) findViewById(R.id.iteminfo_effects);
		
		// Missing use, hit and crit effects are passed as null, not as empty lists. An effect that
		// is present is wrapped in a one-element immutable list.
		effectsView.setEffects(item.stats,
				null == item.useEffect ? null : Collections
						.singletonList(item.useEffect),
						null == item.onHitEffect ? null : Collections
								.singletonList(item.onHitEffect),
						null == item.onCritEffect ? null : Collections
										.singletonList(item.onCritEffect),
				item.isUsable(), playerState,
				item.level, item.damageBonus, item.healthBonus, item.manaBonus, item.expBonus, item.goldBonus, item.critBonus, item.dodgeBonus, item.rarity);
		if (item.rarity == Item.Rarity.extraordinary) {
			categoryView.setTextColor(Color.parseColor("#FF0000"));
		} else if (item.rarity == Item.Rarity.extraordinary01) {
			categoryView.setTextColor(Color.parseColor("#FF0000"));
		} else if (item.rarity == Item.Rarity.shenji) {
			categoryView.setTextColor(Color.parseColor("#EFEF72"));
		} else if (item.rarity == Item.Rarity.shenji01) {
			categoryView.setTextColor(Color.parseColor("#FF6655"));
		} else if (item.rarity == Item.Rarity.shenji02) {
			categoryView.setTextColor(Color.parseColor("#8B008B"));
		} else if (item.rarity == Item.Rarity.legendary) {
			categoryView.setTextColor(Color.parseColor("#228B22"));
		} else if (item.rarity == Item.Rarity.legendary01) {
			categoryView.setTextColor(Color.parseColor("#228B22"));
		} else if (item.rarity == Item.Rarity.rare) {
			categoryView.setTextColor(Color.parseColor("#8A2BE2"));
		} else if (item.rarity == Item.Rarity.rare01) {
			categoryView.setTextColor(Color.parseColor("#8A2BE2"));
		}
		((Button) findViewById(R.id.iteminfo_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Cancelled results carry no intent, so the caller receives no extras.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		final Button actionButton = ((Button) findViewById(R.id.iteminfo_action));		
		// The button is shown only for non-null, non-empty text and is otherwise GONE. The
		// listener below is attached in both cases.
		if ((null != buttonText) &&
			(0 < buttonText.length())) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setEnabled(buttonEnabled);
			actionButton.setText(buttonText);
		} else {
			actionButton.setVisibility(View.GONE);
		}
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				final Intent outIntent = new Intent();
				// putExtras(Intent) copies every extra of the incoming intent, so the caller gets
				// back itemTypeID, buttonText and buttonEnabled together with RESULT_OK.
				outIntent.putExtras(intent);
				setResult(Activity.RESULT_OK, outIntent);
				finish();
			}
		});	

		final TextView displayTypeView = (TextView) findViewById(R.id.iteminfo_displaytype);
		// The display-type label is shown only for items that have one.
		if (!item.hasDisplayType()) {
			displayTypeView.setVisibility(View.GONE);
		} else {
			displayTypeView.setVisibility(View.VISIBLE);
			// For a rarity that getDisplayTypeName does not list, this sets an empty label while
			// the view stays visible.
			displayTypeView.setText(getDisplayTypeName(getResources(), item));
			if (item.rarity == Item.Rarity.extraordinary) {
				displayTypeView.setTextColor(Color.parseColor("#FF0000"));
			} else if (item.rarity == Item.Rarity.extraordinary01) {
				displayTypeView.setTextColor(Color.parseColor("#FF0000"));
			} else if (item.rarity == Item.Rarity.shenji) {
				displayTypeView.setTextColor(Color.parseColor("#EFEF72"));
			} else if (item.rarity == Item.Rarity.shenji01) {
				displayTypeView.setTextColor(Color.parseColor("#FF6655"));
			} else if (item.rarity == Item.Rarity.shenji02) {
				displayTypeView.setTextColor(Color.parseColor("#8B008B"));
			} else if (item.rarity == Item.Rarity.legendary) {
				displayTypeView.setTextColor(Color.parseColor("#228B22"));
			} else if (item.rarity == Item.Rarity.legendary01) {
				displayTypeView.setTextColor(Color.parseColor("#228B22"));
			} else if (item.rarity == Item.Rarity.rare) {
				displayTypeView.setTextColor(Color.parseColor("#8A2BE2"));
			} else if (item.rarity == Item.Rarity.rare01) {
				displayTypeView.setTextColor(Color.parseColor("#8A2BE2"));
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// flagG follows the focus state, and the timestamp is refreshed on both branches.
		if (hasFocus) {
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
			ShusanApplication.getInstance().flagG = true;
		} else {
			ShusanApplication.getInstance().flagG = false;
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		}
	}
}
