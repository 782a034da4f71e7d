/*
 * Hosts the libGDX game inside an Android activity and serves as the bridge the game calls to open
 * dialogs, toasts, menus and other Android screens. Six of the bridge methods only post a Message
 * with a code to the handler, which opens the matching dialog on the main thread; the others act
 * directly. onCreate takes the shared services and game state from the application object, builds
 * ShusanGame and its GameView with them, and only then calls initialize to start the game. The
 * lifecycle callbacks pause and resume the game's handlers and save slot 0 on pause while the
 * window still had focus. On resume, the whole application ends if the player's stats are outside
 * fixed ceilings.
 */
package cn.fenvolin.rpg.anheijianxia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvolin.rpg.anheijianxia.activity.GameDialog;
import cn.fenvolin.rpg.anheijianxia.activity.HeroinfoActivity;
import cn.fenvolin.rpg.anheijianxia.battle.BattleController;
import cn.fenvolin.rpg.anheijianxia.battle.BattleHelper;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.view.GameView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the PlatformBridge interface that ShusanGame calls into; calls that need Android
 * views are either handed straight to helper classes or posted to the handler below.
 */
public class AndroidLauncher extends AndroidApplication implements ShusanGame.PlatformBridge
{
    /**
     * Filled from the application object in onCreate, so they point to the application's shared
     * service hub and to the static GameState.
     */
    public ServiceHub services;
    public GameState gameState;

    /**
     * Holds the last dialog built by showQuickItemMenu; each call replaces it.
     */
    GameDialog dialog;

    /**
     * Created during activity construction with no Looper argument, so it is tied to the main
     * thread, and every case below runs there even when the sender is the game's render thread.
     * Codes: 1 is the quick item menu, 2 and 6 the game dialog (6 passes the context cast to
     * Activity), 3 the encounter, 4 the loot bag, and 5 a toast.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what==1) {
                AndroidLauncher.this.showQuickItemMenu();
            }else if(msg.what==2){
                LauncherHelper.showGameDialog(AndroidLauncher.this.getContext(),AndroidLauncher.this.services,AndroidLauncher.this.gameState);
            }else if(msg.what==3){
                LauncherHelper.showEncounterDialog(AndroidLauncher.this,AndroidLauncher.this.services,(Encounter) msg.obj);
            }else if(msg.what==4){

                // The entry travels in the message, so each message shows the entry it was sent with.
                String message= LauncherHelper.removeText(AndroidLauncher.this.getContext(),(LootBag) msg.obj);
                LauncherHelper.showRemoveDialog(AndroidLauncher.this,AndroidLauncher.this.services,AndroidLauncher.this.gameState,
                        (LootBag) msg.obj,message);
            }else if(msg.what==5){
                // Strings of length 0 or 1 are dropped without a toast; a null object throws here
                // because length is called on it.
                if(((String) msg.obj).length()>1)
                {
                    Toast.makeText(AndroidLauncher.this,(String) msg.obj,Toast.LENGTH_LONG).show();
                }
            }else if(msg.what==6){
                LauncherHelper.showGameDialog((Activity)AndroidLauncher.this.getContext(),AndroidLauncher.this.services,AndroidLauncher.this.gameState);
            }
            super.handleMessage(msg);
        }
    };


    private View menuView;
    private ListView menuListView;



    private ItemAdapter adapter;


    /**
     * Builds a list dialog of the player's usable potions, meaning stacks whose item is usable and
     * whose category id is exactly "pot"; taps on list rows are handled in ItemAdapter. It
     * inflates views, so it must run on the UI thread, which is why chooseQuickItem only posts
     * code 1.
     */
    void showQuickItemMenu() {
        this.menuView = View.inflate(getContext(), R.layout.gridview_menu, null);

        menuListView = (ListView) menuView.findViewById(R.id.mmlistView);


        List potions = new ArrayList<>();
        // Scans the live inventory in order, so the menu lists potions in inventory order; with no
        // potions the dialog shows an empty list and only the close button.
        for(int tt=0;tt<gameState.scene.player.inventory.entries.size();tt++)
        {
            Inventory.ItemStack entry = gameState.scene.player.inventory.entries.get(tt);
            if(entry.item.isUsable()&&entry.item.category.id.equals("pot"))
            {
                potions.add(entry);
            }
        }



        adapter = new ItemAdapter(potions);
        if (adapter != null) {
            menuListView.setAdapter(adapter);
        }


        GameDialog.AlertBuilder builder = new GameDialog.AlertBuilder(getContext());
        builder.setTitle("快捷设置");
        builder.setView(menuView);
        builder.setButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Kept in the field after show; the close button only dismisses the dialog and changes no
        // game state.
        this.dialog = builder.create();
        this.dialog.show();
    }

    static {
        "0123456789abcdef".toCharArray();
    }

    @Override
    public Context getHostContext() {return this;}

    /**
     * Unlike the posting methods, this opens the event dialog directly on the calling thread and
     * takes the services from shusanGame rather than from the field.
     */
    @Override
    public void showEvent(BattleUnit unit, String name) {
        LauncherHelper.showEventDialog(this, this.shusanGame.services, name,unit);
    }
    /**
     * Posts code 4 with the bag in msg.obj, so each queued message carries its own bag even if
     * several are sent before the UI thread handles them.
     */
    @Override
    public void showBagDialog(LootBag bag) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = bag;
        handler.sendMessage(msg);
    }

    @Override
    public void showEncounterDialog(Encounter encounter) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = encounter;
        handler.sendMessage(msg);
    }

    /**
     * Posts code 5; the handler skips strings shorter than two characters.
     */
    @Override
    public void showMessage(String str) {
        Message msg = new Message();
        msg.what = 5;
        msg.obj = str;
        handler.sendMessage(msg);
    }

    /**
     * Starts HeroinfoActivity directly and without a request code, so it never leads to an
     * onActivityResult call.
     */
    @Override
    public void showHeroInfo() {
        startActivity(new Intent(AndroidLauncher.this, HeroinfoActivity.class));
    }

    @Override
    public void showMap() {
        // Runs on the calling thread, like showEvent, and passes this activity as the context.
        BattleHelper.showMap(getHostContext(), gameState);
    }

    @Override
    public void chooseQuickItem() {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Does nothing when the current scene has no selected unit.
     */
    @Override
    public void showTargetInfo() {
        Scene scene = shusanGame.gameState.scene;
        if (scene.status.selected != null) {
            LauncherHelper.showUnitInfo(getHostContext(), scene.status.selected);
        }
    }

    @Override
    public void showRecordMenu() {
        Message msg = new Message();
        msg.what = 6;
        handler.sendMessage(msg);//Sending message to UI.
    }

    @Override
    public void showGameMenu() {
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Only request codes 2, 4 and 8 are handled; any other code returns right after the superclass
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast toast;
        BattleController controller;
        switch(requestCode)
        {
            default:
                return;
            // Code 2: RESULT_OK starts the battle with argument 0, and any other result stops it
            // with false.
            case 2:
                controller = shusanGame.services.battleController;
                if (resultCode == RESULT_OK) {
                    controller.startBattle(0);
                } else {
                    controller.stopBattle(false);
                }
            break;
            // Code 4 ignores resultCode: it always resets the map and player and then shows the
            // turn result with true.
            case 4:
                Scene scene = shusanGame.gameState.scene;
                BattleHelper.reset(scene.map, scene.player);
                shusanGame.services.turnController.showResult(getResources(), true);
            break;
            // Code 8 acts only on RESULT_OK. The slot falls back to 1 when the extra is missing.
            // For example, saving slot 3 successfully shows the saved message formatted with 3,
            // while a failed save shows a long failure toast.
            case 8:
                if (resultCode == RESULT_OK) {
                    int slot = data.getIntExtra("slot", 1);
                    if (saveSlot(slot)) {
                        toast = Toast.makeText(this, getResources().getString(R.string.menu_save_gamesaved, new Object[]{Integer.valueOf(slot)}), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(this, R.string.menu_save_failed, Toast.LENGTH_LONG);
                    }
                    toast.show();
                }
                break;
        }
    }

    /**
     * Created in onCreate; onStart, onStop, saveSlot and onActivityResult dereference it, so they
     * depend on Android having run onCreate first.
     */
    ShusanGame shusanGame;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShusanApplication.getInstance().registerActivity(this);
        this.services= ShusanApplication.getApp(this).getServices();
        this.gameState= ShusanApplication.getApp(this).getGameDataStatic();
        String str = getDeviceId(this);

        // Keeps the screen from dimming while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        shusanGame = new ShusanGame();
        shusanGame.setPlatform(this);
        shusanGame.currentView = new GameView(this.services, this.gameState, this);
        initialize(shusanGame, cfg);
    }

    /**
     * If a battle is active, it is reset with true before anything is written. The slot summary
     * formats realm, turn and inventory capacity into a string resource. The result is whatever
     * SaveHelper.saveGame reports.
     */
    private boolean saveSlot(int slot) {
        ShusanGame game = this.shusanGame;
        if (game.gameState.scene.status.active)
        {
            game.services.battleController.resetBattle(true);
        }
        GameState gameState = game.gameState;
        PlayerState state = gameState.scene.player;
        String summary = getString(R.string.savegame_currenthero_displayinfo, new Object[] { Integer.valueOf(state.getRealm()), Integer.valueOf(state.getTurn()), Integer.valueOf(state.getInventoryCapacity()) });
        return SaveHelper.saveGame(gameState, this, slot, summary);
    }

    /**
     * Returns an id string or null. From Android Q on, it takes the first nine characters of
     * ANDROID_ID. Below Q it needs READ_PHONE_STATE and returns null without it; otherwise it uses
     * the telephony device id and falls back to ANDROID_ID when that is null or empty.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0,9);
            }
            else
            {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                deviceId = tm.getDeviceId();
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0,9);
            }
        } catch (Exception e) {
            // Reached on any exception above, including substring on a value shorter than nine
            // characters. If no id was read yet, the same ANDROID_ID fallback is tried, and an
            // exception thrown by that call is not caught.
            e.printStackTrace();
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).substring(0,9);
            }
        }
        return deviceId;
    }



    /**
     * Pauses the event and render handlers, then saves to slot 0 only while the application's
     * hasFocus is true; exitApp clears that flag first, so an onPause reached after exitApp does
     * not save.
     */
    @Override
    protected void onPause() {
        super.onPause();
        services.eventHandler.pause();
        services.renderHandler.pause();
        if(ShusanApplication.getInstance().hasFocus){
            this.saveSlot(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the player's money as the last score before the limit checks run.
        ShusanApplication.setLastScore(gameState.scene.player.money);
        // Quit when the player's stats are outside the allowed limits
        PlayerState localPlayerState = this.gameState.scene.player;
        PlayerState.Stats localStats1 = localPlayerState.stats;
        // Any single value over its fixed ceiling, or a realm below -1, calls exitApp, which ends
        // the process with System.exit, so the later checks and the handler resume are never
        // reached. The second block repeats maxHP, realm and experience and adds the inner-combat
        // values and maxSteps.
        if((localStats1.attackChance>9500||localStats1.blockChance>9500||localStats1.damagePotential.max>9500
                ||localStats1.maxHP>352000||localStats1.damageResistance>9200||localPlayerState.realm<-1)||localPlayerState.experience>526)
            ShusanApplication.getInstance().exitApp();
        PlayerState.Stats localStats2 = localPlayerState.stats;
        if((localStats2.innerAttackChance>9500||localStats2.innerBlockChance>9500||localStats2.maxSteps>95||localStats2.innerDamagePotential.max>9500||localStats2.maxHP>352000
                ||localStats2.innerDamageResistance>9200||localPlayerState.realm<-1)||localPlayerState.experience>526)
            ShusanApplication.getInstance().exitApp();
        // Also exits when criticalSkill is above 50, criticalMultiplier above 1.2, or either
        // attack cost below 10.
        if((localStats1.criticalSkill>50 || localStats1.criticalMultiplier > 1.2F || localStats1.attackCost<10 || localStats1.innerAttackCost<10))
            ShusanApplication.getInstance().exitApp();
        // The last check delegates to PlayerState.isWithinLimits; only a game that passes all four
        // checks gets its event handler resumed.
        boolean bo = gameState.scene.player.isWithinLimits();
        if(bo==false)
            ShusanApplication.getInstance().exitApp();
        this.services.eventHandler.resume();
    }
    @Override
    protected void onStart() {
        // Stamps the last active time before starting the view; onStop stops the same view.
        super.onStart();
        ShusanApplication.setLastActiveTime(System.currentTimeMillis());
        shusanGame.currentView.start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        shusanGame.currentView.stop();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus sets hasFocus, which onPause tests before saving. It also resets flagA to
        // flagL and flagN to flagV to false, including flagT, which starts true, and leaves flagW
        // to flagZ unchanged. Losing focus clears hasFocus, so onPause saves only if it runs while
        // the flag is still true.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 获取焦点
            ShusanApplication.setLastActiveTime(System.currentTimeMillis());
            ShusanApplication.getInstance().hasFocus = true;
            ShusanApplication.getInstance().flagT = false;
            ShusanApplication.getInstance().flagV = false;
            ShusanApplication.getInstance().flagA = false;
            ShusanApplication.getInstance().flagB = false;
            ShusanApplication.getInstance().flagC = false;

            ShusanApplication.getInstance().flagD = false;
            ShusanApplication.getInstance().flagE = false;
            ShusanApplication.getInstance().flagF = false;
            ShusanApplication.getInstance().flagG = false;
            ShusanApplication.getInstance().flagH = false;
            ShusanApplication.getInstance().flagI = false;
            ShusanApplication.getInstance().flagJ = false;
            ShusanApplication.getInstance().flagK = false;
            ShusanApplication.getInstance().flagL = false;
            ShusanApplication.getInstance().flagN = false;
            ShusanApplication.getInstance().flagO = false;
            ShusanApplication.getInstance().flagP = false;
            ShusanApplication.getInstance().flagQ = false;
            ShusanApplication.getInstance().flagR = false;
            ShusanApplication.getInstance().flagS = false;
            ShusanApplication.getInstance().flagU = false;
        }else{
            // 失去焦点
            ShusanApplication.getInstance().hasFocus = false;
            ShusanApplication.setLastActiveTime(System.currentTimeMillis());
        }
    }


    /*被点击选择的物品数据 适配器*/
    class ItemAdapter extends BaseAdapter {

        /**
         * Potion stacks shown in the quick menu; the list passed in is stored as is, not copied.
         */
        List<Inventory.ItemStack> items;
        public ItemAdapter(List<Inventory.ItemStack> mList){
            items = mList;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids stay stable only while the list is unchanged.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Activity activity = (Activity)getHostContext();
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.mlist_item, null);
            }

            final Item item = items.get(i).item;
            final TextView nameText = (TextView) view.findViewById(R.id.pujhdes02);

            if(items.get(i).item.getName()!=null)
                nameText.setText(items.get(i).item.getName());
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a name puts that item into bag slot 0 through itemManager and
                    // confirms with a toast; the dialog stays open.
                    services.itemManager.placeInBag(item, 0);
                    Toast.makeText(getHostContext(), "设置快捷物品："+item.getName(), Toast.LENGTH_LONG).show();
                }
            });

            return view;
        }

    }

}
