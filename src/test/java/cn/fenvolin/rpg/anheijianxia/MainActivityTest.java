package cn.fenvolin.rpg.anheijianxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import cn.fenvolin.rpg.anheijianxia.activity.MainActivity;
import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.model.BattleState;
import cn.fenvolin.rpg.anheijianxia.model.world.Team;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.view.MainView;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 26: the Android-view map screen, started by the host with an explicit intent after a game is loaded. */
public class MainActivityTest extends AppTest {

    private BattleState scene() {
        return ShusanApplication.gameData.scene;
    }

    /** A new game, then the host starts MainActivity ("am start"). */
    private void startMain() {
        newGame("李逍遥");
        phone.startExplicit(new Intent(phone.app(), MainActivity.class));
        assertTrue(phone.top() instanceof MainActivity);
    }

    private MainView mapView() {
        return (MainView) phone.find("main_mainview");
    }

    /** What the map view's surface shows. */
    private Bitmap surface() {
        return (Bitmap) ReflectionHelpers.getField(((SurfaceView) mapView()).getHolder(), "bitmap");
    }

    private int heroColour() {
        Bitmap b = BitmapFactory.decodeResource(phone.app().getResources(), R.drawable.char_hero);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private void walk(String pad, int steps) {
        for (int i = 0; i < steps; i++) phone.tap("dpad_" + pad);
    }

    /** A user's tap on the map cell (x, y), relative to the hero's cell on screen. */
    private void tapCell(int x, int y) {
        MainView v = mapView();
        int tile = ShusanApplication.gameData.skillData.tileSize;
        Point hero = scene().player.position;
        float px = v.focusPixelX + (x - hero.x) * tile + tile / 2, py = v.focusPixelY + (y - hero.y) * tile + tile / 2;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        phone.pump();
    }

    private BattleUnit wolf() {
        for (Team t : scene().battle.teams) {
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
        int x = (int) v.focusPixelX + 2, y = (int) v.focusPixelY + 2;
        assertEquals("the hero stands on his cell", heroColour(), shown.getPixel(x, y));
        Bitmap grass = BitmapFactory.decodeResource(phone.app().getResources(), R.drawable.map_grass);
        assertEquals("map tiles around him", grass.getPixel(2, 2), shown.getPixel(x - 32 * 3, y));
        assertTrue(phone.screen().contains("995/995"));
    }

    @Test
    public void dpadMovesTheHeroOneCell() {
        startMain();
        Point before = new Point(scene().player.position);
        phone.tap("dpad_down");
        assertEquals(before.x, scene().player.position.x);
        assertEquals(before.y + 1, scene().player.position.y);
        MainView v = mapView();
        assertEquals(heroColour(), surface().getPixel((int) v.focusPixelX + 2, (int) v.focusPixelY + 2));
    }
    /** Walks to the farm and fights the nearest wolf with 攻击 until it is dead. */
    private BattleUnit winAFight() {
        walk("right", 9);
        assertEquals("the east exit leads to the farm", "hfarm", scene().battle.id);
        BattleUnit wolf = wolf();
        for (int i = 0; i < 100 && !wolf.isDead(); i++) {
            if (scene().status.active) {
                if (phone.find("combatview_attack").isShown()) phone.tap("combatview_attack");
            } else {
                Point h = scene().player.position;
                int dx = wolf.position.x - h.x, dy = wolf.position.y - h.y;
                phone.tap(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? "dpad_right" : "dpad_left") : (dy > 0 ? "dpad_down" : "dpad_up"));
            }
            System.out.println("FIGHT " + i + " hero " + scene().player.position.x + "," + scene().player.position.y + " ap " + scene().player.actionPoints.current + " active " + scene().status.active + " turn " + scene().status.playerTurn + " wolf " + wolf.position.x + "," + wolf.position.y + " hp " + wolf.health.current + " log " + scene().log.getText());
            phone.waitFor(300);
        }
        assertTrue("the wolf is dead", wolf.isDead());
        return wolf;
    }

    @Test
    public void fightAWolfToAWin() {
        startMain();
        int exp = scene().player.getProgressMin();
        winAFight();
        phone.waitFor(1000);
        System.out.println(phone.screen());
        assertEquals(1, scene().killLog.getCount("yelang"));
        assertFalse("the combat bar is gone", phone.find("main_combatview").isShown());
        assertTrue("experience gained", scene().player.getProgressMin() > exp);
    }
}
