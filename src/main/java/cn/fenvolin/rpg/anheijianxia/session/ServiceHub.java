package cn.fenvolin.rpg.anheijianxia.session;

import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.ActivityObserver;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.AppRoot;
import cn.fenvolin.rpg.anheijianxia.battle.BattleController;
import cn.fenvolin.rpg.anheijianxia.battle.BattleManager;
import cn.fenvolin.rpg.anheijianxia.battle.CombatEffects;
import cn.fenvolin.rpg.anheijianxia.battle.DataHandler;
import cn.fenvolin.rpg.anheijianxia.battle.EventHandler;
import cn.fenvolin.rpg.anheijianxia.battle.Hud;
import cn.fenvolin.rpg.anheijianxia.battle.ItemManager;
import cn.fenvolin.rpg.anheijianxia.battle.MonsterAi;
import cn.fenvolin.rpg.anheijianxia.battle.MonsterSpawner;
import cn.fenvolin.rpg.anheijianxia.battle.RenderHandler;
import cn.fenvolin.rpg.anheijianxia.battle.TurnController;

import java.lang.ref.WeakReference;

/**
 * Builds one of each handler around a shared GameState and passes each handler this hub.
 */
public final class ServiceHub {
    private final WeakReference<ShusanApplication> applicationRef;
    public final ActivityObserver appComponent;
    public final TurnController stateHandler;
    public final EventHandler eventHandler;
    public final BattleController saveHandler;
    public final DataHandler dataHandler;
    public final Hud inputHandler;
    public final ItemManager audioHandler;
    public final MonsterAi cameraHandler;
    public final MonsterSpawner physicsHandler;
    public final RenderHandler renderHandler;
    public final BattleManager mapHandler;
    public final AppRoot uiHandler;
    public final CombatEffects questHandler;
    public ServiceHub(ShusanApplication app, GameState gameState) {
        // A weak reference, so the hub does not keep the application alive.
        applicationRef = new WeakReference<>(app);
        appComponent = app.getSettings();
        // Each handler receives this before the constructor finishes. A handler that reads hub
        // fields in its own constructor sees those assigned on later lines as null, so the order
        // of these lines matters.
        stateHandler = new TurnController(this, gameState);
        eventHandler = new EventHandler(this, gameState);
        saveHandler  = new BattleController(this, gameState);
        dataHandler = new DataHandler(this, gameState);
        inputHandler = new Hud(this, gameState);
        audioHandler = new ItemManager(this, gameState);
        cameraHandler = new MonsterAi(this, gameState);
        physicsHandler = new MonsterSpawner(this, gameState);
        renderHandler = new RenderHandler(this, gameState);
        mapHandler = new BattleManager(this, gameState);
        uiHandler = new AppRoot(this, gameState);
        questHandler   = new CombatEffects(this, gameState);
    }
    /**
     * This works only while the application is still reachable. Once it is collected, get() yields
     * null and this call throws.
     */
    public Resources getResources2() {
        return this.applicationRef.get().getResources();
    }
}
