/*
 * Runs the libGDX game inside an Android host. create pulls the shared services and saved game
 * state from the application and checks the stored realm and money against their check values,
 * asking the app to exit on a mismatch. It then sets up the font and hero sprite and opens the map
 * screen. A Handler takes numbered messages that pause or resume the handlers, use the quick-slot
 * item, or pass the stored touch point to map input. Dialogs and menus go through PlatformBridge.
 * setPlatform must be called before create, because create calls getContext, which reads the
 * bridge.
 */
package cn.fenvolin.rpg.anheijianxia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.fenvolin.rpg.anheijianxia.actor.HeroSprite;
import cn.fenvolin.rpg.anheijianxia.collision.MapScreen;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.view.GameView;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.security.MessageDigest;

public class ShusanGame extends Game {

    static {
        "0123456789abcdef".toCharArray();
    }

    /**
     * Implemented by the host; every show method and runPlatformAction here just delegates to it.
     */
    public interface PlatformBridge {

        Context getHostContext();

        void showEvent(BattleUnit unit, String name);

        void showBagDialog(LootBag bag);

        void showEncounterDialog(Encounter encounter);

        void showMessage(String message);

        void showTargetInfo();
        void showHeroInfo();
        void showRecordMenu();
        void chooseQuickItem();
        void showMap();
        void showGameMenu();
    }

    public Context getContext() {
        return platform.getHostContext();
    }

    // first six hex digits of the MD5 of the string's low bytes
    public static String md5Prefix(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            // When MD5 is unavailable, an empty string is returned instead of throwing.
            return "";
        }
        // Each char is cast to a byte, so a char above 255 keeps only its low eight bits, while
        // 'A' (65) stays 65.
        char[] chars = text.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int index = 0;
             index < chars.length; index++) {
            bytes[index] = (byte) chars[index];


        }
        byte[] md5 = md.digest(bytes);
        StringBuffer buf = new StringBuffer();
        for (int index = 0;
             index < md5.length; index++) {
            int currentValue = md5[index];
            // Java bytes are signed, so -1 becomes 255; values under 16 get a leading zero so each
            // byte yields two digits, e.g. 10 gives "0a".
            if (currentValue < 0) currentValue += 256;
            if (currentValue < 16) buf.append("0");
            buf
                    .append(Integer.toHexString(currentValue));
        }
        // Six hex digits are the first three digest bytes.
        return buf.toString().substring(0, 6);
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper. Code 7 pauses both the
     * event and render handlers, while 6 resumes only the event handler.
     */
    public Handler messageHandler =


            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 7:


                            services.eventHandler.pause();
                            services.renderHandler.pause();
                            break;

                        case 6:


                            services.eventHandler.resume();
                            break;

                        case 5:
                            Toast toast = null;

                            // Slot 0 is the quick slot. The count shown is taken before
                            // useSlotItem runs, and the item name is read from the slot after use.
                            Item quickItem =


                                    gameState.scene.player.inventory.slots[0];
                            if (quickItem != null) {
                                int count = gameState.scene
                                        .player.inventory.countOf(quickItem.itemId);

                                if (count >= 0) {
                                    services.itemManager.useSlotItem(0);

                                    toast =
                                            Toast.makeText(getContext(), "使用" + gameState.scene.player.inventory.slots[0].getName() + "。" + "剩余数量：" + count, Toast.LENGTH_LONG);
                                } else {
                                    toast =
                                            Toast.makeText(getContext(), "暂未设置快捷物品！", Toast.LENGTH_LONG);
                                }
                            } else {
                                toast =
                                        Toast.makeText(getContext(), "暂未设置快捷物品！", Toast.LENGTH_LONG);
                            }
                            toast.show();


                            break;

                        case 2:

                            // The tap uses whatever touchX and touchY hold when the message is
                            // handled, so the sender stores them before posting code 2.
                            services.mapInput.handleTapAt(touchX, touchY);
                            break;

                    }
                }
            };

    @Override
    public void create() {

        ShusanApplication app = ShusanApplication.getApp(getContext());

        services = app.getServices();

        gameState = app.getGameDataStatic();

        // scene is the game state's scene and currentMap its map, so both point at one state.
        currentMap =
                (scene = gameState.scene).map;

        uiFont =
                new BitmapFont(Gdx.files.internal("ui/myziti.fnt"));

        uiFont.getData().setScale(0.6f);

        // exit when the stored values fail their integrity checks
        String seedCheckStr =

                gameState.scene.player.realm + "mo";

        // The realm check hashes the realm followed by "mo"; e.g. realm 3 hashes "3mo", and the
        // first six hex digits must equal realmHash.
        if (!md5Prefix(seedCheckStr).equals(

                gameState.scene.player.realmHash)) {

            ShusanApplication.getInstance().exitApp();

        }

        ShusanApplication.setLastScore(

                gameState.scene.player.money);

        ShusanApplication.setTurnCount(0);

        ShusanApplication.getInstance().unitTurnStarted = false;

        String scoreCheckStr =

                gameState.scene.player.money + "mo";


        // Money is checked as plain text, not hashed: money 120 needs a moneyKey of exactly
        // "120mo".
        if (!scoreCheckStr.equals(

                gameState.scene.player.moneyKey)) {

            ShusanApplication.getInstance().exitApp();
        }

        if (ShusanApplication.getTurnCount() > 0) {


            gameState.scene.player.turn =
                    ShusanApplication.getTurnCount();

            ShusanApplication.setUnusedE(ShusanApplication.getTurnCount());
        }

        // Realm values above 175 also trigger the exit request.
        if (gameState.scene
                .player.realm > 175) {
            ShusanApplication.getInstance().exitApp();

        }

        baseHeight = 600;

        // The logical height is fixed at 600, and the width keeps the screen's aspect ratio using
        // integer division; e.g. 1920x1080 gives 600*1920/1080 = 1066.
        scaledWidth = baseHeight * Gdx.graphics.getWidth() / Gdx.graphics.getHeight();

        this.debugFlag = 0;


        // The hero must exist before any map is built, because TiledMapBuilder reads its position
        // and hitRange and stores a body on it.
        playerModel = new HeroSprite();

        if (debugFlag > 0) {
            System.out.println("booted");
        }

        setScreen(new MapScreen(this));


    }

    @Override
    public void dispose() {
        super.dispose();
        // Game.dispose only hides the screen; the screen, the hero and the font are released here.
        getScreen().dispose();
        playerModel.dispose();
        uiFont.dispose();
    }

    @Override
    public void render() {
        super.render();
    }

    /**
     * Codes map to bridge actions: 1 target info, 2 map, 3 quick-item choice, 4 hero info, 5 game
     * menu, 6 record menu. Any other code does nothing.
     */
    public void runPlatformAction(int cmd) {
        switch (cmd) {
            case 3:
                platform.chooseQuickItem();
                break;
            case 1:
                platform.showTargetInfo();
                break;
            case 2:
                platform.showMap();
                break;
            case 6:
                platform.showRecordMenu();
                break;
            case 4:
                platform.showHeroInfo();
                break;
            case 5:
                platform.showGameMenu();
                break;
        }
    }

    public void setPlatform(PlatformBridge platform) {
        this.platform = platform;
    }

    public void showEvent(BattleUnit unit, String name) {
        platform.showEvent(unit, name);
    }

    public void showBagDialog(LootBag bag) {
        platform.showBagDialog(bag);
    }

    public void showEncounterDialog(Encounter encounter) {
        platform.showEncounterDialog(encounter);
    }

    public void showMessage(String message) {
        platform.showMessage(message);
    }

    public GameState gameState;

    public ServiceHub services;

    public Scene scene;

    public GameView currentView;

    public GameMap currentMap;

    public int baseHeight;

    public int scaledWidth;

    public int debugFlag;

    public HeroSprite playerModel;

    public BitmapFont uiFont;

    /**
     * The touch point starts at 0,0 and is read only by handler message 2.
     */
    public int touchX = 0;

    public int touchY = 0;

    private PlatformBridge platform;
}
