/*
 * Builds and drives the in-game heads-up display on a scene2d Stage: three stat bars with text
 * labels, a target bar, an action button, a column of menu buttons and four direction buttons, all
 * drawn from loaded textures and one Skin. The owner calls update each frame, which acts the stage
 * every time and runs refreshHud at most once per 50 ms, and calls draw to render the stage.
 * refreshHud reads the player, the scene status and the map from the shared ShusanGame. It
 * rewrites labels and button drawables, then either drives automatic battle actions or turns the
 * sprite's pixel position into a tile to trigger pickups, dialogue states and encounters. Inner
 * click listeners read and change the same game and sprite state, and dispose releases the
 * textures, stage, skin and fonts.
 */
package cn.fenvolin.rpg.anheijianxia.actor;

import cn.fenvolin.rpg.anheijianxia.IsoMath;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.ShusanGame;
import cn.fenvolin.rpg.anheijianxia.actor.HeroSprite.HeroState;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter.EncounterType;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.geom.Point;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.FillViewport;

public class GameHud implements Disposable {
    /**
     * Last tile that refreshHud looked up objects on. ActionClickListener looks up this same tile
     * again, so a button action applies to the tile where the sprite's state was set. It is
     * changed in place and never replaced.
     */
    private Point cursorPos = new Point(0, 0);
    /**
     * Mirrors what setPanelVisible last applied; refreshHud picks the kai or guan drawable from
     * it. It starts false, so the constructor hides the panel.
     */
    public boolean panelVisible = false;
    public String logText = ".";
    private Texture texture;
    private BitmapFont font;// 界面字体样式
    /**
     * All four labels share one font and are rewritten and repositioned on every refresh.
     */
    public Label labelGold;
    public Label labelHP;
    public Label labelMP;
    public Label labelTargetHP;


    String textHP = "";
    String textMP = "";
    String textTargetHP = "";
    String textGold = "";
    /**
     * Timestamps in System.currentTimeMillis units for the four gates below. Each gate compares
     * only against its own field, and all start at 0, so the first call to each passes.
     */
    public long lastRefreshTime = 0;
    public long lastAttackTime = 0;
    public long lastTargetTapTime = 0;
    public long lastAutoHealTime = 0;

    /**
     * Returns true and restamps only when 50 ms or more have passed since the last true result, so
     * refreshHud runs at most about 20 times a second whatever the frame rate. A call inside the
     * window changes nothing.
     */
    private boolean canRefresh() {
        long newTime = System.currentTimeMillis();
        if (newTime - lastRefreshTime < 50)
            return false;
        lastRefreshTime = newTime;
        return true;
    }

    /**
     * At most one automatic attack every 600 ms during battle. It shares no timer with canTapTarget, so
     * both can fire in the same refresh.
     */
    private boolean canAttack() {
        long newTime = System.currentTimeMillis();
        if (newTime - lastAttackTime < 600)
            return false;
        lastAttackTime = newTime;
        return true;
    }

    /**
     * At most one automatic target tap (message 2) every 600 ms during battle.
     */
    private boolean canTapTarget() {
        long newTime = System.currentTimeMillis();
        if (newTime - lastTargetTapTime < 600)
            return false;
        lastTargetTapTime = newTime;
        return true;
    }

    /**
     * Two-second gate for the automatic message 5. The stamp is taken whenever the window has
     * passed, even if the caller then finds the HP or inventory condition false, so the next check
     * is two seconds later either way.
     */
    private boolean canAutoHeal() {
        long newTime = System.currentTimeMillis();
        if (newTime - lastAutoHealTime < 2000)
            return false;
        lastAutoHealTime = newTime;
        return true;
    }

    /**
     * Puts the sprite into Hitting with stateTime restarted at 0, and plays the melee sound only
     * while the global sound flag is on. refreshHud calls it at most once per canAttack window.
     */
    public void performAttack() {
        game.playerModel.state = HeroState.Hitting;
        game.playerModel.stateTime = 0;
        if (ShusanApplication.getInstance().soundEnabled) {
            game.playerModel.meleeSound.play();
        }
    }

    /**
     * Runs the per-refresh logic in a fixed order. A dead player is frozen and nothing else
     * happens; otherwise the labels and toggle drawables are refreshed, then the method returns
     * early when HP is 0 or less, when no map is loaded, or when the moving flag is set. Only past
     * those guards does it send the automatic message 5, drive the battle loop, or map the sprite
     * position to a tile for pickups and encounters. deltaTime is not read.
     */
    public void refreshHud(float deltaTime) {
        // 处理死亡状态
        if (game.gameState.scene.player.isDead()) {
            // Snaps the sprite back to the pixel position kept in effects and zeroes both the
            // physics velocity and moveStep, so no leftover motion carries on. The return skips
            // the label refresh too.
            game.playerModel.position.x = game.scene.player.effects.x;
            game.playerModel.position.y = game.scene.player.effects.y;
            game.playerModel.state = HeroState.Idle;
            game.playerModel.body.setLinearVelocity(0, 0);
            game.playerModel.moveStep.x = 0;
            game.playerModel.moveStep.y = 0;

            return;
        }
        // 刷新数据
        textGold = game.gameState.scene.player.pointSeed + "/18000";
        labelGold.setText(textGold);
        labelGold.setPosition(game.scaledWidth / 2 - textGold.length() * 3, 37);
        textHP = game.gameState.scene.player.getHp() + "/" + game.gameState.scene.player.getMaxHp();
        textMP = game.gameState.scene.player.getMana() + "/" + game.gameState.scene.player.getMaxMagicPoints();
        labelHP.setText(textHP);
        labelHP.setPosition(game.scaledWidth / 2 - textHP.length() * 3, 18);
        labelMP.setText(textMP);
        labelMP.setPosition(game.scaledWidth / 2 - textMP.length() * 3, 0);
        // The target label follows the scene's selected unit and is hidden when nothing is
        // selected; it sits 22 units below the top edge.
        if (game.scene.status.selected != null) {
            textTargetHP = game.scene.status.selected.getHp() + "/" + game.scene.status.selected.getMaxHp();
            labelTargetHP.setVisible(true);
            labelTargetHP.setText(textTargetHP);
            labelTargetHP.setPosition(game.scaledWidth / 2 - textTargetHP.length() * 3, game.baseHeight-22);
        } else {
            labelTargetHP.setVisible(false);
        }

        // Styles are shared objects, so swapping up and down here changes the button on its next
        // draw without touching the button. kai shows guan while the panel is open and kai while
        // it is closed; the ykai button follows the global sound flag.
        if (panelVisible) {
            kaiStyle.up = skin.getDrawable("buttonguan");
            kaiStyle.down = skin.getDrawable("buttonguan");
        } else {
            kaiStyle.up = skin.getDrawable("buttonkai");
            kaiStyle.down = skin.getDrawable("buttonkai");
        }

        if (ShusanApplication.getInstance().soundEnabled) {
            ykaiStyle.up = skin.getDrawable("buttonykai");
            ykaiStyle.down = skin.getDrawable("buttonykai");

        } else {
            ykaiStyle.up = skin.getDrawable("buttonyguan");
            ykaiStyle.down = skin.getDrawable("buttonyguan");
        }

        // With HP at 0 or below, the moving flag is set and the refresh ends before any battle or
        // tile logic.
        if (game.gameState.scene.player.getHp() <= 0) {//死亡，无法移动
            game.playerModel.moving = true;
            return;
        }


        // Everything below reads currentMap.size, so it cannot run before a map is set.
        if (game.currentMap == null) {

            return;
        }
        // Besides the HP case above, this method sets moving just before handing an encounter to
        // the turn controller; while it stays true, every refresh ends here and no battle or tile
        // logic runs.
        if (game.playerModel.moving) {
            return;
        }
        // Outside battle, at most once per two-second window, message 5 is sent when inventory
        // slot 0 holds something and HP is below getMaxHp() / 2. With max HP 200, an HP of 99
        // sends it and 100 does not.
        if (! game.scene.status.active && canAutoHeal()) {
            if (game.scene.player.inventory.slots[0] != null && game.gameState.scene.player.getHp() < game.gameState.scene.player.getMaxHp() / 2) {
                game.messageHandler.sendEmptyMessage(5);
            }
        }
        if (game.scene.status.active) { // 进入战斗状态
            // Each battle refresh stops the sprite, shows the target bar, puts the ren button on
            // the tao drawable and forces Hitting; nothing here moves the player toward the
            // target.
            game.playerModel.body.setLinearVelocity(0, 0);
            game.playerModel.moveStep.x = 0;
            game.playerModel.moveStep.y = 0;
            setActionVisible(true);
            renStyle.up = skin.getDrawable("buttontao");
            renStyle.down = skin.getDrawable("buttontao");
            game.playerModel.state = HeroState.Hitting; // 进入战斗
            BattleUnit enemy = game.scene.status.selected;
            if (enemy != null) {

                // game.touchX and game.touchY take the target's tile, which message 2
                // attacks.
                game.touchX = enemy.position.x;
                game.touchY = enemy.position.y;
                // Projects the target tile to pixels: on a size-20 map tile (3,5) gives x = 640 +
                // (3-5)*32 = 576 and y = 320 - 8*16 = 192. The hit offset is that point with y
                // lowered by 32, and facing is taken from the sprite position toward it.
                int s = game.currentMap.size.height;
                tmpPosition.x = s * 32 + (game.touchX - game.touchY) * 32;
                tmpPosition.y = s * 16 - (game.touchX + game.touchY) * 16;
                game.playerModel.hitOffsetX = tmpPosition.x;
                game.playerModel.hitOffsetY = tmpPosition.y - 32;
                game.playerModel.facing = IsoMath.directionIndex(game.playerModel.position,
                        tmpPosition);
                // When both 600 ms windows are open in the same refresh, message 2 is sent before
                // performAttack runs.
                if (canTapTarget()) {
                    game.messageHandler.sendEmptyMessage(2);
                }
                if (canAttack()) {

                    performAttack();
                }
            }

        } else {
            // Hitting is cleared only here, so a sprite left in Hitting returns to Idle on the
            // first refresh outside battle, and the target bar is hidden.
            if (game.playerModel.state == HeroState.Hitting)
                game.playerModel.state = HeroState.Idle;
            setActionVisible(false);

            Vector2 v = game.playerModel.position;
            // Pixel to tile, the reverse of the projection above, cut to an int once. For
            // (576,192) on a size-20 map: x = 9-6 = 3, y = 10+10-6-9 = 5. size/2 + size/2 equals
            // size only for an even size.
            int tileX = (int) (v.x / 64 - v.y / 32);
            int tileY = (int) (game.currentMap.size.height / 2 + game.currentMap.size.height / 2
                    - v.y / 32 - v.x / 64);
            // Objects are checked only when the computed tile differs from the player's. Staying on
            // one tile does not retrigger pickup or encounters.
            if (tileX != game.scene.player.position.x || tileY != game.scene.player.position.y) {
                // 根据方位检查动作
                cursorPos.x = tileX;
                // cursorPos changes only on a tile change, so it keeps the last tile entered while
                // the sprite stays put.
                cursorPos.y = tileY;
                BattleUnit unit = game.scene.map.unitAt(cursorPos);
                LootBag loot = game.gameState.scene.map.lootAt(cursorPos);
                Encounter encounter = game.gameState.scene.map.encounterAt(cursorPos);
                // 拾取物品
                if (loot != null && loot.isAvailable()) {
                    game.services.itemManager.storeItem(loot);
                }
                // 是否停下并显示对话按钮
                boolean interact = true;
                // 进入对话状态
                if (unit != null) {
                    if (! unit.isTalking()) {
                        game.playerModel.state = HeroState.Duihua;
                    }
                } else if (loot != null) {
                    game.playerModel.state = HeroState.Baoxiang;
                } else if (encounter != null) {
                    // A rest encounter only sets Fuhuo and leaves the dispatch to the action
                    // button. A keyarea encounter runs tryScript at once and does not stop the
                    // sprite.
                    if (encounter.type == EncounterType.rest) {
                        game.playerModel.state = HeroState.Fuhuo;
                    } else if (encounter.type == EncounterType.keyarea) {
                        interact = false;
                        game.services.turnController.tryScript(encounter);
                    } else {
                        // Every other encounter type fires at once at the player's tile. The
                        // moving flag halts this method on later refreshes, and the return skips
                        // the tile update below.
                        game.playerModel.moving = true;
                        game.services.turnController.handleEvent(encounter,
                                cursorPos);
                        return;
                    }
                } else {
                    // 无对话，宝箱
                    if (game.playerModel.state == HeroState.Idle) {
                        // Empty tile: ren is restored only from Idle, and the sprite keeps its
                        // motion because interact becomes false.
                        renStyle.up = skin.getDrawable("buttonren");
                        renStyle.down = skin.getDrawable("buttonren");
                    }
                    interact = false;
                }

                if (interact) {
                    // 进入对话状态

                    renStyle.up = skin.getDrawable("buttondui");
                    renStyle.down = skin.getDrawable("buttondui");
                    game.playerModel.body.setLinearVelocity(0, 0);
                    game.playerModel.moveStep.x = 0;
                    game.playerModel.moveStep.y = 0;
                }
            }

            // Runs on every exploring refresh, not only on tile changes, so an Idle or Running
            // sprite always shows ren.
            if (game.playerModel.state == HeroState.Idle|| game.playerModel.state == HeroState.Running) {
                renStyle.up = skin.getDrawable("buttonren");
                renStyle.down = skin.getDrawable("buttonren");
            }
            // The player's tile is the same object as npos and is changed in place. It is only updated
            // when not idle, so the next tile comparison is against the last tile reached while
            // acting.
            if (game.playerModel.state != HeroState.Idle) {
                Point npos = game.scene.player.position;
                Vector2 pos = game.playerModel.position;
                npos.x = (int) (pos.x / 64 - pos.y / 32);
                // Unlike the tile check above, this uses the full map height; the pixel (576,192)
                // on a size-20 map still gives (3,5) here. effects keeps the truncated pixel
                // position, which the dead-player branch reads back.
                npos.y = (int) (game.currentMap.size.height - pos.y / 32
                        - pos.x / 64);
                game.scene.player.effects.x = (int) pos.x;
                game.scene.player.effects.y = (int) pos.y;
            }

        }

    }

    public void draw() {
        // Draws the stage as update last left it; it does not act the stage.
        stage.draw();
    }


    /**
     * Source of every piece of state the HUD reads and writes; set once in the constructor.
     */
    private ShusanGame game;

    /**
     * The stage acts every frame, but the game logic in refreshHud is throttled by canRefresh.
     */
    public void update(float dt) {
        stage.act(); // 更新菜单角色操作
        if (canRefresh())
            refreshHud(dt);
    }

    /**
     * Reused scratch vector for the target's projected pixel during battle, so no Vector2 is
     * allocated per refresh.
     */
    private Vector2 tmpPosition;

    // 显示动作按钮
    public void setActionVisible(boolean b) {
        // The target bar image and its outline button are toggled together: the battle branch
        // shows them, while the exploring branch and the constructor hide them.
        targetFrame.setVisible(b);
        menuButton.setVisible(b);
    }

    /**
     * Placed at (-100,-100) by the constructor; dispose frees its font.
     */
    public FloatingTextActor floatingText;

    public Stage stage;
    private TextureAtlas atlas;
    private Skin skin;
    public Image hpFrame;
    public Image energyFrame;
    public Image essenceFrame;
    public Image targetFrame;
    public ImageButton menuButton;

    public Texture renTexture;
    private Texture taoTexture;
    private Texture duiTexture;
    private Texture jiluTexture;
    private Texture saveTexture;
    private Texture mapTexture;
    private Texture kaiTexture;
    private Texture guanTexture;
    private Texture ykaiTexture;
    private Texture yguanTexture;
    private Texture yaoTexture;
    private Texture yao02Texture;
    private Texture paoTexture;
    private Texture arrowDownTexture;
    private Texture arrowUpTexture;
    private Texture arrowRightTexture;
    private Texture arrowLeftTexture;

    /**
     * Single-column menu, one button per row.
     */
    private Table buttonTable;

    private Button.ButtonStyle collectStyle;
    private Button.ButtonStyle saveStyle;
    private Button.ButtonStyle mapStyle;
    /**
     * Styles are fields because refreshHud and ActionClickListener swap their drawables after the
     * buttons were built; each button keeps the style object it was given.
     */
    private Button.ButtonStyle renStyle;
    private Button.ButtonStyle taoStyle;
    private Button.ButtonStyle duiStyle;
    private Button.ButtonStyle kaiStyle;
    private Button.ButtonStyle ykaiStyle;
    private Button.ButtonStyle yaoStyle;
    private Button.ButtonStyle yao02Style;
    private Button.ButtonStyle downStyle;
    private Button.ButtonStyle upStyle;
    private Button.ButtonStyle rightStyle;
    private Button.ButtonStyle leftStyle;
    private Button downButton;
    private Button upButton;
    private Button rightButton;
    private Button leftButton;
    private Button renButton;
    private Button collectButton;
    private Button saveButton;
    private Button mapButton;
    private Button kaiButton;
    private Button ykaiButton;
    private Button yaoButton;
    private Button yao02Button;
    private OrthographicCamera camera;

    /**
     * Builds the HUD in order: font and labels, camera and FillViewport stage, atlas-backed skin,
     * bars, textures registered under skin names, styles, buttons with listeners, the menu table,
     * then the actors. game.scaledWidth and game.baseHeight are read for layout, so they must hold
     * the screen size before this runs.
     */
    public GameHud(final ShusanGame game) {
        tmpPosition = new Vector2(0, 0);
        font = new BitmapFont();
        labelHP = new Label("0", new Label.LabelStyle(font, null));
        this.labelMP = new Label("0", new Label.LabelStyle(font, null));
        this.labelTargetHP = new Label("0", new Label.LabelStyle(font, null));
        labelGold = new Label("0", new Label.LabelStyle(font, null));
        this.game = game;
        // All four labels share this font, so one scale change covers them for every later
        // setText.
        font.getData().setScale(0.6f);
        float aspectRatio = (float) (Gdx.graphics.getWidth())
                / (float) (Gdx.graphics.getHeight());
        camera = new OrthographicCamera();
        camera.setToOrtho(false, 10.0f * aspectRatio, 10);

        stage = new Stage(new FillViewport(game.scaledWidth, game.baseHeight,
                camera));
        new Stage(new FillViewport(game.scaledWidth,
                game.baseHeight, camera)).dispose();
        atlas = new TextureAtlas("ui/rpg1.pack");
        skin = new Skin(atlas);
        // Each bar is an inner Image drawn under an outline ImageButton, each built on its own
        // freshly loaded xuewai texture. The inner image is inset by 3 across and 5 up. The
        // outlines stack upward in steps of one outline height: button3 at 0, button at one
        // height, button2 at two.
        this.hpFrame = new Image(new Texture(Gdx.files.internal("ui/xuenei.png")));
        Texture buttonTex = new Texture(Gdx.files.internal("ui/xuewai.png"));
        TextureRegion tr = new TextureRegion(buttonTex);
        TextureRegionDrawable trd = new TextureRegionDrawable(tr);
        ImageButton button = new ImageButton(trd);

        // Centres the outline horizontally using its own width.
        button.setX(game.scaledWidth / 2 - button.getWidth() / 2);
        button.setY(button.getHeight());

        this.hpFrame.setX(button.getX() + 3);
        this.hpFrame.setY(button.getY() + 5);


        this.energyFrame = new Image(new Texture(Gdx.files.internal("ui/yuanqi.png")));
        buttonTex = new Texture(Gdx.files.internal("ui/xuewai.png"));
        tr = new TextureRegion(buttonTex);
        trd = new TextureRegionDrawable(tr);
        ImageButton button2 = new ImageButton(trd);


        button2.setX(game.scaledWidth / 2 - button2.getWidth() / 2);
        button2.setY(button.getHeight() + button2.getHeight());

        this.energyFrame.setX(button2.getX() + 3);
        this.energyFrame.setY(button2.getY() + 5);

        this.essenceFrame = new Image(new Texture(Gdx.files.internal("ui/jingannei.png")));
        buttonTex = new Texture(Gdx.files.internal("ui/xuewai.png"));
        tr = new TextureRegion(buttonTex);
        trd = new TextureRegionDrawable(tr);
        ImageButton button3 = new ImageButton(trd);

        button3.setX(game.scaledWidth / 2 - button.getWidth() / 2);
        button3.setY(0);

        this.essenceFrame.setX(button3.getX() + 3);
        this.essenceFrame.setY(button3.getY() + 5);

        this.targetFrame = new Image(new Texture(Gdx.files.internal("ui/xuenei.png")));
        buttonTex = new Texture(Gdx.files.internal("ui/xuewai.png"));
        tr = new TextureRegion(buttonTex);
        trd = new TextureRegionDrawable(tr);
        // The target bar's outline is kept in menuButton so setActionVisible can hide it with
        // targetFrame.
        this.menuButton = new ImageButton(trd);
        // The target bar sits 25 units below the top (baseHeight), with its inner image inset by (5,5).
        this.menuButton.setX(game.scaledWidth / 2 - menuButton.getWidth() / 2);
        this.menuButton.setY(game.baseHeight - 25);

        this.targetFrame.setX(menuButton.getX() + 5);
        this.targetFrame.setY(menuButton.getY() + 5);

        this.renTexture = new Texture("ui/buttonren.png");
        this.taoTexture = new Texture("ui/buttontao.png");
        this.duiTexture = new Texture("ui/buttondui.png");
        this.jiluTexture = new Texture("ui/buttonjilu.png");
        this.saveTexture = new Texture("ui/buttonsave.png");
        this.mapTexture = new Texture("ui/buttonmap.png");
        this.kaiTexture = new Texture("ui/button01.png");
        this.guanTexture = new Texture("ui/button02.png");
        this.ykaiTexture = new Texture("ui/buttonsheng01.png");
        this.yguanTexture = new Texture("ui/buttonsheng02.png");
        this.yaoTexture = new Texture("ui/buttonyao.png");
        this.yao02Texture = new Texture("ui/buttonyao02.png");
        this.paoTexture = new Texture("ui/buttonpao.png");
        this.arrowDownTexture = new Texture("ui/arrowdown.png");
        this.arrowUpTexture = new Texture("ui/arrowup.png");
        this.arrowRightTexture = new Texture("ui/arrowright.png");
        this.arrowLeftTexture = new Texture("ui/arrowleft.png");

        // The names registered here are the keys that getDrawable uses in the styles and in
        // refreshHud; a mismatch on either side fails only at runtime, when the drawable is looked
        // up.
        skin.add("button", "button");
        skin.add("buttonren", renTexture);
        skin.add("buttontao", taoTexture);
        skin.add("buttondui", duiTexture);
        skin.add("buttonjilu", jiluTexture);
        skin.add("buttonsave", saveTexture);
        skin.add("buttonmap", mapTexture);
        skin.add("buttonkai", kaiTexture);
        skin.add("buttonguan", guanTexture);
        skin.add("buttonykai", ykaiTexture);
        skin.add("buttonyguan", yguanTexture);
        skin.add("buttonyao", yaoTexture);
        skin.add("buttonyao02", yao02Texture);
        skin.add("buttonpao", paoTexture);
        skin.add("buttondown01", arrowDownTexture);
        skin.add("buttonup01", arrowUpTexture);
        skin.add("buttonright01", arrowRightTexture);
        skin.add("buttonleft01", arrowLeftTexture);


        this.floatingText = new FloatingTextActor();
        // Placed off-screen at (-100,-100) with a 100 by 100 size.
        this.floatingText.setBounds(-100, -100, 100, 100);


        this.buttonTable = new Table(skin); // 建立表单
        // Anchored 50 units from the right edge at y 160. Since each row holds one button, the
        // buttons form a column from ykai at the top to kai at the bottom.
        this.buttonTable.setBounds(game.scaledWidth - 50, 160, 40, 40);

        // Menu button styles shift the image by (1,-1) while pressed; the arrow styles below shift
        // it by (2,-2).
        collectStyle = new Button.ButtonStyle();
        collectStyle.up = skin.getDrawable("buttonjilu");
        collectStyle.down = skin.getDrawable("buttonjilu");
        collectStyle.pressedOffsetX = 1;
        collectStyle.pressedOffsetY = -1;

        saveStyle = new Button.ButtonStyle();
        saveStyle.up = skin.getDrawable("buttonsave");
        saveStyle.down = skin.getDrawable("buttonsave");
        saveStyle.pressedOffsetX = 1;
        saveStyle.pressedOffsetY = -1;

        mapStyle = new Button.ButtonStyle();
        mapStyle.up = skin.getDrawable("buttonmap");
        mapStyle.down = skin.getDrawable("buttonmap");
        mapStyle.pressedOffsetX = 1;
        mapStyle.pressedOffsetY = -1;

        renStyle = new Button.ButtonStyle();
        renStyle.up = skin.getDrawable("buttonren");
        renStyle.down = skin.getDrawable("buttonren");
        renStyle.pressedOffsetX = 1;
        renStyle.pressedOffsetY = -1;

        taoStyle = new Button.ButtonStyle();
        taoStyle.up = skin.getDrawable("buttontao");
        taoStyle.down = skin.getDrawable("buttontao");
        taoStyle.pressedOffsetX = 1;
        taoStyle.pressedOffsetY = -1;

        duiStyle = new Button.ButtonStyle();
        duiStyle.up = skin.getDrawable("buttondui");
        duiStyle.down = skin.getDrawable("buttondui");
        duiStyle.pressedOffsetX = 1;
        duiStyle.pressedOffsetY = -1;

        kaiStyle = new Button.ButtonStyle();
        kaiStyle.up = skin.getDrawable("buttonkai");
        kaiStyle.down = skin.getDrawable("buttonkai");
        kaiStyle.pressedOffsetX = 1;
        kaiStyle.pressedOffsetY = -1;


        ykaiStyle = new Button.ButtonStyle();
        ykaiStyle.up = skin.getDrawable("buttonykai");
        ykaiStyle.down = skin.getDrawable("buttonykai");
        ykaiStyle.pressedOffsetX = 1;
        ykaiStyle.pressedOffsetY = -1;

        yaoStyle = new Button.ButtonStyle();
        yaoStyle.up = skin.getDrawable("buttonyao");
        yaoStyle.down = skin.getDrawable("buttonyao");
        yaoStyle.pressedOffsetX = 1;
        yaoStyle.pressedOffsetY = -1;

        yao02Style = new Button.ButtonStyle();
        yao02Style.up = skin.getDrawable("buttonyao02");
        yao02Style.down = skin.getDrawable("buttonyao02");
        yao02Style.pressedOffsetX = 1;
        yao02Style.pressedOffsetY = -1;

        downStyle = new Button.ButtonStyle();
        downStyle.up = skin.getDrawable("buttondown01");
        downStyle.down = skin.getDrawable("buttondown01");
        downStyle.pressedOffsetX = 2;
        downStyle.pressedOffsetY = -2;

        upStyle = new Button.ButtonStyle();
        upStyle.up = skin.getDrawable("buttonup01");
        upStyle.down = skin.getDrawable("buttonup01");
        upStyle.pressedOffsetX = 2;
        upStyle.pressedOffsetY = -2;

        rightStyle = new Button.ButtonStyle();
        rightStyle.up = skin.getDrawable("buttonright01");
        rightStyle.down = skin.getDrawable("buttonright01");
        rightStyle.pressedOffsetX = 2;
        rightStyle.pressedOffsetY = -2;

        leftStyle = new Button.ButtonStyle();
        leftStyle.up = skin.getDrawable("buttonleft01");
        leftStyle.down = skin.getDrawable("buttonleft01");
        leftStyle.pressedOffsetX = 2;
        leftStyle.pressedOffsetY = -2;
        // Direction buttons are 70 by 70: left, down and right sit in a row at y 5, with up above
        // at y 85.
        downButton = new Button(downStyle);
        downButton.setBounds(80, 5, 70, 70);
        upButton = new Button(upStyle);
        upButton.setBounds(85, 85, 70, 70);
        rightButton = new Button(rightStyle);
        rightButton.setBounds(165, 5, 70, 70);
        leftButton = new Button(leftStyle);
        leftButton.setBounds(5, 5, 70, 70);

        renButton = new Button(renStyle);
        renButton.setBounds(2, 0, 50, 50);

        collectButton = new Button(collectStyle);
        saveButton = new Button(saveStyle);
        mapButton = new Button(mapStyle);

        kaiButton = new Button(kaiStyle);
        ykaiButton = new Button(ykaiStyle);
        yaoButton = new Button(yaoStyle);
        yao02Button = new Button(yao02Style);

        // Each listener constructor takes playerModel but none stores it; every handler reaches
        // the game through the enclosing GameHud.
        renButton.addListener(new ActionClickListener(game.playerModel));
        collectButton.addListener(new GameMenuClickListener(game.playerModel));
        saveButton.addListener(new WorldMapClickListener(game.playerModel));
        mapButton.addListener(new HeroInfoClickListener(game.playerModel));
        kaiButton.addListener(new PanelToggleClickListener(game.playerModel));
        ykaiButton.addListener(new SoundToggleClickListener(game.playerModel));
        yaoButton.addListener(new RecordMenuClickListener(game.playerModel));
        yao02Button.addListener(new QuickItemClickListener(game.playerModel));

        leftButton.addListener(new MoveLeftClickListener(game.playerModel));
        downButton.addListener(new MoveDownClickListener(game.playerModel));
        upButton.addListener(new MoveUpClickListener(game.playerModel));
        rightButton.addListener(new MoveRightClickListener(game.playerModel));

        this.buttonTable.row();
        this.buttonTable.add(ykaiButton);
        this.buttonTable.row();
        this.buttonTable.add(collectButton);
        this.buttonTable.row();
        this.buttonTable.add(saveButton);
        this.buttonTable.row();
        this.buttonTable.add(mapButton);
        this.buttonTable.row();
        this.buttonTable.add(yaoButton);
        this.buttonTable.row();
        this.buttonTable.add(yao02Button);
        this.buttonTable.row();
        this.buttonTable.add(kaiButton);

        // Labels are widened to 300 and emptied, so no text shows until the first refresh writes
        // the stats.
        this.labelGold.setWidth(300);
        labelGold.setText("");
        this.labelHP.setWidth(300);
        labelHP.setText("");
        this.labelMP.setWidth(300);
        labelMP.setText("");
        this.labelTargetHP.setWidth(300);
        labelTargetHP.setText("");

        // The stage becomes the input processor, replacing any earlier one, so its buttons receive
        // clicks.
        Gdx.input.setInputProcessor(stage);

        // Actors draw in the order added: each inner bar image goes before its outline, so the
        // outline draws over it, and labels and the table are drawn after the bars.
        stage.addActor(energyFrame);
        stage.addActor(button2);
        stage.addActor(hpFrame);
        stage.addActor(button);
        stage.addActor(essenceFrame);
        stage.addActor(button3);

        stage.addActor(targetFrame);
        stage.addActor(menuButton);


        stage.addActor(renButton);
        stage.addActor(labelHP);
        stage.addActor(labelMP);
        stage.addActor(labelTargetHP);
        stage.addActor(labelGold);
        stage.addActor(buttonTable);
        // Starts with the target bar and the panel buttons hidden, since panelVisible is false
        // here.
        setActionVisible(false);
        this.setPanelVisible(panelVisible);

    }

    /**
     * Attached to yao02. It sends message 5 at once, without the HP, inventory slot or two-second
     * checks of the automatic path in refreshHud.
     */
    public class QuickItemClickListener extends ClickListener {
        public QuickItemClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.messageHandler.sendEmptyMessage(5);
        }
    }
    /**
     * Attached to yao; hands action 6 to the game.
     */
    public class RecordMenuClickListener extends ClickListener {
        public RecordMenuClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.runPlatformAction(6);
        }

    }
    /**
     * Attached to kai. refreshHud shows kai or guan from the flipped flag on its next pass.
     */
    public class PanelToggleClickListener extends ClickListener {
        public PanelToggleClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            setPanelVisible(! panelVisible);
        }
    }

    /**
     * Attached to ykai. It flips the global sound flag and sets each sound listed below to 0.5 or
     * 0; the melee sound is instead gated when performAttack plays it.
     */
    public class SoundToggleClickListener extends ClickListener {
        public SoundToggleClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            ShusanApplication.getInstance().soundEnabled = ! ShusanApplication.getInstance().soundEnabled;
            if (ShusanApplication.getInstance().soundEnabled) {
                game.playerModel.bgmBase2.setVolume(0.5f);
            } else {
                game.playerModel.bgmBase2.setVolume(0.0f);
            }
            game.playerModel.bgmBase3.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.windSound.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.waterSound.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.bgmBase1.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.ghostCall01.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.ghostCall02.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.ghostCall03.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.ghostCall04.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.ghostCall05.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
            game.playerModel.ghostCall06.setVolume(ShusanApplication.getInstance().soundEnabled ? 0.5f : 0.0f);
        }
    }

    /**
     * Shows or hides five of the seven table buttons; yao02 and kai stay visible, so kai can
     * always reopen the panel.
     */
    public void setPanelVisible(boolean visible) {
        saveButton.setVisible(visible);
        collectButton.setVisible(visible);
        mapButton.setVisible(visible);
        ykaiButton.setVisible(visible);
        yaoButton.setVisible(visible);
        this.panelVisible = visible;
    }

    /**
     * Attached to map; hands action 4 to the game.
     */
    public class HeroInfoClickListener extends ClickListener {
        public HeroInfoClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.runPlatformAction(4);
        }
    }

    /**
     * Attached to save; hands action 2 to the game.
     */
    public class WorldMapClickListener extends ClickListener {
        public WorldMapClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.runPlatformAction(2);
        }
    }

    /**
     * Attached to collect; hands action 5 to the game.
     */
    public class GameMenuClickListener extends ClickListener {
        public GameMenuClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.runPlatformAction(5);
        }
    }

    /**
     * Handler for the ren button. The battle flag is checked first, then the state refreshHud set,
     * and each object is looked up again at cursorPos and re-checked, since it may have changed
     * since the state was set. Any other state, including Idle, runs action 1.
     */
    public class ActionClickListener extends ClickListener {
        public ActionClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            // In battle, action 3 runs whatever the sprite state is.
            if (game.scene.status.active) {
                game.runPlatformAction(3);
            } else if (game.playerModel.state == HeroState.Duihua) {
                BattleUnit targetEnemy = game.scene.map.unitAt(cursorPos);

                if (targetEnemy != null && ! targetEnemy.isTalking()) {
                    game.services.turnController.handleEncounter(targetEnemy, cursorPos);
                }
            } else if (game.playerModel.state == HeroState.Baoxiang) {
                LootBag targetBag = game.gameState.scene.map.lootAt(cursorPos);

                if (targetBag != null && targetBag.isAvailable()) {
                    game.services.itemManager.storeItem(targetBag);
                }
            } else if (game.playerModel.state == HeroState.Fuhuo) {
                Encounter enc = game.gameState.scene.map.encounterAt(cursorPos);

                if (enc != null && enc.type == EncounterType.rest) {
                    game.services.turnController.dispatchEvent(enc);
                }
            } else if (game.playerModel.state == HeroState.Running) {
                // Stops the sprite and restores ren at once, without waiting for the next refresh.
                game.playerModel.state = HeroState.Idle;
                game.playerModel.body.setLinearVelocity(0, 0);
                game.playerModel.moveStep.x = 0;
                game.playerModel.moveStep.y = 0;
                renStyle.up = skin.getDrawable("buttonren");
                renStyle.down = skin.getDrawable("buttonren");
            }  else {
                game.runPlatformAction(1);
            }
        }
    }

    /**
     * Facing is set first in every case. Outside battle, the sprite moves at velocity 100 along
     * one axis with moveStep 100 * 0.02 = 2, and enters Running. In battle with a selected unit,
     * the first press only sets confirmPending, and the second calls stopBattle(true) and sets
     * Running. With no unit selected, nothing beyond facing changes.
     */
    public class MoveLeftClickListener extends ClickListener {
        public MoveLeftClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.playerModel.facing = 3;
            if (game.scene.status.active) {

                if (game.scene.status.selected != null) {
                    if (confirmPending) {
                        game.services.battleController.stopBattle(true);
                        game.playerModel.state = HeroState.Running;
                        confirmPending = false;
                    } else {
                        confirmPending = true;
                    }
                }
            } else {
                game.playerModel.body.setLinearVelocity(-100, 0);
                game.playerModel.moveStep.x = - 100 * 0.02f;
                game.playerModel.moveStep.y = 0;

                game.playerModel.state = HeroState.Running;

            }

        }

    }

    /**
     * Shared by all four move listeners, so the arming press and the confirming press can be in
     * different directions. In this class only a confirming press resets it.
     */
    boolean confirmPending = false;

    /**
     * Same pattern as the left listener, with facing 1 and positive x.
     */
    public class MoveRightClickListener extends ClickListener {
        public MoveRightClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.playerModel.facing = 1;
            if (game.scene.status.active) {
                if (game.scene.status.selected != null) {
                    if (confirmPending) {
                        game.services.battleController.stopBattle(true);
                        game.playerModel.state = HeroState.Running;
                        confirmPending = false;
                    } else {
                        confirmPending = true;
                    }
                }
            } else {
                game.playerModel.body.setLinearVelocity(100, 0);
                game.playerModel.moveStep.x = 100 * 0.02f;
                game.playerModel.moveStep.y = 0;
                game.playerModel.state = HeroState.Running;
            }

        }

    }

    /**
     * Same pattern, with facing 0 and positive y.
     */
    public class MoveUpClickListener extends ClickListener {
        public MoveUpClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.playerModel.facing = 0;
            if (game.scene.status.active) {
                if (game.scene.status.selected != null) {
                    if (confirmPending) {
                        game.services.battleController.stopBattle(true);
                        game.playerModel.state = HeroState.Running;
                confirmPending = false;
                    } else {
                        confirmPending = true;
                    }
                }

            } else {
                game.playerModel.body.setLinearVelocity(0, 100);
                game.playerModel.moveStep.x = 0;
                game.playerModel.moveStep.y = 100 * 0.02f;

                game.playerModel.state = HeroState.Running;

            }

        }

    }

    /**
     * Same pattern, with facing 2 and negative y.
     */
    public class MoveDownClickListener extends ClickListener {
        public MoveDownClickListener(final HeroSprite playerModel) {

        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            game.playerModel.facing = 2;
            if (game.scene.status.active) {
                if (game.scene.status.selected != null) {
                    if (confirmPending) {
                        game.services.battleController.stopBattle(true);
                        game.playerModel.state = HeroState.Running;
                        confirmPending = false;
                    } else {
                        confirmPending = true;
                    }
                }
            } else {
                game.playerModel.body.setLinearVelocity(0, -100);
                game.playerModel.moveStep.x = 0;
                game.playerModel.moveStep.y = - 100 * 0.02f;

                game.playerModel.state = HeroState.Running;

            }

        }

    }

    /**
     * Frees the texture behind the imageUp of each top-level ImageButton and behind each Image on
     * the stage. Both casts hold only while every such actor uses a TextureRegionDrawable; any
     * other drawable type throws ClassCastException. Plain Buttons, labels and the table are
     * skipped.
     */
    @Override
    public void dispose() {
        // The bar images and frames hold the only references to their textures; the skin owns the
        // atlas and the button textures added to it.
        for (Actor actor : stage.getActors()) {
            if (actor instanceof ImageButton) {
                ((TextureRegionDrawable) ((ImageButton) actor).getStyle().imageUp).getRegion().getTexture().dispose();
            } else if (actor instanceof Image) {
                ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion().getTexture().dispose();
            }
        }
        // The stage, skin and fonts go after the bar textures, and nothing here may be drawn once
        // this has run.
        this.stage.dispose();
        this.skin.dispose();
        this.font.dispose();
        this.floatingText.font.dispose();
        // texture is freed only when it was set.
        if (texture != null) {
            texture.dispose();
        }

    }

}
