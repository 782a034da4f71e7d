/*
 * Clears a container and adds one TextView row per combat trait of an actor. Each row is the
 * localized label, a space and the value read from the actor's getter. Attack and secondary attack
 * damage go through range as "low-high". The other traits print as plain integers, except the crit
 * multiplier, which prints as a float.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;

/**
 * Fills a container with one row per combat trait of a hero or monster (hero stats tab and the
 * monster info screen).
 */
public final class MonsterViews {
	private MonsterViews() {
	}

	public static void populate(ViewGroup container, Actor actor) {
		// Clearing first lets the same container be filled again for another actor without
		// doubling the rows.
		container.removeAllViews();
		Context c = container.getContext();
		addRow(container, c, R.string.traitsinfo_attack_damage, range(actor.getAttack()));
		addRow(container, c, R.string.traitsinfo_attack_chance, Integer.toString(actor.getAttackChance()));
		addRow(container, c, R.string.traitsinfo_defense_chance, Integer.toString(actor.getBlockChance()));
		addRow(container, c, R.string.traitsinfo_defense_damageresist, Integer.toString(actor.getDefense()));
		addRow(container, c, R.string.traitsinfo_mattack_damage, range(actor.getSecondaryAttack()));
		addRow(container, c, R.string.traitsinfo_mattack_chance, Integer.toString(actor.getMagicAttackChance()));
		addRow(container, c, R.string.traitsinfo_mdefense_chance, Integer.toString(actor.getMagicBlockChance()));
		addRow(container, c, R.string.traitsinfo_defense_mdamageresist, Integer.toString(actor.getSecondaryDefense()));
		addRow(container, c, R.string.traitsinfo_criticalhit_skill, Integer.toString(actor.getCritChance()));
		addRow(container, c, R.string.traitsinfo_criticalhit_multiplier, Float.toString(actor.getCritMultiplier()));
		addRow(container, c, R.string.traitsinfo_attack_cost, Integer.toString(actor.getAttackCost()));
		addRow(container, c, R.string.actorinfo_movecost, Integer.toString(actor.getMoveCost()));
	}

	/** A damage range as "low-high"; which end a Bounds keeps in max differs by caller. */
	private static String range(Bounds b) {
		// A missing damage range shows as "0" rather than a pair of numbers.
		if (b == null) {
			return "0";
		}
		// The ends are sorted, so current 8 and max 3 show as "3-8".
		return Math.min(b.current, b.max) + "-" + Math.max(b.current, b.max);
	}

	private static void addRow(ViewGroup container, Context c, int labelId, String value) {
		TextView row = new TextView(c);
		// The label is used exactly as the resource text, colon included, unlike ItemEffectsView,
		// which strips colons.
		row.setText(c.getString(labelId) + " " + value);
		container.addView(row);
	}
}
