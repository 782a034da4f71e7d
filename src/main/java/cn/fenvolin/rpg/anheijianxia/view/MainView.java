/*
 * Draws a tile map, the spawned units with their name labels and the hero onto a SurfaceView, and
 * turns touches and keys into map cells for the map input controller and the game services.
 * Game-event callbacks drive all drawing: each one either redraws a cell region at once through
 * renderRegion, which locks only that region's pixel rectangle, or sets the dirty flag that
 * flushDirty later turns into a full viewport redraw. surfaceChanged must run before onPlace,
 * because onPlace sizes the viewport from the cell counts it computes; surfaceChanged calls
 * onPlace itself when a map is already set. Drawing happens only while the surface exists and the
 * game is resumed, and the background thread only idles until the surface is destroyed.
 */
package cn.fenvolin.rpg.anheijianxia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.MapInput;
import cn.fenvolin.rpg.anheijianxia.battle.SplashPlayer;
import cn.fenvolin.rpg.anheijianxia.battle.anim.ActorListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.BattleListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.InputListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.MoveListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.RenderListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.TileListener;
import cn.fenvolin.rpg.anheijianxia.battle.anim.UnitListener;
import cn.fenvolin.rpg.anheijianxia.geom.Bounds2;
import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.loader.sprite.SpriteRenderer;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.item.LootBag;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item.Rarity;
import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.model.map.TileMap;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.MonsterType;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

import java.util.ArrayList;

public final class MainView extends SurfaceView implements SurfaceHolder.Callback,
							   TileListener, RenderListener,
							   ActorListener, InputListener, UnitListener,
							   MoveListener, BattleListener, Runnable
{
	/**
	 * On-screen pixel size of one cell, read in each surfaceChanged; used to turn touch pixels
	 * into cells and cell regions into lock rectangles.
	 */
	private int tileSize;
	private final SurfaceHolder holder;
	private Thread renderThread;
	/**
	 * Written by surface callbacks and read by the render thread's loop, hence volatile.
	 */
	private volatile boolean running;
	private Context context;
	private float scale;
	private final Scene scene;
	/**
	 * Unscaled pixel size of a cell, used for sprite and label positions; renderRegion scales the
	 * canvas, so these coordinates are multiplied by scale on screen.
	 */
	private final int pixelsPerCell;
	private final MapInput controller;

	private final Paint paint = new Paint();
	private SpriteRenderer spriteRenderer;

	private final ServiceHub services;

	private final GameState gameState;
	private GameMap map;
	private Bounds2 surfaceSize;
	/**
	 * Whole cells that fit on the surface; stays null until the first surfaceChanged with a
	 * non-zero size.
	 */
	private Bounds2 mapSize = null;
	/**
	 * Pixel offset that centres the drawn map on the surface; renderRegion translates the canvas
	 * by it, so drawScene works in viewport-local pixels.
	 */
	private final Point origin = new Point();
	/**
	 * Top-left map cell shown on screen; centerCameraOn sets it and it is passed to the viewport
	 * in onPlace.
	 */
	private final Point cameraOffset = new Point();
	private MapLayout mapLayout;
	/**
	 * One-cell region reused by scrollToAndRedraw; only its origin is moved.
	 */
	private final TileRect dirtyRegion = new TileRect(new Point(), new Bounds2(1, 1));
	private TileRect viewport;
	private boolean surfaceReady = false;
	private final Point focus = new Point();
	/**
	 * Set by events whose redraw is deferred; flushDirty redraws the whole viewport and clears it.
	 */
	private boolean dirty = false;
	/** The game loop runs (EventHandler resumed): only then input is taken and the map drawn. */
	private boolean gameActive = false;
	public float focusPixelX = 200;
	public float focusPixelY = 300;
	public float touchPixelX = 200;
	public float touchPixelY = 300;
	public int focusCellX = 0;
	public int focusCellY = 0;
	public int touchCellX = 0;
	public int touchCellY = 0;
	private int moveStepDivisor = 32;
	public long lastMoveTime = 0;
	/**
	 * Lock rectangle reused by each renderRegion call, filled by regionToRect.
	 */
	private final Rect dirtyRect = new Rect();
	public long lastDoubleTapTime = 0;
	public int lastTapCellX = 0;
	public int lastTapCellY = 0;
	private GestureDetector gestureDetector;
	private Paint textPaint;
	
	/**
	 * Throttles move events to one per 200 ms, timed from the last accepted one: moves at 1000,
	 * 1150 and 1210 ms give true, false, true, since a rejected call leaves lastMoveTime
	 * unchanged.
	 */
	private boolean allowMoveEvent()
	{
		long now = System.currentTimeMillis();
		if ((now - lastMoveTime) < 200) return false;
		lastMoveTime = now;
		return true;
	}
	
	/**
	 * Same throttle for double taps, with a 500 ms window.
	 */
	private boolean allowDoubleTapEvent()
	{
		long now = System.currentTimeMillis();
		if ((now - lastDoubleTapTime) < 500) return false;
		lastDoubleTapTime = now;
		return true;
	}
	
	/**
	 * True only when the game loop is resumed and the surface exists; input and drawing both check
	 * it.
	 */
	private boolean isReady()
	{
		if (!gameActive) return false;
		if (surfaceReady == false) return false;
		return true;
	}
	
	/**
	 * Locks the whole surface (null rectangle) and fills it black; the finally block posts the
	 * canvas only if the lock returned one.
	 */
	private void clearScreen() {
		if (!surfaceReady) return;

		Canvas ctx = null;
		try {
			ctx = holder.lockCanvas(null);
			synchronized (holder) {
				ctx.drawColor(Color.BLACK);
			}
		} finally {
			if (ctx != null) holder.unlockCanvasAndPost(ctx);
		}
	}

	/**
	 * Takes the holder, services, game state and scene from the application, then registers for
	 * surface callbacks and routes clicks and long clicks to the map input controller.
	 */
	public MainView(Context context,
			  	    AttributeSet attrs)
	{
		super(context, attrs);
		new ArrayList<>();
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 2) {
					MainView.this.controller.handleTapAt(MainView.this.lastTapCellX, MainView.this.lastTapCellY);
				}
				else if (msg.what == 5) {
					int tx = (int) Math.floor(((int) MainView.this.focusPixelX - MainView.this.origin.x) / MainView.this.tileSize) + MainView.this.cameraOffset.x;
					int ty = (int) Math.floor(((int) MainView.this.focusPixelY - MainView.this.origin.y) / MainView.this.tileSize) + MainView.this.cameraOffset.y;
					MainView.this.controller.handleTouch(tx, ty);
				}
			}
		};
		
		holder = getHolder();
		this.context = context;
		ShusanApplication app = ShusanApplication.getApp(context);
		this.services = app.getServices();
		this.gameState = app.getGameDataStatic();
		this.scene = gameState.scene;

		// Fixed at construction, whereas tileSize and scale are re-read on every surfaceChanged.
		this.pixelsPerCell = gameState.tileManager.pixelsPerCell;
		this.controller = services.mapInput;
		app.getSettings();

		holder.addCallback(this);
		setFocusable(true);
		requestFocus();
		setOnClickListener(controller);
		setOnLongClickListener(controller);
		// Gestures go through TouchGestureListener; onTouchEvent feeds every event to this
		// detector first.
		gestureDetector = new GestureDetector(getContext(),new TouchGestureListener());
		new Path();
		this.textPaint = new Paint();
		setKeepScreenOn(true);
	}
	
	/**
	 * Rounds to the nearest pixel: 13 dp at density 1.5 gives 19.5 + 0.5 = 20.0, so 20 px.
	 */
	public static int dpToPx(Context ctx,float dp) {
		float f = ctx.getResources().getDisplayMetrics().density;
		return (int)(dp * f + 0.5f);
	}
	
	/**
	 * Handles double taps; onDown returns true so the detector keeps receiving the rest of the
	 * gesture and can recognise the second tap.
	 */
	public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// While scene status is active, or within 500 ms of the last accepted double tap, the
			// tap is consumed with no action.
			if ((scene.status.active)
				|| (!allowDoubleTapEvent()))
				return true;
			// Integer division happens before Math.floor: with x 130, origin.x 10, tileSize 40 and
			// cameraOffset.x 5, this gives 120 / 40 = 3, and 3 + 5 = column 8.
			int tx = (int) Math.floor(((int) e.getX() - origin.x) / tileSize) + cameraOffset.x;
			int ty = (int) Math.floor(((int) e.getY() - origin.y) / tileSize) + cameraOffset.y;
			// a double tap on an occupied cell is not consumed
			if (scene.map.unitAt(new Point(tx,ty)) != null)
			{
				return false;
			}
			// A double tap on an empty cell ends the battle, passing true.
			services.battleController.endBattle(true);
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						float velocityY) {

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
					  float distanceX, float distanceY) {
			return false;
				
		}

	}

	/**
	 * Draws the ground layer, then the objects and overlay layers if present, so later layers
	 * cover earlier ones. Next come spawned units with labels, and the hero is drawn last.
	 */
	private void drawScene(final Canvas canvas, TileRect region) {
		drawTileMap(canvas,region, this.mapLayout.layers.ground);
		drawTileMapIfPresent(canvas,region, this.mapLayout.layers.objects);
		drawTileMapIfPresent(canvas,region, this.mapLayout.layers.overlay);		
		final Point p = this.scene.player.position;
		int x = p.x - viewport.origin.x + origin.x;
		int y = p.y - viewport.origin.y + origin.y;
		boolean showUnit = !this.scene.status.active;
		if (this.scene.player.inventory.getEquippedName() != null && !this.scene.status.active)
		{
			this.textPaint.setTextSize(dpToPx(context, 16));
			Typeface boldFont = Typeface.create("宋体", Typeface.BOLD);
			Rarity rarity = this.scene.player.inventory.getEquipped(Inventory.EquipSlot.zmoka).rarity;
			if (rarity == Rarity.rare) {
				this.textPaint.setColor(Color.parseColor("#003BFF"));
			}
			else if (rarity == Rarity.rare01) {
				this.textPaint.setColor(Color.parseColor("#FF0000"));
			}
			else if (rarity == Rarity.shenji) {
				this.textPaint.setColor(Color.parseColor("#EB3BA2"));
			}
			else {
				this.textPaint.setColor(Color.parseColor("#00FB52"));
			}
			this.textPaint.setTypeface(boldFont);
			String unitName = this.scene.player.inventory.getEquippedName();
			MonsterType ui = this.gameState.monsterTypes.lookup(unitName);
			new BattleUnit(ui);
		}
		// A unit with timeFrom >= 0 is shown only on a time match; a triggerId >= 0 replaces that
		// result with canTrigger, and with both negative the unit is always shown.
		for (SpawnArea team : this.map.spawnAreas) {
			for (BattleUnit u : team.units) {
				boolean visible = u.getCategory().timeFrom >= 0
					? this.scene.player.isTimeMatch(u.getCategory().timeFrom, u.getCategory().value)
					: true;
				if (u.getCategory().triggerId >= 0) {
					visible = this.scene.player.canTrigger(u.getCategory().triggerId, u.getCategory().value);
				}
				if (!visible) continue;
				// Units of kind mchongwu get no sprite here; the others get the sprite named by
				// their icon, drawn at the top-left cell of their bounds.
				if (u.getKind() == MonsterType.Kind.mchongwu) {
					int petX = u.position.x - viewport.origin.x + origin.x;
					int petY = u.position.y - viewport.origin.y + origin.y;
				}
				else {
					this.drawRegionTile(canvas,region, u.bounds, this.gameState.tileManager.tileCache.tileId(u.getIconName()));
				}
				if (u != null)
				{					
					// Label size is 13 dp, or 16 dp when the icon name contains shenji; the colour
					// comes from the first substring test that matches, in this order.
					int textSize = dpToPx(context,13);
					if (u.getIconName().contains("shenji")) {
						textSize = dpToPx(context,16);
						this.textPaint.setColor(Color.parseColor("#9A32CD"));
					}
					else if (u.getIconName().contains("guaib")) {
						this.textPaint.setColor(Color.parseColor("#9F1122"));
					}
					else if (u.getIconName().contains("mchong")) {
						this.textPaint.setColor(Color.parseColor("#FF9B22"));
					}
					else if (u.getIconName().contains("moguai")) {
						this.textPaint.setColor(Color.RED);
					}
					else {
						this.textPaint.setColor(Color.YELLOW);
					}
					this.textPaint.setTextSize(textSize);
					Typeface fontOne = Typeface.create("宋体", Typeface.NORMAL);
					this.textPaint.setTypeface(fontOne);
					// centre the name over the unit's width, in cells
					int len = u.size.width - u.getName().length();
					len = (len + 1) / 2;
					if ((u.size.width <= 3) && (u.getName().length() < 3)) {
						len = 0;
					}
					// The canvas is already translated by origin, so only the viewport-relative
					// cell is converted here.
					float textX = (u.position.x - viewport.origin.x + len) * this.pixelsPerCell;
					float textY = (u.position.y - viewport.origin.y) * this.pixelsPerCell;
					// Short names move 16 px right; longer ones rise 12 px above the unit's top
					// row.
					if (u.getName().length() < 3) {
						textX += 16;
					}
					else {
						textY -= 12;
					}
					canvas.drawText(u.getName(), textX, textY, this.textPaint);
				}
			}
		}
		// the hero is drawn over the units, so he is always seen
		if (showUnit) this.drawTile(canvas, region, p.x, p.y, this.gameState.tileManager.tileCache.tileId("char_hero"));
		if (this.scene.status.targetTile != null) {
			BattleUnit selected = this.scene.status.selected;
		}
	}

	/**
	 * Converts a map cell to a viewport-local cell and skips cells outside the viewport: with
	 * viewport origin (5,2) and size 10x8, cell (7,3) becomes local (2,1) and is drawn at (2*ppc,
	 * 1*ppc).
	 */
	private void drawTile(Canvas ctx, TileRect playArea, int x, int y, int sprite)
	{
		int localx = x - viewport.origin.x;
		int localy = y - viewport.origin.y;
		if ((localx < 0) || (localx >= viewport.size.width)
			  || (localy < 0) || (localy >= viewport.size.height)) return;

		this.spriteRenderer.drawSprite(ctx, sprite,
									   localx * this.pixelsPerCell, localy * this.pixelsPerCell,
									   this.paint);
	}

	/**
	 * Skips units whose bounds miss the region; otherwise draws one sprite at the top-left cell of
	 * draw.
	 */
	private void drawRegionTile(Canvas ctx, TileRect playArea, TileRect draw, int sprite)
	{
		if (!playArea.intersects(draw)) return;
		
		this.drawTile(ctx, playArea, draw.origin.x, draw.origin.y, sprite);
	}

	/**
	 * Walks the region row by row, reading tiles as [x][y]. The region must lie inside the layer
	 * array, and sprite id 0 marks an empty cell that is not drawn.
	 */
	private void drawTileMap(Canvas ctx, TileRect region, TileMap layer)
	{
		int y = region.origin.y;
		int startY = y - viewport.origin.y;
		int viewportPixelX = (region.origin.x - viewport.origin.x) * this.pixelsPerCell;
		int viewportPixelY = startY * this.pixelsPerCell;
		for (int i=0; i<region.size.height; i++) {
			int pixelX = viewportPixelX;
			int x = region.origin.x;
			for (int j=0; j<
					region.size.width; j++) {
				int sprite = layer.tiles[x][y];
				if (sprite != 0)
					this.spriteRenderer.drawSprite(ctx, sprite, pixelX, viewportPixelY, this.paint);
				x++;
				pixelX += this.pixelsPerCell;
			}
			y++;
			viewportPixelY += this.pixelsPerCell;
		}
	}

	private void drawTileMapIfPresent(Canvas ctx, TileRect region, TileMap layer)
	{
		if (layer == null) return;
		
		drawTileMap(ctx, region, layer);
	}

	/**
	 * Redraws the whole visible region.
	 */
	private void redrawViewport(int reason)
	{
		renderRegion(viewport);
	}

	private void redrawRegionAt(TileRect region, int reason)
	{
		renderRegion(region);
	}

	/**
	 * Moves the shared one-cell region onto location and redraws that cell; the camera is not
	 * moved.
	 */
	private void scrollToAndRedraw(Point location, int reason)
	{
		dirtyRegion.origin.setTo(location);
		renderRegion(dirtyRegion);
	}

	private void refreshRegion(TileRect location) {
		this.regionToRect(location, dirtyRect);
	}

	/**
	 * Cell region to surface pixels: with origin (10,20), viewport origin (5,2) and tileSize 40,
	 * region (7,3) of size 2x1 gives left 90, top 60, right 170, bottom 100.
	 */
	private void regionToRect(TileRect location, Rect view) {

		view.left   = origin.x + (location.origin.x - viewport.origin.x) * tileSize;
		view.top    = origin.y + (location.origin.y - viewport.origin.y) * tileSize;
		view.right  = view.left + location.size.width * tileSize;
		view.bottom = view.top  + location.size.height * tileSize;
	}
	
	/**
	 * Checks run cheapest first: the surface must exist, the region must be on the map and must
	 * touch the viewport, and the game must be ready. Only then is the region's pixel rectangle
	 * locked and the scene drawn into it.
	 */
	private void renderRegion(final TileRect location)
	{
		if (!surfaceReady) return;		

		// Regions off the map and outside the viewport are never drawn.
		if (this.map.isOffMap(location))
		{
			return;
		}
		// changes outside the camera viewport need no redraw
		if (!this.viewport.intersects(location))
		{

			return;
		}

		if (!isReady())
			return;

		refreshRegion(location);

		Canvas ctx = null;
		try {
			// Android may enlarge the dirty rectangle it returns, so drawScene redraws the full
			// scene clipped to it rather than only the changed cell.
			ctx = holder.lockCanvas(dirtyRect);
			// The holder lock matches onPlace and centerCameraOn, which change map, viewport and
			// origin under the same lock, so a draw never sees them half updated.
			synchronized (holder) {
				synchronized (spriteRenderer) {

					ctx.translate(origin.x, origin.y);
					ctx.scale(scale, scale);

					drawScene(ctx, location);
				}
			}

		} finally {
			if (ctx != null)
				holder.unlockCanvasAndPost(ctx);
		}
	}

	/**
	 * While not ready, every touch is consumed and ignored. Move events are throttled and update
	 * only the touched cell. Up, cancel and outside end the touch in the controller. A down event
	 * is checked against a unit, then loot, then a rest encounter, and the first hit is handled
	 * and returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{		
	 	if (!isReady()) return true;

		this.gestureDetector.onTouchEvent(event);
		float touchx = event.getX();
		float touchy = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (!allowMoveEvent())
			return super.onTouchEvent(event);
			
			touchCellX = (int) Math.floor(((int) touchx - origin.x) / tileSize) + cameraOffset.x;
			touchCellY = (int) Math.floor(((int) touchy - origin.y) / tileSize) + cameraOffset.y;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			this.controller.handleTouchUp();
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_DOWN:
			this.controller.dragging = false;
			touchCellX = (int) Math.floor(((int) touchx - origin.x) / tileSize) + cameraOffset.x;
			touchCellY = (int) Math.floor(((int) touchy - origin.y) / tileSize) + cameraOffset.y;	
			
			Point tc = new Point(touchCellX,touchCellY);

			final BattleUnit unit = this.scene.map.unitAt(tc);
			if (unit != null)
			{
				if (!unit.isDead())
				{
					// Dead units still stop the down event, but they start no encounter.
					this.services.turnController.handleEncounter(unit, tc);
				}
				return false;
			}
			LootBag loot = this.scene.map.lootAt(tc);
			if ((loot != null) && (loot.isAvailable())) {
				this.services.itemManager.storeItem(loot);
				return false;
			}
			Encounter encounter = this.scene.map.encounterAt(tc);
			if ((encounter != null) && (encounter.type == Encounter.EncounterType.rest)) {
				this.services.turnController.dispatchEvent(encounter);
				return false;
			}
			break;
		default:
			return super.onTouchEvent(event);
		}
		// Converts the touched cell back to surface pixels: cell 8 with viewport origin 5,
		// pixelsPerCell 40 and origin.x 10 gives 130.
		touchPixelX = (touchCellX - viewport.origin.x) * this.pixelsPerCell;
		touchPixelX += origin.x;
		touchPixelY = (touchCellY - viewport.origin.y) * this.pixelsPerCell;
		touchPixelY += origin.y;
		
		// Focus is always re-anchored on the player's current cell after a handled move or down
		// event.
		final Point p = this.scene.player.position;
		focusCellX = p.x;
		focusCellY = p.y;
		
		focusPixelX = (focusCellX - viewport.origin.x) * this.pixelsPerCell;
		focusPixelX += origin.x;
		this.focusPixelY = (focusCellY - viewport.origin.y) * this.pixelsPerCell;
		focusPixelY += origin.y;
		
		int steps = ((int) Math.abs(touchPixelX - focusPixelX) + (int) Math.abs(touchPixelY - focusPixelY)) / moveStepDivisor;

		return super.onTouchEvent(event);
	}	

	/**
	 * The controller gets the key first; keys are swallowed while the game is not ready.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		
		if (!isReady()) return true;

		if (this.controller.handleKey(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {

		if (!isReady()) return true;

		this.controller.handleKeyUp();
		return super.onKeyUp(keyCode, msg);
	}

	/**
	 * Zero-sized surfaces are ignored. With width 1080 and tileSize 40, 27 whole columns fit, and
	 * any leftover pixels are split evenly by onPlace.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height)
	{
		if ((width <= 0) || (height <= 0))
			return;
		this.scale = this.gameState.tileManager.scale;
		// Bitmap filtering is turned on only when sprites are scaled.
		this.paint.setFilterBitmap(this.scale != 1f);
		this.tileSize = this.gameState.tileManager.tileSize;
		surfaceSize = new Bounds2(width, height);
		int mapSizew = (int) Math.floor(width / this.tileSize);
		int mapSizeh = (int) Math.floor(height / this.tileSize);
		this.mapSize = new Bounds2(mapSizew,mapSizeh);
		if (this.scene.map != null) onPlace(this.scene.map, this.scene.player.position);
	}


	/**
	 * Each creation starts a new idle thread; surfaceDestroyed stops it by clearing running, and
	 * its loop then exits within about 50 ms.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		this.surfaceReady = true;
		running = true;
		start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.surfaceReady = false;
		running = false;
	}

	@Override
	public void run()
	{
		while (running) {
			// the map is drawn on events; this thread only lives until surfaceDestroyed, without spinning a core
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void prepare()
	{
	}

	public void start()
	{
		this.prepare();

		renderThread = new Thread(this);
		renderThread.start();
	}

	/**
	 * Centres the camera on location, clamped to the map edges; a map that fits on the surface
	 * keeps offset 0. With map width 40, viewport width 27 and x 35, max(0, 35 - 13) = 22 is
	 * clamped to 40 - 27 = 13. The viewport must already be set by onPlace.
	 */
	private void centerCameraOn(Point location)
	{
		synchronized (holder) {
			focus.setTo(location);
			cameraOffset.set(0, 0);
			if (map.size.width > this.mapSize.width) {
				cameraOffset.x = Math.max(0, location.x - viewport.size.width / 2);
				cameraOffset.x = Math.min(cameraOffset.x, map.size.width - viewport.size.width);
			}
			if (map.size.height > this.mapSize.height) {
				cameraOffset.y = Math.max(0, location.y - viewport.size.height / 2);
				cameraOffset.y = Math.min(cameraOffset.y, map.size.height - viewport.size.height);
			}
		}
	}

	/**
	 * Registers this view with the game's event sources.
	 */
	public void registerListeners() {
		services.renderHandler.listeners.add(this);
		services.monsterAi.listeners.add(this);
		services.turnController.movement.add(this);
		services.monsterSpawner.listeners.add(this);
		services.battleController.selectionListeners.add(this);
		services.splashPlayer.listeners.add(this);
		services.eventHandler.listeners.add(this);
	}

	/**
	 * Unregisters this view, in reverse order of registration.
	 */
	public void unregisterListeners() {
		services.eventHandler.listeners.remove(this);
		services.splashPlayer.listeners.remove(this);
		services.battleController.selectionListeners.remove(this);
		services.monsterSpawner.listeners.remove(this);
		services.turnController.movement.remove(this);
		services.monsterAi.listeners.remove(this);
		services.renderHandler.listeners.remove(this);
	}

	/**
	 * dirty is cleared even when renderRegion returns early, because the surface is gone or the
	 * game is paused.
	 */
	@Override
	public void flushDirty()
	{
		if (!dirty) return;
		
		redrawViewport(3);
		dirty=false;
	}

	/**
	 * Recentres on start and redraws the full viewport; invalidate also asks the view system for a
	 * normal redraw.
	 */
	@Override
	public void onSwap(Point start, Point end) {
		centerCameraOn(start);
		// the camera may have scrolled, so the whole viewport is drawn again
		redrawViewport(1);
		this.invalidate();
	}

	@Override
	public void onMove(SplashPlayer.Splash splash, int toX, int toY) {
	}

	@Override
	public void onPulse(SplashPlayer.Splash splash) {
	}	

	/**
	 * Remembers the focused unit's cell as the last tapped cell.
	 */
	@Override
	public void onUnitFocused(BattleUnit unit) {
		 Point p = unit.position;
		 lastTapCellX = p.x;
		 lastTapCellY = p.y;
		 TileRect r = viewport;
		int vx = (r.origin.x - origin.x);
		int vy = (r.origin.y - origin.y);
	}

	/**
	 * Redraws the previous cell, if any, then the released cell.
	 */
	@Override
	public void onPointReleased(Point from, Point previous) {
		if (previous != null) scrollToAndRedraw(previous,7);
		scrollToAndRedraw(from,8);
	}

	@Override
	public void onFocusPoint(Point point) {
		scrollToAndRedraw(point,7);
	}

	/**
	 * Redraws only the destination cell when one is given.
	 */
	@Override
	public void onUnitMoved(BattleUnit from, Point id, Point destination) {
		if (destination != null) scrollToAndRedraw(destination,7);
		if ((from == null) || (viewport == null)) return;
		int vx = (from.position.x - viewport.origin.x + origin.x);
		int vy = (from.position.y - viewport.origin.y + origin.y);
	}

	/**
	 * Events for any map other than the one placed are ignored here and in the handlers below.
	 */
	@Override
	public void onEnter(GameMap area, MapLayout layout) {
		if (area != this.map) return;
		redrawViewport(2);
	}

	/**
	 * Deferred to flushDirty, and only when the position is visible.
	 */
	@Override
	public void onRelease(GameMap area, Point position) {
		if (area != this.map) return;
		if (!this.viewport.contains(position))
			return;

		dirty=true;
	}

	/**
	 * Ignored unless the unit's old bounds or its destination are visible; while scene status is
	 * active the redraw is deferred, otherwise both areas are redrawn at once.
	 */
	@Override
	public void onUnitEntered(GameMap area, BattleUnit u, TileRect dest) {
		if (area != this.map) return;
		if (!this.viewport.intersects(u.bounds)
		    && !this.viewport.intersects(dest))
			return;
		if (this.scene.status.active) {
			dirty = true;
			return;
		}

		redrawRegionAt(dest,4);
		redrawRegionAt(u.bounds,4);
	}

	@Override
	public void onEnter(GameMap area, BattleUnit who) {
		if (area != this.map) return;
		if (!this.viewport.intersects(who.bounds))
			return;
		dirty=true;
	}

	@Override
	public void onTileEntered(GameMap area, Point position) {
		if (area != this.map) return;
		scrollToAndRedraw(position,9);
	}

	/**
	 * Pause and resume gate isReady, which controls both input and drawing.
	 */
	@Override
	public void onPauseGame() {
		gameActive = false;
	}

	@Override
	public void onResumeGame() {
		gameActive = true;
	}

	@Override
	public void onUse(GameMap area, BattleUnit unit, TileRect destination) {
		if (area != this.map) return;
		redrawRegionAt(destination,10);
	}

	@Override
	public void onTileLeft(GameMap area, Point position) {
		if (area != this.map) return;
		scrollToAndRedraw(position,9);
	}

	@Override
	public void onRemove(GameMap area, Point position) {
		if (area != this.map) return;
		if (!this.viewport.contains(position))
			return;

		dirty=true;
	}
	
	/**
	 * Swaps map, layout and renderer under the holder lock and sizes the viewport to the smaller
	 * of surface cells and map size. For example, a 1080x1920 surface, tileSize 40 and a 20x30 map
	 * give a 20x30 viewport with origin (140, 360). The surface is then cleared, the camera
	 * centred, focus and touch reset to the player, and everything redrawn.
	 */
	@Override
	public void onPlace(GameMap map, Point position) {
		synchronized (holder) {
			this.map = map;
			this.mapLayout = this.scene.layout;
			this.spriteRenderer = this.gameState.tileManager.spriteRenderer;
			final Bounds2 size = new Bounds2(
				Math.min(this.mapSize.width, map.size.width),
								 Math.min(this.mapSize.height, map.size.height));
			viewport = new TileRect(this.cameraOffset, size);
			// keep the map centred on the surface
			this.origin.set((this.surfaceSize.width - (this.tileSize
									   * viewport.size.width)) / 2,
									(this.surfaceSize.height - (this.tileSize
								      * viewport.size.height)) / 2);
		}
		clearScreen();
		
		final Point p = this.scene.player.position;
		centerCameraOn(this.scene.player.position);

		focusCellX = p.x;
		focusCellY = p.y;

		focusPixelX = (focusCellX - viewport.origin.x) * this.pixelsPerCell;
		focusPixelX += origin.x;		
		focusPixelY = (focusCellY - viewport.origin.y) * this.pixelsPerCell;
		focusPixelY += origin.y;

		touchPixelX = focusPixelX; 		touchPixelY = focusPixelY;
		touchCellX = focusCellX;
		touchCellY = focusCellY;
		
		redrawViewport(2);
	}

	/**
	 * Like onRemove, marks the view dirty only when the position is visible.
	 */
	@Override
	public void onApply(GameMap area, Point position) {
		if (area != this.map) return;
		if (!this.viewport.contains(position))
			return;

		dirty=true;
	}
}
