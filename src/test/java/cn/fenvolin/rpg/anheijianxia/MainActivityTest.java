/*
 * Tests the Android-view map screen, which is started by an explicit intent after a new game and
 * then driven with d-pad taps, raw touch events and the phone's tap and back helpers. Screen
 * positions are found by colour: the hero sprite's centre colour is searched for in the bitmap
 * behind the map view's surface. look keeps the latest sighting in seen and seenAt, and tapCell
 * turns a map cell into a touch point relative to that sighting, so tapCell needs the hero to have
 * been drawn at least once. Game state is read and changed directly through the scene in the
 * application's game data.
 */
package cn.fenvolin.rpg.anheijianxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.TextView;
import cn.fenvolin.rpg.anheijianxia.activity.MainActivity;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.host.GameHost;
import cn.fenvolin.rpg.anheijianxia.host.Phone;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import cn.fenvolin.rpg.anheijianxia.model.flag.Flag;
import cn.fenvolin.rpg.anheijianxia.model.world.Encounter;
import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.view.MainView;
import java.io.File;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 26: the Android-view map screen, started by the host with an explicit intent after a game is loaded. */
public class MainActivityTest extends AppTest {

    private Scene scene() {
        return ShusanApplication.gameData.scene;
    }

    /** A new game, then the host starts MainActivity by an explicit intent ("am start"). */
    private void startMain() {
        newGame("李逍遥");
        // Starts the map screen the way the host does, by naming MainActivity in an explicit
        // intent.
        phone.startExplicit(new Intent(phone.app(), MainActivity.class));
        assertTrue(phone.top() instanceof MainActivity);
    }

    private MainView mapView() {
        return (MainView) phone.find("main_mainview");
    }

    /** What the map view's surface shows. */
    private Bitmap surface() {
        // The surface's drawn content is read from the holder's private bitmap field through
        // Robolectric's reflection helper.
        return (Bitmap) ReflectionHelpers.getField(((SurfaceView) mapView()).getHolder(), "bitmap");
    }

    private int heroColour() {
        Bitmap b = BitmapFactory.decodeResource(phone.app().getResources(), R.drawable.char_hero);
        // The centre pixel of the hero drawable is taken as the colour that marks the sprite on
        // the map.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private void walk(String pad, int steps) {
        for (int i = 0; i < steps; i++) phone.tap("dpad_" + pad);
    }

    /** Where the hero is seen: the top left corner of his sprite on the map view. */
    private int[] heroOnScreen() {
        Bitmap shown = surface();
        int hero = heroColour();
        // Scans row by row, so the first match is the topmost, then leftmost, pixel of that
        // colour; null means the hero is not drawn.
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) if (shown.getPixel(x, y) == hero) return new int[] {x, y};
        }
        return null;
    }

    /** Where the hero was last seen on the map, and his cell then (in a fight he is not drawn, nor does he move). */
    private int[] seen;
    private Point seenAt;

    private void look() {
        int[] hero = heroOnScreen();
        // When the hero is not drawn (in a fight), the last sighting is kept, so tapCell still has
        // a reference point.
        if (hero == null) return;
        seen = hero;
        seenAt = new Point(scene().player.position);
    }

    /** The user taps the map cell (x, y), found from where the hero is seen. */
    private void tapCell(int x, int y) {
        look();
        int tile = ShusanApplication.gameData.tileManager.tileSize;
        // Offsets from the sighting by whole tiles and adds half a tile to aim at the cell's
        // centre. For example, with a tile of 32, a sighting at (100, 200) and the hero on (8, 4),
        // tapping (8, 3) gives (116, 184).
        float px = seen[0] + (x - seenAt.x) * tile + tile / 2, py = seen[1] + (y - seenAt.y) * tile + tile / 2;
        long t = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        // A down and an up event at the same point, 50 ms apart, make a tap; pump then runs the
        // queued work so its result is on screen.
        mapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        phone.pump();
    }

    private BattleUnit wolf() {
        for (SpawnArea t : scene().map.spawnAreas) {
            // Returns the first living unit over all spawn areas, or null when every unit is dead.
            for (BattleUnit u : t.units) if (!u.isDead()) return u;
        }
        return null;
    }

    @Test
    public void mapIsDrawnWithTheHero() {
        startMain();
        MainView v = mapView();
        Bitmap shown = surface();
        assertNotNull("the map view has a surface", shown);
        // Two pixels inside the focus point lands within the hero's cell.
        int x = (int) v.focusPixelX + 2, y = (int) v.focusPixelY + 2;
        assertEquals("the hero stands on his cell", heroColour(), shown.getPixel(x, y));
        Bitmap grass = BitmapFactory.decodeResource(phone.app().getResources(), R.drawable.map_grass);
        // Three cells to the left (32 pixels each, as this test takes them) shows the grass tile.
        assertEquals("map tiles around him", grass.getPixel(2, 2), shown.getPixel(x - 32 * 3, y));
        // The status bar shows the hero's 995/995 health.
        assertTrue(phone.screen().contains("995/995"));
    }

    @Test
    public void dpadMovesTheHeroOneCell() {
        startMain();
        Point before = new Point(scene().player.position);
        phone.tap("dpad_down");
        assertEquals(before.x, scene().player.position.x);
        assertEquals(before.y + 1, scene().player.position.y);
        assertNotNull("the hero is seen after his step", heroOnScreen());
    }

    @Test
    public void fightAWolfToAWinAndTakeItsLoot() {
        startMain();
        // Nine steps east cross the exit onto the farm map.
        walk("right", 9);
        assertEquals("the east exit leads to the farm", "hfarm", scene().map.id);
        Point fell = null;
        // At most 200 rounds of 200 ms each, stopping once a kill is seen with a known target
        // cell.
        for (int i = 0; i < 200 && fell == null; i++) {
            Point fighting = null;
            if (scene().status.active) {
                assertTrue("the combat bar shows", phone.find("main_combatview").isShown());
                // The selected target's cell is recorded each combat round, so fell can be set to
                // where the wolf died.
                if (scene().status.selected != null) fighting = new Point(scene().status.selected.position);
                if (phone.find("combatview_attack").isShown()) phone.tap("combatview_attack");
            } else {
                look();
                BattleUnit wolf = wolf();
                Point h = scene().player.position;
                int dx = wolf.position.x - h.x, dy = wolf.position.y - h.y;
                // Steps along the axis with the larger distance, and horizontally on a tie; for
                // example, dx = -2 and dy = 2 gives dpad_left.
                phone.tap(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? "dpad_right" : "dpad_left") : (dy > 0 ? "dpad_down" : "dpad_up"));
            }
            phone.waitFor(200);
            // fell is set only in a round that had a selected target, so a kill seen in a round
            // without one lets the loop go on.
            if (scene().killLog.getCount("yelang") > 0) fell = fighting;
        }
        assertNotNull("a wolf is killed", fell);
        // its loot lies where it fell (the other wolf may already be on the hero)
        int gold = scene().player.inventory.gold;
        tapCell(fell.x, fell.y);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("toast: 获得："));
        assertTrue("the wolf's gold is taken", scene().player.inventory.gold > gold);
    }

    @Test
    public void aWolfDoesNotStepOntoTheOtherWolf() {
        startMain();
        walk("right", 9);
        assertEquals("hfarm", scene().map.id);
        SpawnArea wolves = scene().map.spawnAreas.get(0);
        assertEquals(2, wolves.units.size());
        BattleUnit stays = wolves.units.get(0), walks = wolves.units.get(1);
        // one wolf stands still at (5, 5); the other, just west of it, heads for its cell
        stays.position.set(5, 5);
        // A next move time of Long.MAX_VALUE keeps this wolf from ever moving, and 0 makes the
        // other wolf's move due at once.
        stays.nextMoveTime = Long.MAX_VALUE;
        walks.position.set(4, 5);
        walks.target = new Point(5, 5);
        walks.nextMoveTime = 0;
        // Gives the walking wolf 600 ms to try its step.
        phone.waitFor(600);
        assertFalse("the wolves stand on one cell", walks.position.sameAs(stays.position));
    }

    @Test
    public void chestIsPickedUpAndSignIsRead() {
        startMain();
        // Two steps west and six north bring the hero to (8, 4), just below the chest.
        walk("left", 2);
        walk("up", 6);
        assertTrue(new Point(8, 4).sameAs(scene().player.position));
        tapCell(8, 3);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("toast: 获得：散功法秘籍×1，金钱50"));
        assertEquals(1, scene().player.inventory.countOf("mijisangongfa01"));
        // Three west and one north step the hero onto the sign, whose text is then shown.
        walk("left", 3);
        walk("up", 1);
        screen = phone.screen();
        assertTrue(screen, screen.contains("家乡：东边是农田。"));
    }

    @Test
    public void aKeyAreaRunsItsScriptOnlyWhenItsNeedIsMet() {
        startMain();
        walk("right", 9);
        assertEquals("hfarm", scene().map.id);
        // the farm's key area (tile 3, rows 9-10), given a need the hero does not meet
        Encounter key = scene().map.encounterAt(new Point(3, 9));
        // The replacement keeps the old area but carries a script that needs q_wolf at 1 before it
        // sets q_home to 10.
        scene().map.encounters.set(scene().map.encounters.indexOf(key),
                new Encounter(Encounter.EncounterType.keyarea, key.area, null, null, null, "need:q_wolf:1;set:q_home:10"));
        // Three steps east bring the hero into the area while the need is still unmet.
        walk("right", 3);
        assertTrue(key.area.contains(scene().player.position));
        assertFalse(scene().player.hasFlagValue("q_home", 10));
        scene().player.addFlag(new Flag("q_wolf", 1));
        // Stepping out and back enters the area again, now with the need met.
        walk("left", 1);
        walk("right", 1);
        assertTrue(scene().player.hasFlagValue("q_home", 10));
    }

    @Test
    public void quickSlotIsSetFromTheBagAndUsed() {
        startMain();
        phone.tap("statusview_quickitems");
        // A long tap on the empty slot opens the bag's list; the first entry is picked in each of
        // the two lists that follow.
        phone.longTap("quickitem_slot0");
        phone.item("select_dialog_listview", 0);
        phone.item("select_dialog_listview", 0);
        assertEquals("金疮药", ((TextView) phone.find("quickitem_slot0")).getText().toString());
        int potions = scene().player.inventory.countOf("xue_yao01");
        // Tapping the filled slot uses one potion.
        phone.tap("quickitem_slot0");
        assertEquals(potions - 1, scene().player.inventory.countOf("xue_yao01"));
    }

    @Test
    public void pauseSavesToSlotZero() {
        startMain();
        // The old slot 0 is deleted first, so a later read proves a fresh write.
        phone.app().deleteFile("savegame0");
        phone.tap("dpad_down");
        Point moved = new Point(scene().player.position);
        // Leaving the map for the hero screen is what writes slot 0.
        phone.tap("toolbox_heroinfo");
        assertNotNull("slot 0 written", SaveHelper.readSlot(phone.app(), 0));
        assertEquals("李逍遥", SaveHelper.readSlot(phone.app(), 0).playerName);
        ShusanApplication app = (ShusanApplication) phone.app();
        // Loading slot 0 replaces the scene, so the position check below is made on the loaded
        // hero.
        assertTrue(SaveHelper.loadGame(ShusanApplication.gameData, app.getServices(), app, 0));
        assertTrue("the saved hero stands where he walked", moved.sameAs(scene().player.position));
    }

    @Test
    public void withoutAGameItClosesAtOnce() {
        ShusanApplication.gameData.scene = null; // a new process, where no game is loaded yet
        launch();
        run("start .activity.MainActivity");
        assertTrue(screen, screen.startsWith("== StartScreenActivity"));
    }

    @Test
    public void saveFromAnotherPhoneIsWarnedAbout() {
        startMain();
        phone.tap("toolbox_heroinfo");
        phone.back();
        // Showing the hero screen fills stateKeyA with more than three characters.
        assertTrue("the hero screen marks the hero with this phone", scene().player.stateKeyA.length() > 3);
        phone.back();
        // the save goes to another phone, where the game is continued from slot 0
        phone = new Phone();
        phone.game = new GameHost(new File("src/main/assets").getAbsoluteFile());
        launch();
        // The same different device id is written to both settings tables before the save is
        // continued.
        Settings.Secure.putString(phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.System.putString(phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        phone.tap("startscreen_continue");
        phone.waitFor(1000);
        // The map screen is started after continuing, and it raises the foreign-save toast.
        phone.startExplicit(new Intent(phone.app(), MainActivity.class));
        String screen = phone.screen();
        assertTrue(screen, screen.contains("toast: 非本机存档，功能受限！"));
    }
}
