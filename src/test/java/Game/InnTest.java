/*
 * Drives the inn in the town by key presses on the windowless phone from Phone, then checks the
 * player data, the gold, the panels' texts and the screen state the game is left in. Each test
 * starts a new game whose intro is answered, walks to the innkeeper and opens his menu. tearDown
 * stops the game and gives GameScreen back its own dice. The menu has four items, reached by DOWN
 * from the first: 0 asks to rest, 1 opens the store, 2 the weapon upgrade and 3 leaves. Several
 * tests write the player's fields between presses to reach a case without playing up to it.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Button;
import unnamed.Gauge;

public class InnTest
{
    /**
     * Read after play(), so it is the player of the running game; tests read it and also set its
     * level, gold and weaponLevel directly.
     */
    private PlayerData player;

    /**
     * Phone.setUp installs fresh in-memory record stores, so every test begins without an earlier
     * save.
     */
    @Before
    public void setUp() throws Exception
    {
        Phone.setUp();
        Phone.play();
        player = GameEngine.getInstance().playerData;
        // Every test body therefore starts with the inn menu open and its first item highlighted.
        toInn();
    }

    /** The innkeeper stands at (12,3): from the town's start, face him from (11,4) and talk. */
    private static void toInn() throws Exception
    {
        // RIGHT twice reaches (10,5). UP adds one to x and takes one from y, so the first UP steps
        // to (11,4). The second is blocked by the innkeeper at (12,3) and only turns the player to
        // face him.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        // Checking state 4 here makes a wrong walk fail in setUp rather than somewhere inside a
        // test body.
        assertEquals(4, Phone.state());
    }

    @After
    public void tearDown() throws Exception
    {
        Phone.stop();
    }

    private static String message()
    {
        // The message box through which the inn and the store report.
        return Phone.text("msg", "ta0");
    }

    /** The map's MP bar. */
    private static int manaBar()
    {
        return ((Gauge)GameScreen.findGroup("world").getComponent("gu1")).getValue();
    }

    /**
     * Counts from wherever the highlight stands, which is the first item right after toInn. Later
     * bare FIRE presses in the tests choose again the item the highlight stayed on.
     */
    private static void chooseInn(int item) throws Exception
    {
        Phone.press(Phone.DOWN, item);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theInnMenuMovesWrapsAndLeavesWithItsNotice() throws Exception
    {
        assertTrue(GameScreen.hasGroup("htl"));
        Phone.press(Phone.DOWN);
        // From btn0, DOWN highlights btn1.
        assertTrue(((Button)GameScreen.findGroup("htl").getComponent("btn1")).isSelected());
        // UP twice goes to btn0 and then wraps to btn3, the last of four.
        Phone.press(Phone.UP, 2);
        assertTrue(((Button)GameScreen.findGroup("htl").getComponent("btn3")).isSelected());
        // Leaving gives state 3, the state the map walks in after the intro. The inn panel is gone
        // and text 136 stays as a notice.
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());
        assertFalse(GameScreen.hasGroup("htl"));
        assertEquals(GameScreen.getText(136), message());
    }

    @Test
    public void restRefillsTheManaAFightSpentFreeBelowLevelFiveThenAGoldForFivePoints() throws Exception
    {
        // out of the inn, to the field: a wolf for the second level, a wolf to charge at, and the way back
        chooseInn(3);
        // FIRE closes the leave notice. DOWN from (11,4) gives (10,5), and LEFT twice gives (6,5),
        // the town's start that toField walks from.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT, 2);
        Phone.toField();
        // Every roll of GameScreen's random now returns 0 until tearDown, so both fights run the
        // same way each time.
        Phone.dice(0);
        for(int fight = 0; fight < 2; fight++)
        {
            // 3 - 2 * fight gives three steps to the first wolf and one to the second.
            Phone.press(Phone.RIGHT, 3 - 2 * fight);
            Phone.waitFor(() -> Phone.screen() instanceof FightScreen);
            Phone.press(Phone.FIRE);
            // Only the second fight moves the highlight UP before its FIRE presses, and only after
            // it is MP below its maximum.
            Phone.press(fight == 0 ? Phone.FIRE : Phone.UP);
            Phone.press(Phone.FIRE, 2);
            Phone.waitFor(() -> GameScreen.hasGroup("win"));
            // 3 - fight presses FIRE three times after the first win and twice after the second
            // before the map returns.
            Phone.press(Phone.FIRE, 3 - fight);
            Phone.waitFor(() -> Phone.screen() instanceof MapScreen);
        }
        assertEquals(2, player.getLevel());
        // Two wins make level 2, and the fights leave MP ten points below its maximum.
        assertEquals(player.getMpMax() - 10, player.getMp());
        // As in MapTest, LEFT then DOWN twice reach the way to the town's question. LEFT picks yes
        // and FIRE confirms it.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // The town is the map with 24 columns.
        Phone.waitForMap(24);
        // The trip home leaves MP at 40, the value a rest must refill. Since that is ten below the
        // maximum, the maximum is 50 here.
        assertEquals(40, manaBar());
        // the experience bar: 20 of the 80 that level 2 takes
        assertEquals(20, ((Gauge)GameScreen.findGroup("world").getComponent("gu2")).getValue());
        // Walks back from the town's start and opens the menu again.
        toInn();

        chooseInn(0);
        // At level 2, resting first shows texts 185 and 171 joined.
        assertEquals(GameScreen.getText(185) + GameScreen.getText(171), message());
        // no is the answer unless LEFT moves to yes
        Phone.press(Phone.FIRE);
        // The answer was no, so MP stays at 40.
        assertEquals(40, player.getMp());
        // The next FIRE chooses rest again, as the highlight is still on it.
        player.level = 5;
        player.gold = 1;
        Phone.press(Phone.FIRE);
        // The ten missing MP points at one gold for every five make the 2 gold asked.
        assertEquals("A night costs 2 gold. Rest? (LEFT yes)", message());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // With 1 gold against a price of 2, yes gives text 164 and MP stays at 40.
        assertEquals(GameScreen.getText(164), message());
        assertEquals(40, player.getMp());
        Phone.press(Phone.FIRE);
        // FIRE closes the refusal. With 7 gold the same rest, chosen and answered yes, goes
        // through.
        player.gold = 7;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(173), message());
        assertEquals(player.getMpMax(), player.getMp());
        assertEquals(player.getMpMax(), manaBar());
        // 7 - 2 leaves 5 gold, and the map's bar follows the refilled MP.
        assertEquals(5, MapEvent.getGold());
        Phone.press(Phone.FIRE);
        // Choosing rest again with MP already full asks no price and shows texts 29, 121 and 19.
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(29) + GameScreen.getText(121) + GameScreen.getText(19), message());
    }

    @Test
    public void theStoreSellsAsManyAsTheStackTakesForTheirPrice() throws Exception
    {
        chooseInn(1);
        // The buy list is state 6. Its first row is Iron ore at 40 gold, with 2 already owned.
        assertEquals(6, Phone.state());
        assertEquals("Iron ore", Phone.text("store", "bg15"));
        assertEquals("40", Phone.text("store", "bg18"));
        assertEquals("2", Phone.text("store", "bg21"));
        // FIRE asks for a quantity that starts at 1, and each DOWN adds one.
        Phone.press(Phone.FIRE);
        assertEquals("1", Phone.text("msg", "bg14"));
        Phone.press(Phone.DOWN, 2);
        assertEquals("3", Phone.text("msg", "bg14"));
        // 3 + 16 would be 19, but it stops at 18. Gold cannot be the cap, since 500 buys only 12
        // at 40. With the 2 owned, 18 makes 20.
        Phone.press(Phone.DOWN, 16);
        assertEquals("18", Phone.text("msg", "bg14"));
        // UP 15 times brings 18 back to 3. Buying 3 gives 2 + 3 = 5 ore and 500 - 120 = 380 gold.
        Phone.press(Phone.UP, 15);
        Phone.press(Phone.FIRE);
        assertEquals(5, player.findItem(3).count);
        assertEquals(500 - 3 * 40, MapEvent.getGold());
        assertEquals("Bought 3 x Iron ore", message());
        assertEquals("5", Phone.text("store", "bg21"));
        Phone.press(Phone.FIRE);
        // cancelled with RIGHT
        Phone.press(Phone.FIRE);
        // RIGHT in the quantity prompt cancels, so the ore count stays at 5.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(5, player.findItem(3).count);

        // herbs up to their stack limit
        player.addItem(45, 6);
        // The six herbs just added fill their stack; MenuTest's bag shows 3/9 herbs in a new game.
        // DOWN twice from Iron ore highlights Herb, which is refused at once with texts 36, 125
        // and 120.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(36) + GameScreen.getText(125) + GameScreen.getText(120), message());
        Phone.press(Phone.FIRE);
        // With gold at 50, DOWN to Elixir and two FIRE presses give texts 162 and 164, and no item
        // 46 enters the bag.
        player.gold = 50;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(162) + GameScreen.getText(164), message());
        assertNull(player.findItem(46));
    }

    @Test
    public void theStoreListPagesAndWraps() throws Exception
    {
        chooseInn(1);
        // The list runs Iron ore, Great salve, Herb, Elixir, Panacea. At index 3 the three rows
        // show items 1 to 3, so the rows follow the highlight and keep it on the last row.
        Phone.press(Phone.DOWN, 3);
        assertEquals("Great salve", Phone.text("store", "bg15"));
        assertEquals("Elixir", Phone.text("store", "bg17"));
        // Index 5 wraps to 0.
        Phone.press(Phone.DOWN, 2);
        assertEquals("Iron ore", Phone.text("store", "bg15"));
        // UP from 0 wraps to 4, which shows items 2 to 4.
        Phone.press(Phone.UP);
        assertEquals("Herb", Phone.text("store", "bg15"));
        assertEquals("Panacea", Phone.text("store", "bg17"));
    }

    @Test
    public void anItemWithoutLimitIsAskedForThenTakesEffectAtOnce() throws Exception
    {
        chooseInn(1);
        // One DOWN is Great salve.
        Phone.press(Phone.DOWN);
        player.setHp(50);
        Phone.press(Phone.FIRE);
        assertEquals("Buy Great salve?", message());
        Phone.press(Phone.FIRE);
        // HP goes from 50 to 55 and gold from 500 to 496, a price of 4. The salve takes effect
        // through the use dialog and item 43 never enters the bag.
        assertEquals(55, player.getCurrentHp());
        assertEquals(496, MapEvent.getGold());
        assertTrue(GameScreen.hasGroup("use"));
        assertNull(player.findItem(43));
    }

    @Test
    public void sellingGivesHalfThePriceAndDropsAnItemSoldOut() throws Exception
    {
        chooseInn(1);
        // RIGHT from the buy list turns to selling, state 8, where the first row is worth 10.
        Phone.press(Phone.RIGHT);
        assertEquals(8, Phone.state());
        assertEquals("10", Phone.text("store", "bg18"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // FIRE, DOWN, FIRE sells two herbs: 3 becomes 1 and gold rises by 2 × 10 to 520.
        Phone.press(Phone.FIRE);
        assertEquals(1, player.findItem(45).count);
        assertEquals(520, MapEvent.getGold());
        // UP from the first row wraps, so Slime gel stands third.
        Phone.press(Phone.UP);
        assertEquals("Slime gel", Phone.text("store", "bg17"));
        // Selling the only Slime gel earns 5 and removes item 10 from the bag.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertNull(player.findItem(10));
        assertEquals(525, MapEvent.getGold());
        // LEFT goes back to the buy list.
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.state());
    }

    @Test
    public void theSkillStoreTakesTokensShownOnTheHud() throws Exception
    {
        chooseInn(1);
        // LEFT from the buy list opens the token store, state 9, and the HUD field bg4 shows the 5
        // tokens in place of gold.
        Phone.press(Phone.LEFT);
        assertEquals(9, Phone.state());
        assertEquals("5", Phone.text("world", "bg4"));
        assertEquals("Small salve", Phone.text("store", "bg15"));
        player.setHp(50);
        Phone.press(Phone.FIRE);
        assertEquals("Trade tokens for Small salve?", message());
        Phone.press(Phone.FIRE);
        // HP goes from 50 to 52 and tokens from 5 to 3, a price of 2 tokens.
        assertEquals(52, player.getCurrentHp());
        assertEquals(3, player.getTokenCount());
        assertEquals("3", Phone.text("world", "bg4"));
        assertTrue(GameScreen.hasGroup("use"));
        Phone.press(Phone.FIRE);
        // The item two rows down, chosen and confirmed, gives text 187 and takes no tokens.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(187), message());
        assertEquals(3, player.getTokenCount());
        Phone.press(Phone.FIRE);
        // an item with a stack limit goes into the bag
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("Trade tokens for Life root?", message());
        Phone.press(Phone.FIRE);
        // Life root goes into the bag as item 44 and tokens fall from 3 to 1.
        assertEquals(1, player.findItem(44).count);
        assertEquals("1", Phone.text("world", "bg4"));
        // The right soft key leaves to the inn menu, and bg4 shows the gold again.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.state());
        assertEquals("500", Phone.text("world", "bg4"));
    }

    @Test
    public void theUpgradeTakesGoldAndOreAndReportsItsResult() throws Exception
    {
        // A roll of 9 every time makes the first upgrade succeed.
        Phone.dice(9);
        chooseInn(2);
        // The upgrade panel is state 5, in the group lvup.
        assertEquals(5, Phone.state());
        assertEquals("0", Phone.text("lvup", "bg10"));
        assertEquals("1", Phone.text("lvup", "bg12"));
        assertEquals("10", Phone.text("lvup", "bg14"));
        assertEquals("18", Phone.text("lvup", "bg16"));
        // 2/1 is the ore owned over the ore needed, and 100 the gold. The upgrade below takes 500
        // down to 400 and 2 ore down to 1.
        assertEquals("2/1", Phone.text("lvup", "bg19"));
        assertEquals("100", Phone.text("lvup", "bg21"));
        Phone.press(Phone.FIRE);
        // Success shows text 109 and takes the weapon from level 0 to 1.
        assertEquals(GameScreen.getText(109), message());
        assertEquals(1, player.getWeaponLevel());
        assertEquals(400, MapEvent.getGold());
        assertEquals(1, player.getMaterialCount());
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        // not enough ore, then not enough gold, then a failure that spends both
        Phone.press(Phone.FIRE);
        // FIRE on the still highlighted item reopens the panel. bg19 turns red with 1 ore owned,
        // fewer than the upgrade needs.
        assertEquals(0xff0000, GameScreen.findGroup("lvup").getComponent("bg19").getColor());
        Phone.press(Phone.FIRE);
        // Short of ore: text 110, then 163.
        assertEquals(GameScreen.getText(110) + GameScreen.getText(163), message());
        Phone.press(Phone.FIRE);
        player.addItem(3, 5);
        player.gold = 10;
        // With 6 ore but 10 gold: text 110, then 164.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(110) + GameScreen.getText(164), message());
        Phone.press(Phone.FIRE);
        player.gold = 1000;
        // A roll of 0 fails. The failure shows text 110 alone, keeps weapon level 1, and still
        // takes 1000 down to 800 gold and 6 down to 4 ore. Level 1 therefore costs 200 gold and 2
        // ore.
        Phone.dice(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(110), message());
        assertEquals(1, player.getWeaponLevel());
        assertEquals(800, MapEvent.getGold());
        assertEquals(4, player.getMaterialCount());
        Phone.press(Phone.FIRE);
    }

    @Test
    public void levelThreeTeachesTheFirstSkillAndLevelTenIsTheTop() throws Exception
    {
        Phone.dice(9);
        player.weaponLevel = 2;
        // The 2 ore a new game holds plus these 5 make 7.
        player.addItem(3, 5);
        chooseInn(2);
        Phone.press(Phone.FIRE);
        assertEquals(3, player.getWeaponLevel());
        Phone.press(Phone.FIRE);
        // After the result, a second message joins texts 38 and 111.
        assertEquals(GameScreen.getText(38) + GameScreen.getText(111), message());
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.state());
        // The skill in slot 0 is named by text 111, the text the message ended with.
        assertEquals(111, player.getWeaponName(0));
        player.weaponLevel = 10;
        // At weapon level 10, choosing the upgrade only gives text 206, and the menu stays in
        // state 4 without opening the panel.
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(206), message());
        assertEquals(4, Phone.state());
    }
}
