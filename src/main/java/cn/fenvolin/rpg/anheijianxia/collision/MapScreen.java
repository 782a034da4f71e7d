/*
 * Runs the map-exploration screen of an isometric tile game on libGDX, with a Box2D world for
 * movement and walls. show creates the world and loads the map through TiledMapBuilder. It then
 * adds the hero's dynamic body, static bodies for walls, locked passages and portals, and the
 * monster labels. Whenever ShusanApplication.mapChanged is set, render repeats that rebuild once;
 * every frame it moves the hero and camera, reads touch input, draws the map, units, chests, log
 * text, map title, status icons and HUD bars, and steps the world. Registered as a listener on the
 * turn, battle and render services, it turns combat, loot and map events into log lines, dialogs,
 * music changes and hero resets, and pause and resume drop and restore that registration.
 */
package cn.fenvolin.rpg.anheijianxia.collision;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;

import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.ShusanGame;
import cn.fenvolin.rpg.anheijianxia.IsoMath;
import cn.fenvolin.rpg.anheijianxia.LauncherHelper;
import cn.fenvolin.rpg.anheijianxia.TiledMapBuilder;
import cn.fenvolin.rpg.anheijianxia.activity.SkillInfoActivity;
import cn.fenvolin.rpg.anheijianxia.actor.GameHud;
import cn.fenvolin.rpg.anheijianxia.actor.HeroSprite;
import cn.fenvolin.rpg.anheijianxia.actor.HeroSprite.HeroState;
import cn.fenvolin.rpg.anheijianxia.actor.IconEntry;
import cn.fenvolin.rpg.anheijianxia.battle.RequirementChecker;
import cn.fenvolin.rpg.anheijianxia.battle.anim.ActorListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CardListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CombatActionListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.CombatListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.InputListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.TileListener;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.state.Actor;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType.Kind;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.quest.Quest.Requirement;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.sound.SoundManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.objects.PolylineMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.renderers.IsometricTiledMapRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class MapScreen implements Screen, TileListener, CombatListener,
	CombatActionListener, CardListener, ActorListener, InputListener {
	/**
	 * Map of the current mapLoader. createKeyTriggers, createCollisionBodies and createPortals
	 * read its "keys", "collisionObjects" and "portals" layers, so createPlayerBody must replace
	 * it before they run.
	 */
	private TiledMap map;
	private IsometricTiledMapRenderer mapRenderer;
	/**
	 * Built in show over game.scaledWidth by game.baseHeight. drawHud uses its world width and
	 * height to place text at the view's edges, measured from the hero because the camera is
	 * centred on him.
	 */
	private StretchViewport viewport;//适配屏幕图片
	/**
	 * Grows by each frame's delta in render and goes back to 0 in show.
	 */
	private float stateTime;
	/**
	 * Created at the end of show. showMessage, clearMessage and handleTouch test it for null, but
	 * render calls it directly, so render must not run before show.
	 */
	public GameHud hud;
	/**
	 * Static alias of game.playerModel, set by the constructor.
	 */
	public static HeroSprite player;
	/**
	 * Text that render logs on its next frame and then empties, so a message can be queued from
	 * outside the render call.
	 */
	public static String pendingMessage = "";
	/**
	 * One IconEntry per monster type of the current map, filled by loadLabels. drawEntities takes
	 * a unit's texture and name from the first entry whose typeId matches the unit's category id.
	 */
	public static ArrayList<IconEntry> labels = new ArrayList<IconEntry>();
	/**
	 * createPortals appends one Portal per object of the map's "portals" layer.
	 */
	public static ArrayList<Portal> portals = new ArrayList<Portal>();
	public World world;
	private CircleShape playerShape;
	/**
	 * Owns the map and its renderer. createPlayerBody disposes both before building a new loader
	 * from game.playerModel.mapPath.
	 */
	private TiledMapBuilder mapLoader;
	/**
	 * Starts as its own texture, but drawEntities reassigns it to the texture of each label it
	 * matches, so after a draw it refers to a label's texture.
	 */
	Texture monsterTexture = new Texture(Gdx.files.internal("mchong02.png"));
	/**
	 * Portrait of the partner monster, drawn beside the hero during combat. The constructor and
	 * resume replace it whenever a partner type is found.
	 */
	Texture portraitTexture = new Texture(Gdx.files.internal("mchong02.png"));
	/**
	 * Chest sprites: boxTexture for small chests, boxTextureAlt for treasure and boxTextureBig for
	 * large ones.
	 */
	Texture boxTexture = new Texture(Gdx.files.internal("mxiangzi01.png"));
	Texture boxTextureAlt = new Texture(Gdx.files.internal("mxiangzi02.png"));
	Texture boxTextureBig = new Texture(Gdx.files.internal("mxiangzi.png"));
	/**
	 * Reset to "g" for each unit. If no label matches, it stays a single letter and the length
	 * test in drawEntities skips the unit.
	 */
	String labelText = "g";
	public String mapName = "";
	/**
	 * Set by the first accepted tap in combat, so the next accepted tap may end the battle.
	 * Cleared whenever a touch is handled outside combat.
	 */
	boolean fleePending = false;
	/**
	 * Wall-clock time of the last tap accepted by canTapNow.
	 */
	public long lastTapTime = 0;
	/**
	 * Scratch values that handleTouch reuses each frame instead of allocating new ones.
	 */
	private Point touchTile = new Point(0, 0);
	private Vector2 touchPos = new Vector2(0f, 0f);
	private Vector2 screenCenter = new Vector2(0f, 0f);
	/**
	 * Wall-clock time minus elapsed real time, as first sampled in onMonsterAttacked. 0 means not
	 * sampled yet.
	 */
	long timeOffset = 0;
	/**
	 * How many times onMonsterAttacked saw that offset move by more than a second.
	 */
	int speedAnomalyCount = 0;
	/**
	 * Wall-clock time of the last autosave allowed by canAutoSave.
	 */
	public long lastSaveTime = 0;
	/**
	 * Hit points of the hero and the target at the start of a combat round; onHeroHpChanged prints
	 * the drop from these. A zero in either turns its message off.
	 */
	int heroHpSnapshot = 0;
	int monsterHpSnapshot = 0;
	/**
	 * Batch for units, chests and text, projected through the camera in render.
	 */
	private SpriteBatch batch = new SpriteBatch();
	public ShusanGame game;
	/**
	 * Replaced by a new camera in show; handleTouch unprojects taps through it.
	 */
	private OrthographicCamera camera;//适配屏幕
	/**
	 * Shared game.uiFont. drawHud draws the map title at scale 1.0 and then leaves the font at
	 * 0.6, which is the scale of all later text.
	 */
	private BitmapFont font;
	private GlyphLayout glyphLayout;
	/**
	 * Monster type of the equipped partner, or null when none is found. It sizes and gates the
	 * portrait drawn in drawEntities.
	 */
	MonsterType partnerType;
	/**
	 * One texture per status-icon sheet, "ui/items_zhuangtai.png" and the five numbered ones, each
	 * wrapped by the sprite with the same digit.
	 */
	private Texture statusIcon0;
	private Texture statusIcon1;
	private Texture statusIcon2;
	private Texture statusIcon3;
	private Texture statusIcon4;
	private Texture statusIcon5;
	private Sprite statusSprite0;
	private Sprite statusSprite1;
	private Sprite statusSprite2;
	private Sprite statusSprite3;
	private Sprite statusSprite4;
	private Sprite statusSprite5;
	/**
	 * Static bodies made by the create methods. They are kept so that resume can find and destroy
	 * the key barriers, and createPlayerBody clears the list.
	 */
	private Array<Body> bodies;

	/**
	 * The partner portrait is made at 16 px per size unit, so a partner 2 wide and 3 high gets a
	 * 32 by 48 texture. Box2D.init loads the physics natives before show makes any World.
	 */
	public MapScreen(ShusanGame game) {
		this.game = game;
		Box2D.init();
		MapScreen.player = game.playerModel;
		camera = new OrthographicCamera();
		font = game.uiFont;
		glyphLayout = new GlyphLayout();
		GameState gs = game.gameState;
		String partnerId = game.scene.player.inventory.getPartnerId();
		partnerType = gs.monsterTypes.findById(partnerId);
		if (partnerType != null) {
			int w = partnerType.size.width * 16;
			int h = partnerType.size.height * 16;
			portraitTexture.dispose();
			portraitTexture = createTexture(partnerType.iconSpec, w, h);
		}
		statusIcon0 = new Texture("ui/items_zhuangtai.png");
		statusIcon1 = new Texture("ui/items_zhuangtai01.png");
		statusIcon2 = new Texture("ui/items_zhuangtai02.png");
		statusIcon3 = new Texture("ui/items_zhuangtai03.png");
		statusIcon4 = new Texture("ui/items_zhuangtai04.png");
		statusIcon5 = new Texture("ui/items_zhuangtai05.png");
		statusSprite0 = new Sprite(statusIcon0);
		statusSprite1 = new Sprite(statusIcon1);
		statusSprite2 = new Sprite(statusIcon2);
		statusSprite3 = new Sprite(statusIcon3);
		statusSprite4 = new Sprite(statusIcon4);
		statusSprite5 = new Sprite(statusIcon5);
		bodies = new Array<Body>();
		// Sound setup runs once here, with the context that the game supplies.
		SoundManager.init();
		SoundManager.load(game.getContext());
		SoundManager.start();
	}

	/**
	 * Decodes the drawable resource named by fileName with Android's BitmapFactory; getResourceId
	 * drops the extension first.
	 */
	public static Bitmap loadBitmap(Context context, String fileName) {
		Resources res = context.getResources();
		int resId = MapScreen.getResourceId(context, fileName);
		return BitmapFactory.decodeResource(res, resId);
	}

	/**
	 * Only the part of path before the first ':' names the file, so "mchong02:3" loads mchong02.
	 * GLUtils.texImage2D defines the GL image of the new Texture with the bitmap's own size and
	 * pixels; w and h only set the size that the Texture object records.
	 */
	private Texture createTexture(String path, int w, int h) {
		String[] parts = path.split(":");
		String fileName = parts[0];
		Bitmap bitmap = MapScreen.loadBitmap(game.getContext(), fileName);
		Texture texture = new Texture(w, h, Pixmap.Format.RGBA8888);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		// Texture 0 is bound again so no texture stays bound. The bitmap is recycled because its
		// pixels are already uploaded.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		bitmap.recycle();
		return texture;
	}

	/**
	 * Turns a Tiled polyline into an open Box2D chain. Each vertex pair goes through
	 * IsoMath.mapToWorld and then moves 16 up in y, the same shift createPolygonShape applies.
	 */
	private static ChainShape createChainShape(PolylineMapObject obj) {
		float[] vertices = obj.getPolyline().getTransformedVertices();
		float[] worldVertices = new float[vertices.length];
		for (int i = 0; i < vertices.length; i += 2) {
			float x = vertices[i];
			float y = vertices[i + 1];
			Vector2 p = IsoMath.mapToWorld(x, y);
			worldVertices[i] = p.x;
			worldVertices[i + 1] = p.y + 16;
		}
		ChainShape shape = new ChainShape();
		shape.createChain(worldVertices);

		return shape;
	}

	/**
	 * Uses the same vertex transform as createChainShape, for closed shapes. Box2D needs the
	 * result to be convex with at most eight vertices.
	 */
	private static PolygonShape createPolygonShape(PolygonMapObject obj) {
		PolygonShape shape = new PolygonShape();
		float[] vertices = obj.getPolygon().getTransformedVertices();
		float[] worldVertices = new float[vertices.length];
		for (int i = 0; i < vertices.length; i += 2) {
			float x = vertices[i];
			float y = vertices[i + 1];
			Vector2 p = IsoMath.mapToWorld(x, y);
			worldVertices[i] = p.x;
			worldVertices[i + 1] = p.y + 16;
		}
		shape.set(worldVertices);
		return shape;
	}

	/**
	 * Appends to the scene log and copies the whole log text into the HUD. Before show creates the
	 * HUD only the log grows, and the next message after that copies everything.
	 */
	private void showMessage(String message) {
		game.gameState.scene.log.add(message);
		if (hud != null) {
			hud.logText = game.gameState.scene.log.getText();
		}
	}

	/**
	 * Drops everything from the last '.' on, so "mchong02.png" looks up drawable "mchong02"; a
	 * name with no '.' is used as it stands. Android's getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	public static int getResourceId(Context context, String fileName) {
		final String ext = ".";
		int i = fileName.lastIndexOf(ext);

		if (i != -1) {
			fileName = fileName.substring(0, i);
		}
		return context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
	}

	/**
	 * Ends an active battle with resetBattle(true) before writing. The slot's description is the
	 * string resource filled with the hero's realm, turn and inventory capacity, and the result is
	 * whatever SaveHelper.saveGame reports.
	 */
	private boolean saveToSlot(int index) {
		if (game.gameState.scene.status.active) {
			game.services.battleController.resetBattle(true);
		}
		GameState gs = game.gameState;
		PlayerState p = gs.scene.player;
		return SaveHelper.saveGame(game.gameState, game.getContext(), index,
			game.getContext().getString(R.string.savegame_currenthero_displayinfo, p.getRealm(), p.getTurn(), p.getInventoryCapacity()));
	}

	/**
	 * A rejected tap does not move lastTapTime, so taps at 1000, 1300 and 1600 ms give accept,
	 * reject, accept: the third comes 600 ms after the first.
	 */
	private boolean canTapNow() {
		long currentTime = System.currentTimeMillis();

		// 如果距离上次点击事件间隔不足500毫秒，则忽略
		if (currentTime - lastTapTime < 500) {
			return false;
		}
		// 更新上次点击事件的时间戳
		lastTapTime = currentTime;
		return true;
	}

	/**
	 * The same gate as canTapNow with a 100000 ms window. onBattleWon tests it first, so an
	 * allowed call moves lastSaveTime even when the focus or combat test then stops the save.
	 */
	private boolean canAutoSave() {
		long currentTime = System.currentTimeMillis();

		// 如果距离上次存档不足100秒则不能存档
		if (currentTime - lastSaveTime < 100000) {
			return false;
		}
		// 更新上次存档的时间戳
		lastSaveTime = currentTime;
		return true;
	}

	/**
	 * "." has length 1, which drawHud's length test treats as no text, so the log line disappears.
	 */
	private void clearMessage() {
		game.gameState.scene.log.clear();
		if (hud != null) {
			hud.logText = ".";
		}
	}

	/*
	 * Draw all battle entities on map
	 */
	private void drawEntities() {
		// Must run between batch.begin and batch.end. Units are drawn only within 10 tiles of the
		// hero on both axes, and chests only within 7.
		GameMap map;
		map = game.currentMap;
		if (map == null) return;

		// count numbers the in-range units of this spawn area, including those the flag test then
		// hides. A name is drawn only while count is below 2, so only the first in-range unit of
		// an area gets a label, though every visible one still gets a sprite.
		for (SpawnArea team : map.spawnAreas) {
			int count = 0;
			for (BattleUnit unit : team.units) {
				float sx = 0;
				float sy = 0;
				int diffx = Math.abs(unit.position.x - game.gameState.scene.player.position.x);
				int diffy = Math.abs(unit.position.y - game.gameState.scene.player.position.y);
				if (diffx > 10 || diffy > 10) continue;
				count++;
				// Skip units that the player's key flags hide or have not unlocked yet
				if (unit.getCategory().value > 0 && game.gameState.scene.player.hasFlagValue("keyshuxing", unit.getCategory().value) || unit.getCategory().keyValue > 0 && !game.gameState.scene.player.hasFlagValue("keyshuxing", unit.getCategory().keyValue))
					continue;
				labelText = "g";
				// The first label whose typeId equals the category id supplies both the texture
				// and the name used for this unit.
				if (labels != null) {
					for (int i = 0; i < labels.size(); i++) {
						if (unit.getCategory().id.equals(labels.get(i).typeId)) {
							monsterTexture = labels.get(i).texture;
							labelText = labels.get(i).name;
							break;
						}
					}
				} else {
					return;
				}
				if (labelText.length() < 2 || unit == null) {
					continue;
				}
				// Isometric projection with tile halves of 32 by 16 px. With map height 50 and a
				// unit at (12, 8), sx = 1600 + 32·4 = 1728 and sy = 800 − 16·20 = 480.
				int mapSize = game.currentMap.size.height;
				sx = 32 * mapSize + 32 * (unit.position.x - unit.position.y);
				sy = 16 * mapSize - 16 * (unit.position.x + unit.position.y);
				// The name colour follows the first of these substrings found in the icon name.
				// The name is centred over a sprite 16 px wide per size unit and sits 15 px above
				// its top.
				if (unit.getIconName().contains("shenji")) {
					font.setColor(Color.GOLDENROD);
					glyphLayout.setText(font, labelText);
					if (count < 2) {
						font.draw(batch, labelText, sx - glyphLayout.width / 2 + unit.getCategory().size.width * 8, sy + 15 + unit.getCategory().size.height * 16);
					}
				} else if (unit.getIconName().contains("guaib")) {
					font.setColor(Color.RED);
					glyphLayout.setText(font, labelText);
					if (count < 2) {
						font.draw(batch, labelText, sx - glyphLayout.width / 2 + unit.getCategory().size.width * 8, sy + 15 + unit.getCategory().size.height * 16);
					}
				} else if (unit.getIconName().contains("mchong")) {
					font.setColor(Color.GOLD);
					glyphLayout.setText(font, labelText);
					if (count < 2) {
						font.draw(batch, labelText, sx - glyphLayout.width / 2 + unit.getCategory().size.width * 8, sy + 15 + unit.getCategory().size.height * 16);
					}
				} else if (unit.getIconName().contains("moguai")) {
					font.setColor(Color.RED);
					glyphLayout.setText(font, labelText);
					if (count < 2) {
						font.draw(batch, labelText, sx - glyphLayout.width / 2 + unit.getCategory().size.width * 8, sy + 15 + unit.getCategory().size.height * 16);
					}
				} else {
					font.setColor(Color.YELLOW);
					glyphLayout.setText(font, labelText);
					if (count < 2) {
						font.draw(batch, labelText, sx - glyphLayout.width / 2 + unit.getCategory().size.width * 8, sy + 15 + unit.getCategory().size.height * 16);
					}
				}
				// Sprites are 16 px per size unit on each side, drawn at the projected tile
				// corner.
				batch.draw(monsterTexture, sx, sy, unit.getCategory().size.width * 16, unit.getCategory().size.height * 16);
			}
		}

		// Chests use the same projection and skip any that are not available. They draw the large,
		// treasure or small texture, in that order of precedence; the treasure one is 33 px high
		// instead of 32.
		for (LootBag chest : game.currentMap.chests) {
			if (!chest.isAvailable()) continue;
			int mapSize = game.currentMap.size.height;
			float sx = 32 * mapSize + 32 * (chest.position.x - chest.position.y);
			float sy = 16 * mapSize - 16 * (chest.position.y + chest.position.x);
			int diffx = Math.abs((chest.position.x) - (game.gameState.scene.player.position.x));
			int diffy = Math.abs((chest.position.y) - (game.gameState.scene.player.position.y));
			if (diffx > 7 || diffy > 7) continue;
			if (chest.isLarge()) {
				batch.draw(boxTextureBig, sx, sy, 32, 32);

			} else {
				if (chest.isTreasure()) {
					batch.draw(boxTextureAlt, sx, sy, 32, 33);
				} else {
					batch.draw(boxTexture, sx, sy, 32, 32);
				}
			}
		}

		// Drawn only during combat, next to the hero's world position rather than at a projected
		// tile, at 12 px per partner size unit. A 2 by 2 partner is drawn 24 by 24, left of the
		// hero's point and 16 px above it.
		if (game.scene.player.inventory.getPartnerId() != null && game.scene.status.active && partnerType != null) {
			batch.draw(portraitTexture, game.playerModel.position.x - (12 * partnerType.size.width),
				game.playerModel.position.y + (8 * partnerType.size.height), 12 * partnerType.size.width, 12 * partnerType.size.height);
		}
	}

	/**
	 * Draws in world coordinates around the hero: the log at the view's top-left corner, the map
	 * title near the top centre, and status icons 100 px below the top edge.
	 */
	private void drawHud() {
		if (hud != null && hud.logText.length() > 1) {
			font.setColor(Color.RED);
			font.draw(batch, hud.logText,
				game.playerModel.position.x - viewport.getWorldWidth() / 2, game.playerModel.position.y + viewport.getWorldHeight() / 2);
		}
		// Map ids become display titles here. An id not in the list leaves mapName as it was, so
		// the previous map's title stays; the empty start value draws nothing.
		if (game.currentMap != null) {
			if (game.currentMap.id.equals("home")) {
				mapName = "太平山庄";
			} else if (game.currentMap.id.equals("hfarm")) {
				mapName = "星月岭";
			} else if (game.currentMap.id.equals("sridge")) {
				mapName = "断魂野";
			} else if (game.currentMap.id.equals("dsewers")) {
				mapName = "古魔禁地";
			} else if (game.currentMap.id.equals("hspase")) {
				mapName = "荒古传送台";
			} else if (game.currentMap.id.equals("fnasu")) {
				mapName = "进入九魔神殿";
			} else if (game.currentMap.id.equals("wtower1")) {
				mapName = "主神墓地一层";
			} else if (game.currentMap.id.equals("wtower2")) {
				mapName = "主神墓地二层";
			} else if (game.currentMap.id.equals("wtower3")) {
				mapName = "主神墓地三层";
			} else if (game.currentMap.id.equals("mcaverns")) {
				mapName = "天魔洞";
			} else if (game.currentMap.id.equals("nuground")) {
				mapName = "祭魂府";
			} else if (game.currentMap.id.equals("nhighlands")) {
				mapName = "迷魂山庄";
			} else if (game.currentMap.id.equals("nmines")) {
				mapName = "妖皇谷";
			} else if (game.currentMap.id.equals("stmaria1")) {
				mapName = "罪罚宫一层";
			} else if (game.currentMap.id.equals("stmaria2")) {
				mapName = "罪罚宫二层";
			} else if (game.currentMap.id.equals("stmaria3")) {
				mapName = "罪罚宫三层";
			} else if (game.currentMap.id.equals("lochport")) {
				mapName = "黄昏平原";
			} else if (game.currentMap.id.equals("lochportcem")) {
				mapName = "圣人墓地";
			} else if (game.currentMap.id.equals("merswamp")) {
				mapName = "放逐之地";
			} else if (game.currentMap.id.equals("gocamp")) {
				mapName = "混乱河谷";
			} else if (game.currentMap.id.equals("gocave")) {
				mapName = "幽冥谷";
			} else if (game.currentMap.id.equals("stonewood")) {
				mapName = "昆无界";
			} else if (game.currentMap.id.equals("safield")) {
				mapName = "天星岭";
			} else if (game.currentMap.id.equals("permines")) {
				mapName = "神魔井";
			} else if (game.currentMap.id.equals("bookdead")) {
				mapName = "虚无法殿";
			} else if (game.currentMap.id.equals("underworldhold1")) {
				mapName = "进入封神陵一层";
			} else if (game.currentMap.id.equals("underworldhold2")) {
				mapName = "封神陵二层";
			} else if (game.currentMap.id.equals("underworld")) {
				mapName = "暴乱地海";
			} else if (game.currentMap.id.equals("underworldcat")) {
				mapName = "恶灵峡谷";
			} else if (game.currentMap.id.equals("underworldmines")) {
				mapName = "封神幽径";
			} else if (game.currentMap.id.equals("oasis")) {
				mapName = "天崖海角";
			} else if (game.currentMap.id.equals("thepit")) {
				mapName = "虚妄峡谷";
			} else if (game.currentMap.id.equals("hallsinfinity")) {
				mapName = "隐王神殿";
			} else if (game.currentMap.id.equals("temmez1")) {
				mapName = "封魔古迹一层";
			} else if (game.currentMap.id.equals("temmez2")) {
				mapName = "封魔古迹二层";
			} else if (game.currentMap.id.equals("temmez3")) {
				mapName = "大光明境";
			} else if (game.currentMap.id.equals("annest")) {
				mapName = "白骨道";
			} else if (game.currentMap.id.equals("tbreach")) {
				mapName = "盘龙峡谷";
			} else if (game.currentMap.id.equals("stpass")) {
				mapName = "无极界";
			} else if (game.currentMap.id.equals("abmines")) {
				mapName = "玄灵峡谷";
			} else if (game.currentMap.id.equals("struins")) {
				mapName = "古剑洞天";
			} else if (game.currentMap.id.equals("glagoon")) {
				mapName = "天芒域";
			} else if (game.currentMap.id.equals("bmines")) {
				mapName = "死亡峡谷";
			} else if (game.currentMap.id.equals("lkuuma")) {
				mapName = "苍玄界";
			} else if (game.currentMap.id.equals("famir")) {
				mapName = "困龙禁地";
			} else if (game.currentMap.id.equals("arrival")) {
				mapName = "天罗谷";
			} else if (game.currentMap.id.equals("rtrail")) {
				mapName = "羊肠古道";
			} else if (game.currentMap.id.equals("perharbor")) {
				mapName = "伴月山庄";
			} else if (game.currentMap.id.equals("familycry")) {
				mapName = "斩魔殿";
			} else if (game.currentMap.id.equals("pulie01")) {
				mapName = "异界人级争霸场";
			} else if (game.currentMap.id.equals("pulie02")) {
				mapName = "异界地级争霸场";
			} else if (game.currentMap.id.equals("pulie03")) {
				mapName = "异界天级争霸场";
			}
			// The title is drawn at scale 1.0, then the font is set to 0.6, the scale all later
			// drawing with this font uses.
			if (mapName.length() > 1) {
				font.setColor(Color.RED);
				font.getData().setScale(1.0f);
				font.draw(batch, mapName,
					game.playerModel.position.x - 40, game.playerModel.position.y + viewport.getWorldHeight() / 2 - 10);
				font.getData().setScale(0.6f);
			}
		}
		float iconsY = game.playerModel.position.y + viewport.getWorldHeight() / 2 - 100;
		if (game.currentView != null && game.currentView.statusEffects.size() > 0) {
			for (int i = 0; i < game.currentView.statusEffects.size(); i++) {
				// Effects with no icon are skipped but keep their slot i, so the next icon does
				// not shift left.
				if (game.currentView.statusEffects.get(i) == null || game.currentView.statusEffects.get(i).iconSpec == null) {
					continue;
				}
				// iconSpec has the form "sheet:index", and the index picks a 64 px column; for
				// example, index 3 reads from x = 192. A spec without ':' throws at parts[1].
				String[] parts = game.currentView.statusEffects.get(i).iconSpec.split(":");
				String sheet = parts[0];
				int remaining;
				// With a timer, an effect whose remaining count is below 1 is skipped entirely.
				// Without one, cd stays "0", and because the draw tests below need a timer, such
				// an effect shows nothing.
				String cd = "0";
				if (game.currentView.statusEffects.get(i).timer != null) {
					cd = Integer.toString(game.currentView.statusEffects.get(i).timer.remaining);
					remaining = game.currentView.statusEffects.get(i).timer.remaining;
					if (remaining < 1) {
						continue;
					}
				}
				int column = Integer.parseInt(parts[1]);
				// Sheet items_zhuangtai draws 24 px icons 24 px apart, and the numbered sheets
				// draw 32 px icons 32 px apart. Each sheet owns one sprite, reused for every
				// effect from that sheet.
				if (sheet.equals("items_zhuangtai")) {
					statusSprite0.setPosition(game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 24, iconsY);
					statusSprite0.setRegion(0 + column * 64, 0, 64, 64);
					statusSprite0.setSize(24, 24);
					if (game.currentView.statusEffects.get(i).timer != null && game.currentView.statusEffects.get(i).timer.remaining > 0) {
						statusSprite0.draw(batch);
					}
				} else if (sheet.equals("items_zhuangtai01")) {
					statusSprite1.setPosition(game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 32, iconsY);
					statusSprite1.setRegion(0 + column * 64, 0, 64, 64);
					statusSprite1.setSize(32, 32);
					if (game.currentView.statusEffects.get(i).timer != null && game.currentView.statusEffects.get(i).timer.remaining > 0) {
						statusSprite1.draw(batch);
					}
				} else if (sheet.equals("items_zhuangtai02")) {
					statusSprite2.setPosition(game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 32, iconsY);
					statusSprite2.setRegion(0 + column * 64, 0, 64, 64);
					statusSprite2.setSize(32, 32);
					if (game.currentView.statusEffects.get(i).timer != null && game.currentView.statusEffects.get(i).timer.remaining > 0) {
						statusSprite2.draw(batch);
					}
				} else if (sheet.equals("items_zhuangtai03")) {
					statusSprite3.setPosition(game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 32, iconsY);
					statusSprite3.setRegion(0 + column * 64, 0, 64, 64);
					statusSprite3.setSize(32, 32);
					if (game.currentView.statusEffects.get(i).timer != null && game.currentView.statusEffects.get(i).timer.remaining > 0) {
						statusSprite3.draw(batch);
					}
				} else if (sheet.equals("items_zhuangtai04")) {
					statusSprite4.setPosition(game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 32, iconsY);
					statusSprite4.setRegion(0 + column * 64, 0, 64, 64);
					statusSprite4.setSize(32, 32);
					if (game.currentView.statusEffects.get(i).timer != null && game.currentView.statusEffects.get(i).timer.remaining > 0) {
						statusSprite4.draw(batch);
					}
				} else if (sheet.equals("items_zhuangtai05")) {
					statusSprite5.setPosition(game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 32, iconsY);
					statusSprite5.setRegion(0 + column * 64, 0, 64, 64);
					statusSprite5.setSize(32, 32);
					if (game.currentView.statusEffects.get(i).timer != null && game.currentView.statusEffects.get(i).timer.remaining > 0) {
						statusSprite5.draw(batch);
					}
				}
				// The remaining count is printed in red 32 px above the icon's baseline, with x
				// stepped by 24 px for every sheet.
				if (game.currentView.statusEffects.get(i).timer != null && game.currentView.statusEffects.get(i).timer.remaining > 0) {
					font.setColor(Color.RED);
					if (cd.length() < 4) {
						font.draw(batch, cd,
							game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 24, iconsY + 32);
					} else {
						font.draw(batch, cd,
							game.playerModel.position.x - viewport.getWorldWidth() / 2 + i * 24, iconsY + 32);
					}
				}

			}
		}
	}

	/**
	 * Scales hit points to the 155 px bar and shows negatives as 0: 300 of 1200 gives 38.75. There
	 * is no upper cap.
	 */
	private float getHpRatio() {
		float ratio = game.scene.player.getHp() * 155f / game.scene.player.getMaxHp() * 1f;
		if (ratio < 0) {
			return 0;
		}
		return ratio;
	}

	/**
	 * Energy bar width from pointSeed against a fixed 18000: 9000 gives 77.5, and values above
	 * 18000 widen the bar past 155.
	 */
	private float getEnergyRatio() {
		float ratio = game.scene.player.pointSeed * 155f / 18000f * 1f;
		if (ratio < 0) {
			return 0;
		}
		return ratio;
	}

	/**
	 * Bar width of the selected opponent's hit points on the same 155 px scale, or 0 with no
	 * selection.
	 */
	private float getTargetHpRatio() {
		Actor opponent;
		opponent = game.scene.status.selected;
		if (opponent != null) {
			float ratio = game.scene.status.selected.getHp() * 155f / game.scene.status.selected.getMaxHp() * 1f;
			if (ratio < 0) {
				return 0;
			}
			return ratio;
		}
		return 0;
	}

	/**
	 * Progress bar clamped to 0..155: 40 of 100 gives 62, and 150 of 100 gives 155.
	 */
	private float getExpRatio() {
		float ratio = game.scene.player.getProgressMin() * 155f / game.scene.player.getProgressMax() * 1f;
		if (ratio < 0) {
			ratio = 0;
		}
		if (ratio > 155) {
			ratio = 155;
		}
		return ratio;
	}

	/**
	 * Removes every body from the world, the old hero body included, because world.getBodies fills
	 * the array with all of them; the tracking list is emptied after. Then the old map and
	 * renderer are disposed, and a new TiledMapBuilder loads game.playerModel.mapPath before the
	 * other create methods read it.
	 */
	private void createPlayerBody() {
		world.getBodies(bodies);
		for (Body body : bodies) {
			world.destroyBody(body);
		}
		bodies.clear();
		// The map and renderer of the map left behind are released first.
		if (this.mapLoader != null) {
			this.mapLoader.map.dispose();
			this.mapLoader.renderer.dispose();
		}
		this.mapLoader = new TiledMapBuilder(game.playerModel.mapPath, world, game);
		mapRenderer = mapLoader.renderer;
		map = mapLoader.map;
		// The hero is a dynamic circle of radius hitRange at his current world position, with
		// collision category 1 and user data "player". The shape is disposed once the fixture
		// exists, because Box2D copies it into the fixture.
		BodyDef def = new BodyDef();
		def.type = BodyDef.BodyType.DynamicBody;
		def.position.set(new Vector2(game.playerModel.position.x, game.playerModel.position.y));
		game.playerModel.body = world.createBody(def);
		Shape shape = new CircleShape();
		shape.setRadius(game.playerModel.hitRange);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 1f;
		fixtureDef.friction = 0.1f;
		fixtureDef.restitution = 0.4f;
		fixtureDef.filter.categoryBits = 1;
		Fixture fixture = game.playerModel.body.createFixture(fixtureDef);
		fixture.setUserData("player");
		shape.dispose();
	}

	/**
	 * Each object on the "keys" layer must carry keymsg, requireType, requireValue and requireId,
	 * or toString on the missing value throws. A requirement that RequirementChecker.tryComplete
	 * reports as met gets no body, so that way stays open.
	 */
	private void createKeyTriggers() {
		if (map.getLayers().get("keys") == null)
			return;
		for (MapObject object : map.getLayers().get("keys").getObjects()) {
			KeyItem key = new KeyItem(object.getProperties().get("keymsg").toString());
			// requireType is matched by substring in this order, with questProgress as the
			// fallback: "inventoryKeep" gives inventoryKeep, and any unknown text gives
			// questProgress.
			Requirement.RequireType rType = Requirement.RequireType.questProgress;
			if (object.getProperties().get("requireType").toString().contains("inventoryRemove")) {
				rType = Requirement.RequireType.inventoryRemove;
			} else if (object.getProperties().get("requireType").toString().contains("inventoryKeep")) {
				rType = Requirement.RequireType.inventoryKeep;
			} else if (object.getProperties().get("requireType").toString().contains("killedMonster")) {
				rType = Requirement.RequireType.killedMonster;
			} else if (object.getProperties().get("requireType").toString().contains("skillLevel")) {
				rType = Requirement.RequireType.skillLevel;
			} else if (object.getProperties().get("requireType").toString().contains("wear")) {
				rType = Requirement.RequireType.wear;
			}
			int requireValue = Integer.parseInt(object.getProperties().get("requireValue").toString());
			String requireId = object.getProperties().get("requireId").toString();
			Requirement requirement = new Requirement(rType, requireId, requireValue);
			if (RequirementChecker.tryComplete(game.gameState, requirement)) {
				continue;
			}
			// Only polylines become barriers. The KeyItem user data is how resume later finds and
			// removes them.
			if (object instanceof PolylineMapObject) {
				Shape shape = createChainShape((PolylineMapObject) object);

				BodyDef def = new BodyDef();
				def.type = BodyDef.BodyType.StaticBody;
				Body body = world.createBody(def);
				Fixture fr = body.createFixture(shape, 1);
				fr.setUserData(key);
				bodies.add(body);
				shape.dispose();
			}
		}
	}

	/**
	 * Polygons and polylines of the "collisionObjects" layer become plain static walls with no
	 * user data; other object kinds are skipped.
	 */
	private void createCollisionBodies() {
		if (map.getLayers().get("collisionObjects") == null) {
			return;
		}
		for (MapObject object : map.getLayers().get("collisionObjects").getObjects()) {
			Shape shape;
			if (object instanceof PolygonMapObject) {
				shape = createPolygonShape((PolygonMapObject) object);
			} else if (object instanceof PolylineMapObject) {
				shape = createChainShape((PolylineMapObject) object);
			} else {
				continue;

			}
			BodyDef def = new BodyDef();
			def.type = BodyDef.BodyType.StaticBody;
			Body body = world.createBody(def);
			body.createFixture(shape, 1);
			bodies.add(body);
			shape.dispose();
		}
	}

	/**
	 * Every portal object needs tox, toy and mapto. A requireType property also makes the portal
	 * locked, and then keymsg, requireId and requireValue are needed too. Every object becomes a
	 * Portal in the list, but only polylines get a body carrying the Portal as user data.
	 */
	private void createPortals() {
		if (map.getLayers().get("portals") == null)
			return;
		for (MapObject object : map.getLayers().get("portals").getObjects()) {
			int toX = Integer.parseInt(object.getProperties().get("tox").toString());
			int toY = Integer.parseInt(object.getProperties().get("toy").toString());
			Vector2 to = new Vector2(toX, toY);
			Portal portal = new Portal(to, object.getProperties().get("mapto").toString());
			if (object.getProperties().get("requireType") != null) {
				portal.lockedMessage = object.getProperties().get("keymsg").toString();
				portal.requireId = object.getProperties().get("requireId").toString();
				portal.requireType = object.getProperties().get("requireType").toString();
				portal.requireValue = Integer.parseInt(object.getProperties().get("requireValue").toString());
				portal.gameState = game.gameState;
			}
			portals.add(portal);
			if (object instanceof PolylineMapObject) {
				Shape shape = createChainShape((PolylineMapObject) object);
				BodyDef def = new BodyDef();
				def.type = BodyDef.BodyType.StaticBody;
				Body body = world.createBody(def);
				Fixture fr = body.createFixture(shape, 1);
				fr.setUserData(portal);
				bodies.add(body);
				shape.dispose();
			}
		}
	}

	/**
	 * Adds this screen to the four listener lists; unregisterListeners removes it from the same
	 * lists in reverse order. show and resume register, and pause and dispose unregister.
	 */
	private void registerListeners() {
		game.services.turnController.actions.add(this);
		game.services.battleController.turnListeners.add(this);
		game.services.battleController.combatListeners.add(this);
		game.services.renderHandler.listeners.add(this);
	}

	private void unregisterListeners() {
		game.services.renderHandler.listeners.remove(this);
		game.services.battleController.combatListeners.remove(this);
		game.services.battleController.turnListeners.remove(this);
		game.services.turnController.actions.remove(this);
	}

	/**
	 * Snapshots are taken only when a target is selected, so without one onHeroHpChanged stays
	 * silent for this combat.
	 */
	@Override
	public void onCombatStarted() {
		clearMessage();
		if (game.gameState.scene.player.pointSeed <= 0) {
			showMessage("元气不足,请补充!!");
		}
		if (game.scene.status.selected != null) {
			heroHpSnapshot = game.scene.player.getHp();
			monsterHpSnapshot = game.scene.status.selected.getHp();
		}
	}

	/**
	 * render calls this every frame; it acts only while the screen is touched. Input y grows
	 * downward, so touchPos flips it to measure the direction from the screen centre.
	 */
	public void handleTouch(float delta) {
		if (hud == null)
			return;
		if (Gdx.input.isTouched()) {
			float tx, ty;
			tx = Gdx.input.getX();
			ty = Gdx.input.getY();
			touchPos.x = tx;
			touchPos.y = Gdx.graphics.getHeight() - ty;
			screenCenter.x = Gdx.graphics.getWidth() / 2;
			screenCenter.y = Gdx.graphics.getHeight() / 2;
			// Taps in the HUD zones are left to the HUD: the bottom-right corner while the panel
			// is hidden, the right strip below the top fifth while it is shown, and the
			// bottom-left corner at all times. On a 1000 by 800 screen with the panel hidden, a
			// tap at (900, 700) is ignored, since 900 > 800 and 700 > 600.
			if (tx > Gdx.graphics.getWidth() * 4 / 5 && ty > Gdx.graphics.getHeight() * 3 / 4 && !hud.panelVisible) {
				return;
			}
			if (tx > Gdx.graphics.getWidth() * 4 / 5 && ty > Gdx.graphics.getHeight() / 5 && hud.panelVisible) {
				return;
			}
			if (tx < Gdx.graphics.getWidth() / 5 && ty > Gdx.graphics.getHeight() * 7 / 8) {
				return;
			}
			game.playerModel.facing = IsoMath.directionIndex(screenCenter, touchPos);
			// The tap's offset from the screen centre is the raw velocity. vx and vy are that
			// offset times speed divided by IsoMath.length of the offset.
			game.playerModel.velocity.x = (tx - Gdx.graphics.getWidth() / 2);
			game.playerModel.velocity.y = (-ty + Gdx.graphics.getHeight() / 2);
			float dist = IsoMath.length(game.playerModel.velocity.x, game.playerModel.velocity.y);
			float vx = game.playerModel.velocity.x * game.playerModel.speed / dist;
			float vy = game.playerModel.velocity.y * game.playerModel.speed / dist;
			if (game.scene.status.active) {
				// In combat a touch never moves the hero. The first accepted tap arms
				// fleePending. Each later accepted tap rolls nextInt(10) and flees on 3 to 9,
				// a 7 in 10 chance, staying armed after a miss.
				if (canTapNow()) {
					if (fleePending) {
						Random rand = new Random();
						int v = rand.nextInt(10);
						if (v > 2) {
							game.services.battleController.stopBattle(true);
							fleePending = false;
						}
					} else {
						fleePending = true;
					}
				}
				return;
			}
			fleePending = false;
			// The per-frame step is 1.5 percent of the velocity, clamped to ±5.2 on each axis: vx
			// 200 gives 3.0, while vx 400 would give 6.0 and is cut to 5.2.
			game.playerModel.moveStep.x = vx * 0.015f;
			game.playerModel.moveStep.y = vy * 0.015f;
			if (game.playerModel.moveStep.x > 5.2) {
				game.playerModel.moveStep.x = 5.2f;
			}
			if (game.playerModel.moveStep.y > 5.2) {
				game.playerModel.moveStep.y = 5.2f;
			}
			if (game.playerModel.moveStep.x < -5.2) {
				game.playerModel.moveStep.x = -5.2f;
			}
			if (game.playerModel.moveStep.y < -5.2) {
				game.playerModel.moveStep.y = -5.2f;
			}
			// The tap's world point becomes the hero's target, and the body starts moving at the
			// scaled velocity.
			Vector3 pos = new Vector3(tx, ty, 0);
			camera.unproject(pos);
			game.playerModel.target.x = pos.x;
			game.playerModel.target.y = pos.y;
			game.playerModel.minDistX = 2000;
			game.playerModel.minDistY = 2000;
			game.playerModel.state = HeroState.Running;
			game.playerModel.body.setLinearVelocity(vx, vy);
			PlayerState playerState = game.scene.player;
			// Tile from world position, cut to an int once. With position (640, 320) and map height
			// 50, tile.x = 10 - 10 = 0 and tile.y = 50 - 10 - 10 = 30.
			playerState.position.x = (int) (game.playerModel.position.x / 64 - game.playerModel.position.y / 32);
			playerState.position.y = (int) (game.currentMap.size.height
				- game.playerModel.position.y / 32
				- game.playerModel.position.x / 64);
			// effects keeps the hero's world position in whole pixels; show and onLevelChanged put
			// the hero back there.
			playerState.effects.x = (int) game.playerModel.position.x;
			playerState.effects.y = (int) game.playerModel.position.y;
			// A fresh tap on a living unit starts its encounter, and a fresh tap on a rest
			// encounter dispatches it. Tapping a dead unit or any other tile leaves the hero
			// running. If the handler leaves the hero Running, he is stopped on the spot; if it
			// changed his state, that state stands.
			if (Gdx.input.justTouched()) {
				Vector3 mpos = new Vector3(tx, ty, 0);
				camera.unproject(mpos);
				touchTile.x = (int) (mpos.x / 64 - mpos.y / 32);
				touchTile.y = (int) (game.currentMap.size.height
					- mpos.y / 32
					- mpos.x / 64);
				// The tapped tile uses the same mapping as the hero's tile above.
				BattleUnit unit = game.scene.map.unitAt(touchTile);
				if (unit != null) {
					if (unit.isDead())
						return;
					game.services.turnController.handleEncounter(unit, touchTile);
					if (game.playerModel.state != HeroState.Running)
						return;
				} else {
					Encounter encounter = game.gameState.scene.map.encounterAt(touchTile);
					if (encounter != null && encounter.type == Encounter.EncounterType.rest) {
						game.services.turnController.dispatchEvent(encounter);
						if (game.playerModel.state != HeroState.Running)
							return;
					} else
						return;
				}
				game.playerModel.state = HeroState.Idle;
				game.playerModel.body.setLinearVelocity(0, 0);
				game.playerModel.moveStep.x = 0;
				game.playerModel.moveStep.y = 0;
			}
		}
	}

	/**
	 * Puts the hero back at his stored effects position and stops him. It points mapPath at the
	 * scene's map as "maps/<id>.tmx" so the next render rebuilds it. setTransform moves the body
	 * at once instead of letting physics carry it.
	 */
	@Override
	public void onLevelChanged(int lv) {
		SoundManager.play("death", 1.0f, false);
		showMessage(game.getContext().getString(R.string.combat_hero_dies, lv) + "损耗元气：100");
		game.playerModel.position.x = game.scene.player.effects.x;
		game.playerModel.position.y = game.scene.player.effects.y;
		game.playerModel.body.setTransform(game.playerModel.position.x, game.playerModel.position.y, game.playerModel.body.getAngle());
		game.playerModel.state = HeroState.Idle;
		game.playerModel.body.setLinearVelocity(0, 0);
		game.playerModel.moveStep.x = 0;
		game.playerModel.moveStep.y = 0;
		game.currentMap = game.scene.map;
		String npath = "maps/" + game.currentMap.id + ".tmx";
		game.playerModel.mapPath = npath;
		ShusanApplication.mapChanged = true;
	}

	/**
	 * Prints each round's loss for the hero and the monster, then moves both snapshots on. From
	 * 500 to 430 it prints 70, and the next round counts from 430. Once either snapshot reaches 0
	 * the messages stop until onCombatStarted sets them again.
	 */
	@Override
	public void onHeroHpChanged(BattleUnit monster) {
		if (heroHpSnapshot != 0 && monsterHpSnapshot != 0 && monster != null) {
			int heroHpDiff = heroHpSnapshot - game.scene.player.getHp();
			int monsterHpDiff = monsterHpSnapshot - monster.getHp();
			heroHpSnapshot = game.scene.player.getHp();
			monsterHpSnapshot = monster.getHp();
			showMessage("你本轮减少血量：" + heroHpDiff + "对方减少：" + monsterHpDiff);
		}
	}

	/**
	 * highlighted selects the xcombat form of the miss text. Each of the eight skill slots that is
	 * set adds one line, slot 1 first.
	 */
	@Override
	public void onHeroAttackResult(BattleUnit unit, AttackResult r) {
		if (r.highlighted) {
			showMessage(game.getContext().getString(R.string.xcombat_result_heromiss));
		} else {
			showMessage(game.getContext().getString(R.string.combat_result_heromiss));
		}
		if (r.skill1 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill1));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue1));
		}
		if (r.skill2 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill2));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue2));
		}
		if (r.skill3 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill3));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue3));
		}
		if (r.skill4 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill4));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue4));
		}
		if (r.skill5 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill5));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue5));
		}
		if (r.skill6 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill6));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue6));
		}
		if (r.skill7 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill7));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue7));
		}
		if (r.skill8 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill8));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue8));
		}
	}

	@Override
	public void onNamed(BattleUnit unit, String message) {
		game.showEvent(unit, message);
	}

	/**
	 * The pickup text comes from LauncherHelper and is shown through the game, not the scene log.
	 */
	@Override
	public void onAdded(LootBag slot) {
		String message = LauncherHelper.pickupText(game.getContext(), slot);
		game.showMessage(message);
	}

	@Override
	public void onShown(Encounter ev) {
		// A sign: its text in a dialog. The hero's tile is recorded and he may walk on, as GameHud
		// stopped its tile checks when the sign fired.
		game.showEncounterDialog(ev);
		game.scene.player.position.x = (int) (game.playerModel.position.x / 64 - game.playerModel.position.y / 32);
		game.scene.player.position.y = (int) (game.currentMap.size.height - game.playerModel.position.y / 32 - game.playerModel.position.x / 64);
		game.playerModel.moving = false;
	}

	@Override
	public void onEnter(GameMap map, BattleUnit u) {

	}

	@Override
	public void onUse(GameMap map, BattleUnit unit, TileRect area) {

	}

	/**
	 * Sets currentMap and logs an entry line for known ids. It then switches music and ambience,
	 * stops the hero, and records his tile and pixel position on the new map.
	 */
	@Override
	public void onPlace(GameMap map, Point position) {
		game.currentMap = map;
		if (game.currentMap.id.equals("home")) {
			showMessage("进入太平山庄");
		} else if (game.currentMap.id.equals("hfarm")) {
			showMessage("进入星月岭");
		} else if (game.currentMap.id.equals("sridge")) {
			showMessage("进入断魂野");
		} else if (game.currentMap.id.equals("dsewers")) {
			showMessage("进入古魔禁地");
		} else if (game.currentMap.id.equals("hspase")) {
			showMessage("进入荒古传送台");
		} else if (game.currentMap.id.equals("fnasu")) {
			showMessage("进入九魔神殿");
		} else if (game.currentMap.id.equals("wtower1")) {
			showMessage("进入主神墓地一层");
		} else if (game.currentMap.id.equals("wtower2")) {
			showMessage("进入主神墓地二层");
		} else if (game.currentMap.id.equals("wtower3")) {
			showMessage("进入主神墓地三层");
		} else if (game.currentMap.id.equals("mcaverns")) {
			showMessage("天魔洞");
		} else if (game.currentMap.id.equals("nuground")) {
			showMessage("进入祭魂府");
		} else if (game.currentMap.id.equals("nhighlands")) {
			showMessage("进入迷魂山庄");
		} else if (game.currentMap.id.equals("nmines")) {
			showMessage("进入妖皇谷");
		} else if (game.currentMap.id.equals("stmaria1")) {
			showMessage("进入罪罚宫一层");
		} else if (game.currentMap.id.equals("stmaria2")) {
			showMessage("进入罪罚宫二层");
		} else if (game.currentMap.id.equals("stmaria3")) {
			showMessage("进入罪罚宫三层");
		} else if (game.currentMap.id.equals("lochport")) {
			showMessage("进入黄昏平原");
		} else if (game.currentMap.id.equals("lochportcem")) {
			showMessage("进入圣人墓地");
		} else if (game.currentMap.id.equals("merswamp")) {
			showMessage("进入放逐之地");
		} else if (game.currentMap.id.equals("gocamp")) {
			showMessage("进入混乱河谷");
		} else if (game.currentMap.id.equals("gocave")) {
			showMessage("进入幽冥谷");
		} else if (game.currentMap.id.equals("stonewood")) {
			showMessage("进入昆无界");
		} else if (game.currentMap.id.equals("safield")) {
			showMessage("进入天星岭");
		} else if (game.currentMap.id.equals("permines")) {
			showMessage("进入神魔井");
		} else if (game.currentMap.id.equals("bookdead")) {
			showMessage("进入虚无法殿");
		} else if (game.currentMap.id.equals("underworldhold1")) {
			showMessage("进入封神陵一层");
		} else if (game.currentMap.id.equals("underworldhold2")) {
			showMessage("进入封神陵二层");
		} else if (game.currentMap.id.equals("underworld")) {
			showMessage("进入暴乱地海");
		} else if (game.currentMap.id.equals("underworldcat")) {
			showMessage("进入恶灵峡谷");
		} else if (game.currentMap.id.equals("underworldmines")) {
			showMessage("进入封神幽径");
		} else if (game.currentMap.id.equals("oasis")) {
			showMessage("进入天崖海角");
		} else if (game.currentMap.id.equals("thepit")) {
			showMessage("进入虚妄峡谷");
		} else if (game.currentMap.id.equals("hallsinfinity")) {
			showMessage("进入隐王神殿");
		} else if (game.currentMap.id.equals("temmez1")) {
			showMessage("进入封魔古迹一层");
		} else if (game.currentMap.id.equals("temmez2")) {
			showMessage("进入封魔古迹二层");
		} else if (game.currentMap.id.equals("temmez3")) {
			showMessage("进入大光明境");
		} else if (game.currentMap.id.equals("annest")) {
			showMessage("进入白骨道");
		} else if (game.currentMap.id.equals("tbreach")) {
			showMessage("进入盘龙峡谷");
		} else if (game.currentMap.id.equals("stpass")) {
			showMessage("进入无极界");
		} else if (game.currentMap.id.equals("abmines")) {
			showMessage("进入玄灵峡谷");
		} else if (game.currentMap.id.equals("struins")) {
			showMessage("进入古剑洞天");
		} else if (game.currentMap.id.equals("glagoon")) {
			showMessage("进入天芒域");
		} else if (game.currentMap.id.equals("bmines")) {
			showMessage("进入死亡峡谷");
		} else if (game.currentMap.id.equals("lkuuma")) {
			showMessage("进入苍玄界");
		} else if (game.currentMap.id.equals("famir")) {
			showMessage("进入困龙禁地");
		} else if (game.currentMap.id.equals("arrival")) {
			showMessage("进入天罗谷");
		} else if (game.currentMap.id.equals("rtrail")) {
			showMessage("进入羊肠古道");
		} else if (game.currentMap.id.equals("perharbor")) {
			showMessage("进入伴月山庄");
		} else if (game.currentMap.id.equals("familycry")) {
			showMessage("进入斩魔殿");
		} else if (game.currentMap.id.equals("pulie01")) {
			showMessage("进入异界人级争霸场");
		} else if (game.currentMap.id.equals("pulie02")) {
			showMessage("进入异界地级争霸场");
		} else if (game.currentMap.id.equals("pulie03")) {
			showMessage("进入异界天级争霸场");
		}
		// 根据地图切换背景音乐和环境音
		if (game.playerModel.bgmBase1 != null && game.playerModel.bgmBase2 != null && game.playerModel.bgmBase3 != null) {
			// Runs only when all three music tracks exist. Branches are tested in order with
			// contains, so an id that contains another takes the first match: "lochportcem"
			// contains "lochport" and takes this first branch. Each branch leaves one set of
			// tracks playing and stops the rest; this one plays bgmBase2 alone.
			if (game.currentMap.id.contains("dsewers")
				|| game.currentMap.id.contains("nhighlands")
				|| game.currentMap.id.contains("lochport")
				|| game.currentMap.id.contains("hspase")
				|| game.currentMap.id.contains("bookdead")) {
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (!game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.play();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("sridge")
				|| game.currentMap.id.contains("rtrail")
				|| game.currentMap.id.contains("safield")
				|| game.currentMap.id.contains("lochportcem")
				|| game.currentMap.id.contains("arrival")) {
				// This branch plays bgmBase3 alone.
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (!game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.play();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("famir")
				|| game.currentMap.id.contains("wtower1")
				|| game.currentMap.id.contains("wtower2")
				|| game.currentMap.id.contains("wtower3")) {
				// This branch plays bgmBase2 and bgmBase3 together.
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (!game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.play();
				}
				if (!game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.play();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("glagoon")
				|| game.currentMap.id.contains("temmez3")
				|| game.currentMap.id.contains("stonewood")
				|| game.currentMap.id.contains("stpass")) {
				// This branch plays bgmBase1 with windSound.
				if (!game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.play();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (!game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.play();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("oasis")
				|| game.currentMap.id.contains("gocamp")
				|| game.currentMap.id.contains("tbreach")) {
				// This branch plays waterSound alone.
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (!game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.play();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("fnasu")
				|| game.currentMap.id.contains("hallsinfinity")
				|| game.currentMap.id.contains("familycry")) {
				// This branch plays bgmBase1 with ghostCall01.
				if (!game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.play();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (!game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.play();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("underworld")
				|| game.currentMap.id.contains("gocamp")
				|| game.currentMap.id.contains("mcaverns")) {
				// This branch plays waterSound with ghostCall02. underworldcat, underworldhold1,
				// underworldhold2 and underworldmines also land here, as each contains
				// "underworld".
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (!game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.play();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (!game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.play();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("nmines")
				|| game.currentMap.id.contains("permines")
				|| game.currentMap.id.contains("underworldcat")
				|| game.currentMap.id.contains("abmines")) {
				// This branch plays waterSound with ghostCall03.
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (!game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.play();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (!game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.play();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("nuground")
				|| game.currentMap.id.contains("temmez1")
				|| game.currentMap.id.contains("temmez2")) {
				// This branch plays bgmBase1 with ghostCall04.
				if (!game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.play();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (!game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.play();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("gocave")
				|| game.currentMap.id.contains("thepit")
				|| game.currentMap.id.contains("bmines")) {
				// This branch plays waterSound with ghostCall05.
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (!game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.play();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (!game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.play();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			} else if (game.currentMap.id.contains("annest")
				|| game.currentMap.id.contains("stmaria1")
				|| game.currentMap.id.contains("stmaria2")
				|| game.currentMap.id.contains("stmaria3")) {
				// This branch plays ghostCall06 alone.
				if (game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.stop();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (!game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.play();
				}
			} else {
				// Any other id plays bgmBase1 alone.
				if (game.playerModel.bgmBase2.isPlaying()) {
					game.playerModel.bgmBase2.stop();
				}
				if (game.playerModel.bgmBase3.isPlaying()) {
					game.playerModel.bgmBase3.stop();
				}
				if (!game.playerModel.bgmBase1.isPlaying()) {
					game.playerModel.bgmBase1.play();
				}
				if (game.playerModel.windSound.isPlaying()) {
					game.playerModel.windSound.stop();
				}
				if (game.playerModel.waterSound.isPlaying()) {
					game.playerModel.waterSound.stop();
				}
				if (game.playerModel.ghostCall01.isPlaying()) {
					game.playerModel.ghostCall01.stop();
				}
				if (game.playerModel.ghostCall02.isPlaying()) {
					game.playerModel.ghostCall02.stop();
				}
				if (game.playerModel.ghostCall03.isPlaying()) {
					game.playerModel.ghostCall03.stop();
				}
				if (game.playerModel.ghostCall04.isPlaying()) {
					game.playerModel.ghostCall04.stop();
				}
				if (game.playerModel.ghostCall05.isPlaying()) {
					game.playerModel.ghostCall05.stop();
				}
				if (game.playerModel.ghostCall06.isPlaying()) {
					game.playerModel.ghostCall06.stop();
				}
			}
		}
		// The hero stops and his tile is recomputed for the new map's height. effects saves the
		// pixel position that show and onLevelChanged restore.
		game.playerModel.moving = false;
		// Same tile mapping as in handleTouch.
		game.scene.player.position.x = (int) (game.playerModel.position.x / 64 - game.playerModel.position.y / 32);
		game.scene.player.position.y = (int) (game.currentMap.size.height
			- game.playerModel.position.y / 32
			- game.playerModel.position.x / 64);
		game.scene.player.effects.x = (int) game.playerModel.position.x;
		game.scene.player.effects.y = (int) game.playerModel.position.y;
		game.playerModel.body.setLinearVelocity(0, 0);
		game.playerModel.moveStep.x = 0;
		game.playerModel.moveStep.y = 0;
		game.playerModel.state = HeroState.Idle;
	}

	@Override
	public void onSwap(Point srcPos, Point dstPos) {

	}

	@Override
	public void onAddAll(Collection<LootBag> consumed, int originalCount) {
		// Merges the consumed bags into one for a single summary line; a treasure result also
		// plays the "facai" sound.
		LootBag slot = LootBag.merge(consumed);
		String message = LauncherHelper.pickupAllText(game.getContext(), slot, originalCount);
		game.showMessage(message);
		if (slot.isTreasure()) {
			SoundManager.play("facai", 1.0f, false);
		}
	}

	@Override
	public void onPlayerTurnStarted() {

	}

	@Override
	public void onHeroTurnEnd(BattleUnit unit) {

	}

	/**
	 * Skill slots 1 to 6 use herohitjineng, and slots 7 and 8 use herohitjineng01. Then one hit
	 * line follows, chosen by critical and highlighted, and a kill line when the unit died.
	 */
	@Override
	public void onHeroAttackHit(BattleUnit unit, AttackResult r) {
		String name = unit.getName();
		if (r.skill1 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill1));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue1));
		}
		if (r.skill2 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill2));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue2));
		}
		if (r.skill3 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill3));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue3));
		}
		if (r.skill4 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill4));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue4));
		}
		if (r.skill5 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill5));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue5));
		}
		if (r.skill6 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill6));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue6));
		}
		if (r.skill7 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill7));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue7));
		}
		if (r.skill8 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill8));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue8));
		}
		if (r.critical) {
			if (r.highlighted) {
				showMessage(game.getContext().getString(R.string.xcombat_result_herohitcritical, name, r.damage));
			} else {
				showMessage(game.getContext().getString(R.string.combat_result_herohitcritical, name, r.damage));
			}
		} else {
			if (r.highlighted) {
				showMessage(game.getContext().getString(R.string.xcombat_result_herohit, name, r.damage));
			} else {
				showMessage(game.getContext().getString(R.string.combat_result_herohit, name, r.damage));
			}
		}
		if (r.killed) {
			showMessage(game.getContext().getString(R.string.combat_result_herokillsmonster, name, r.damage));
		}
	}

	/**
	 * Removal opens the bag dialog for the slot instead of logging.
	 */
	@Override
	public void onRemoved(LootBag slot) {
		game.showBagDialog(slot);
	}

	@Override
	public void onHidden(Encounter ev) {

	}

	@Override
	public void onUnitEntered(GameMap map, BattleUnit u, TileRect area) {

	}

	@Override
	public void onApply(GameMap map, Point position) {

	}

	@Override
	public void onRemoveAll(Collection<LootBag> removed, int originalCount) {
		LootBag slot = LootBag.merge(removed);
		game.showBagDialog(slot);
	}

	/**
	 * Zeroing the snapshots keeps onHeroHpChanged silent until the next combat start takes new
	 * ones.
	 */
	@Override
	public void onCombatEnded() {
		clearMessage();
		heroHpSnapshot = 0;
		monsterHpSnapshot = 0;
	}

	/**
	 * Finishes the running fighter and sets unitTurnStarted. For Kind.mtiaozhan it also moves to
	 * the next save slot and refreshes the turn controller.
	 */
	@Override
	public void onBattleWon(BattleUnit unit) {
		if (game.services.battleController.isRunning()) {
			game.services.battleController.finishCurrentFighter(true);
		}
		// Only Kind.mtiaozhan wins advance the save slot and refresh the map; both paths set
		// unitTurnStarted.
		if (unit.getKind() == Kind.mtiaozhan) {
			ShusanApplication.getInstance().unitTurnStarted = true;
			ShusanApplication.setSaveSlot(ShusanApplication.getSaveSlot() + 1);
			game.services.turnController.refreshLite();
		} else {
			ShusanApplication.getInstance().unitTurnStarted = true;
		}
		// The app exits unless money followed by "mo" equals moneyKey and money also equals
		// getLastScore. Money 250 with key "250mo" and last score 250 goes on; key "240mo" exits.
		if ((game.gameState.scene.player.money + "mo").equals(game.gameState.scene.player.moneyKey)) {
			if (game.gameState.scene.player.money != ShusanApplication.getLastScore()) {
				ShusanApplication.getInstance().exitApp();
			}
		} else {
			ShusanApplication.getInstance().exitApp();
		}
		// The autosave to slot 0 also needs app focus and no active combat.
		if (canAutoSave() && ShusanApplication.getInstance().hasFocus && !game.gameState.scene.status.active) {
			saveToSlot(0);
		}
	}

	/**
	 * Dodge lines name the partner from the scene, and skill lines follow in slot order with
	 * herohitjineng01.
	 */
	@Override
	public void onHeroDodged(BattleUnit monster, AttackResult r) {
		if (r.highlighted) {
			showMessage(game.getContext().getString(R.string.xcombat_result_mheromiss, game.gameState.scene.partner.getName()));
		} else {
			showMessage(game.getContext().getString(R.string.combat_result_mheromiss, game.gameState.scene.partner.getName()));
		}
		if (r.skill1 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill1));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue1));
		}
		if (r.skill2 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill2));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue2));
		}
		if (r.skill3 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill3));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue3));
		}
		if (r.skill4 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill4));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue4));
		}
		if (r.skill5 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill5));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue5));
		}
		if (r.skill6 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill6));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue6));
		}
		if (r.skill7 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill7));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue7));
		}
		if (r.skill8 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill8));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue8));
		}
	}

	/**
	 * Shows the same encounter dialog as onShown, but leaves the hero's tile and movement as they
	 * are.
	 */
	@Override
	public void onFocused(Encounter ev) {
		game.showEncounterDialog(ev);
	}

	@Override
	public void onRemove(GameMap map, Point cell) {

	}

	@Override
	public void onMonsterTurnStarted() {

	}

	@Override
	public void onMonsterMoved(BattleUnit unit) {
		if (unit != null) {
			String name = unit.getName();
			showMessage(game.getContext().getString(R.string.combat_result_monstermoved, name));
		}
	}

	@Override
	public void onMonsterMissed(BattleUnit unit, AttackResult r) {
		// A null unit logs nothing. Otherwise a miss line is logged, then skill lines with
		// herohitjineng.
		if (unit == null) return;
		if (r.highlighted) {
			showMessage(game.getContext().getString(R.string.xcombat_result_monstermiss, unit.getName()));
		} else {
			showMessage(game.getContext().getString(R.string.combat_result_monstermiss, unit.getName()));
		}
		if (r.skill1 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill1));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue1));
		}
		if (r.skill2 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill2));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue2));
		}
		if (r.skill3 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill3));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue3));
		}
		if (r.skill4 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill4));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue4));
		}
		if (r.skill5 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill5));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue5));
		}
		if (r.skill6 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill6));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue6));
		}
		if (r.skill7 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill7));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue7));
		}
		if (r.skill8 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill8));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue8));
		}
	}

	@Override
	public void onRelease(GameMap map, Point cell) {

	}

	@Override
	public void dispose() {
		// The screen's own batch, textures, monster labels, map, HUD and physics world.
		batch.dispose();
		Texture[] textures = {monsterTexture, portraitTexture, boxTexture, boxTextureAlt, boxTextureBig,
			statusIcon0, statusIcon1, statusIcon2, statusIcon3, statusIcon4, statusIcon5};
		for (Texture texture : textures) texture.dispose();
		for (IconEntry label : labels) label.texture.dispose();
		// dispose expects show to have run, since mapLoader, hud and world are all made there.
		mapLoader.map.dispose();
		mapLoader.renderer.dispose();
		hud.dispose();
		world.dispose();
		if (playerShape != null) {
			playerShape.dispose();
		}
		unregisterListeners();
	}

	@Override
	public void onFleeSucceeded() {

	}

	@Override
	public void onUnitFocused(BattleUnit unit) {

	}

	@Override
	public void onMonsterAttacked(BattleUnit unit, AttackResult r) {
		// Compares the wall clock with elapsed real time. The two advance together, so their
		// difference stays fixed unless one runs unevenly or is reset. The first call stores the
		// difference; a later shift beyond ±1000 ms rebases it and counts once. With 5000 stored
		// and 6500 now, dxx is −1500 and the count rises.
		long currentTime = SystemClock.elapsedRealtime();
		long currentTimeMillis = System.currentTimeMillis();
		if (timeOffset == 0) {
			timeOffset = currentTimeMillis - currentTime;
		} else {
			// Once more than 10 shifts are counted, each call warns, calls setHealthToMin on the
			// player, rests, and returns before the hit is logged. The count is not reset here.
			if (speedAnomalyCount > 10) {
				ShusanApplication.setLastActiveTime(System.currentTimeMillis());
				showMessage("检测到游戏速度异常，请勿用加速器");
				game.services.battleManager.setHealthToMin(game.gameState.scene.player);
				game.services.turnController.rest();
				return;
			}
			long newTimeOffset = currentTimeMillis - currentTime;
			long dxx = timeOffset - newTimeOffset;
			if (dxx > 1000 || dxx < -1000) {
				timeOffset = newTimeOffset;
				speedAnomalyCount++;
			}
		}
		// A null unit logs nothing. Otherwise a hit line chosen by critical and highlighted is
		// logged, then skill lines with herohitjineng01.
		if (unit == null) return;
		String name = unit.getName();
		if (r.critical) {
			if (r.highlighted) {
				showMessage(game.getContext().getString(R.string.xcombat_result_monsterhitcritical, name, r.damage));
			} else {
				showMessage(game.getContext().getString(R.string.combat_result_monsterhitcritical, name, r.damage));
			}
		} else {
			if (r.highlighted) {
				showMessage(game.getContext().getString(R.string.xcombat_result_monsterhit, name, r.damage));
			} else {
				showMessage(game.getContext().getString(R.string.combat_result_monsterhit, name, r.damage));
			}
		}
		if (r.skill1 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill1));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue1));
		}
		if (r.skill2 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill2));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue2));
		}
		if (r.skill3 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill3));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue3));
		}
		if (r.skill4 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill4));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue4));
		}
		if (r.skill5 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill5));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue5));
		}
		if (r.skill6 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill6));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue6));
		}
		if (r.skill7 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill7));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue7));
		}
		if (r.skill8 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill8));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng01, skillName, r.skillValue8));
		}
	}

	@Override
	public void onFleeFailed() {

	}

	@Override
	public void onSelected(BattleUnit unit) {

	}

	@Override
	public void onClear() {

	}

	@Override
	public void onMonsterHitHero(BattleUnit unit, AttackResult r) {
		// The partner is named as the one hit and the unit as the attacker. The kill line uses the
		// same resource as onHeroAttackHit.
		String name = unit.getName();
		if (r.critical) {
			if (r.highlighted) {
				showMessage(game.getContext().getString(R.string.xcombat_result_mherohitcritical, game.gameState.scene.partner.getName(), name, r.damage));
			} else {
				showMessage(game.getContext().getString(R.string.combat_result_mherohitcritical, game.gameState.scene.partner.getName(), name, r.damage));
			}
		} else {
			if (r.highlighted) {
				showMessage(game.getContext().getString(R.string.xcombat_result_mherohit, game.gameState.scene.partner.getName(), name, r.damage));
			} else {
				showMessage(game.getContext().getString(R.string.combat_result_mherohit, game.gameState.scene.partner.getName(), name, r.damage));
			}
		}
		if (r.skill1 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill1));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue1));
		}
		if (r.skill2 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill2));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue2));
		}
		if (r.skill3 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill3));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue3));
		}
		if (r.skill4 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill4));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue4));
		}
		if (r.skill5 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill5));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue5));
		}
		if (r.skill6 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill6));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue6));
		}
		if (r.skill7 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill7));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue7));
		}
		if (r.skill8 != null) {
			String skillName = game.getContext().getString(SkillInfoActivity.getSkillTitleResId(r.skill8));
			showMessage(game.getContext().getString(R.string.combat_result_herohitjineng, skillName, r.skillValue8));
		}
		if (r.killed) {
			showMessage(game.getContext().getString(R.string.combat_result_herokillsmonster, name, r.damage));
		}
	}

	@Override
	public void onTurnEnded() {

	}

	@Override
	public void onRoundEnded() {

	}

	@Override
	public void hide() {

	}

	/**
	 * Rebuilds labels for the current map after disposing the old textures, with portraits at 32
	 * px per size unit. A type can appear more than once, and drawEntities takes the first match.
	 */
	public void loadLabels() {
		if (game.currentMap == null) return;
		if (labels != null) {
			for (IconEntry label : labels) label.texture.dispose();
			labels.clear();
		}
		// On hspase only the first unit of each spawn area is read, because of the break, and
		// every monster type sharing its group is added.
		if (game.currentMap.id.contains("hspase")) {
			for (SpawnArea team : game.currentMap.spawnAreas) {
				for (BattleUnit unit : team.units) {
					ArrayList<MonsterType> monList = game.gameState.monsterTypes.findByGroup(unit.getCategory().group);
					int h = unit.getCategory().size.height * 32;
					int w = unit.getCategory().size.width * 32;
					for (MonsterType category : monList) {
						Texture monsterPortrait = createTexture(category.iconSpec, w, h);
						IconEntry entry = new IconEntry(category.name, category.id, monsterPortrait, category.group);
						labels.add(entry);
					}
					break;
				}
			}
		} else {
			// On other maps each monster id that a spawn area lists gets one entry, looked up with
			// findById.
			for (SpawnArea team : game.currentMap.spawnAreas) {
				for (String dataId : team.monsterIds) {
					MonsterType monsterInfo = game.gameState.monsterTypes.findById(dataId);
					int h = monsterInfo.size.height * 32;
					int w = monsterInfo.size.width * 32;
					Texture monsterPortrait = createTexture(monsterInfo.iconSpec, w, h);
					IconEntry entry = new IconEntry(monsterInfo.name, monsterInfo.id, monsterPortrait, monsterInfo.group);
					labels.add(entry);
				}
			}
		}
	}

	@Override
	public void pause() {
		// Sends message 7 to the game's handler (resume sends 6) and stops receiving events while
		// paused.
		game.messageHandler.sendEmptyMessage(7);
		unregisterListeners();
	}

	@Override
	public void render(float delta) {
		// Clears to black and sets standard alpha blending before anything is drawn.
		Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// A true mapChanged (raised by onLevelChanged or a portal) rebuilds the whole map on the next frame,
		// then clears itself so the rebuild runs once. createPlayerBody must come first: it
		// destroys every body in the world and loads the map whose layers the next three calls
		// read.
		if (ShusanApplication.mapChanged) {
			// substring(5, length − 4) recovers the id from "maps/<id>.tmx", so "maps/home.tmx"
			// gives "home".
			game.services.turnController.moveToMap(game.playerModel.mapPath.substring(5, game.playerModel.mapPath.length() - 4));
			createPlayerBody();
			createCollisionBodies();
			createKeyTriggers();
			createPortals();
			loadLabels();
			ShusanApplication.mapChanged = false;
		}
		// The hero and camera are updated before the map is drawn, so the view follows this
		// frame's position with the hero at its centre.
		stateTime += delta;
		hud.update(delta);
		game.playerModel.update(delta, game.playerModel.body);
		camera.position.x = game.playerModel.position.x;
		camera.position.y = game.playerModel.position.y;
		camera.update();
		mapRenderer.setView(camera);
		mapRenderer.render();
		// Touch is read each frame between the map draw and the entity draw, through the camera
		// just updated.
		handleTouch(delta);
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		drawEntities();
		drawHud();
		batch.end();
		// The hero is drawn through the map renderer's batch after the entities, so he appears
		// over units, chests and text.
		mapRenderer.getBatch().begin();
		game.playerModel.draw(mapRenderer.getBatch());
		mapRenderer.getBatch().end();
		// Bar widths are set just before hud.draw, on the 155 px scale of the ratio methods.
		hud.energyFrame.setWidth(getEnergyRatio());
		hud.hpFrame.setWidth(getHpRatio());
		hud.essenceFrame.setWidth(getExpRatio());
		hud.targetFrame.setWidth(getTargetHpRatio());
		hud.draw();
		if (pendingMessage.length() > 0) {
			showMessage(pendingMessage);
			pendingMessage = "";
		}
		// A fixed 1/30 s step with 6 velocity and 2 position iterations, whatever delta was. The
		// hero update reads the resulting body motion on the next frame.
		world.step(1 / 30f, 6, 2);
	}

	@Override
	public void resize(int width, int height) {

	}

	/**
	 * Undoes pause: listeners are registered again, key triggers are rechecked, and the pet
	 * portrait is reloaded in case the equipped pet changed. An incomplete gameState exits the app.
	 */
	@Override
	public void resume() {
		clearMessage();
		game.messageHandler.sendEmptyMessage(6);
		registerListeners();
		// The barriers built before the pause go first, so that only those still locked come back.
		for (int i = bodies.size - 1; i >= 0; i--) {
			if (bodies.get(i).getFixtureList().first().getUserData() instanceof KeyItem) {
				world.destroyBody(bodies.removeIndex(i));
			}
		}
		createKeyTriggers();
		GameState gs = game.gameState;
		String partnerId = game.scene.player.inventory.getPartnerId();
		partnerType = gs.monsterTypes.findById(partnerId);
		if (partnerType != null) {
			int w = partnerType.size.width * 16;
			int h = partnerType.size.height * 16;
			portraitTexture.dispose();
			portraitTexture = createTexture(partnerType.iconSpec, w, h);
		}
		// isComplete is checked last, after the rebuild.
		if (!game.gameState.isComplete()) {
			ShusanApplication.getInstance().exitApp();
		}
	}

	@Override
	public void show() {
		// With no gravity, bodies move only by the velocities they are given; true lets bodies at
		// rest sleep. Contacts are reported to a new CollisionListener.
		world = new World(new Vector2(0, 0), true);
		world.setContactListener(new CollisionListener());
		registerListeners();
		// On show only dsewers selects bgmBase2, and any other map selects bgmBase1. The eleven
		// tracks are set to 0.5 or muted according to soundEnabled.
		if (game.playerModel.bgmBase1 != null && game.playerModel.bgmBase2 != null && game.playerModel.bgmBase3 != null) {
			if (game.currentMap != null) {
				if (game.currentMap.id.contains("dsewers")) {
					if (game.playerModel.bgmBase1.isPlaying()) {
						game.playerModel.bgmBase1.stop();
					}
					if (game.playerModel.bgmBase3.isPlaying()) {
						game.playerModel.bgmBase3.stop();
					}
					if (!game.playerModel.bgmBase2.isPlaying()) {
						game.playerModel.bgmBase2.play();
					}
				} else {
					if (game.playerModel.bgmBase2.isPlaying()) {
						game.playerModel.bgmBase2.stop();
					}
					if (game.playerModel.bgmBase3.isPlaying()) {
						game.playerModel.bgmBase3.stop();
					}
					if (!game.playerModel.bgmBase1.isPlaying()) {
						game.playerModel.bgmBase1.play();
					}
				}
				if (ShusanApplication.getInstance().soundEnabled) {
					game.playerModel.bgmBase1.setVolume(0.5f);
					game.playerModel.bgmBase2.setVolume(0.5f);
					game.playerModel.bgmBase3.setVolume(0.5f);
					game.playerModel.windSound.setVolume(0.5f);
					game.playerModel.waterSound.setVolume(0.5f);
					game.playerModel.ghostCall01.setVolume(0.5f);
					game.playerModel.ghostCall02.setVolume(0.5f);
					game.playerModel.ghostCall03.setVolume(0.5f);
					game.playerModel.ghostCall04.setVolume(0.5f);
					game.playerModel.ghostCall05.setVolume(0.5f);
					game.playerModel.ghostCall06.setVolume(0.5f);
				} else {
					game.playerModel.bgmBase1.setVolume(0f);
					game.playerModel.bgmBase2.setVolume(0f);
					game.playerModel.bgmBase3.setVolume(0f);
					game.playerModel.windSound.setVolume(0f);
					game.playerModel.waterSound.setVolume(0f);
					game.playerModel.ghostCall01.setVolume(0f);
					game.playerModel.ghostCall02.setVolume(0f);
					game.playerModel.ghostCall03.setVolume(0f);
					game.playerModel.ghostCall04.setVolume(0f);
					game.playerModel.ghostCall05.setVolume(0f);
					game.playerModel.ghostCall06.setVolume(0f);
				}
			}
		}
		// currentMap is read here outside the null check above, so show expects a current map.
		String npath = "maps/" + game.currentMap.id + ".tmx";
		game.playerModel.mapPath = npath;
		// Restores the hero's pixel position from effects, which handleTouch and onPlace save.
		game.playerModel.position = new Vector2(game.scene.player.effects.x, game.scene.player.effects.y);
		loadLabels();
		camera = new OrthographicCamera();
		// The camera covers scaledWidth by baseHeight world units, and render re-centres it on the
		// hero each frame.
		camera.setToOrtho(false, game.scaledWidth, game.baseHeight);
		camera.position.x = Gdx.graphics.getWidth() / 2;
		camera.position.y = Gdx.graphics.getHeight() / 2;
		viewport = new StretchViewport(game.scaledWidth, game.baseHeight, camera); //适配屏幕
		viewport.apply();//适配屏幕
		camera.update();
		// The world must exist before these calls, and createPlayerBody must run first because it
		// loads the map the other three read. hud is made last, and render needs it.
		createPlayerBody();
		createCollisionBodies();
		createKeyTriggers();
		createPortals();
		mapRenderer = mapLoader.renderer;
		stateTime = 0;
		hud = new GameHud(game);
	}
}
