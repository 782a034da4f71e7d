/*
 * Builds one instance of each battle and map service and passes every one the hub itself and the
 * shared GameState, so they can reach each other through its public final fields. Settings are
 * read once from the application at construction. The application is held only weakly and is
 * reached again solely through getResources.
 */
package cn.fenvolin.rpg.anheijianxia.session;

import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.GameSettings;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.MapInput;
import cn.fenvolin.rpg.anheijianxia.battle.BattleController;
import cn.fenvolin.rpg.anheijianxia.battle.BattleManager;
import cn.fenvolin.rpg.anheijianxia.battle.CombatEffects;
import cn.fenvolin.rpg.anheijianxia.battle.RequirementChecker;
import cn.fenvolin.rpg.anheijianxia.battle.EventHandler;
import cn.fenvolin.rpg.anheijianxia.battle.SplashPlayer;
import cn.fenvolin.rpg.anheijianxia.battle.ItemManager;
import cn.fenvolin.rpg.anheijianxia.battle.MonsterAi;
import cn.fenvolin.rpg.anheijianxia.battle.MonsterSpawner;
import cn.fenvolin.rpg.anheijianxia.battle.RenderHandler;
import cn.fenvolin.rpg.anheijianxia.battle.TurnController;

import java.lang.ref.WeakReference;

public final class ServiceHub {
    private final WeakReference<ShusanApplication> applicationRef;
    public final GameSettings settings;
    public final TurnController turnController;
    public final EventHandler eventHandler;
    public final BattleController battleController;
    public final RequirementChecker requirementChecker;
    public final SplashPlayer splashPlayer;
    public final ItemManager itemManager;
    public final MonsterAi monsterAi;
    public final MonsterSpawner monsterSpawner;
    public final RenderHandler renderHandler;
    public final BattleManager battleManager;
    public final MapInput mapInput;
    public final CombatEffects combatEffects;
    public ServiceHub(ShusanApplication app, GameState gameState) {
        // A weak reference does not by itself keep the application reachable.
        applicationRef = new WeakReference<>(app);
        settings = app.getSettings();
        // Services are built in this order; a service whose constructor reads a hub field assigned
        // after it sees null there, so reordering these lines can change what each constructor
        // finds.
        turnController = new TurnController(this, gameState);
        eventHandler = new EventHandler(this, gameState);
        battleController  = new BattleController(this, gameState);
        requirementChecker = new RequirementChecker(this, gameState);
        splashPlayer = new SplashPlayer(this, gameState);
        itemManager = new ItemManager(this, gameState);
        monsterAi = new MonsterAi(this, gameState);
        monsterSpawner = new MonsterSpawner(this, gameState);
        renderHandler = new RenderHandler(this, gameState);
        battleManager = new BattleManager(this, gameState);
        mapInput = new MapInput(this, gameState);
        combatEffects   = new CombatEffects(this, gameState);
    }
    public Resources getResources() {
        // Works only while the application is still reachable; once it is collected, get() returns
        // null and this call throws NullPointerException.
        return this.applicationRef.get().getResources();
    }
}
