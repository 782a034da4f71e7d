package cn.fenvolin.rpg.anheijianxia;

import static org.junit.Assert.assertFalse;

import cn.fenvolin.rpg.anheijianxia.host.GameHost;
import cn.fenvolin.rpg.anheijianxia.host.Phone;
import cn.fenvolin.rpg.anheijianxia.host.ShadowAndroidGraphics;
import cn.fenvolin.rpg.anheijianxia.host.ShadowCanvasSurfaceView;
import cn.fenvolin.rpg.anheijianxia.host.SntpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Base of the app's tests: the app runs on the host stand-in's phone, started from its launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidGraphics.class, ShadowCanvasSurfaceView.class, ShadowCanvasSurfaceView.GL.class}, instrumentedPackages = "com.badlogic.gdx.backends.android")
public abstract class AppTest {
    protected Phone phone;
    /** What the last command left on the screen (view tree, game state, dialogs, toasts). */
    protected String screen;

    @Before
    public void startPhone() {
        SntpServer.ensureRunning();
        phone = new Phone();
        phone.game = new GameHost(new File("src/main/assets").getAbsoluteFile());
    }

    /** Starts the app, grants its permissions and closes the version notice. */
    protected void launch() {
        phone.start();
        phone.grant();
        if (phone.dialog() != null) phone.back();
    }

    /** Starts a new game with the given hero name and waits until the game screen is up. */
    protected void newGame(String hero) {
        launch();
        phone.type("startscreen_enterheroname", hero);
        phone.tap("startscreen_newgame");
        phone.waitFor(1000);
    }

    /** On the game screen: walks to the tile (tapping it) and gives him time to get there. */
    protected void walk(int x, int y, int frames) {
        run("tile " + x + " " + y);
        run("frames " + frames);
    }

    /** A user or host command (tap ID, back, frames N, tile X Y, hud BUTTON …); returns what the screen shows after it. */
    protected String run(String command) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            phone.command(command, new PrintStream(bytes, true, "UTF-8"));
            screen = bytes.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        assertFalse(screen, screen.startsWith("!!") || screen.contains("\n!!"));
        return screen;
    }
}
