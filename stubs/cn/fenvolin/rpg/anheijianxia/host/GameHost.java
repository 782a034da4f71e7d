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
    private final GL20 gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, new Stub());
    /** Prints the game's own state; set by whoever knows the game (see GameState printer in the host). */
    public Describer describer;

    public interface Describer { void describe(AndroidApplication game, StringBuilder out); }

    public GameHost(File assets) {
        this.assets = assets;
    }

    /** GL20 stub: ids count up, status queries report success, strings are empty, the rest is a no-op. */
    private static final class Stub implements InvocationHandler {
        private int next = 1;
        @Override public Object invoke(Object proxy, Method m, Object[] args) {
            String n = m.getName();
            if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) {
                ((IntBuffer) args[2]).put(0, 1);
                return null;
            }
            if (n.equals("glGetIntegerv")) {
                ((IntBuffer) args[1]).put(0, 4096);
                return null;
            }
            if (n.equals("glGenTexture") || n.equals("glGenBuffer") || n.equals("glCreateShader")
                    || n.equals("glCreateProgram") || n.equals("glGenFramebuffer") || n.equals("glGenRenderbuffer")) {
                return next++;
            }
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
            int n = Integer.parseInt(w[1]);
            for (int i = 0; i < n; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
                frame();
                phone.pump();
            }
            return true;
        }
        if (w[0].equals("touch")) {
            touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            phone.pump();
            return true;
        }
        return false;
    }

    void describe(Activity a, StringBuilder sb) {
        if (a == current && describer != null) describer.describe(current, sb);
    }
}
