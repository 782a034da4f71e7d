/*
 * Holds process-wide state for the game. The instance fields of this Application subclass carry
 * session flags, settings, the service hub and the game setup. Static fields keep the shared
 * GameState and scalar values such as difficulty, stage, score, turn count and timing. Activities
 * register themselves so exitApp can finish them all before ending the process. getApp and
 * getAppFrom reach the running instance through an Activity's getApplication, while getInstance
 * returns the instance stored in onCreate.
 */
package cn.fenvolin.rpg.anheijianxia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import cn.fenvolin.rpg.anheijianxia.activity.GameDialog;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

import java.util.LinkedList;
import java.util.List;

public final class ShusanApplication extends Application {

    /**
     * Public switches read and written from outside this class; the launcher resets most of them
     * to false on each focus gain, and flagT and flagZ start as true.
     */
    public boolean flagA = false;
    public boolean flagB = false;
    public boolean flagC = false;

    public boolean flagD = false;
    public boolean flagE = false;
    public boolean flagF = false;
    public boolean flagG = false;
    public boolean flagH = false;
    public boolean flagI = false;
    public boolean flagJ = false;
    public boolean flagK = false;
    public boolean flagL = false;
    /**
     * Set on focus gain and cleared on focus loss by the launcher, and also cleared by exitApp;
     * the launcher's onPause saves slot 0 only while it is true.
     */
    public boolean hasFocus = false;
    public boolean flagN = false;
    public boolean flagO = false;
    public boolean flagP = false;
    public boolean flagQ = false;
    public boolean flagR = false;
    public boolean flagS = false;
    public boolean flagT = true;
    public boolean flagU = false;
    public boolean flagV = false;
    public boolean flagW = false;
    public boolean flagX = false;
    public boolean flagY = false;
    public boolean flagZ = true;
    /** Set by flagTampering(); while true no experience is credited. */
    public boolean cheatDetected = false;
    /** Set when the loaded save was written on another device. */
    public boolean foreignSave = false;
    /** Set when a battle is won; cleared when the game screen records the last score. */
    public boolean unitTurnStarted = false;
    /** Sound on/off, switched from the HUD. */
    public boolean soundEnabled = true;

    /** Marks the session as tampered with. */
    public void flagTampering() {
        cheatDetected = true;
    }




    /**
     * Clears the shared GameState through resetAll, and does nothing if gameData has been set to
     * null.
     */
    public static void resetGameData() {
        if (gameData != null) {
            gameData.resetAll();
        }
    }

    /**
     * Plain cast: a context that is not an Activity, such as the application context, makes getApp
     * throw ClassCastException.
     */
    private static Activity asActivity(Context context)
    {
        return (Activity)context;
    }

    private static ShusanApplication instance;

    public GameDialog currentActivity = null;

    /**
     * Returns the instance stored by onCreate. If called before that, it creates and keeps a plain
     * object that Android did not register as the application.
     */
    public synchronized static ShusanApplication getInstance() {
        if(instance==null) {
            instance = new ShusanApplication();
        }
        return instance;
    }


    /**
     * Save-slot index, read and written through the accessors below; it starts at 0.
     */
    public static int saveSlot=0;
    /** Game mode of the session; the start screen resets it to 0. */
    public static int gameMode;
    static{
        String gg="2.8版,QQ交流群：100000000";if(gg.matches(".*[a-d].*")){}
    }
    public static int getSaveSlot() {return saveSlot;}
    public static void setSaveSlot(int value) {saveSlot = value;}
    public static boolean mapChanged = false;
    public static int sharedValue;
    /**
     * Defaults to 30 until setMaxSlots changes it.
     */
    private static int maxSlots=30;
    public static ShusanApplication getApp(Context context) { return getAppFrom(asActivity(context));}
    public static void setMaxSlots(int value){maxSlots = value;}
    public static int getMaxSlotsValue(){return maxSlots;}

    public static ShusanApplication getAppFrom(Activity activity) {return (ShusanApplication) (activity).getApplication();}

    /**
     * Holds every registered activity in registration order. Nothing removes entries, so finished
     * activities stay listed and exitApp calls finish on them again.
     */
    private List<Activity> activityStack = new LinkedList<Activity>();

    /**
     * Clears hasFocus first, then finishes each registered non-null activity. The finally block
     * calls System.exit(0) even if a finish throws, so the process ends here either way.
     */
    public void exitApp(){
        hasFocus = false;
        try {
            for (Activity activity : activityStack) {
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    /**
     * Appends with no duplicate check; the launcher calls this from onCreate.
     */
    public void registerActivity(Activity activity){
        activityStack.add(activity);
    }

    private static int difficulty =0;
    private static int stageIndex =0;

    private static String channelId = "a";
    private static String versionName = "b";



    private static List heroList =null;
    private static List itemList =null;

    private static BattleUnit slotOneState=null;
    private static BattleUnit slotTwoState=null;
    private static BattleUnit slotThreeState=null;



    private static int turnCount =0;
    /**
     * Kept in step with turnCount by setTurnCount, starting as "0mo" for a count of 0.
     */
    private static String turnLabel ="0mo";
    private static int score =0;
    private static int lastScore =0;
    private static long lastActiveTime=0;
    private static long playTime=0;
    private static double goldRate =0.0 ;
    private static double expRate =0.0 ;

    public static int getDifficulty()
    {
        return difficulty;
    }
    public static void setDifficulty(int value){difficulty = value;}
    public static int getStage(){return stageIndex;}
    public static void setStage(int value){
        stageIndex = value;
    }


    public static void setHeroList(List value){
        heroList = value;
    }
    public static void setItemList(List value){
        itemList = value;
    }

    public static void setSlotOneState(BattleUnit v){slotOneState = v;}
    public static void setSlotTwoState(BattleUnit v){slotTwoState = v;}
    public static void setSlotThreeState(BattleUnit v){slotThreeState = v;}

    public static int getScore(){return score;}
    public static int getLastScore(){return lastScore;}
    public static void setLastScore(int v){lastScore = v;}

    public static int getTurnCount(){return turnCount;}
    public static String getTurnLabel(){return turnLabel;}
    public static long getLastActiveTime(){return lastActiveTime;}
    public static void setLastActiveTime(long v){lastActiveTime = v;}
    public static long getPlayTime(){return playTime;}
    public static void setPlayTime(long v){playTime = v;}

    public static double getExpRate(){return expRate;}
    public static double getGoldRate(){return goldRate;}

    public static BattleUnit getSlotOneState(){return slotOneState;}
    public static BattleUnit getSlotTwoState(){return slotTwoState;}
    public static BattleUnit getSlotThreeState(){return slotThreeState;}

    public static List getHeroList(){return heroList;}
    public static List getItemList(){return itemList;}
    public static String getChannelId(){return channelId;}
    public static String getVersionName(){return versionName;}


    public static void setVersionName(String v){versionName = v;}
    public static void setChannelId(String v){channelId = v;}
    public static void setUnused(String value) {}
    public static void setUnusedE(int value) {}
    public static void setUnusedG(int value) {}
    /**
     * Updates the count and the label together, so a count of 12 gives the label "12mo".
     */
    public static void setTurnCount(int v) {turnCount = v;turnLabel=v+"mo";}



    /**
     * Static and created when the class loads, so it exists before any instance field below is
     * initialised; every caller of getGameDataStatic gets this same object.
     */
    public static GameState gameData = new GameState();
    /**
     * requestWindowFeature only works before the activity sets its content view, so callers must
     * use this method first. When the fullscreen setting is true it sets FLAG_FULLSCREEN and
     * returns; when false it clears that flag.
     */
    public void applyWindowFlags(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean fullscreen = this.settings.fullscreen;
        Window window = activity.getWindow();
        // Passing 0 with the FLAG_FULLSCREEN mask clears the flag.
        if (fullscreen) {window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);return;
        }else{window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);}
    }

    private final GameSettings settings = new GameSettings();

    public GameSettings getSettings() {
        return settings;
    }
    public ServiceHub getServices()
    {
        return services;
    }
    public GameState getGameDataStatic()
    {
        return gameData;
    }
    public GameSetup getGameSetup()
    {
        return gameSetup;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the Android-created instance, so getInstance returns this object from then on.
        instance = this;
    }


    public boolean hasGameData() {
        // True once the shared state holds a scene.
        return gameData.scene != null;
    }

    /**
     * Instance fields initialise in source order, so services exists before gameSetup, which
     * takes it as an argument.
     */
    public ServiceHub services = new ServiceHub(this, gameData);
    /**
     * Receives the static gameData, the service hub just built and this application.
     */
    public GameSetup gameSetup = new GameSetup(gameData, services, this);
}
