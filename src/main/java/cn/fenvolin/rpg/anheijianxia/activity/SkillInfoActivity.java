/*
 * Shows the details of one skill, chosen by the enum name passed in the "skillID" intent extra.
 * onCreate reads the shared game state from the application and maps the skill kind to string
 * resources through the static switch helpers. It then fills in the title, the short description,
 * the level line and one text row per requirement for the next level. Requirement rows are built
 * only while canLearnNextLevel allows another level, and each row's text comes from
 * getRequirementText, which in turn uses the title and attribute label lookups. The lifecycle
 * callbacks stamp the application's last-active time.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId.SkillKind;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillRule;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillRule.SkillRequirement;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.session.GameState;

public final class SkillInfoActivity extends Activity {
	/**
	 * Maps each listed skill kind to its title string resource and returns -1 for any kind without
	 * a case; onCreate and getRequirementText pass the result straight to setText or getString as
	 * a resource id, so every skill that can be shown needs a case here.
	 */
	public static int getSkillTitleResId(SkillKind skill){
		switch(skill){
		case minggongfa01:	return R.string.skill_title_minggongfa01;
		case minggongfa02:	return R.string.skill_title_minggongfa02;
		case minggongfa03:	return R.string.skill_title_minggongfa03;
		case minggongfa04:	return R.string.skill_title_minggongfa04;
		case minggongfa05:	return R.string.skill_title_minggongfa05;
		case minggongfa06:	return R.string.skill_title_minggongfa06;
		case minggongfa07:	return R.string.skill_title_minggongfa07;
		case sangongfa01:	return R.string.skill_title_sangongfa01;
		case sangongfa02:	return R.string.skill_title_sangongfa02;
		case sangongfa03:	return R.string.skill_title_sangongfa03;
		case sangongfa04:	return R.string.skill_title_sangongfa04;
		case sangongfa05:	return R.string.skill_title_sangongfa05;
		case sangongfa06:	return R.string.skill_title_sangongfa06;
		case sangongfa07:	return R.string.skill_title_sangongfa07;
		case gonggongfa01:	return R.string.skill_title_gonggongfa01;
		case gonggongfa02:	return R.string.skill_title_gonggongfa02;
		case gonggongfa03:	return R.string.skill_title_gonggongfa03;
		case gonggongfa04:	return R.string.skill_title_gonggongfa04;
		case gonggongfa05:	return R.string.skill_title_gonggongfa05;
		case gonggongfa06:	return R.string.skill_title_gonggongfa06;
		case gonggongfa07:	return R.string.skill_title_gonggongfa07;
		case jiangongfa01:	return R.string.skill_title_jiangongfa01;
		case jiangongfa02:	return R.string.skill_title_jiangongfa02;
		case jiangongfa03:	return R.string.skill_title_jiangongfa03;
		case jiangongfa04:	return R.string.skill_title_jiangongfa04;
		case jiangongfa05:	return R.string.skill_title_jiangongfa05;
		case jiangongfa06:	return R.string.skill_title_jiangongfa06;
		case jiangongfa07:	return R.string.skill_title_jiangongfa07;
		case jiangongfa08:	return R.string.skill_title_jiangongfa08;
		case jiangongfa09:	return R.string.skill_title_jiangongfa09;
		case fanggongfa01:	return R.string.skill_title_fanggongfa01;
		case fanggongfa02:	return R.string.skill_title_fanggongfa02;
		case fanggongfa03:	return R.string.skill_title_fanggongfa03;
		case fanggongfa04:	return R.string.skill_title_fanggongfa04;
		case fanggongfa05:	return R.string.skill_title_fanggongfa05;
		case fanggongfa06:	return R.string.skill_title_fanggongfa06;
		case fanggongfa07:	return R.string.skill_title_fanggongfa07;
		case qitawugong01:	return R.string.skill_title_qitawugong01;
		case qitawugong02:	return R.string.skill_title_qitawugong02;
		case shenggongfa01:	return R.string.skill_title_shenggongfa01;
		case shenggongfa02:	return R.string.skill_title_shenggongfa02;
		case shenggongfa03:	return R.string.skill_title_shenggongfa03;
		case shenggongfa04:	return R.string.skill_title_shenggongfa04;
		case shenggongfa05:	return R.string.skill_title_shenggongfa05;
		case shenggongfa06:	return R.string.skill_title_shenggongfa06;
		case shenggongfa07:	return R.string.skill_title_shenggongfa07;
		case qitagongfa01:	return R.string.skill_title_qitagongfa01;
		case qitagongfa02:	return R.string.skill_title_qitagongfa02;
		case qitagongfa03:	return R.string.skill_title_qitagongfa03;
		case qitagongfa04:	return R.string.skill_title_qitagongfa04;
		case qitagongfa05:	return R.string.skill_title_qitagongfa05;
		case qitagongfa06:	return R.string.skill_title_qitagongfa06;
		case qitagongfa07:	return R.string.skill_title_qitagongfa07;
		case jswugong28:	return R.string.skill_title_jswugong28;
		case jswugong29:	return R.string.skill_title_jswugong29;
		case jswugong30:	return R.string.skill_title_jswugong30;
		case jswugong31:	return R.string.skill_title_jswugong31;
		case jswugong32:	return R.string.skill_title_jswugong32;
		case jswugong33:	return R.string.skill_title_jswugong33;
		case jswugong34:	return R.string.skill_title_jswugong34;
		case jswugong35:	return R.string.skill_title_jswugong35;
		case jswugong36:	return R.string.skill_title_jswugong36;
		case jswugong37:	return R.string.skill_title_jswugong37;
		case jswugong38:	return R.string.skill_title_jswugong38;
		case jswugong39:	return R.string.skill_title_jswugong39;
		case jswugong40:	return R.string.skill_title_jswugong40;
		case jswugong41:	return R.string.skill_title_jswugong41;
		case jswugong42:	return R.string.skill_title_jswugong42;
		case jswugong43:	return R.string.skill_title_jswugong43;
		case jswugong44:	return R.string.skill_title_jswugong44;
		case jswugong45:	return R.string.skill_title_jswugong45;
		case jswugong46:	return R.string.skill_title_jswugong46;
		case jswugong47:	return R.string.skill_title_jswugong47;
		case jswugong48:	return R.string.skill_title_jswugong48;
		case jswugong49:	return R.string.skill_title_jswugong49;
		default: return -1;
		}
	}
	
	/**
	 * Gives the display label for a player attribute; damagePotentialMin and damagePotentialMax
	 * share one label, as do damagemPotentialMin and damagemPotentialMax, and any attribute
	 * without a case yields -1.
	 */
	private static int getTraitLabelResId(PlayerState.Attribute trait){
		switch (trait) {
			case maxAP: return R.string.heroinfo_actionpoints;
			case maxHP: return R.string.actorinfo_health;
			
			case attackChance: return R.string.traitsinfo_attack_chance;
			case blockChance: return R.string.traitsinfo_defense_chance;
			case damagePotentialMin:
			case damagePotentialMax: return R.string.traitsinfo_attack_damage;
			case damageResistance: return R.string.traitsinfo_defense_damageresist;
			
			case mattackChance: return R.string.traitsinfo_mattack_chance;
			case mblockChance: return R.string.traitsinfo_mdefense_chance;
			case damagemPotentialMin:
			case damagemPotentialMax: return R.string.traitsinfo_mattack_damage;
			case mdamageResistance: return R.string.traitsinfo_defense_mdamageresist;
			
			case criticalSkill: return R.string.traitsinfo_criticalhit_skill;
			case criticalMultiplier: return R.string.traitsinfo_criticalhit_multiplier;
			
			case attackCost: return R.string.traitsinfo_attack_cost;
			case moveCost: return R.string.actorinfo_movecost;
			default: return -1;
		}
	}
	/**
	 * Resolves the attribute by its exact enum constant name; Enum.valueOf throws
	 * IllegalArgumentException for an unknown name and NullPointerException for null, before any
	 * label lookup happens.
	 */
	private static int getTraitLabelResIdByName(String traitName){
		return getTraitLabelResId(PlayerState.Attribute.valueOf(traitName));
	}
	
	/**
	 * Looks up the short-description string for a skill kind; kinds without a case return an empty
	 * string at once instead of reaching getString, so the description view is left blank for
	 * them.
	 */
	private static String getSkillDescription(SkillKind skillKind, Resources res){
		int skillDescResId = -1;
		switch(skillKind){
		case minggongfa01:	skillDescResId=R.string.skill_shortdescription_minggongfa01;break;
		case minggongfa02:	skillDescResId=R.string.skill_shortdescription_minggongfa02;break;
		case minggongfa03:	skillDescResId=R.string.skill_shortdescription_minggongfa03;break;
		case minggongfa04:	skillDescResId=R.string.skill_shortdescription_minggongfa04;break;
		case minggongfa05:	skillDescResId=R.string.skill_shortdescription_minggongfa05;break;
		case minggongfa06:	skillDescResId=R.string.skill_shortdescription_minggongfa06;break;
		case minggongfa07:	skillDescResId=R.string.skill_shortdescription_minggongfa07;break;
		case sangongfa01:	skillDescResId=R.string.skill_shortdescription_sangongfa01;break;
		case sangongfa02:	skillDescResId=R.string.skill_shortdescription_sangongfa02;break;
		case sangongfa03:	skillDescResId=R.string.skill_shortdescription_sangongfa03;break;
		case sangongfa04:	skillDescResId=R.string.skill_shortdescription_sangongfa04;break;
		case sangongfa05:	skillDescResId=R.string.skill_shortdescription_sangongfa05;break;
		case sangongfa06:	skillDescResId=R.string.skill_shortdescription_sangongfa06;break;
		case sangongfa07:	skillDescResId=R.string.skill_shortdescription_sangongfa07;break;
		case gonggongfa01:	skillDescResId=R.string.skill_shortdescription_gonggongfa01;break;
		case gonggongfa02:	skillDescResId=R.string.skill_shortdescription_gonggongfa02;break;
		case gonggongfa03:	skillDescResId=R.string.skill_shortdescription_gonggongfa03;break;
		case gonggongfa04:	skillDescResId=R.string.skill_shortdescription_gonggongfa04;break;
		case gonggongfa05:	skillDescResId=R.string.skill_shortdescription_gonggongfa05;break;
		case gonggongfa06:	skillDescResId=R.string.skill_shortdescription_gonggongfa06;break;
		case gonggongfa07:	skillDescResId=R.string.skill_shortdescription_gonggongfa07;break;
		case shenggongfa01:	skillDescResId=R.string.skill_shortdescription_shenggongfa01;break;
		case shenggongfa02:	skillDescResId=R.string.skill_shortdescription_shenggongfa02;break;
		case shenggongfa03:	skillDescResId=R.string.skill_shortdescription_shenggongfa03;break;
		case shenggongfa04:	skillDescResId=R.string.skill_shortdescription_shenggongfa04;break;
		case shenggongfa05:	skillDescResId=R.string.skill_shortdescription_shenggongfa05;break;
		case shenggongfa06:	skillDescResId=R.string.skill_shortdescription_shenggongfa06;break;
		case shenggongfa07:	skillDescResId=R.string.skill_shortdescription_shenggongfa07;break;
		case jiangongfa01:	skillDescResId=R.string.skill_shortdescription_jiangongfa01;break;
		case jiangongfa02:	skillDescResId=R.string.skill_shortdescription_jiangongfa02;break;
		case jiangongfa03:	skillDescResId=R.string.skill_shortdescription_jiangongfa03;break;
		case jiangongfa04:	skillDescResId=R.string.skill_shortdescription_jiangongfa04;break;
		case jiangongfa05:	skillDescResId=R.string.skill_shortdescription_jiangongfa05;break;
		case jiangongfa06:	skillDescResId=R.string.skill_shortdescription_jiangongfa06;break;
		case jiangongfa07:	skillDescResId=R.string.skill_shortdescription_jiangongfa07;break;
		case jiangongfa08:	skillDescResId=R.string.skill_shortdescription_jiangongfa08;break;
		case jiangongfa09:	skillDescResId=R.string.skill_shortdescription_jiangongfa09;break;
		case fanggongfa01:	skillDescResId=R.string.skill_shortdescription_fanggongfa01;break;
		case fanggongfa02:	skillDescResId=R.string.skill_shortdescription_fanggongfa02;break;
		case fanggongfa03:	skillDescResId=R.string.skill_shortdescription_fanggongfa03;break;
		case fanggongfa04:	skillDescResId=R.string.skill_shortdescription_fanggongfa04;break;
		case fanggongfa05:	skillDescResId=R.string.skill_shortdescription_fanggongfa05;break;
		case fanggongfa06:	skillDescResId=R.string.skill_shortdescription_fanggongfa06;break;
		case fanggongfa07:	skillDescResId=R.string.skill_shortdescription_fanggongfa07;break;
		case qitawugong01:	skillDescResId=R.string.skill_shortdescription_qitawugong01;break;
		case qitawugong02:	skillDescResId=R.string.skill_shortdescription_qitawugong02;break;
		case qitagongfa01:	skillDescResId=R.string.skill_shortdescription_qitagongfa01;break;
		case qitagongfa02:	skillDescResId=R.string.skill_shortdescription_qitagongfa02;break;
		case qitagongfa03:	skillDescResId=R.string.skill_shortdescription_qitagongfa03;break;
		case qitagongfa04:	skillDescResId=R.string.skill_shortdescription_qitagongfa04;break;
		case qitagongfa05:	skillDescResId=R.string.skill_shortdescription_qitagongfa05;break;
		case qitagongfa06:	skillDescResId=R.string.skill_shortdescription_qitagongfa06;break;
		case qitagongfa07:	skillDescResId=R.string.skill_shortdescription_qitagongfa07;break;
		
		case jswugong28:	skillDescResId=R.string.skill_shortdescription_jswugong28;break;
		case jswugong29:	skillDescResId=R.string.skill_shortdescription_jswugong29;break;
		case jswugong30:	skillDescResId=R.string.skill_shortdescription_jswugong30;break;
		case jswugong31:	skillDescResId=R.string.skill_shortdescription_jswugong31;break;
		case jswugong32:	skillDescResId=R.string.skill_shortdescription_jswugong32;break;
		case jswugong33:	skillDescResId=R.string.skill_shortdescription_jswugong33;break;
		case jswugong34:	skillDescResId=R.string.skill_shortdescription_jswugong34;break;
		case jswugong35:	skillDescResId=R.string.skill_shortdescription_jswugong35;break;
		case jswugong36:	skillDescResId=R.string.skill_shortdescription_jswugong36;break;
		case jswugong37:	skillDescResId=R.string.skill_shortdescription_jswugong37;break;
		case jswugong38:	skillDescResId=R.string.skill_shortdescription_jswugong38;break;
		case jswugong39:	skillDescResId=R.string.skill_shortdescription_jswugong39;break;
		case jswugong40:	skillDescResId=R.string.skill_shortdescription_jswugong40;break;
		case jswugong41:	skillDescResId=R.string.skill_shortdescription_jswugong41;break;
		case jswugong42:	skillDescResId=R.string.skill_shortdescription_jswugong42;break;
		case jswugong43:	skillDescResId=R.string.skill_shortdescription_jswugong43;break;
		case jswugong44:	skillDescResId=R.string.skill_shortdescription_jswugong44;break;
		case jswugong45:	skillDescResId=R.string.skill_shortdescription_jswugong45;break;
		case jswugong46:	skillDescResId=R.string.skill_shortdescription_jswugong46;break;
		case jswugong47:	skillDescResId=R.string.skill_shortdescription_jswugong47;break;
		case jswugong48:	skillDescResId=R.string.skill_shortdescription_jswugong48;break;
		case jswugong49:	skillDescResId=R.string.skill_shortdescription_jswugong49;break;

		default:
			return "";
		}
		return res.getString(skillDescResId);
	}
	
	/**
	 * Builds the text of one requirement row; skillLevel here is not the player's level but the
	 * threshold the requirement resolves to for the level being learned, as computed in onCreate.
	 */
	private static String getRequirementText(SkillRequirement requirement, int skillLevel, Resources res){
		switch (requirement.kind) {
			case skillLevel:
				// requirement.value holds a SkillKind constant name, so the prerequisite skill is
				// shown by its title together with the required level.
				String skillName = res.getString(getSkillTitleResId(SkillKind.valueOf(requirement.value)));
				return res.getString(R.string.skill_prerequisite_other_skill, Integer.valueOf(skillLevel), skillName);
				
			case experienceLevel:
				// Experience requirements show only the threshold; requirement.value is not read
				// for this kind.
				return res.getString(R.string.skill_prerequisite_level, Integer.valueOf(skillLevel));
				
			case playerStat:
				// requirement.value names a PlayerState.Attribute; each colon in its label becomes
				// a space and the ends are trimmed, so a label such as "Attack chance:" becomes
				// "Attack chance" before it goes into the format.
				String statName = res.getString(getTraitLabelResIdByName(requirement.value)).replace(':', ' ').trim();
				return res.getString(R.string.skill_prerequisite_stat, Integer.valueOf(skillLevel), statName);
				
			default:
				// Any other requirement kind yields an empty string, and onCreate still adds a row
				// for it.
				return "";
		}
	}
	
	/**
	 * Decides whether next-level requirements are shown: an unavailable skill never qualifies, a
	 * skill without a maximum always does, and otherwise the current level must be below the
	 * maximum, e.g. maxLevel 5 allows levels 0 to 4 but not 5.
	 */
	private static boolean canLearnNextLevel(SkillRule skill, int currentSkillLevel) {
		if (!skill.isAvailable()) return false;
		if (!skill.hasMaxLevel()) return true;
		return currentSkillLevel < skill.maxLevel;
	}
	
    @Override
	public void onCreate (Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// Stamped before the game-data check, so even a screen that closes at once counts as
    	// activity.
    	ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication application = ShusanApplication.getAppFrom(this);
		// Without loaded game data there is no player or rule set to read, so the activity closes
		// before any layout is set.
		if (!application.hasGameData()) {
			finish();
			return;
		}
		// The same game state supplies both the scene's player and the save data that holds the
		// skill rules.
		GameState gameState = application.getGameDataStatic();
		PlayerState player = gameState.scene.player;

		application.applyWindowFlags(this);
		
		setContentView(R.layout.skill_info_view);
		Resources res = getResources();

		// The caller must supply a "skillID" extra holding the exact SkillKind constant name;
		// missing extras or an unknown name throw here.
		SkillKind skillKind = SkillKind.valueOf(getIntent().getExtras().getString("skillID"));
		// The rule read from the save data drives the maximum level, the availability check and
		// the requirement list below.
		SkillRule skillRules = gameState.saveData.findRule(skillKind);

		// Title
		TextView skillTitle = (TextView) findViewById(R.id.skillinfo_title);
		skillTitle.setText(getSkillTitleResId(skillKind));
		
		// Long description
		TextView skillLongdescription = (TextView) findViewById(R.id.skillinfo_longdescription);
		skillLongdescription.setText(getSkillDescription(skillKind, res));
		
		// Current skill level and possibly maximum skill level
		final TextView currentLevel = (TextView) findViewById(R.id.skillinfo_currentlevel);
		// The effective level, computed by the player from the game state, feeds both the level
		// line and the requirement rows; nextLevel is the level whose requirements are shown, e.g.
		// effective level 2 gives nextLevel 3.
		int skillLevel = player.getEffectiveSkillLevel(skillKind, gameState);
		int nextLevel = skillLevel + 1;
		String levelString;
		// Three cases: a capped skill always shows its current and maximum level, even at level 0;
		// an uncapped skill the player lacks hides the level line; an uncapped owned skill shows
		// only its current level.
		if (skillRules.hasMaxLevel()) {
			levelString = res.getString(R.string.skill_current_level_with_maximum, Integer.valueOf(skillLevel), Integer.valueOf(skillRules.maxLevel));
			currentLevel.setText(levelString);
		}
		else if (!player.hasSkill(skillKind))
			currentLevel.setVisibility(View.GONE);
		else{
			levelString = res.getString(R.string.skill_current_level, Integer.valueOf(skillLevel));
			currentLevel.setText(levelString);
		}
		
		// Requirements
		TextView skillRequirements = (TextView) findViewById(R.id.skillinfo_requirement);
		// Layout params and parent are read before the template is removed, because a detached
		// view no longer reports its parent.
		ViewGroup.LayoutParams lp = skillRequirements.getLayoutParams();
		ViewGroup parent = (ViewGroup) skillRequirements.getParent();
		// the template view only supplies the layout params for the requirement rows
		parent.removeView(skillRequirements);
		// Requirement rows appear only when another level can be learned; at the maximum, or for
		// an unavailable skill, the area stays empty.
		if (canLearnNextLevel(skillRules, skillLevel)){
			for (SkillRequirement req : skillRules.requirements) {
				TextView t = new TextView(this);
				t.setLayoutParams(lp);
				// Each requirement resolves its own threshold for nextLevel, so the number shown
				// is the one needed for the coming level, not the current one.
				t.setText(getRequirementText(req, req.resolveValue(nextLevel), res));
				// The enabled state is the inverse of satisfaction: unmet requirements are enabled
				// and met ones disabled.
				t.setEnabled(!req.isSatisfiedBy(player, nextLevel));
				// Rows reuse the template's layout params and are appended after the parent's
				// existing children, in the order of the rule's requirement list.
				parent.addView(t, lp);
			}
		}
		
		// Button to dismiss dialog
		((Button) this.findViewById(R.id.skillinfoinfo_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing always reports RESULT_CANCELED; this screen returns no other result.
				setResult(RESULT_CANCELED);
				finish();
			}});
    }

    @Override
	public void onPause(){
    	super.onPause();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Resuming and starting both refresh the application's last-active time, as onCreate does.
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
	}

    @Override
	public void onStart(){
    	super.onStart();
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
    }
    
    /**
     * hasFocus tracks this activity's window on the shared application instance. The
     * last-active time is updated whether focus is gained or lost.
     */
    @Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
			ShusanApplication.getInstance().hasFocus = true;
		}else{
			ShusanApplication.getInstance().hasFocus = false;
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		}
	}
}
