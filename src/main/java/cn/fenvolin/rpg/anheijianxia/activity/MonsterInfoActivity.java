/*
 * Displays a detail screen for one battle unit. onCreate takes the shared GameState from the
 * application and binds the views, closing early when no game data is loaded. onResume finds the
 * unit from the launching Intent, then fills the views through showStats and showInfo. Hit and
 * block percentages come from calcHitChance and calcXHitChance: one uses primary attack and
 * defense, the other secondary values, and both clamp to 10..95. A unit found only by the fallback
 * lookup has its attack and magic damage rewritten from the player's shenyu item and a charm bonus
 * checked with md5Prefix.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.fenvolin.rpg.anheijianxia.LauncherHelper;
import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.view.ItemEffectsView;
import cn.fenvolin.rpg.anheijianxia.view.MonsterViews;
import cn.fenvolin.rpg.anheijianxia.view.RangeBar;

import java.security.MessageDigest;
import java.util.Arrays;

/** Shows details about a combat unit: hit and block chances, health and on-hit effects. */

public final class MonsterInfoActivity extends Activity {
	/**
	 * View references bound in onCreate; showStats and showInfo write into them, so they must be
	 * bound before onResume runs.
	 */
	private TextView titleText, maxApText, maxMpText, attackChanceText,blockChanceText;
	private TextView xAttackChanceText, xBlockChanceText;
	private ItemEffectsView onHitEffects;
	private RangeBar healthBar;
	private ViewGroup container;
	/**
	 * Shared game data taken from the application in onCreate; every lookup and display step reads
	 * the scene and player through it.
	 */
	private GameState gameState;
	/**
	 * Maps the battle controller's hit chance to a difficulty string resource in bands of 20: 80
	 * and up is very easy, 60..79 easy, 40..59 normal and 20..39 hard. Exactly 0 is impossible,
	 * while 1..19 and negative values fall through to very hard.
	 */
	public static int getDifficultyRating(ServiceHub services, BattleUnit opponent) {
		int chance = services.battleController.computeHitChance(opponent);
		if (chance>=80) {
			return R.string.monster_difficulty_veryeasy;
		} else if (chance>=60) {
			return R.string.monster_difficulty_easy;
		} else if (chance>=40) {
			return R.string.monster_difficulty_normal;
		} else if (chance>=20) {
			return R.string.monster_difficulty_hard;
		} else if (chance==0) {
			return R.string.monster_difficulty_impossible;
		}
		return R.string.monster_difficulty_veryhard;
	}
	private static int calcHitChance(Actor attacker, Actor defender) {
		int ad = defender.getDefense();
		// Raising defense to at least 10 keeps the divisor nonzero and limits the ratio against
		// weak defenders.
		if (ad<10) ad=10;
		// atan scaled by 2/pi maps the ratio into 0..1
		float f1 = (float)Math.atan((float)attacker.getAttack().max/ad) * 0.63661975f;
		// Example: attack max 100 against defense 100 gives atan(1) * 2/pi = 0.5, so 0.5 * (0.5 +
		// 0.5) * 100 = 50 percent. The result is then clamped to 10..95 and truncated.
		float xs = f1 * (0.5f + f1) * 100;
		if (xs<10) {
			xs=10;
		}
		if (xs>95) {
			xs=95;
		}
		return (int)xs;
	}
	/**
	 * Returns the first six lowercase hex digits of the MD5 digest of the input, or an empty
	 * string if MD5 cannot be obtained.
	 */
	public static String md5Prefix(String input) {
		MessageDigest md;
		StringBuffer sb = new StringBuffer();
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = input.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
		    // Each char is narrowed to its low 8 bits, so characters above 255 lose their high
		    // byte before hashing.
		    byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md.digest(byteArray);
		for (int i = 0; i < md5Bytes.length; i++) {
            int val = ((int) md5Bytes[i]) & 0xff;
            // Bytes under 16 get a leading zero so each byte is exactly two hex digits and the
            // six-digit prefix covers three whole bytes.
            if (val < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(val));
        }
		return sb.toString().substring(0, 6);
	}
	private void showStats(BattleUnit opponent) {
		// The title shows the opponent's name and the kill log's count for its type.
		int killCount=gameState.scene.killLog.getCount ( opponent.getTypeId ( ) );
		titleText.setText(opponent.getName()+"  击杀次数："+killCount);
		gameState.tileManager.styleTitle(getResources(), titleText, opponent);
		
		int attackChance = calcHitChance(opponent, gameState.scene.player);
		// Block chance is the complement of the player's hit chance on the opponent. It is then
		// lowered by 2 per effective level of minggongfa07 and floored at 0; for example, a player
		// hit chance of 60 gives 40, and level 5 leaves 30.
		int blockChance = 100 - calcHitChance(gameState.scene.player, opponent);
        if ( gameState.scene.player.getEffectiveSkillLevel ( SkillId.SkillKind.minggongfa07, gameState ) > 0 )
        {
            blockChance -= gameState.scene.player.getEffectiveSkillLevel ( SkillId.SkillKind.minggongfa07, gameState ) * 2;
            if ( blockChance < 0 )
            {
                blockChance = 0;
            }
        }
		// The higher the attack chance, the more likely the opponent hits you.
		attackChanceText.setText(this.getResources().getString(R.string.attackchance_cheng, attackChance));
		blockChanceText.setText(this.getResources().getString(R.string.blockchance_cheng, blockChance));
		//X内武防御
		attackChance = calcXHitChance(opponent, gameState.scene.player);
		blockChance = 100 - calcXHitChance(gameState.scene.player, opponent);
        if ( gameState.scene.player.getEffectiveSkillLevel ( SkillId.SkillKind.minggongfa07, gameState ) > 0 )
        {
            blockChance -= gameState.scene.player.getEffectiveSkillLevel ( SkillId.SkillKind.minggongfa07, gameState ) * 2;
            if ( blockChance < 0 )
            {
                blockChance = 0;
            }
        }
		// The higher the attack chance, the more likely the opponent hits you.
		xAttackChanceText.setText(this.getResources().getString(R.string.xattackchance_cheng, attackChance));
		xBlockChanceText.setText(this.getResources().getString(R.string.xblockchance_cheng, blockChance));
	}

	/**
	 * Same curve and 10..95 clamp as calcHitChance, but applied to secondary attack max and
	 * secondary defense.
	 */
	private static int calcXHitChance(Actor attacker, Actor defender) {
		int ad = defender.getSecondaryDefense();
		if (ad<10) ad=10;
		// atan scaled by 2/pi maps the ratio into 0..1
		float f1 = (float)Math.atan((float)attacker.getSecondaryAttack().max/ad) * 0.63661975f;
		float xs = f1 * (0.5f + f1) * 100;
		if (xs<10) {
			xs=10;
		}
		if (xs>95) {
			xs=95;
		}
		return (int)xs;
	}
	private void showInfo(BattleUnit unit) {
		MonsterViews.populate(container, unit);
		// On-hit effects are wrapped in a list only when present; a null array is passed on as
		// null.
		onHitEffects.setEffects(null, null, unit.getOnHitEffects() == null ? null : Arrays.asList(unit.getOnHitEffects()), null, false);
		healthBar.setRange(unit.getHp(), unit.getMaxHp());

		maxApText.setText(Integer.toString(unit.getMaxActionPoints()));
		maxMpText.setText(Integer.toString(unit.getMaxMagicPoints()));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication application = ShusanApplication.getAppFrom(this);
		// Without loaded game data the activity closes before gameState or any view is set.
		if (!application.hasGameData()) {
			finish();
			return;
		}
		
		this.gameState = application.getGameDataStatic();
		application.getServices();
		
		// The title feature has to be requested before setContentView, so this call comes first.
		this.requestWindowFeature ( Window.FEATURE_NO_TITLE );
		this.setContentView(R.layout.monsterinfo);
		this.titleText = (TextView)this.findViewById(R.id.monsterinfo_title);
		this.maxApText = (TextView)this.findViewById(R.id.monsterinfo_max_ap);
		this.maxMpText = (TextView)this.findViewById(R.id.monsterinfo_max_mp);
		this.attackChanceText = (TextView)this.findViewById ( R.id.actorinfo_guaigjcheng );
		this.blockChanceText = (TextView)this.findViewById ( R.id.actorinfo_guaigdcheng );
		//X内武防御
		this.xAttackChanceText = (TextView)this.findViewById ( R.id.actorinfo_xguaigjcheng );
		this.xBlockChanceText = (TextView)this.findViewById ( R.id.actorinfo_xguaigdcheng );
		
		((Button)this.findViewById ( R.id.monsterinfo_close )).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.onHitEffects = (ItemEffectsView)this.findViewById(R.id.actorinfo_onhiteffects);
		this.healthBar = (RangeBar)this.findViewById(R.id.monsterinfo_healthbar);
		this.healthBar.setIconAndLabel(R.drawable.ui_progress_health, R.string.status_hp);
		this.container = (ViewGroup)this.findViewById(R.id.monsterinfo_container);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The unit is looked up from the launching Intent on every resume; if neither lookup finds
		// it, the screen closes.
		BattleUnit opponent = LauncherHelper.findUnit(this.getIntent(), gameState);
		if (opponent==null) {
			opponent = LauncherHelper.findUnitFallback(this.getIntent(), gameState);
			if (opponent==null) { finish(); return; }
			
			// The extra bonus only applies when the stored checksum matches its value
			float payPalScript2 = (float)gameState.scene.player.stats.charm/4006;
			String payPalScript1 = gameState.scene.player.stats.charm+"mo";
			String returnCode = md5Prefix(payPalScript1);
			if (!returnCode.equals(gameState.scene.player.stats.charmKey)) {
				payPalScript2=0;
			}
			opponent.attackChance=opponent.attackChance;
			opponent.magicAttackChance=opponent.magicAttackChance;
			// Despite their names, newHp and newMp hold the attack and magic damage maxima; if no
			// item matches, they keep the current maxima.
			int newHp = opponent.attackDamage.max;
			int newMp = opponent.magicDamage.max;
			// Scale the unit's HP and MP by the item equipped in the shenyu slot
			Item shenyu=gameState.scene.player.inventory.getEquipped(Inventory.EquipSlot.shenyu);
			// Each listed item id picks a multiplier applied to both maxima. The charm bonus
			// fraction is added on top, and each product is truncated separately; for example, max
			// 200 with yufabao0404 and no bonus gives 268.
			if(shenyu!=null)
			{
				if(shenyu.itemId.equals ( "yufabao0404" ))
				{
					newHp = (int)(opponent.attackDamage.max*1.34f)+(int)(opponent.attackDamage.max*payPalScript2);
					newMp = (int)(opponent.magicDamage.max*1.34f)+(int)(opponent.magicDamage.max*payPalScript2);
				}
				else if(shenyu.itemId.equals ( "yufabao0403" ))
				{
					newHp = (int)(opponent.attackDamage.max*1.17f)+(int)(opponent.attackDamage.max*payPalScript2);
					newMp = (int)(opponent.magicDamage.max*1.17f)+(int)(opponent.magicDamage.max*payPalScript2);
				}
				else if(shenyu.itemId.equals ( "yufabao0402" ))
				{
					newHp = (int)(opponent.attackDamage.max*1.01f)+(int)(opponent.attackDamage.max*payPalScript2);
					newMp = (int)(opponent.magicDamage.max*1.01f)+(int)(opponent.magicDamage.max*payPalScript2);
				}
				else if(shenyu.itemId.equals ( "yufabao0401" ))
				{
					newHp = (int)(opponent.attackDamage.max*0.93f)+(int)(opponent.attackDamage.max*payPalScript2);
					newMp = (int)(opponent.magicDamage.max*0.93f)+(int)(opponent.magicDamage.max*payPalScript2);
				}
			}
			// Setting min and max to the same value collapses each damage range to a single
			// number.
			opponent.attackDamage.set(newHp,newHp);
			opponent.magicDamage.set(newMp,newMp);
		}
		// Both display steps read the unit after any rewrite above.
		this.showStats(opponent);
		this.showInfo(opponent);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
	}
	@Override
	public void onStart() {
		super.onStart();
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Records focus in the application's shared flag and refreshes the last active time on
		// both gaining and losing focus.
		if(hasFocus){
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
			ShusanApplication.getInstance().hasFocus=true;
		}else{
			ShusanApplication.getInstance().hasFocus=false;
			ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		}
		
	}
}
