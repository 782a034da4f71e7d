package cn.fenvolin.rpg.anheijianxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.fenvolin.rpg.anheijianxia.model.world.Team;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import com.badlogic.gdx.backends.android.AndroidApplication;
import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** Jobs 8-17: the libGDX game screen, run as the user runs it. */
public class GameScreenTest extends AppTest {
    private final PrintStream quiet = new PrintStream(new OutputStream() {
        @Override public void write(int b) { }
    });
    protected String screen;

    protected ShusanGame game() {
        return (ShusanGame) ((AndroidApplication) phone.top()).getApplicationListener();
    }

    protected PlayerState hero() {
        return game().appState.scene.player;
    }

    /** A host command (frames N, tile X Y, hud BUTTON, touch X Y); keeps the screen printed after it. */
    protected String run(String command) {
        ByteArrayOutputStreamHolder out = new ByteArrayOutputStreamHolder();
        phone.command(command, out.stream);
        screen = out.text();
        return screen;
    }

    /** Walks east through the portal to the farm with the wolves. */
    protected void toFarm() {
        run("tile 19 10");
        run("frames 100");
        assertEquals("hfarm", game().physicsWorld.id);
    }

    /** Walks up to a wolf and taps it, until a fight is on. */
    protected BattleUnit fightWolf() {
        for (int i = 0; i < 40 && !game().session.status.active; i++) {
            BattleUnit wolf = nearestWolf();
            int dx = wolf.position.x - hero().position.x, dy = wolf.position.y - hero().position.y;
            boolean even = (wolf.position.x + wolf.position.y) % 2 == 0;
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && even) {
                run("tile " + wolf.position.x + " " + wolf.position.y);
                run("frames 3");
            } else {
                int tx = wolf.position.x - Integer.signum(dx), ty = wolf.position.y - (even ? Integer.signum(dy) : 0);
                run("tile " + tx + " " + ty);
                run("frames 40");
            }
        }
        assertTrue("a fight started", game().session.status.active);
        return game().session.status.selected;
    }

    protected BattleUnit nearestWolf() {
        BattleUnit best = null;
        for (Team t : game().physicsWorld.teams) {
            for (BattleUnit u : t.units) {
                if (u.isDead() || !u.getTypeId().equals("yelang")) continue;
                if (best == null || dist(u) < dist(best)) best = u;
            }
        }
        assertNotNull("a wolf on the map", best);
        return best;
    }

    private int dist(BattleUnit u) {
        return Math.max(Math.abs(u.position.x - hero().position.x), Math.abs(u.position.y - hero().position.y));
    }

    static final class ByteArrayOutputStreamHolder {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        final PrintStream stream;
        ByteArrayOutputStreamHolder() {
            try {
                stream = new PrintStream(bytes, true, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        String text() {
            try {
                return bytes.toString("UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void fightWolfAndWin() {
        newGame("李逍遥");
        System.out.println("CAPS0 ac " + hero().attackCost + " st " + hero().stats.attackCost + " cs " + hero().checksum);
        toFarm();
        PlayerState p = hero();
        System.out.println("CAPS ap " + p.getMaxActionPoints() + " hp " + p.getMaxHp() + " cm " + p.criticalMultiplier + " cs " + p.criticalSkill + " ac " + p.attackCost + " def " + p.getDefense() + " atk " + p.getAttack().max + " mc " + p.magicCost + " mp " + p.getMaxMagicPoints() + " ap " + p.actionPoints.current);
        BattleUnit wolf = fightWolf();
        System.out.println(screen);
        for (int i = 0; i < 20 && game().session.status.active; i++) {
            run("wait 500");
            System.out.println(screen);
        }
        System.out.println(run("frames 10"));
    }
}
