/*
 * Shows the hero's stats screen (energy, mana, health and progress bars, gear on-hit and on-crit
 * effects, and an animated background picked from inventory counts) and runs an idle-reward claim.
 * onCreate takes the shared GameState, its player and the ServiceHub from the application.
 * onCreateView binds the views and wires two buttons, and onStart and onActivityResult both call
 * refresh to redraw. The level-up button opens the level-up screen only while the realm is under a
 * cap raised by the "keyzhumo" flag. The claim button compares the app's turn count with the
 * hero's reserveA to credit pointSeed, and a monster list dialog rolls drop tables into the
 * inventory before saving.
 */
package cn.fenvolin.rpg.anheijianxia.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvolin.rpg.anheijianxia.LauncherHelper;
import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.activity.GameDialog;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory.ItemStack;
import cn.fenvolin.rpg.anheijianxia.model.item.Effect;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory.EquipSlot;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.view.ItemEffectsView;
import cn.fenvolin.rpg.anheijianxia.view.MonsterViews;
import cn.fenvolin.rpg.anheijianxia.view.RangeBar;

import java.util.ArrayList;
import java.util.List;

public final class HeroinfoActivity_Stats extends Fragment {
    
    /**
     * Set in onCreate from the application; the adapter's row click uses its battleController to
     * turn a monster's threat into a kill count.
     */
    public ServiceHub services;

    /**
     * Both are assigned only when the application has game data, and hero is always
     * gameState.scene.player.
     */
    private GameState gameState;
    private PlayerState hero;

    /**
     * Holds the heroinfo_container group from the inflated layout, not the parent passed to
     * onCreateView, and updateViews passes it to MonsterViews.populate.
     */
    private ViewGroup container;
    private TextView apText;
    private TextView xuanliText;
    private RangeBar healthBar;
    private RangeBar expBar;
    private ImageView charBackground;

    private ItemEffectsView onHitEffects;
    private Button levelUpButton;
    private Button qihaiButton;
    
    /**
     * Rebuilt each time a claim passes the pointSeedKey check, so they always describe the latest
     * dialog.
     */
    private View menuView;
    private ListView menuList;
    private MenuAdapter menuAdapter;
    /**
     * Keeps the most recently created claim dialog.
     */
    GameDialog dialog;


    /**
     * Returns the TelephonyManager device id when it is non-null, otherwise the ANDROID_ID string
     * from Settings.Secure.
     */
    public static String getDeviceId(Context context) {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (tm.getDeviceId() != null) 
    		return tm.getDeviceId();
    	else return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

     /**
      * Any result, including request code 6 from the level-up screen, triggers refresh so the
      * stats show what that screen changed.
      */
     @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        super.onActivityResult(requestCode, resultCode, data);
        refresh();
         
    }
    
    /**
     * Redraws the views first, then re-evaluates the level-up button from the same hero state.
     */
    private void refresh() {
        updateViews();
        updateLevelUpButton();
    }

    /**
     * A realm above 168 always disables the button; otherwise it is enabled only when
     * hero.isChecksumValid() is true. This overrides the 160 threshold applied in onCreateView, so
     * a realm-165 hero starts disabled there and is re-enabled by the onStart refresh if the
     * checksum holds.
     */
    private void updateLevelUpButton() {
        if ((hero.realm >168)) {
            levelUpButton.setEnabled(false);
        } else {
            levelUpButton.setEnabled(hero.isChecksumValid());
        }
    }
    /**
     * Formats the slot description from realm, turn and inventory capacity through the
     * savegame_currenthero_displayinfo string, then returns SaveHelper.saveGame's result.
     */
    private boolean saveToSlot(int slot) {
        PlayerState heroState = gameState.scene.player;

        String heroDisplayInfo = getString(R.string.savegame_currenthero_displayinfo,
                heroState.getRealm(), heroState.getTurn(), heroState.getInventoryCapacity());

        return SaveHelper.saveGame(gameState, getActivity(), slot, heroDisplayInfo);
    }
    private void updateViews() {
        getResources();

        // Energy is shown over the action-point maximum, and mana over the magic-point maximum on
        // the next line.
        apText.setText(hero.getEnergy() + "/" + hero.getMaxActionPoints());

        xuanliText.setText(Integer.toString(hero.getMana())+"/"+Integer.toString(hero.getMaxMagicPoints()));
        // Both ends of each range are shifted by the same amount: 0 of 50 hp is passed as 3 of 53,
        // and progress 10 of 100 as 14 of 104.
        healthBar.setRange(hero.getHp()+3,hero.getMaxHp()+3);
        expBar.setRange(hero.getProgressMin()+4,hero.getProgressMax()+4);

        MonsterViews.populate(container, hero);

        // Use the gear's on-hit effects(if any) to update the label.
        ArrayList<Effect> onhitEffects = null;
        ArrayList<Effect> oncritEffects = null;
        // One item can add to both lists, and empty slots return null and are skipped.
        for (final EquipSlot slot : EquipSlot.values()) {
            final Item item = hero.inventory.getEquipped(slot);
            if (item != null && item.onHitEffect != null) {
                if (onhitEffects == null) {
                    onhitEffects = new ArrayList<>();
                }
                onhitEffects.add(item.onHitEffect);
            }
            if (item != null && item.onCritEffect != null) {
                if (oncritEffects == null) {
                    oncritEffects = new ArrayList<>();
                }
                oncritEffects.add(item.onCritEffect);
            }
        }
        onHitEffects.setEffects(null, null, onhitEffects,
                oncritEffects, false);
        // The first matching count wins: tou05, tou03, tou02 and tou04 each need more than 3, and
        // tou01 needs more than 5. For example, 4 of tou02 and 6 of tou01 picks the tou02
        // animation. When nothing matches, the image is left as it was. The cast assumes each
        // resource is an animation list.
        if(hero.inventory.getTou05Count()>3){
            charBackground.setImageResource(R.drawable.tou05_animlist);
            ((AnimationDrawable)charBackground.getDrawable()).start();
            // Raises the background above its siblings so the animation is visible.
            charBackground.bringToFront() ;
        }else if(hero.inventory.getTou03Count()>3){
            charBackground.setImageResource(R.drawable.tou03_animlist);
            // 得到一个动画的资源，强制转化为动画   
            ((AnimationDrawable)charBackground.getDrawable()).start();
            charBackground.bringToFront() ;
        }else if(hero.inventory.getTou02Count()>3){
            charBackground.setImageResource(R.drawable.tou02_animlist);
            ((AnimationDrawable)charBackground.getDrawable()).start();
            charBackground.bringToFront() ;
        }else if(hero.inventory.getTou04Count()>3){
            charBackground.setImageResource(R.drawable.tou04_animlist);
            ((AnimationDrawable)charBackground.getDrawable()).start();
            charBackground.bringToFront() ;
        }else if(hero.inventory.getTou01Count()>5){
            charBackground.setImageResource(R.drawable.tou01_animlist);
            ((AnimationDrawable)charBackground.getDrawable()).start();
            charBackground.bringToFront() ;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stamps the last-active time, as onCreateView and onStart also do.
        ShusanApplication.setLastActiveTime(System.currentTimeMillis()) ;
        ShusanApplication app = ShusanApplication.getAppFrom(getActivity());
        // Without game data, the early return leaves hero, gameState and services null. The view
        // callbacks below read hero directly.
        if (!app.hasGameData()) {
            return;
        }

        // Game data is taken from the application, so the hero shown here is the live player
        // object and changes made on this screen write straight into it.
        gameState = app.getGameDataStatic();

        hero = gameState.scene.player;

        services = app.getServices();

        if (getDeviceId(getActivity()) != null) {
        	String deviceID = getDeviceId(getActivity());
        	
        } else {
        	String deviceID = Build.SERIAL;
        	
        }
    }

    /**
     * Reads hero without a null check, so it depends on onCreate having found game data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.heroinfo_stats, container,
                false);

        TextView zhucititle = (TextView)v.findViewById(R.id.heroinfo_jichu);
        // The title carries the base maximum HP from hero.stats, not the equipped maximum shown in
        // the health bar.
        zhucititle.setText("人物属性"+"[基础血量:"+hero.stats.maxHP+"]");

        // Set up <ApView>
        this.container = (ViewGroup) v.findViewById(R.id.heroinfo_container);

        apText = (TextView) v.findViewById(R.id.heroinfo_ap);
        xuanliText = (TextView) v.findViewById(R.id.traitsinfo_xuanli);
        onHitEffects = (ItemEffectsView) v
                .findViewById(R.id.actorinfo_onhiteffects);
        healthBar = (RangeBar)v.findViewById(R.id.heroinfo_healthbar);
        healthBar.setIconAndLabel(R.drawable.ui_progress_health, R.string.status_hp);
        expBar = (RangeBar)v.findViewById(R.id.heroinfo_expbar);
        expBar.setIconAndLabel(R.drawable.ui_progress_exp, R.string.status_exp);
        charBackground = (ImageView)v.findViewById(R.id.heroinfo_charbg);

        levelUpButton = (Button) v.findViewById(R.id.heroinfo_levelup);
        // Initial state only, because the onStart refresh recomputes enablement with its own 168
        // limit.
        if(hero.realm >160 )
            levelUpButton.setEnabled(false);
        levelUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A realm under 20 always passes. Beyond that, each flag value unlocks one cap:
            	// 100 allows under 40, 200 under 60, and so on up to 500 under 120, then 600 to
            	// 900 add 10 each up to 160. A hero for whom hasFlagValue reports 300 passes at
            	// realm 70 but gets the toast at realm 85.
            	if(hero.realm < 20
                        || (hero.hasFlagValue("keyzhumo", 100)&&hero.realm <40)
                        || (hero.hasFlagValue("keyzhumo", 200)&&hero.realm <60)
			                    || (hero.hasFlagValue("keyzhumo", 300)&&hero.realm <80)
                        || (hero.hasFlagValue("keyzhumo", 400)&&hero.realm <100)
                        || (hero.hasFlagValue("keyzhumo", 500)&&hero.realm <120)
                        || (hero.hasFlagValue("keyzhumo", 600)&&hero.realm <130)
            	        || (hero.hasFlagValue("keyzhumo", 700)&&hero.realm <140)
                        || (hero.hasFlagValue("keyzhumo", 800)&&hero.realm <150)
                        || (hero.hasFlagValue("keyzhumo", 900)&&hero.realm <160)
            	        ){
            		// Request code 6 brings control back through onActivityResult, which refreshes
            		// the screen.
            		Intent intent = LauncherHelper.getLevelUpIntent(getActivity());
					startActivityForResult(intent, 6);
					
            	}else{
            		Toast.makeText(getActivity(), "请先突破晋级，才能继续升级！", Toast.LENGTH_LONG).show();
            	}
                // Disables the button after every click, whichever branch ran, until a refresh
                // re-enables it.
                levelUpButton.setEnabled(false);
            }
        });
        // Preview of the claimable amount, computed once when the view is built. It is 0 when the
        // turn count is not positive. A reserveA of 888888 is replaced by the current turn count,
        // which also writes hero state, and num stays 0. A reserveA of 111 shows a flat 3000.
        // Otherwise it is 15 per elapsed turn capped at 4000: 100 turns show 1500 and 300 turns
        // show 4000. Both keyzhumo branches compute the same value.
        int num=0;
        if(ShusanApplication.getTurnCount()>0){
        	if(hero.reserveA==888888){
        		hero.reserveA=ShusanApplication.getTurnCount();
        		Toast.makeText(getActivity(),"重置时辰成功！", Toast.LENGTH_LONG).show();
			    }else{
					int	num10=Math.abs(ShusanApplication.getTurnCount()-hero.reserveA);
					if(hero.reserveA==111 ){
						num=3000;
			    	  }else{
					  if(hero.hasFlagValue("keyzhumo", 500 ) ){
						  num=15*num10;
						if(num>4000){num=4000;}
			    	  }else{
					        num=15*num10;
					        if(num>4000){num=4000;}
					   }
			    	 }
				  }
        	}
        qihaiButton = (Button) v.findViewById(R.id.heroinfo_qihaiup);
        qihaiButton.setText("放置领取（元气:"+num+"）");
        qihaiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v0) {
            	// Refuses the claim once pointSeed is above 18800.
            	if(hero.pointSeed>18800 ){
            		Toast.makeText(getActivity(), "元气超过17800，暂不需要补充！", Toast.LENGTH_LONG).show();
			    }else{
		    	// A positive turn count is required, otherwise a toast is shown and nothing
		    	// changes.
		    	if(ShusanApplication.getTurnCount()>0){
		    		if(hero.reserveA==888888){
		    			hero.reserveA=ShusanApplication.getTurnCount();
		    			Toast.makeText(getActivity(),"重置时辰成功！", Toast.LENGTH_LONG).show();
		    		}else{
		    			// The 111 marker grants a flat 3000 capped at 18000, so 16000 becomes
		    			// 18000. It rebuilds the key and restarts the turn count without opening
		    			// the dialog or saving.
		    			if(hero.reserveA==111 ){
		    				hero.pointSeed=hero.pointSeed+3000;
	    					if(hero.pointSeed>18000){ hero.pointSeed=18000;}
	    					// pointSeedKey is pointSeed followed by "mo", and a later claim only
	    					// opens the dialog when this still matches.
	    					hero.pointSeedKey=hero.pointSeed+"mo";
	    					hero.reserveA=ShusanApplication.getTurnCount();
	    					Toast.makeText(getActivity(),"元气补充成功！开启放置模式", Toast.LENGTH_LONG).show();
			    	  }else{
						
					// Elapsed turns are the absolute difference, so zero elapsed turns only
					// produces the toast.
					int	num10=Math.abs(ShusanApplication.getTurnCount()-hero.reserveA);
					if(num10<1){
			    		Toast.makeText(getActivity(), "累计元气不足15，请稍后领取！", Toast.LENGTH_LONG).show();
					}else{
					  // If pointSeed was changed without rebuilding pointSeedKey, this branch is
					  // skipped and the click does nothing visible.
					  if((hero.pointSeed+"mo").equals(hero.pointSeedKey)){

			                menuView = View.inflate(getContext(), R.layout.gridview_menu, null);
			    			menuList = (ListView) menuView.findViewById(R.id.mmlistView);
			                // The dialog lists the monsters getMonsters returns for the current
			                // map, and choosing a row is what applies the claim.
			                List<BattleUnit> menuItems = gameState.scene.map.getMonsters("moguai","gmochong", gameState);
			                menuAdapter = new MenuAdapter(menuItems);
			                if (menuAdapter != null) {
			                    menuList.setAdapter(menuAdapter);
			                }
					
							// The dialog only offers a close button, and the reward itself is
							// granted by the adapter's row click.
							GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(getContext());
							builder.setTitle("当前地图能放置的怪物");
							builder.setView(menuView);
							builder.setButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
							     @Override
							     public void onClick(DialogInterface dialog, int which) {
							         dialog.dismiss();
							     }
							  });
						   dialog = builder.create();
							dialog.show();
					  }
					   }
			    	
			    	  }
		    		}
		    	}else{
		    		Toast.makeText(getActivity(), "补充元气需要联网！", Toast.LENGTH_LONG).show();
		    	}
			    }
            }
        });
        // Stamps the activity time again once the view is fully wired.
        ShusanApplication.setLastActiveTime(System.currentTimeMillis()) ;
        return v;
    }
 

    /* 当前地图可放置的怪物列表 */
    class MenuAdapter extends BaseAdapter {

        /**
         * Rows come straight from this list, and null entries are tolerated by getView, which then
         * leaves the name unset.
         */
        List<BattleUnit> items;

        public MenuAdapter(List<BattleUnit> items) {

            this.items = items;
        }

        @Override
        public int getCount() {

            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The row position itself serves as the id.
            return position;
        }
        

        /**
         * Reuses convertView when given and inflates mlist_item otherwise. A new click listener is
         * attached on every call, replacing the one from an earlier use of the same view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // getContext here is the enclosing fragment's, cast to Activity for its layout
            // inflater.
            Activity activity = (Activity) getContext();
            View view = convertView;
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.mlist_item, null);
            }
            BattleUnit item = items.get(position);
            TextView nameView = (TextView) view.findViewById(R.id.pujhdes02);

            if (item != null) {
                nameView.setText(items.get(position).getName());
            }
            nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Elapsed turns are recomputed at click time, and after a successful claim
					// reserveA is reset, so a second click in the same dialog falls through to the
					// shortage toast.
					int num1=Math.abs(ShusanApplication.getTurnCount()-hero.reserveA);
				    if(num1>=1){
					 // At 267 or more elapsed turns the credit is a flat 4000. Kills are 80 times
					 // the threat divided by 10, clamped to 1..20, so threat 55 gives 400 drop
					 // rolls and threat 250 gives 1600.
					 if(num1*15>4000 ){
					    	int num=4000;
					    	hero.pointSeed=hero.pointSeed+num;
					    	BattleUnit item= items.get(position);
				          	boolean over=true;
    	                   if(item!=null){
					         	int num2=0;
					         	num2=(services.battleController.computeThreat(item))/10;
					         	if(num2<1){num2=1;}
					         	if(num2>20){num2=20;}
					         	num2=80*num2;
					         	// Each roll fills a fresh LootBag from the monster's drop table
					         	// against the player and loads it into the inventory.
					         	for(int i1=0; i1<num2;i1++){
							         LootBag bag=new LootBag();
							         if(item.getDropTable()!=null){
					    	         item.getDropTable().apply(bag, gameState.scene.player);
							         gameState.scene.player.inventory.load(bag);
							         if(bag.hasItems()){
								        String num0="";
								                // Builds the reward text as a space-separated count
								                // and name per stack in the bag.
								                for(ItemStack entry : bag.items.entries){
								                	num0 = num0+" "+(entry.count)+(entry.item.getName());
                                                  }
								                // A bag with a rare item always shows five toasts.
								                // The first non-rare bag with items shows three, and
								                // later non-rare bags stay silent because over is
								                // already false.
								                if(bag.hasRareItem()){
								                	 for(int i2=0;i2<5;i2++){
	                                                Toast toast=Toast.makeText(getActivity(), "本次放置击杀"+(item.getCategory().name)+num2+"个,获得了稀有物品"+num0, Toast.LENGTH_LONG);
	                                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);//setGravity用来设置Toast显示的位置，相当于xml中的android:gravity或android:layout_gravity
                                                    LinearLayout	toastView = (LinearLayout) toast.getView();
                                                    ImageView	icon = new ImageView(getActivity());
                                                    icon.setImageResource(R.drawable.mxiangzi);
                                                    toastView.addView(icon, 0);		
                                                    toast.show();
								            		}
								                	 over=false;
								              }else if(over){
								            	   over=false;
								            	  for(int i2=0;i2<3;i2++){
					                    	          Toast toast=Toast.makeText(getActivity(), "本次放置击杀"+(item.getCategory().name)+num2+"个,获得了珍贵物品"+num0, Toast.LENGTH_LONG);
					                    	          toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);//setGravity用来设置Toast显示的位置，相当于xml中的android:gravity或android:layout_gravity
					                    	          LinearLayout	toastView = (LinearLayout) toast.getView();
					                	              ImageView	icon = new ImageView(getActivity());
					                	              icon.setImageResource(R.drawable.mxiangzi02);
					                	              toastView.addView(icon, 0);		
					                	              toast.show();
					                	          } 
								               }
							              }
							         }
					         	}
					         	// Reached with over still true only when no roll produced items,
					         	// and it ends with over false. This means the plain credit toast
					         	// below appears only when the row's monster is null.
					         	if(over){
					         		for(int i7=0;i7<5;i7++){
					         			Toast toast=Toast.makeText(getActivity(), "本次放置击杀"+(item.getCategory().name)+num2+"个", Toast.LENGTH_LONG);
					         			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);//setGravity用来设置Toast显示的位置，相当于xml中的android:gravity或android:layout_gravity
					         			LinearLayout	toastView = (LinearLayout) toast.getView();
					         			ImageView	icon = new ImageView(getActivity());
					         			icon.setImageResource(R.drawable.mxiangzi01);
					         			toastView.addView(icon, 0);		
					         			toast.show();
					                 }
					         		over=false;
					         	}
					   }
				     if(over){
				          Toast toast=Toast.makeText(getActivity(), "获得元气4000！", Toast.LENGTH_LONG);
				          toast.show();
				     }
					 }else{
						 // Under 267 elapsed turns the credit is 15 per turn. Kills are turns
						 // times the clamped threat factor divided by 3: 10 turns at threat 55
						 // give 50/3 = 16 rolls, while 1 turn at factor 1 gives 0 rolls and five
						 // toasts reporting 0 kills.
						 int num1b=num1*15;
						 hero.pointSeed=hero.pointSeed+num1b;
						 BattleUnit item= items.get(position);
					         	int num2=0;
					         	boolean over=true;
    	               if(item!=null){
				         	num2=(services.battleController.computeThreat(item))/10;
				         	if(num2<1){num2=1;}
				         	if(num2>20){num2=20;}
				         	num2=num1*num2;
				         	num2=num2/3;
				         	for(int i1=0; i1<num2;i1++){
						         LootBag bag=new LootBag();
						         if(item.getDropTable()!=null){
				    	         item.getDropTable().apply(bag, gameState.scene.player);
						         gameState.scene.player.inventory.load(bag);
						         if(bag.hasItems()){
							        String num0="";
							                for(ItemStack entry : bag.items.entries){
							                	num0 = num0+" "+(entry.count)+(entry.item.getName());
                                              }
							                if(bag.hasRareItem()){
							                	 for(int i2=0;i2<5;i2++){
                                                Toast toast=Toast.makeText(getActivity(), "本次放置击杀"+(item.getCategory().name)+num2+"个,获得了稀有物品"+num0, Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);//setGravity用来设置Toast显示的位置，相当于xml中的android:gravity或android:layout_gravity
                                                LinearLayout	toastView = (LinearLayout) toast.getView();
                                                ImageView	icon = new ImageView(getActivity());
                                                icon.setImageResource(R.drawable.mxiangzi);
                                                toastView.addView(icon, 0);		
                                                toast.show();
						            		}
							                	 over=false;
						              }else if(over){
						            	   over=false;
						            	  for(int i2=0;i2<3;i2++){
				                    	          Toast toast=Toast.makeText(getActivity(), "本次放置击杀"+(item.getCategory().name)+num2+"个,获得了珍贵物品"+num0, Toast.LENGTH_LONG);
				                    	          toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);//setGravity用来设置Toast显示的位置，相当于xml中的android:gravity或android:layout_gravity
				                    	          LinearLayout	toastView = (LinearLayout) toast.getView();
				                	              ImageView	icon = new ImageView(getActivity());
				                	              icon.setImageResource(R.drawable.mxiangzi02);
				                	              toastView.addView(icon, 0);		
				                	              toast.show();
				                	          } 
						               }
						         }
						         }
				         	}
				         	if(over){
				         		for(int i7=0;i7<5;i7++){
									Toast toast=Toast.makeText(getActivity(), "本次放置击杀"+(item.getCategory().name)+num2+"个", Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);//setGravity用来设置Toast显示的位置，相当于xml中的android:gravity或android:layout_gravity
									LinearLayout	toastView = (LinearLayout) toast.getView();
									ImageView	icon = new ImageView(getActivity());
									icon.setImageResource(R.drawable.mxiangzi01);
									toastView.addView(icon, 0);		
									toast.show();
				                 }
				         		over=false;
				         	}
				        }
					    if(over){
								Toast toast=Toast.makeText(getActivity(), "获得元气:"+num1b, Toast.LENGTH_LONG);
								toast.show();
						 }
					 }
						// The cap applies after either branch, so 17000 plus 4000 is stored as
						// 18000.
						if(hero.pointSeed>18000 ){
		            		hero.pointSeed=18000;
					    }
						// Rebuilding the key and restarting the turn count from now must happen
						// before the save, so both reach slot 0 together with the new pointSeed
						// and the looted items.
						hero.pointSeedKey=hero.pointSeed+"mo";
						hero.reserveA=ShusanApplication.getTurnCount();
						// Saves to slot 0 after the claim.
						saveToSlot(0);
				    }else{
			    		Toast.makeText(getActivity(), "累计元气不足15，请稍后领取！", Toast.LENGTH_LONG).show();
					}
					
			    
			    
				
				}
			});
            return view;
        }

    }
    /**
     * Refreshes on every start so changes made elsewhere show up, which again needs hero to be
     * set.
     */
    @Override
    public void onStart() {
        super.onStart();
        ShusanApplication.setLastActiveTime(System.currentTimeMillis()) ;
    	refresh();
    	
    }
    
}
