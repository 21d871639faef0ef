/*
 * Plays whole fights through the Phone helper, pressing keys and waiting on screen state. setUp
 * starts a game, goes to the field, walks right three steps into the wolf, waits for the
 * FightScreen and keeps its player data, hero and enemy; tearDown stops the phone after each test.
 * The tests read fight.currentState as 0 in the intro, 1 in battle, 2 at the end, 101 on the
 * status screen and 104 in the pause. Most tests call battle() first so that they start in state 1
 * with the follow camera.
 */
package Game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Gauge;
import unnamed.ImageLoader;
import unnamed.Monster;

public class FightTest
{
    private PlayerData data;
    private FightScreen fight;
    private Hero hero;
    private Enemy enemy;

    @Before
    public void setUp() throws Exception
    {
        Phone.setUp();
        Phone.play();
        data = GameEngine.getInstance().playerData;
        Phone.toField();
        // the wolf waits at (8,5)
        Phone.press(Phone.RIGHT, 3);
        // The fight screen comes up some time after the key presses, so this polls for it instead
        // of reading the screen at once.
        Phone.waitFor(() -> Phone.screen() instanceof FightScreen);
        fight = (FightScreen)Phone.screen();
        hero = fight.player;
        enemy = fight.target;
    }

    @After
    public void tearDown() throws Exception
    {
        Phone.stop();
    }

    /**
     * FIRE cuts the intro short; the wait makes sure state 1 is reached before the caller presses
     * more keys.
     */
    private void battle() throws Exception
    {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> fight.currentState == 1);
    }

    /**
     * Reads a bar of the "ui" panel; the cast fails if the named element is not a Gauge.
     */
    private int gauge(String name)
    {
        return ((Gauge)GameScreen.findGroup("ui").getComponent(name)).getValue();
    }

    @Test
    public void meetingAnEnemyStartsAFightWithItsStatsAndMusicAndAnIntroThatEndsByItself() throws Exception
    {
        assertEquals(GameEngine.FIGHT, GameEngine.getInstance().getScreenId());
        assertEquals(0, fight.currentState);
        assertEquals(6, enemy.type);
        assertEquals(data.getLevel(), enemy.level);
        assertEquals(60, enemy.maxHp);
        assertEquals(data.getCurrentHp(), hero.currentHp);
        assertEquals("fight", fight.stageSound);
        assertTrue(GameScreen.hasGroup("ui"));
        assertEquals(GameScreen.getText(193), GameScreen.findGroup("ui").getComponent("bg19").getText());
        Phone.waitFor(() -> fight.currentState == 1);
        assertTrue(fight.activeCamera instanceof Monster);
    }

    @Test
    public void fireEndsTheIntroWithTheFollowCamera() throws Exception
    {
        long start = System.currentTimeMillis();
        // Before FIRE the intro camera is active, so the follow camera must not be the Monster
        // yet.
        assertFalse(fight.activeCamera instanceof Monster);
        Phone.press(Phone.FIRE);
        assertEquals(1, fight.currentState);
        // the intro ends by itself after three seconds
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(fight.activeCamera instanceof Monster);
        assertTrue(hero.acceptingInput);
        assertEquals(0, hero.state);
    }

    @Test
    public void attacksHurtTheEnemyAndFillTheSpecialGaugeWhichSpendsForTripleDamage() throws Exception
    {
        battle();
        assertTrue(fight.activeCamera instanceof Monster);
        Phone.press(Phone.FIRE);
        // One plain hit takes 20 from the wolf's 60, leaving 40, and adds 500 to the hero's gauge.
        assertEquals(60 - (12 + 10 - 2), enemy.currentHp);
        assertEquals(500, hero.gauge);
        assertEquals(enemy.currentHp, gauge("gu0"));
        assertEquals(500, gauge("gu5"));
        // Raising both hp values keeps the wolf alive, so later hits can be measured against 500.
        enemy.currentHp = enemy.maxHp = 500;
        // With the gauge at 500, below GAUGE_MAX, '0' does nothing.
        Phone.press('0');
        assertEquals(500, enemy.currentHp);
        hero.gauge = Hero.GAUGE_MAX;
        Phone.press('0');
        // A full gauge gives 3 * 22 - 2 = 64 damage, so 436 is left and the gauge drops to 0.
        assertEquals(500 - (3 * 22 - 2), enemy.currentHp);
        assertEquals(0, hero.gauge);
    }

    @Test
    public void chargingSpendsManaForADoubleBlowAndGuardingQuartersTheEnemysHits() throws Exception
    {
        battle();
        enemy.currentHp = enemy.maxHp = 500;
        Phone.press(Phone.UP);
        assertTrue(hero.isCharged());
        assertEquals(30, hero.sp);
        assertEquals(0, gauge("gu4"));
        assertEquals(30, gauge("gu2"));
        Phone.press(Phone.FIRE);
        // A charged hit does 2 * 22 - 2 = 42, leaving 458, and uses up the charge.
        assertEquals(500 - (2 * 22 - 2), enemy.currentHp);
        assertFalse(hero.isCharged());

        enemy.attack = 46;
        int hp = hero.currentHp;
        Phone.waitFor(() -> hero.currentHp < hp);
        // With attack 46 an unguarded hit costs the hero 40.
        assertEquals(hp - 40, hero.currentHp);
        assertEquals(hero.currentHp, gauge("gu1"));
        // the guard holds 1.5 s; the wolf strikes every 1.8 s
        Thread.sleep(700);
        Phone.press(Phone.DOWN);
        assertTrue(hero.isGuarding());
        assertEquals(0, gauge("gu3"));
        int guarded = hero.currentHp;
        Phone.waitFor(() -> hero.currentHp < guarded);
        // The guarded hit costs 10, a quarter of the unguarded 40.
        assertEquals(guarded - 10, hero.currentHp);
    }

    @Test
    public void victoryShowsTheWinThenTheLevelUpThenTheDropAndGoesBackToTheMap() throws Exception
    {
        // With dice at 0 the outcome checked below is fixed: level 2, 515 gold and three of item
        // 39.
        Phone.dice(0);
        battle();
        // Three hits of 20 each take the wolf from 60 to 0.
        Phone.press(Phone.FIRE, 3);
        assertEquals(0, enemy.currentHp);
        Phone.waitFor(() -> fight.currentState == 2);
        assertEquals(4, hero.state);
        assertEquals(2, data.getLevel());
        assertEquals(515, MapEvent.getGold());
        assertEquals(3, data.findItem(39).count);
        // Each panel (win, lvup, use) waits for a FIRE before the next is shown.
        Phone.waitFor(() -> GameScreen.hasGroup("win"));
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.hasGroup("lvup"));
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.hasGroup("use"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() instanceof MapScreen);
        // Winning keeps the same PlayerData object and puts the hero back on map 1 at x 6.
        assertSame(data, GameEngine.getInstance().playerData);
        assertEquals(1, data.mapId);
        assertEquals(6, data.getX());
        assertEquals(2, Level.current.getPlayer().getLevel());
    }

    @Test
    public void defeatBringsThePlayerBackAsLastSaved() throws Exception
    {
        // a win, a save on the fields, then the wolf again
        Phone.dice(0);
        battle();
        Phone.press(Phone.FIRE, 3);
        Phone.waitFor(() -> GameScreen.hasGroup("win"));
        Phone.press(Phone.FIRE, 3);
        Phone.waitFor(() -> Phone.screen() instanceof MapScreen);
        // The save is made here, after the win, so the defeat below must restore level 2 and 515
        // gold.
        Phone.save();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> Phone.screen() instanceof FightScreen);
        fight = (FightScreen)Phone.screen();
        battle();
        // With 1 hp left the wolf's next hit ends the fight, with the hero in state 3.
        fight.player.currentHp = 1;
        Phone.waitFor(() -> fight.currentState == 2);
        assertEquals(3, fight.player.state);
        Phone.waitFor(() -> GameScreen.isDialogOpen());
        assertEquals(GameScreen.getText(106), GameScreen.findGroup("msg").getComponent("ta0").getText());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() instanceof MapScreen);
        PlayerData back = GameEngine.getInstance().playerData;
        // A defeat swaps in a new PlayerData read from the save rather than keeping the old one.
        assertNotSame(data, back);
        assertEquals(1, back.mapId);
        assertEquals(6, back.getX());
        assertEquals(5, back.getY());
        assertEquals(515, MapEvent.getGold());
        assertEquals(2, back.getLevel());
    }

    @Test
    public void defeatWithNoSaveStartsANewPlayer() throws Exception
    {
        battle();
        // Deleting this record store leaves nothing to load, so the defeat must start a new
        // player, seen as status[0] of -1 and map state 12.
        RecordStore.deleteRecordStore("_501_role0");
        hero.currentHp = 1;
        Phone.waitFor(() -> GameScreen.isDialogOpen());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() instanceof MapScreen && Phone.map().currentState == 12);
        assertEquals(-1, GameEngine.getInstance().playerData.getStatus()[0]);
    }

    @Test
    public void theFightPausesAndShowsTheFightersStatusThenComesBack() throws Exception
    {
        battle();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(104, fight.currentState);
        assertTrue(GameScreen.hasGroup("pause"));
        // In the pause the bg22 element shows the "back" image; back in battle it shows "stuta"
        // again.
        assertSame(ImageLoader.load("back"), GameScreen.findGroup("ui").getComponent("bg22").getImage());
        int hp = enemy.currentHp;
        Phone.press(Phone.FIRE);
        assertEquals(1, fight.currentState);
        assertFalse(GameScreen.hasGroup("pause"));
        assertSame(ImageLoader.load("stuta"), GameScreen.findGroup("ui").getComponent("bg22").getImage());
        Phone.press(Phone.RIGHT_SOFT);
        // The status screen takes away the "ui" panel and shows hp as current/max in bg28.
        assertEquals(101, fight.currentState);
        assertFalse(GameScreen.hasGroup("ui"));
        assertEquals(hero.currentHp + "/" + hero.maxHp, GameScreen.findGroup("status").getComponent("bg28").getText());
        // a herb heals the fighter
        hero.maxHp = 1000;
        hero.currentHp = 10;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The herb heals 20% of 1000 plus 100: 10 + 200 + 100 = 310.
        assertEquals(10 + 1000 * 20 / 100 + 100, hero.currentHp);
        // The herb used leaves two of item 45.
        assertEquals(2, data.findItem(45).count);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, fight.currentState);
        assertTrue(GameScreen.hasGroup("ui"));
        Phone.press(Phone.FIRE);
        // Hitting after the return shows that battle input works again.
        assertTrue(enemy.currentHp < hp);
    }

    @Test
    public void experienceRaisesLevelsByTheirThresholds()
    {
        // 19 exp is short of the first threshold of 20; one more levels up to 2, resets exp to 0
        // and sets max hp to 140.
        assertFalse(data.addExp(19));
        assertTrue(data.addExp(1));
        assertEquals(2, data.getLevel());
        assertEquals(0, data.getExp());
        assertEquals(140, data.getMaxHp());
        // 260 exp covers the thresholds 80 and 180 in one call, so the level jumps from 2 to 4.
        assertTrue(data.addExp(80 + 180));
        assertEquals(4, data.getLevel());
    }
}
