/*
 * Drives the game through the phone's command channel (taps, walking to tiles, running frames,
 * pressing HUD buttons). It checks both the printed screen text and the live game objects reached
 * through the top activity's application listener. Helpers build routes and fights out of those
 * commands: walking to the north gate or the farm, closing on the nearest wolf until a fight
 * starts, and running frames until it ends. Every test begins with newGame.
 */
package cn.fenvolin.rpg.anheijianxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.fenvolin.rpg.anheijianxia.model.world.SpawnArea;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import com.badlogic.gdx.backends.android.AndroidApplication;
import org.junit.Test;

/** Jobs 8-17: the libGDX game screen, run from the start screen as the user runs it. */
public class GameScreenTest extends AppTest {

    protected ShusanGame game() {
        // This only works while the game activity is on top; on any other screen the cast fails.
        return (ShusanGame) ((AndroidApplication) phone.top()).getApplicationListener();
    }

    protected PlayerState hero() {
        return game().gameState.scene.player;
    }

    protected boolean inCombat() {
        // The loops in the helpers and tests end on this flag.
        return game().scene.status.active;
    }

    protected String log() {
        return game().gameState.scene.log.getText();
    }

    /** Up to the village's north gate, around the village head (who stops a walker that runs into him). */
    protected void toNorthGate() {
        // A hero west of column 12 passes the village head on column 6, any other on column 15,
        // before turning to the gate at column 10.
        walk(hero().position.x < 12 ? 6 : 15, 6, 60);
        walk(10, 2, 80);
        walk(10, 0, 60);
    }

    /** From the start, through the east portal to the farm with the wolves. */
    protected void toFarm() {
        walk(19, 10, 100);
        // Walking to 19,10 takes the east portal, and the assert stops the test at once if the map
        // didn't change.
        assertEquals("hfarm", game().currentMap.id);
    }

    /** Walks up to the nearest wolf and taps it when no other wolf stands by, until a fight is on; returns the wolf. */
    protected BattleUnit fightWolf() {
        // At most 40 attempts. Each pass looks up the nearest wolf again, because units move
        // between walks.
        for (int i = 0; i < 40 && !inCombat(); i++) {
            BattleUnit wolf = nearestWolf();
            int dx = wolf.position.x - hero().position.x, dy = wolf.position.y - hero().position.y;
            // Adjacent means within one tile on both axes. Next to a wolf with more than one unit
            // within three tiles, the helper waits half a second and looks again instead of
            // tapping.
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && wolvesNear(3) > 1) {
                run("wait 500");
            } else if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                walk(wolf.position.x, wolf.position.y, 3);
            } else {
                // Otherwise it walks to the tile one step short of the wolf: a hero at 5,5 and a
                // wolf at 9,3 give dx 4, dy -2 and a target of 8,4.
                walk(wolf.position.x - Integer.signum(dx), wolf.position.y - Integer.signum(dy), 40);
            }
        }
        assertTrue("a fight started", inCombat());
        // Returns the unit the fight selected, which may differ from the last wolf approached.
        return game().scene.status.selected;
    }

    protected BattleUnit nearestWolf() {
        BattleUnit best = null;
        for (SpawnArea t : game().currentMap.spawnAreas) {
            for (BattleUnit u : t.units) {
                // Dead units and any type other than the wolf id are skipped; on a tie, the first
                // unit found is kept.
                if (u.isDead() || !u.getTypeId().equals("yelang")) continue;
                if (best == null || distance(u) < distance(best)) best = u;
            }
        }
        assertNotNull("a wolf on the farm", best);
        return best;
    }

    private int wolvesNear(int range) {
        int n = 0;
        for (SpawnArea t : game().currentMap.spawnAreas) {
            // Counts every living unit in range whatever its type, the adjacent wolf included, so
            // a result above 1 means another unit is near.
            for (BattleUnit u : t.units) if (!u.isDead() && distance(u) <= range) n++;
        }
        return n;
    }

    private int distance(BattleUnit u) {
        // Chebyshev distance in tiles, so diagonal steps count as one: an offset of 3,1 gives 3.
        return Math.max(Math.abs(u.position.x - hero().position.x), Math.abs(u.position.y - hero().position.y));
    }

    /** Lets the automatic rounds run until the fight is over; returns the log lines seen meanwhile. */
    protected String fightToEnd() {
        StringBuilder seen = new StringBuilder();
        // At most 80 rounds of 15 frames. The whole log is appended after every round, so lines
        // repeat in the result, which the callers only search.
        for (int i = 0; i < 80 && inCombat(); i++) {
            run("frames 15");
            seen.append(log()).append('\n');
        }
        assertFalse("the fight ended " + screen, inCombat());
        return seen.toString();
    }

    @Test
    public void job08_enterMapShowsBannerTilesHeroAndMonsters() {
        newGame("李逍遥");
        run("frames 5");
        assertEquals("home", game().currentMap.id);
        assertTrue(screen, screen.contains("banner \"太平山庄\""));
        assertTrue(screen, screen.contains("hero tile 10,10 at 640,0"));
        assertTrue(screen, screen.contains("unit 村长 (cunzhang)") && screen.contains("[drawn]"));
        assertTrue(screen, screen.contains("hud labels: \"995/995\" \"12/12\" \"12000/18000\""));
    }

    @Test
    public void job09_touchMovesHeroAndWallsStopHim() {
        newGame("李逍遥");
        walk(14, 10, 60);
        // The third argument is a tolerance, so the hero may stop one tile off.
        assertEquals(14, hero().position.x, 1);
        assertEquals(10, hero().position.y, 1);
        // far beyond the east wall, away from the exit: he stops inside the map
        walk(26, 14, 120);
        // A target far past the east wall must leave him at column 18 or less, still on the home
        // map.
        assertTrue("stopped by the wall at x " + hero().position.x, hero().position.x <= 18);
        assertEquals("home", game().currentMap.id);
    }

    @Test
    public void job10_lockedGateShowsItsMessageAndEastPortalLeadsToFarm() {
        newGame("李逍遥");
        toNorthGate();
        assertTrue(log(), log().contains("需要先打败一只野狼。"));
        assertEquals("home", game().currentMap.id);
        walk(19, 10, 120);
        assertEquals("hfarm", game().currentMap.id);
        assertTrue(log(), log().contains("进入星月岭"));
        run("frames 2");
        assertTrue(screen, screen.contains("banner \"星月岭\""));
    }

    /** Rule: a map change releases the map left behind, and leaving the game releases the textures it made. */
    @Test
    public void rule_mapChangeAndLeavingTheGameReleaseTextures() {
        newGame("李逍遥");
        run("frames 5");
        // The live texture count on the home map is the baseline that the return trip must match
        // exactly.
        int home = phone.game.liveTextures();
        toFarm();
        walk(0, 10, 150);
        assertEquals("home", game().currentMap.id);
        run("frames 5");
        assertEquals("textures at home again", home, phone.game.liveTextures());
        run("back");
        // all but the monster placeholder, which the first monster drawn swaps for its label's texture
        assertTrue("textures left after leaving: " + phone.game.liveTextures(), phone.game.liveTextures() <= 1);
    }

    @Test
    public void job11_17_fightWolfWinsLootAndAutosaves() {
        newGame("李逍遥");
        toFarm();
        int experience = hero().getProgressMin(), gold = hero().inventory.gold;
        BattleUnit wolf = fightWolf();
        assertEquals("野狼", wolf.getName());
        run("frames 5");
        assertTrue(screen, screen.contains("combat ACTIVE") && screen.contains("target 野狼 hp ") && screen.contains("/30\""));
        String seen = fightToEnd();
        assertTrue(seen, seen.contains("你击中野狼"));
        assertTrue(seen, seen.contains("野狼击中你") || seen.contains("野狼的攻击被你躲开了"));
        assertEquals(1, game().gameState.scene.killLog.getCount("yelang"));
        // The kill must add exactly 10 to the experience progress.
        assertEquals("experience for the kill", experience + 10, hero().getProgressMin());
        run("frames 2");
        assertTrue("the wolf's bag lies where it fell, or under the hero, who took it: " + screen,
                screen.contains("loot at ") || hero().inventory.gold > gold);
        // Slot 0 holds the autosave.
        SaveHelper.SaveSlot auto = SaveHelper.readSlot(phone.app(), 0);
        assertNotNull("autosave after the won fight", auto);
        assertEquals("李逍遥", auto.playerName);
    }

    /** Rule: a hero who falls in a fight loses 100 元气 and stands up healed where he last walked. */
    @Test
    public void rule_heroWhoFallsLosesEnergyAndRespawnsHealed() {
        newGame("李逍遥");
        toFarm();
        int energy = hero().pointSeed;
        // Health 1 leaves the hero one hit from falling.
        hero().health.current = 1;
        fightWolf();
        // Up to 300 rounds of 3 frames, stopping once the energy value has dropped by 100 or more;
        // the check then allows a loss of 100 to 110.
        for (int i = 0; i < 300 && hero().pointSeed > energy - 100; i++) run("frames 3");
        assertTrue("元气 " + hero().pointSeed, hero().pointSeed <= energy - 100 && hero().pointSeed >= energy - 110);
        assertTrue("healed after death: " + hero().getHp(), hero().getHp() > hero().getMaxHp() - 50);
        // Compares the player model's x, truncated to an int, with effects.x.
        assertEquals(hero().effects.x, (int) game().playerModel.position.x);
    }

    /** Rule: the north gate of the village stays shut until a wolf is killed, then its portal opens. */
    @Test
    public void rule_lockedGateOpensOnceAWolfIsKilled() {
        newGame("李逍遥");
        toNorthGate();
        assertEquals("home", game().currentMap.id);
        walk(19, 10, 120);
        fightWolf();
        fightToEnd();
        walk(0, 10, 150);
        assertEquals("home", game().currentMap.id);
        toNorthGate();
        assertEquals("through the north gate " + screen, "hfarm", game().currentMap.id);
    }

    /** Rule: an aggressive wolf that comes up to the hero attacks him by itself, and the map stands still meanwhile. */
    @Test
    public void rule_wolfThatMeetsTheHeroStartsTheFight() {
        newGame("李逍遥");
        toFarm();
        // into the wolves' ground, onto a free tile (tapping a wolf would start the fight)
        for (int i = 0; i < 4 && !inCombat() && Math.abs(hero().position.x - 10) > 2; i++) {
            int x = 10 - i % 2, y = 10 - i / 2;
            if (game().currentMap.unitAt(new cn.fenvolin.rpg.anheijianxia.geom.Point(x, y)) == null) walk(x, y, 60);
        }
        // Then waits up to 50 half-second steps, with no tap, for a wolf to start the fight.
        for (int i = 0; i < 50 && !inCombat(); i++) run("wait 500");
        assertTrue("a wolf attacked " + screen, inCombat());
        BattleUnit other = null;
        for (SpawnArea t : game().currentMap.spawnAreas) {
            // Keeps the last unit found that is not the fight's selected one.
            for (BattleUnit u : t.units) if (u != game().scene.status.selected) other = u;
        }
        int x = other.position.x, y = other.position.y;
        run("frames 60");
        // The other wolf's tile must not change during 60 frames; this is checked only if the
        // fight is still on.
        if (inCombat()) assertEquals("the other wolf waits", x + "," + y, other.position.x + "," + other.position.y);
    }

    @Test
    public void job12_fleeFromFight() {
        newGame("李逍遥");
        toFarm();
        // Up to three fights; if the wolf dies first, another is sought.
        for (int attempt = 0; attempt < 3; attempt++) {
            BattleUnit wolf = fightWolf();
            for (int i = 0; i < 12 && inCombat(); i++) {
                // Each round taps screen point 640,250 and gives it 35 frames.
                run("touch 640 250");
                run("frames 35");
            }
            // A living wolf with the fight over means the hero got away.
            if (!wolf.isDead()) {
                assertFalse(inCombat());
                assertTrue(wolf.getHp() > 0);
                return;
            }
        }
        throw new AssertionError("never fled: every wolf died first");
    }

    @Test
    public void job13_chestLootGoesToTheBag() {
        newGame("李逍遥");
        int gold = hero().inventory.gold;
        // From 8,4 the hero steps onto the chest at 8,3. Its contents go straight to the bag, so
        // no loot stays shown there.
        walk(8, 4, 80);
        walk(8, 3, 30);
        assertTrue(screen, screen.contains("toast: 获得：散功法秘籍×1，金钱50"));
        assertTrue(hero().inventory.hasItem("mijisangongfa01"));
        assertEquals(gold + 50, hero().inventory.gold);
        assertFalse(screen, screen.contains("loot at 8,3"));
    }

    @Test
    public void job14_setAndUseTheQuickItem() {
        newGame("李逍遥");
        run("hud yao02Button");
        // Before any setup, the quick button reports an empty slot.
        assertTrue(screen, screen.contains("toast: 暂未设置快捷物品！"));
        toFarm();
        fightWolf();
        // During the fight, the action button opens the setup dialog that lists the potion.
        run("hud renButton");
        assertTrue(screen, screen.contains("dialog \"快捷设置\"") && screen.contains("\"金疮药\""));
        run("tap pujhdes02");
        assertTrue(screen, screen.contains("toast: 设置快捷物品：金疮药"));
        run("back");
        fightToEnd();
        assertEquals("金疮药", hero().inventory.slots[0].getName());
        // Removes 100 health so the potion has room to heal. The toast must name the count read
        // before the use, and the stock must fall by one.
        hero().health.subtract(100, false);
        int hp = hero().getHp(), potions = hero().inventory.countOf("xue_yao01");
        run("hud yao02Button");
        assertTrue(screen, screen.contains("toast: 使用金疮药。剩余数量：" + potions));
        assertEquals(potions - 1, hero().inventory.countOf("xue_yao01"));
        assertTrue(hero().getHp() > hp);
    }

    @Test
    public void job15_talkToNpcReadSignAndRest() {
        newGame("李逍遥");
        run("tile @cunzhang");
        assertTrue(screen, screen.contains("dialog \"村长\""));
        assertTrue(screen, screen.contains("年轻人，东边农田里的野狼越来越多了，你去看看吧。"));
        run("back");
        // walking into him stops the hero at him (again if he strolled off the path); the action button talks
        BattleUnit head = null;
        for (SpawnArea t : game().currentMap.spawnAreas) {
            for (BattleUnit u : t.units) if (u.getTypeId().equals("cunzhang")) head = u;
        }
        // Walks below and then above the village head, up to four times, until the action button
        // shows the dui state.
        for (int i = 0; i < 4 && !screen.contains("renButton[dui]"); i++) {
            walk(head.position.x, head.position.y + 3, 60);
            walk(head.position.x, head.position.y - 3, 80);
        }
        assertTrue(screen, screen.contains("Duihua") && screen.contains("renButton[dui]"));
        run("hud renButton");
        assertTrue(screen, screen.contains("dialog \"村长\""));
        run("back");
        walk(5, 3, 90);
        assertTrue(screen, screen.contains("message: 家乡：东边是农田。"));
        run("back");
        // walking on toward the wall he stops on the rest point; its action button rests him
        hero().health.current = 100;
        walk(1, 3, 60);
        assertTrue(screen, screen.contains("Fuhuo") && screen.contains("renButton[dui]"));
        run("hud renButton");
        assertEquals("rested", hero().getMaxHp(), hero().getHp());
    }

    @Test
    public void job16_17_hudButtonsTogglesAndAutosaveOnPause() {
        newGame("李逍遥");
        run("hud kaiButton");
        assertTrue(screen, screen.contains("panel open") && screen.contains("saveButton[save]"));
        run("hud ykaiButton");
        // The sound toggle is checked on the application at once, and on its icon after 5 frames.
        assertFalse(ShusanApplication.getInstance().soundEnabled);
        run("frames 5");
        assertTrue(screen, screen.contains("ykaiButton[yguan]"));
        // No autosave exists until the game screen is paused by opening another activity.
        assertEquals(null, SaveHelper.readSlot(phone.app(), 0));
        run("hud mapButton");
        assertTrue(screen, screen.startsWith("== HeroinfoActivity"));
        // Opening the hero screen paused the game, which wrote the autosave to slot 0.
        assertEquals("autosave on pause", "李逍遥", SaveHelper.readSlot(phone.app(), 0).playerName);
        run("back");
        run("hud saveButton");
        assertTrue(screen, screen.startsWith("== DisplayWorldMapActivity"));
        run("back");
        run("hud yaoButton");
        assertTrue(screen, screen.contains("dialog \"记录\""));
        run("back");
        run("hud kaiButton");
        assertTrue(screen, screen.contains("panel closed") && !screen.contains("saveButton"));
    }

    @Test
    public void job17_saveToSlot() {
        newGame("李逍遥");
        run("hud kaiButton");
        run("hud collectButton");
        run("item gamemenu_list 0");
        assertTrue(screen, screen.startsWith("== SlotPickerActivity"));
        // List position 1 saves to slot 2, which is then read back from storage.
        run("item pickerlist_list 1");
        assertTrue(screen, screen.contains("toast: 已保存到存档2"));
        SaveHelper.SaveSlot saved = SaveHelper.readSlot(phone.app(), 2);
        assertEquals("李逍遥", saved.playerName);
        assertTrue(saved.summary, saved.summary.startsWith("境界1 时辰"));
    }
}
