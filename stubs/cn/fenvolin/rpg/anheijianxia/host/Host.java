package cn.fenvolin.rpg.anheijianxia.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Host stand-in (not part of the app): starts the game as a phone does and hands it the user's typed
 * commands, one a line, from standard input (or from the file named by -Dhost.input). After each command
 * it prints the screen. Commands: tap ID, longtap ID, type ID TEXT, item [ID] POS, button
 * positive|negative|neutral, back, grant, wait MS, screen, tab TAG, start .activity.NAME, shot FILE, and on
 * the game screen touch X Y, tile X Y, hud BUTTON and frames N;
 * quit ends. Run it with stubs/start (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidGraphics.class, ShadowCanvasSurfaceView.class, ShadowCanvasSurfaceView.GL.class}, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class Host {
    @Test
    public void run() throws Exception {
        SntpServer.ensureRunning();
        final boolean[] done = new boolean[1];
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override public void run() {
                if (!done[0]) System.out.println("== the app ended its process (System.exit), as the phone shows it: closed");
            }
        });
        Phone phone = new Phone();
        phone.game = new GameHost(new File("src/main/assets").getAbsoluteFile());
        phone.start();
        System.out.print(phone.screen());
        String input = System.getProperty("host.input");
        InputStream in = input == null || input.isEmpty() ? System.in : new FileInputStream(input);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            System.out.println("> " + line);
            if (!phone.command(line, System.out)) break;
        }
        done[0] = true;
    }
}
