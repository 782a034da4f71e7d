/*
 * Launches the app at its start screen and checks new game, continue, load, the last-hero line,
 * the info pages, the time-of-day line and the permission gate, mostly through the shared test
 * base's text commands and screen dump. playAndSave creates a saved game, so the continue and load
 * buttons have something to act on, and it leaves the phone on the start screen again. The last
 * test exercises NtpClient over UDP on the local machine, with a thread acting as the time server.
 */
package cn.fenvolin.rpg.anheijianxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;
import cn.fenvolin.rpg.anheijianxia.activity.NtpClient;
import cn.fenvolin.rpg.anheijianxia.model.Scene;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;

/** Jobs 1-7: the start screen, from the program's start as the user uses it. */
public class StartScreenTest extends AppTest {


    private String text(String id) {
        // Reads the text of the view with this id on the top screen.
        return ((TextView) phone.find(id)).getText().toString();
    }

    private boolean enabled(String id) {
        return phone.find(id).isEnabled();
    }

    /** From the start screen: a new game, saved to slot 2 from the HUD's 记录 menu, then Back to the start screen. */
    private void playAndSave() {
        run("type startscreen_enterheroname 李逍遥");
        run("tap startscreen_newgame");
        run("hud kaiButton");
        run("hud collectButton");
        run("item gamemenu_list 0");
        // Picker row 1 is slot 2, as the toast confirms.
        run("item pickerlist_list 1");
        assertTrue(screen, screen.contains("toast: 已保存到存档2"));
        // Back from the game returns to the start screen, where the saved hero now shows.
        run("back");
        assertTrue(screen, screen.startsWith("== StartScreenActivity"));
    }

    @Test
    public void job1_newGameNeedsAHeroName() {
        launch();
        run("tap startscreen_newgame");
        assertTrue(screen, screen.startsWith("== StartScreenActivity") && screen.contains("toast: 请输入侠客名字"));
        run("type startscreen_enterheroname 李逍遥");
        run("tap startscreen_newgame");
        assertTrue(screen, screen.startsWith("== AndroidLauncher") && screen.contains("hero 李逍遥 hp"));
    }

    @Test
    public void job2_continueLoadsTheAutosave() {
        launch();
        playAndSave();
        Scene played = ShusanApplication.gameData.scene;
        run("tap startscreen_continue");
        assertTrue(screen, screen.startsWith("== AndroidLauncher") && screen.contains("hero 李逍遥 hp"));
        // A different scene object shows that the game was rebuilt from the save, not kept from
        // play.
        assertNotSame("the scene comes from the save", played, ShusanApplication.gameData.scene);
    }

    @Test
    public void job3_loadButtonPicksASlotAndLoadsIt() {
        launch();
        playAndSave();
        run("tap startscreen_load");
        assertTrue(screen, screen.startsWith("== SlotPickerActivity") && screen.contains("自动存档 李逍遥 境界1"));
        assertTrue(screen, screen.contains("存档2 李逍遥 境界1"));
        Scene played = ShusanApplication.gameData.scene;
        // Row 0 is the autosave, so row 1 loads slot 2, which the setup's slot confirms below.
        run("item pickerlist_list 1");
        assertTrue(screen, screen.startsWith("== AndroidLauncher") && screen.contains("hero 李逍遥 hp"));
        assertNotSame(played, ShusanApplication.gameData.scene);
        assertEquals("slot handed to the loading step", 2, ((ShusanApplication) phone.app()).getGameSetup().slot);
    }

    @Test
    public void job4_lastHeroShownLoadEnabledAndNewGameAsksFirst() {
        launch();
        assertEquals("请输入侠客名字", text("startscreen_currenthero"));
        // With no save yet, continue and load are both disabled.
        assertFalse(enabled("startscreen_continue") || enabled("startscreen_load"));
        playAndSave();
        assertTrue(text("startscreen_currenthero"), text("startscreen_currenthero").startsWith("李逍遥 境界1 时辰"));
        // Once a hero exists the name field is hidden, and it reappears only after New Game is
        // confirmed.
        assertFalse(phone.find("startscreen_enterheroname").isShown());
        assertTrue(enabled("startscreen_continue") && enabled("startscreen_load"));
        run("tap startscreen_newgame");
        // New Game with a hero present first asks in a dialog; its positive button resets the
        // screen to the name prompt.
        assertTrue(screen, screen.contains("-- dialog \"新游戏\"") && screen.startsWith("== StartScreenActivity"));
        run("button positive");
        assertEquals("请输入侠客名字", text("startscreen_currenthero"));
        assertTrue(phone.find("startscreen_enterheroname").isShown());
    }

    @Test
    public void job5_shichenFromNetworkTime() {
        phone.grant(); // granted in the phone's settings before the start, so the time sync runs
        phone.start();
        // Any dialog shown at start is dismissed so the start screen is on top.
        if (phone.dialog() != null) phone.back();
        // Gives the time sync three seconds to fill the line.
        phone.waitFor(3000);
        String shichen = text("startscreen_fengshui");
        // The line must name one of the twelve time periods.
        assertTrue(shichen, shichen.matches("当前时辰:[子丑寅卯辰巳午未申酉戌亥]时"));
        // After Back no activity is left on top.
        phone.back(); // leaves the app: its sync thread and one-second watchdog end with the start screen
        assertNull(phone.top());
    }

    @Test
    public void job6_aboutRankingAndMasterOpenAndClose() {
        launch();
        run("tap startscreen_about");
        assertTrue(screen, screen.startsWith("== AboutActivity") && screen.contains("用户协议"));
        run("tap about_close");
        assertTrue(screen, screen.startsWith("== StartScreenActivity"));
        run("tap startscreen_paihang");
        assertTrue(screen, screen.startsWith("== Paihang01") && screen.contains("排行榜"));
        run("tap textpage_close");
        assertTrue(screen, screen.startsWith("== StartScreenActivity"));
        run("tap startscreen_dashi05");
        assertTrue(screen, screen.startsWith("== AboutActivity01") && screen.contains("大师"));
        run("back");
        assertTrue(screen, screen.startsWith("== StartScreenActivity"));
    }

    @Test
    public void job7_deniedPermissionsKeepTheButtonsDisabled() {
        phone.start();
        if (phone.dialog() != null) phone.back();
        run("screen");
        // Without the grant, the app asks for the phone-state permission first.
        assertTrue(screen, screen.contains("-- permission request: [android.permission.READ_PHONE_STATE"));
        assertTrue(text("startscreen_fengshui").startsWith("游戏获取手机信息权限被屏蔽"));
        // While phone state is denied, all three game buttons stay disabled.
        assertFalse(enabled("startscreen_newgame") || enabled("startscreen_continue") || enabled("startscreen_load"));
        run("grant");
        assertTrue(enabled("startscreen_newgame"));
        // After the grant, New Game works at once, but the time line asks for a restart.
        assertTrue("the time sync waits for a restart", text("startscreen_fengshui").endsWith("然后重启游戏！！"));
    }

    @Test
    public void job7_storageAllowedButNotPhoneStateKeepsTheButtonsDisabled() {
        // in the phone's settings the user allowed storage, not the phone's state
        shadowOf(phone.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.start();
        if (phone.dialog() != null) phone.back();
        assertTrue(text("startscreen_fengshui").startsWith("游戏获取手机信息权限被屏蔽"));
        assertFalse(enabled("startscreen_newgame") || enabled("startscreen_continue") || enabled("startscreen_load"));
    }

    /** An SNTP reply: the server's transmit time is read (corrected by half the round trip); a client-mode packet is refused. */
    @Test
    public void ntpClientReadsAServerReplyAndRefusesOthers() throws Exception {
        final long serverTime = 1767225600000L; // 2026-01-01 00:00:00 UTC
        // The fake server listens on the NTP port at a loopback address, which the client is then
        // pointed at.
        final DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.2"));
        Thread answer = new Thread() {
            @Override public void run() {
                try {
                    // The first request gets a server-mode (4) reply and the second a client-mode
                    // (3) reply.
                    for (int mode = 4; mode >= 3; mode--) {
                        byte[] b = new byte[48];
                        DatagramPacket request = new DatagramPacket(b, 48);
                        server.receive(request);
                        // Copies the client's transmit timestamp (bytes 40-47) into the originate
                        // field (bytes 24-31).
                        System.arraycopy(b, 40, b, 24, 8);
                        // Adds the seconds between the NTP and Unix epochs to turn Unix seconds
                        // into NTP seconds.
                        long s = serverTime / 1000 + 2208988800L;
                        // Writes the seconds big-endian into both the receive (32) and transmit
                        // (40) timestamps.
                        for (int i = 0; i < 4; i++) b[32 + i] = b[40 + i] = (byte) (s >> (24 - 8 * i));
                        // Zeroes the fraction bytes of both timestamps, so they hold whole
                        // seconds.
                        for (int i = 36; i < 40; i++) b[i] = b[i + 8] = 0;
                        // 0x20 gives version 4 with no leap indicator, and the low bits carry the
                        // mode.
                        b[0] = (byte) (0x20 | mode);
                        server.send(new DatagramPacket(b, 48, request.getAddress(), request.getPort()));
                    }
                } catch (Exception e) {
                    // the socket closed
                }
            }
        };
        answer.start();
        try {
            NtpClient client = new NtpClient();
            assertTrue(client.requestTime("127.0.0.2", 5000));
            // The read time may differ by up to 1000 ms because of the round-trip correction.
            assertEquals(serverTime, client.getNtpTime(), 1000);
            // The second request gets the mode-3 reply, which the client must refuse.
            assertFalse("a client-mode packet is no answer", new NtpClient().requestTime("127.0.0.2", 5000));
        } finally {
            // Closing the socket ends the server thread: a pending receive fails into its catch.
            server.close();
        }
    }
}
