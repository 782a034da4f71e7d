/*
 * Runs a libGDX game under Robolectric with a GL20 and GL10 made by a reflection proxy that draws
 * nothing, internal files read from a local assets folder, and silent audio. attached() gives
 * these to the libGDX activity each time it is created or resumed. It sizes that activity's
 * surface once, which runs the game's create(), and then frame() draws one frame and idles the
 * main looper. touch() and command() turn typed commands into touch events and frames, and
 * GamePrinter reads the game's state by reflection for the screen listing.
 */
package cn.fenvolin.rpg.anheijianxia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.headless.HeadlessFileHandle;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import javax.microedition.khronos.opengles.GL10;

/**
 * Host stand-in (not part of the app): the GL thread's part for AndroidLauncher. There is no GPU here, so
 * GL calls go to a stub that reports success; files come from the app's assets folder, sound is silent.
 * The surface is sized once (which runs the game's create()), then each frame is one onDrawFrame with the
 * main looper idled. Touches go in as MotionEvents on the game's view.
 */
public class GameHost {
    public static final int WIDTH = 1280, HEIGHT = 720;
    private final File assets;
    private AndroidApplication current;
    private boolean sized;
    private final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, new Stub());
    private final Stub gl20Stub = new Stub();
    private final GL20 gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, gl20Stub);
    /** Prints the game's own state; set by whoever knows the game (see GamePrinter below). */
    public Describer describer;

    public interface Describer { void describe(AndroidApplication game, StringBuilder out); }

    public GameHost(File assets) {
        this.assets = assets;
        this.describer = new GamePrinter();
    }

    /** Textures made and not yet deleted: the GPU memory the game holds. */
    public int liveTextures() {
        return gl20Stub.textures;
    }

    /** GL20 stub: ids count up, status queries report success, strings are empty, the rest is a no-op. */
    private static final class Stub implements InvocationHandler {
        private int next = 1;
        private int textures;
        @Override public Object invoke(Object proxy, Method m, Object[] args) {
            String n = m.getName();
            // Each glDeleteTexture call lowers the count, whatever its id. Real GL silently
            // ignores an id it never made, so the count follows calls rather than textures that
            // actually exist.
            if (n.equals("glGenTexture")) textures++;
            if (n.equals("glDeleteTexture")) textures--;
            // Any pname gets 1 at index 0, where real GL writes the queried value. A compile or
            // link status therefore always reads as success, and every shader compiles and links
            // here.
            if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) {
                ((IntBuffer) args[2]).put(0, 1);
                return null;
            }
            // Every glGetIntegerv query yields 4096 whatever its pname, where real GL returns the
            // particular limit or state asked for.
            if (n.equals("glGetIntegerv")) {
                ((IntBuffer) args[1]).put(0, 4096);
                return null;
            }
            if (n.equals("glGenTexture") || n.equals("glGenBuffer") || n.equals("glCreateShader")
                    || n.equals("glCreateProgram") || n.equals("glGenFramebuffer") || n.equals("glGenRenderbuffer")) {
                // One counter serves textures, buffers, shaders, programs, framebuffers and
                // renderbuffers, where real GL keeps a separate name space for each kind.
                return next++;
            }
            // Calls not handled above get empty or zero results. glGetString and info logs give ""
            // instead of driver text, and boolean queries such as glIsEnabled give false. Int
            // results such as glGetUniformLocation give 0 rather than -1 for a missing name, and
            // glCheckFramebufferStatus gives 0 rather than complete.
            Class<?> r = m.getReturnType();
            if (r == String.class) return "";
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == void.class) return null;
            if (n.equals("toString")) return "GL stub";
            if (n.equals("hashCode")) return 1;
            if (n.equals("equals")) return proxy == args[0];
            return null;
        }
    }

    /** Files: internal paths are read from the app's assets folder. */
    private final class AssetFiles implements Files {
        private final HeadlessFiles base = new HeadlessFiles();
        @Override public FileHandle getFileHandle(String path, FileType type) {
            return type == FileType.Internal ? internal(path) : base.getFileHandle(path, type);
        }
        @Override public FileHandle classpath(String path) { return base.classpath(path); }
        /**
         * Internal files are read from the assets folder on disk as absolute files, where the
         * Android backend reads them through the app's AssetManager.
         */
        @Override public FileHandle internal(String path) { return new HeadlessFileHandle(new File(assets, path), FileType.Absolute); }
        @Override public FileHandle external(String path) { return base.external(path); }
        @Override public FileHandle absolute(String path) { return base.absolute(path); }
        @Override public FileHandle local(String path) { return base.local(path); }
        @Override public String getExternalStoragePath() { return base.getExternalStoragePath(); }
        @Override public boolean isExternalStorageAvailable() { return base.isExternalStorageAvailable(); }
        @Override public String getLocalStoragePath() { return base.getLocalStoragePath(); }
        @Override public boolean isLocalStorageAvailable() { return base.isLocalStorageAvailable(); }
    }

    /** Called after an activity is created or resumed: a libGDX activity gets its GL, files and audio. */
    public void attached(Activity activity) {
        if (!(activity instanceof AndroidApplication)) return;
        AndroidApplication app = (AndroidApplication) activity;
        AndroidGraphics graphics = (AndroidGraphics) app.getGraphics();
        if (graphics == null) return;
        if (current != app) {
            current = app;
            sized = false;
        }
        graphics.setGL20(gl20);
        Gdx.files = new AssetFiles();
        Gdx.audio = new MockAudio();
        if (!sized) {
            sized = true;
            // The surface is always 1280x720 and is sized on the calling thread, where Android's
            // GLSurfaceView reports the real surface size from its own render thread.
            graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
        }
        frame();
    }

    /** One frame on the game on top, if any. */
    public void frame() {
        if (current == null || current.isFinishing() || current.isDestroyed()) return;
        ((AndroidGraphics) current.getGraphics()).onDrawFrame(gl10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void touch(int x, int y) {
        android.view.View view = ((AndroidGraphics) current.getGraphics()).getView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frame();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    boolean command(String[] w, Phone phone) {
        if (w[0].equals("frames")) {
            // frames come at the phone's pace, 60 a second: the game times its HUD and attacks by the clock
            int n = Integer.parseInt(w[1]);
            long start = System.currentTimeMillis();
            for (int i = 0; i < n; i++) {
                phone.syncClock();
                frame();
                phone.pump();
                long wait = start + (i + 1) * 16L - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return true;
                    }
                }
            }
            return true;
        }
        if (w[0].equals("touch")) {
            touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            phone.pump();
            return true;
        }
        if (w[0].equals("hud")) {
            int[] p = GamePrinter.hudButton(current, w[1]);
            touch(p[0], p[1]);
            phone.pump();
            return true;
        }
        if (w[0].equals("tile")) {
            int[] p;
            if (w[1].startsWith("@")) {
                cn.fenvolin.rpg.anheijianxia.state.BattleUnit u = GamePrinter.unit(current, w[1].substring(1));
                p = GamePrinter.tileOnScreen(current, u.position.x, u.position.y);
            } else {
                p = GamePrinter.tileOnScreen(current, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            }
            touch(p[0], p[1]);
            phone.pump();
            return true;
        }
        return false;
    }

    void describe(Activity a, StringBuilder sb) {
        if (a == current && describer != null) describer.describe(current, sb);
    }

    /**
     * Prints what the player sees of the game and the state behind it: map, hero tile and pixel
     * position, the HUD's labels and buttons (with the screen point to touch them), combat,
     * monsters, loot, and the message log. It only reads.
     */
    public static final class GamePrinter implements Describer {
        static cn.fenvolin.rpg.anheijianxia.ShusanGame game(AndroidApplication app) {
            return (cn.fenvolin.rpg.anheijianxia.ShusanGame) app.getApplicationListener();
        }

        static cn.fenvolin.rpg.anheijianxia.actor.GameHud hud(AndroidApplication app) {
            Object s = game(app).getScreen();
            return s instanceof cn.fenvolin.rpg.anheijianxia.collision.MapScreen ? ((cn.fenvolin.rpg.anheijianxia.collision.MapScreen) s).hud : null;
        }

        static Object field(Object o, String name) {
            try {
                java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Screen point (pixels, y down) of the centre of a HUD button named by its field in GameHud. */
        public static int[] hudButton(AndroidApplication app, String name) {
            cn.fenvolin.rpg.anheijianxia.actor.GameHud hud = hud(app);
            com.badlogic.gdx.scenes.scene2d.Actor b = (com.badlogic.gdx.scenes.scene2d.Actor) field(hud, name);
            com.badlogic.gdx.math.Vector2 v = b.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(b.getWidth() / 2, b.getHeight() / 2));
            hud.stage.stageToScreenCoordinates(v);
            return new int[] {Math.round(v.x), Math.round(v.y)};
        }

        /** The first living unit of the given type on the current map. */
        public static cn.fenvolin.rpg.anheijianxia.state.BattleUnit unit(AndroidApplication app, String typeId) {
            for (cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea t : game(app).currentMap.spawnAreas) {
                for (cn.fenvolin.rpg.anheijianxia.state.BattleUnit u : t.units) {
                    if (u.getTypeId().equals(typeId) && !u.isDead()) return u;
                }
            }
            throw new IllegalStateException("no " + typeId + " on this map");
        }

        /** Screen point of the middle of a map tile (MapScreen.handleTouch's mapping); the map camera follows the hero (see MapScreen.render). */
        public static int[] tileOnScreen(AndroidApplication app, int tx, int ty) {
            cn.fenvolin.rpg.anheijianxia.ShusanGame g = game(app);
            int h = g.currentMap.size.height;
            // the game maps a point to the tile (x/64 - y/32, h - y/32 - x/64), each cut to an int
            float wx = 32 * h + 32 * (tx - ty), wy = 16 * h - 16 * (tx + ty) - 16;
            com.badlogic.gdx.math.Vector2 hero = g.playerModel.position;
            float sx = WIDTH / 2f + (wx - hero.x) * WIDTH / g.scaledWidth;
            float sy = HEIGHT / 2f - (wy - hero.y) * HEIGHT / g.baseHeight;
            return new int[] {Math.round(sx), Math.round(sy)};
        }

        @Override
        public void describe(AndroidApplication app, StringBuilder out) {
            cn.fenvolin.rpg.anheijianxia.ShusanGame g = game(app);
            if (g == null || g.gameState == null) {
                out.append("-- game: not started\n");
                return;
            }
            cn.fenvolin.rpg.anheijianxia.model.Scene scene = g.gameState.scene;
            cn.fenvolin.rpg.anheijianxia.state.PlayerState p = scene.player;
            out.append("-- game: map ").append(g.currentMap == null ? null : g.currentMap.id);
            if (g.playerModel != null) {
                out.append(" (").append(g.playerModel.mapPath).append(")  hero tile ").append(p.position.x).append(',').append(p.position.y)
                        .append(" at ").append((int) g.playerModel.position.x).append(',').append((int) g.playerModel.position.y)
                        .append(' ').append(g.playerModel.state).append(g.playerModel.moving ? " (tile checks held)" : "");
            }
            Object screen = g.getScreen();
            if (screen instanceof cn.fenvolin.rpg.anheijianxia.collision.MapScreen) {
                out.append("  banner \"").append(((cn.fenvolin.rpg.anheijianxia.collision.MapScreen) screen).mapName).append('"');
            }
            out.append('\n');
            out.append("  hero ").append(p.getName()).append(" hp ").append(p.getHp()).append('/').append(p.getMaxHp())
                    .append(" mp ").append(p.getMana()).append('/').append(p.getMaxMagicPoints())
                    .append(" exp ").append(p.experience).append(" progress ").append(p.getProgressMin()).append('/').append(p.getProgressMax()).append(" money ").append(p.money).append(" gold ").append(p.inventory.gold)
                    .append(" yuanqi ").append(p.pointSeed).append(" quick ").append(p.inventory.slots[0] == null ? null : p.inventory.slots[0].getName())
                    .append(" sound ").append(cn.fenvolin.rpg.anheijianxia.ShusanApplication.getInstance().soundEnabled).append('\n');
            StringBuilder bag = new StringBuilder();
            for (cn.fenvolin.rpg.anheijianxia.model.item.Inventory.ItemStack e : p.inventory.entries) {
                bag.append(' ').append(e.item.getName()).append('x').append(e.count);
            }
            out.append("  bag:").append(bag).append('\n');
            if (g.currentView != null && !g.currentView.statusEffects.isEmpty()) {
                out.append("  status icons:");
                for (cn.fenvolin.rpg.anheijianxia.view.GameView.StatusIcon i : g.currentView.statusEffects) out.append(' ').append(i.iconSpec);
                out.append('\n');
            }
            out.append("  combat ").append(scene.status.active ? "ACTIVE" : "off");
            if (scene.status.active) out.append(scene.status.playerTurn ? " hero's turn ap " : " monsters' turn ap ").append(p.actionPoints.current);
            if (scene.status.selected != null) {
                out.append(" target ").append(scene.status.selected.getName()).append(" hp ").append(scene.status.selected.getHp())
                        .append('/').append(scene.status.selected.getMaxHp());
            }
            out.append('\n');
            if (g.currentMap != null) {
                for (cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea t : g.currentMap.spawnAreas) {
                    for (cn.fenvolin.rpg.anheijianxia.state.BattleUnit u : t.units) {
                        out.append("  unit ").append(u.getName()).append(" (").append(u.getTypeId()).append(") at ")
                                .append(u.position.x).append(',').append(u.position.y).append(" hp ").append(u.getHp())
                                .append(u.isDead() ? " dead" : "").append(drawn(u) ? " [drawn]" : "").append('\n');
                    }
                }
                for (cn.fenvolin.rpg.anheijianxia.model.item.LootBag b : g.currentMap.chests) {
                    if (!b.isAvailable()) continue;
                    out.append("  loot at ").append(b.position.x).append(',').append(b.position.y).append(" gold ").append(b.gold);
                    for (cn.fenvolin.rpg.anheijianxia.model.item.Inventory.ItemStack e : b.items.entries) out.append(' ').append(e.item.getName());
                    out.append('\n');
                }
            }
            cn.fenvolin.rpg.anheijianxia.actor.GameHud hud = hud(app);
            if (hud != null) {
                out.append("  hud labels:");
                for (com.badlogic.gdx.scenes.scene2d.Actor a : hud.stage.getActors()) {
                    if (a instanceof com.badlogic.gdx.scenes.scene2d.ui.Label && a.isVisible()) {
                        out.append(" \"").append(((com.badlogic.gdx.scenes.scene2d.ui.Label) a).getText()).append('"');
                    }
                }
                out.append("  panel ").append(hud.panelVisible ? "open" : "closed").append('\n');
                out.append("  hud buttons:");
                for (java.lang.reflect.Field f : hud.getClass().getDeclaredFields()) {
                    if (!com.badlogic.gdx.scenes.scene2d.ui.Button.class.isAssignableFrom(f.getType())) continue;
                    com.badlogic.gdx.scenes.scene2d.ui.Button b = (com.badlogic.gdx.scenes.scene2d.ui.Button) field(hud, f.getName());
                    if (b == null || b.getStage() == null || !b.isVisible() || (b.getParent() != null && !b.getParent().isVisible())) continue;
                    int[] at = hudButton(app, f.getName());
                    out.append(' ').append(f.getName()).append('[').append(icon(hud, b)).append("]@").append(at[0]).append(',').append(at[1]);
                }
                out.append('\n');
            }
            String log = scene.log.getText();
            if (log.length() > 0) out.append("  log: ").append(log.replace("\n", " | ")).append('\n');
        }

        /** Whether the map screen has a picture and name for the unit's type (MapScreen.drawEntities). */
        static boolean drawn(cn.fenvolin.rpg.anheijianxia.state.BattleUnit u) {
            for (cn.fenvolin.rpg.anheijianxia.actor.IconEntry e : cn.fenvolin.rpg.anheijianxia.collision.MapScreen.labels) {
                if (u.getCategory().id.equals(e.typeId) && e.texture != null) return true;
            }
            return false;
        }

        /** The texture field of GameHud whose picture the button shows now. */
        static String icon(Object hud, com.badlogic.gdx.scenes.scene2d.ui.Button b) {
            com.badlogic.gdx.scenes.scene2d.utils.Drawable d = b.getStyle().up;
            if (!(d instanceof com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable)) return "?";
            Object t = ((com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) d).getRegion().getTexture();
            for (java.lang.reflect.Field f : hud.getClass().getDeclaredFields()) {
                if (f.getType() == com.badlogic.gdx.graphics.Texture.class && field(hud, f.getName()) == t) return f.getName().replace("Texture", "");
            }
            return "?";
        }
    }
}
