/*
 * Drives the game as a user would, through the shared test base's text commands, to check the hero
 * screen's tabs (stats, inventory, skills, quests, qita) and the monster, world map and user
 * agreement screens. Each test starts a new game or launches the app and reaches a screen through
 * the HUD, an NPC dialog or the start screen. It then checks both the screen text each command
 * leaves in the inherited screen field and the hero's state in the application's game data. The
 * itemAction helper needs the hero screen to be open already.
 */
package cn.fenvolin.rpg.anheijianxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.fenvolin.rpg.anheijianxia.battle.BattleManager;
import cn.fenvolin.rpg.anheijianxia.host.GameHost;
import cn.fenvolin.rpg.anheijianxia.host.Phone;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;
import java.io.File;
import org.junit.Test;

/** Jobs 18-25: the hero screen and its tabs, and the info screens, reached from the program's start. */
public class HeroScreenTest extends AppTest {

    /**
     * Reads the hero from the current scene on every call, so after a save is loaded this returns
     * the loaded hero rather than an earlier one.
     */
    private PlayerState hero() {
        return ShusanApplication.gameData.scene.player;
    }


    /** The game screen's hero button (on the HUD panel, opened first when closed). */
    private void openHeroScreen() {
        // The HUD panel is opened only when mapButton is not yet listed, so calling this while the
        // panel is already open does not tap kaiButton a second time.
        if (!run("screen").contains("mapButton")) run("hud kaiButton");
        run("hud mapButton");
        assertTrue(screen, screen.startsWith("== HeroinfoActivity"));
    }

    /** Taps row {@code row} of the inventory tab and then the item screen's action button. */
    private void itemAction(int row, String button) {
        run("tab inv");
        run("item heroinfo_inventory_list " + row);
        // Checks both that the item screen opened and that its action button has the expected
        // label, so a wrong row fails here instead of running the wrong action.
        assertTrue(screen, screen.startsWith("== ItemInfoActivity") && screen.contains("#iteminfo_action \"" + button + "\""));
        run("tap iteminfo_action");
    }

    @Test
    public void job18_statsTabShowsStatsBarsAndIdleEnergy() {
        newGame("李逍遥");
        openHeroScreen();
        // With no stat trained the header ends in a bare 流; theHeaderNamesTheStatsAboveTheirMarks
        // shows the suffix gaining a stat name.
        assertTrue(screen, screen.contains("#tapheroshuxing \"李逍遥（武者1级0万）流\""));
        assertTrue(screen, screen.contains("#heroinfo_jichu \"人物属性[基础血量:995]\""));
        // The shown health is 998 while the basic health reads 995; potionHealsAndIsUsedUp relies
        // on the same +3 between getHp() and the shown value.
        assertTrue(screen, screen.contains("\"气血\"\n        TextView \"998/998\""));
        // the experience bar: progress (1 of 60 for the first level) with its +4
        assertTrue(screen, screen.contains("\"修为\"\n        TextView \"5/64\""));
        assertTrue(screen, screen.contains("#heroinfo_ap \"12/12\"") && screen.contains("#traitsinfo_xuanli \"12/12\""));
        assertTrue(screen, screen.contains("\"攻击: 5-9\"") && screen.contains("\"命中: 100\""));
        // A fresh hero has no experience yet, so level-up stays disabled until
        // levelUpRaisesTheChosenStat adds the first level's 60.
        assertTrue(screen, screen.contains("#heroinfo_levelup \"升级\" [disabled]"));
        run("tap heroinfo_qihaiup");
        // The claim's outcome depends on the turn count, so the test accepts either the success
        // toast with the raised pointSeed or the needs-network toast.
        if (ShusanApplication.getTurnCount() > 0) {
            // a new hero's first claim is the flat 3000
            assertTrue(screen, screen.contains("toast: 元气补充成功！开启放置模式"));
            assertEquals(15000, hero().pointSeed);
        } else {
            assertTrue(screen, screen.contains("toast: 补充元气需要联网！"));
        }
    }

    @Test
    public void theHeaderNamesTheStatsAboveTheirMarks() {
        newGame("李逍遥");
        // a hero trained to a hit of 1600
        hero().stats.attackChance = 1600;
        openHeroScreen();
        assertTrue(screen, screen.contains("#tapheroshuxing \"李逍遥（武者1级0万）命中流\""));
    }

    @Test
    public void job19_inventoryTabUseEquipUnequip() {
        newGame("李逍遥");
        openHeroScreen();
        run("tab inv");
        assertTrue(screen, screen.contains("\"铁剑\"") && screen.contains("\"布衣\"") && screen.contains("\"金疮药 ×3\""));
        // Row 0 is the iron sword and row 2 the wound potions; an equipped item stays in the list
        // with an [装备] prefix.
        itemAction(0, "装备");
        assertTrue(screen, screen.contains("#text1 \"[装备] 铁剑\""));
        itemAction(2, "使用");
        assertTrue(screen, screen.contains("\"金疮药 ×2\""));
        // The equipped sword is still row 0, and its action button now reads 卸下.
        itemAction(0, "卸下");
        assertFalse(screen, screen.contains("[装备]"));
        assertTrue(screen, screen.contains("\"铁剑\""));
    }

    /** Walks to the home chest and takes its loot (散功法秘籍, a book of 散功·一重). */
    private void takeTheChestBook() {
        // The hero first stands at (8, 4), just below the chest, then steps toward (8, 3), which
        // opens it as in MainActivityTest's chest test.
        walk(8, 4, 80);
        walk(8, 3, 30);
        assertTrue(hero().inventory.hasItem("mijisangongfa01"));
    }

    @Test
    public void job20_aBookTeachesItsSkillWhichTheSkillsTabListsAndOpens() {
        newGame("李逍遥");
        takeTheChestBook();
        openHeroScreen();
        run("tab skills");
        // Before the book is read, the skills list has no rows at all.
        assertFalse(screen, screen.contains("#text1"));
        // The book is row 3, after the sword, the cloth and the potions.
        itemAction(3, "使用");
        assertFalse(hero().inventory.hasItem("mijisangongfa01"));
        // The tab is opened again so the skills list is rebuilt after the book is read.
        run("tab skills");
        assertTrue(screen, screen.contains("#text1 \"散功·一重  1级\""));
        run("item heroinfo_skills_list 0");
        assertTrue(screen, screen.startsWith("== SkillInfoActivity"));
        assertTrue(screen, screen.contains("#skillinfo_title \"散功·一重\""));
        run("tap skillinfoinfo_close");
        assertTrue(screen, screen.startsWith("== HeroinfoActivity"));
    }

    @Test
    public void aBookWhoseRuleRefusesStaysAndTeachesNothing() {
        newGame("李逍遥");
        takeTheChestBook();
        // the skill is already at its rule's max level (10), learnt as the game teaches it
        for (int i = 0; i < 10; i++) ShusanApplication.getInstance().getServices().combatEffects.onSkillLearned(SkillId.SkillKind.sangongfa01);
        openHeroScreen();
        itemAction(3, "使用");
        // The refused book stays in the bag and the skill stays at 10.
        assertTrue(hero().inventory.hasItem("mijisangongfa01"));
        assertEquals(10, hero().getSkillLevel(SkillId.SkillKind.sangongfa01));
    }

    @Test
    public void job21_aKeyAreaOnTheFarmStartsTheQuestInTheQuestLog() {
        newGame("李逍遥");
        openHeroScreen();
        run("tab quests");
        // A new hero's log holds just the placeholder row.
        assertTrue(screen, screen.contains("#text1 \"暂无任务\""));
        // Back to the map, because walking needs the game screen.
        run("back");
        // through the east portal to the farm, and a few steps east onto its key area
        walk(19, 10, 100);
        walk(5, 9, 40);
        openHeroScreen();
        run("tab quests");
        assertTrue(screen, screen.contains("村长的嘱托\n村长让你去东边的农田看看野狼。"));
    }

    @Test
    public void job22_qitaTabIsAnEmptyPage() {
        newGame("李逍遥");
        openHeroScreen();
        run("tab qita");
        String page = screen.substring(screen.indexOf("#realtabcontent"));
        // Counts the lines from the tab container onward, leaving out a trailing toast line; a
        // result of 1 means the container has no children.
        assertEquals(page, 1, page.split("\n").length - (page.contains("-- toast") ? 1 : 0));
        // The other tabs still open after the empty page.
        run("tab char");
        assertTrue(screen, screen.contains("#heroinfo_jichu"));
    }

    @Test
    public void job23_monsterInfoFromTheNpcDialog() {
        newGame("李逍遥");
        // Tapping the village head's tile opens his dialog, whose positive button leads to his
        // monster info.
        run("tile @cunzhang");
        assertTrue(screen, screen.contains("dialog \"村长\""));
        run("button positive");
        assertTrue(screen, screen.startsWith("== MonsterInfoActivity"));
        assertTrue(screen, screen.contains("#monsterinfo_title \"村长  击杀次数：0\""));
        assertTrue(screen, screen.contains("\"气血\"\n    TextView \"100/100\""));
        assertTrue(screen, screen.contains("#monsterinfo_max_ap \"10\"") && screen.contains("#monsterinfo_max_mp \"0\""));
        assertTrue(screen, screen.contains("#actorinfo_guaigjcheng \"对方命中率：10%\""));
        run("tap monsterinfo_close");
        // Closing the info returns to the game screen, not to the dialog.
        assertTrue(screen, screen.startsWith("== AndroidLauncher"));
    }

    @Test
    public void job24_worldMapFromTheHud() {
        newGame("李逍遥");
        run("hud kaiButton");
        // On the HUD panel, saveButton is the one that opens the world map web view.
        run("hud saveButton");
        assertTrue(screen, screen.startsWith("== DisplayWorldMapActivity") && screen.contains("#displayworldmap_webview"));
        run("tap displayworldmap_close");
        assertTrue(screen, screen.startsWith("== AndroidLauncher"));
    }

    @Test
    public void job25_userAgreementFromAbout() {
        // Only the start screen is needed here, so no game is started.
        launch();
        run("tap startscreen_about");
        run("tap about_agreement");
        assertTrue(screen, screen.startsWith("== YongActivity") && screen.contains("#webView01"));
        // Back from the agreement returns to the About screen it came from.
        run("back");
        assertTrue(screen, screen.startsWith("== AboutActivity"));
    }

    @Test
    public void equipMovesTheItemToItsSlotAndChangesTheStats() {
        newGame("李逍遥");
        openHeroScreen();
        itemAction(0, "装备");
        assertEquals("ironsword01", hero().inventory.getEquipped(Inventory.EquipSlot.weapon).itemId);
        // Equipping moves the sword out of the bag and into the weapon slot.
        assertFalse(hero().inventory.hasItem("ironsword01"));
        run("tab char");
        // The sword raises attack from 5-9 to 7-13 and hit from 100 to 110; unequipping restores
        // both.
        assertTrue(screen, screen.contains("\"攻击: 7-13\"") && screen.contains("\"命中: 110\""));
        itemAction(0, "卸下");
        assertNull(hero().inventory.getEquipped(Inventory.EquipSlot.weapon));
        assertTrue(hero().inventory.hasItem("ironsword01"));
        run("tab char");
        assertTrue(screen, screen.contains("\"攻击: 5-9\"") && screen.contains("\"命中: 100\""));
    }

    @Test
    public void potionHealsAndIsUsedUp() {
        newGame("李逍遥");
        // Dropping to 500 leaves room for the potion's heal to show.
        hero().health.current = 500;
        openHeroScreen();
        itemAction(2, "使用");
        assertEquals(2, hero().inventory.countOf("xue_yao01"));
        // A heal of 50 to 80 takes 500 to between 550 and 580.
        assertTrue("healed 50..80: " + hero().getHp(), hero().getHp() >= 550 && hero().getHp() <= 580);
        run("tab char");
        // The shown health is getHp() plus 3 over 998; for example, a hero at 560 shows 563/998.
        assertTrue(screen, screen.contains("TextView \"" + (hero().getHp() + 3) + "/998\""));
    }

    @Test
    public void levelUpRaisesTheChosenStat() {
        newGame("李逍遥");
        // the experience of the first level (60), as kills give it
        ShusanApplication.getInstance().getServices().battleManager.addExperience(60);
        openHeroScreen();
        // With 60 experience the level-up button loses its disabled mark.
        assertFalse(screen, screen.contains("#heroinfo_levelup \"升级\" [disabled]"));
        run("tap heroinfo_levelup");
        assertTrue(screen, screen.startsWith("== LevelUpActivity"));
        // Row 1 of the picker is hit, which takes realm 1 to 2 and hit from 100 to 140.
        run("item pickerlist_list 1");
        assertTrue(screen, screen.startsWith("== HeroinfoActivity"));
        assertEquals(2, hero().realm);
        assertEquals(140, hero().stats.attackChance);
        assertTrue(screen, screen.contains("\"命中: 140\"") && screen.contains("#heroinfo_levelup \"升级\" [disabled]"));
    }

    @Test
    public void realm21IsTheSecondTiersFirstLevel() {
        newGame("李逍遥");
        BattleManager game = ShusanApplication.getInstance().getServices().battleManager;
        // twenty level-ups, each on the experience it needs, as the level-up screen's second row gives them
        for (int i = 0; i < 2000 && hero().realm < 21; i++) {
            if (hero().progress.isMax()) game.addLevelUpStat(hero(), BattleManager.StatType.attackChance);
            else game.addExperience(2000);
        }
        assertEquals(21, hero().realm);
        openHeroScreen();
        // Realm 21 is named as the first level of the 练气 tier in the header.
        assertTrue(screen, screen.contains("#tapheroshuxing \"李逍遥（练气1级"));
    }

    @Test
    public void aLoadedHeroHasHisMp() {
        newGame("李逍遥");
        run("hud kaiButton");
        run("hud collectButton");
        // The HUD's first game-menu row, then picker row 1, saves to slot 2, as the toast
        // confirms.
        run("item gamemenu_list 0");
        run("item pickerlist_list 1");
        assertTrue(screen, screen.contains("toast: 已保存到存档2"));
        // the user closes the game and starts it again, then loads the save
        phone = new Phone();
        // The new phone needs its own game host on the asset folder before it can launch.
        phone.game = new GameHost(new File("src/main/assets").getAbsoluteFile());
        launch();
        run("tap startscreen_load");
        // listSaves gives the slot numbers in the picker's order, so indexOf(2) is the row of slot
        // 2.
        int row = SaveHelper.listSaves(phone.app()).indexOf(2);
        run("item pickerlist_list " + row);
        // Waits for the load to finish before the HUD is used.
        phone.waitFor(1000);
        openHeroScreen();
        // The loaded hero keeps the 12/12 a new hero shows in job18.
        assertTrue(screen, screen.contains("#traitsinfo_xuanli \"12/12\""));
    }
}
