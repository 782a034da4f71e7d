/*
 * Builds a vertical list of titled text sections that describe an item. Each setEffects call
 * clears the old views and turns the gear bonus and the use, hit and crit effect lists into
 * newline-joined lines. It then adds one TextView for each section that has text. The helpers
 * share one rule: null or zero values produce no line. As a result, empty sections are left out,
 * and the view is hidden once no section remains. The longer overload runs the shorter one first,
 * then adds a section for the upgrade level and the percentage bonuses.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.model.effect.EffectSlot;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.ItemBonus;
import cn.fenvolin.rpg.anheijianxia.model.effect.stats.StatusEffect;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.model.item.EquipmentStats;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.util.Bounds;

import java.util.List;

/**
 * Lists what an item or unit does: the stat bonus of worn gear, the effects of using it, and the
 * effects on hit and on a critical hit. Sections without content are left out; the view is
 * hidden when nothing is left.
 */
public final class ItemEffectsView extends LinearLayout {

	public ItemEffectsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setEffects(EquipmentStats stats, List<Effect> useEffects, List<Effect> onHitEffects,
			List<Effect> onCritEffects, boolean isUsable) {
		// Clearing first stops sections from piling up when the view is reused for another item.
		removeAllViews();
		if (stats != null && stats.bonus != null) {
			addSection("装备属性：", describe(stats.bonus));
		}
		// Use effects are listed only for usable items. Hit and crit effects are always passed in
		// and are left out only when they produce no text.
		if (isUsable) {
			addSection("使用效果：", describe(useEffects));
		}
		addSection("命中效果：", describe(onHitEffects));
		addSection("暴击效果：", describe(onCritEffects));
		// GONE when no section had text, for example no bonus and all three effect lists null or
		// empty.
		setVisibility(getChildCount() == 0 ? View.GONE : View.VISIBLE);
	}

	/** The item screen's form: also the upgrade level and the item's own percentage bonuses. */
	public void setEffects(EquipmentStats stats, List<Effect> useEffects, List<Effect> onHitEffects,
			List<Effect> onCritEffects, boolean isUsable, PlayerState player, int level, int damageBonus,
			int healthBonus, int manaBonus, int expBonus, int goldBonus, int critBonus, int dodgeBonus,
			Item.Rarity rarity) {
		// The inner call may already have hidden the view, so visibility is set again after the
		// extra section is added below.
		setEffects(stats, useEffects, onHitEffects, onCritEffects, isUsable);
		StringBuilder sb = new StringBuilder();
		if (level > 0) {
			// A level of 0 or below adds no line; level 3 gives "强化 +3".
			line(sb, "强化 +" + level);
		}
		bonus(sb, "伤害", damageBonus);
		bonus(sb, "气血", healthBonus);
		bonus(sb, "内力", manaBonus);
		bonus(sb, "经验", expBonus);
		bonus(sb, "金钱", goldBonus);
		bonus(sb, "暴击", critBonus);
		bonus(sb, "闪避", dodgeBonus);
		addSection("附加属性：", sb);
		setVisibility(getChildCount() == 0 ? View.GONE : View.VISIBLE);
	}

	private void addSection(String title, CharSequence body) {
		// An empty body means nothing is worth showing, so the title is dropped as well.
		if (body.length() == 0) {
			return;
		}
		TextView view = new TextView(getContext());
		view.setText(title + "\n" + body);
		addView(view);
	}

	private CharSequence describe(ItemBonus b) {
		Resources res = getResources();
		StringBuilder sb = new StringBuilder();
		stat(sb, res, R.string.actorinfo_health, b.health);
		stat(sb, res, R.string.heroinfo_actionpoints, b.actionPoints);
		stat(sb, res, R.string.traitsinfo_attack_chance, b.attackChance);
		// The damage range is shown when either end is nonzero, unsigned: min 2 and max 5 give
		// "label 2-5".
		if (b.attackDamageMin != 0 || b.attackDamageMax != 0) {
			line(sb, label(res, R.string.traitsinfo_attack_damage) + " " + b.attackDamageMin + "-" + b.attackDamageMax);
		}
		stat(sb, res, R.string.traitsinfo_defense_chance, b.blockChance);
		stat(sb, res, R.string.traitsinfo_defense_damageresist, b.damageResistance);
		stat(sb, res, R.string.traitsinfo_criticalhit_skill, b.criticalSkill);
		// The crit multiplier is printed as it is, with no plus sign.
		if (b.criticalMultiplier != 0) {
			line(sb, label(res, R.string.traitsinfo_criticalhit_multiplier) + " " + b.criticalMultiplier);
		}
		stat(sb, res, R.string.traitsinfo_mattack_chance, b.magicAttackChance);
		if (b.magicDamageMin != 0 || b.magicDamageMax != 0) {
			line(sb, label(res, R.string.traitsinfo_mattack_damage) + " " + b.magicDamageMin + "-" + b.magicDamageMax);
		}
		stat(sb, res, R.string.traitsinfo_mdefense_chance, b.magicBlockChance);
		stat(sb, res, R.string.traitsinfo_defense_mdamageresist, b.magicResistance);
		stat(sb, res, R.string.traitsinfo_attack_cost, b.attackCost);
		stat(sb, res, R.string.actorinfo_movecost, b.moveCost);
		if (b.magicPoints != 0) {
			line(sb, "内力 " + signed(b.magicPoints));
		}
		return sb;
	}

	private static CharSequence describe(List<Effect> effects) {
		StringBuilder sb = new StringBuilder();
		// A null list gives empty text, so addSection skips that section.
		if (effects == null) {
			return sb;
		}
		for (Effect effect : effects) {
			// Null entries in the list are skipped rather than stopping the loop.
			if (effect == null) {
				continue;
			}
			StatusEffect status = effect.statusEffect;
			if (status != null) {
				range(sb, "气血", status.healthChange);
				range(sb, "行动点", status.actionPointChange);
				range(sb, "修为", status.experienceChange);
			}
			// Plain added effects come first with no prefix, then those put on the user and those
			// put on the target, each with its own prefix.
			slots(sb, "", effect.addedEffects);
			slots(sb, "自身：", effect.effectsToSource);
			slots(sb, "目标：", effect.effectsToTarget);
		}
		return sb;
	}

	private static void slots(StringBuilder sb, String prefix, EffectSlot[] slots) {
		if (slots == null) {
			return;
		}
		for (EffectSlot slot : slots) {
			// When the condition kind has no name, its id is shown instead.
			String name = slot.kind.name != null ? slot.kind.name : slot.kind.id;
			StringBuilder s = new StringBuilder(prefix).append(name);
			// A removal slot shows "清除" in place of magnitude and duration.
			if (slot.isRemoval()) {
				s.append(" 清除");
			} else {
				s.append(" ×").append(slot.magnitude);
				// Rounds are shown only for a positive duration, so a duration of 0 shows only the
				// magnitude.
				if (slot.duration > 0) {
					s.append("（").append(slot.duration).append("回合）");
				}
			}
			if (slot.chance != null) {
				s.append(" 几率").append(slot.chance.current);
				// Current 25 against max 100 reads "几率25%". Against max 200 it reads "几率25/200".
				s.append(slot.chance.max == 100 ? "%" : "/" + slot.chance.max);
			}
			line(sb, s.toString());
		}
	}

	private static void range(StringBuilder sb, String name, Bounds b) {
		// A missing range, or one with both ends zero, means no change and adds no line.
		if (b == null || (b.current == 0 && b.max == 0)) {
			return;
		}
		// The ends are put in order so the text runs from low to high whichever field holds which.
		// Current 5 and max 2 give "+2~5", and equal ends give one signed value.
		int low = Math.min(b.current, b.max);
		int high = Math.max(b.current, b.max);
		line(sb, name + " " + (low == high ? signed(low) : signed(low) + "~" + high));
	}

	private static void stat(StringBuilder sb, Resources res, int labelId, int value) {
		if (value != 0) {
			line(sb, label(res, labelId) + " " + signed(value));
		}
	}

	private static void bonus(StringBuilder sb, String name, int percent) {
		if (percent != 0) {
			line(sb, name + " " + signed(percent) + "%");
		}
	}

	private static String label(Resources res, int labelId) {
		// ASCII colons in the resource label become spaces and are trimmed, so "Attack:" turns
		// into "Attack" before the value is appended.
		return res.getString(labelId).replace(':', ' ').trim();
	}

	private static String signed(int value) {
		// Positive values get an explicit plus sign: 3 gives "+3", while -2 and 0 print as they
		// are.
		return value > 0 ? "+" + value : Integer.toString(value);
	}

	private static void line(StringBuilder sb, String text) {
		// A newline goes only between lines, so the text never starts or ends with a break.
		if (sb.length() > 0) {
			sb.append('\n');
		}
		sb.append(text);
	}
}
