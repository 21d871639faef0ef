/*
 * Drives the pause menu, opened with the left soft key, and the status tabs, opened with the right
 * soft key. Checks their highlights, the screen states and the values shown and stored. States
 * seen: 104 pause, 105 config, 106 help, 101 status, 102 items, 103 weapon, and 3 on the map
 * again. Each test starts from a new game with its intro answered. The last test calls
 * PlayerData's item methods directly, without keys.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Button;
import unnamed.Layer;
import unnamed.TextBox;

public class MenuTest
{
    private PlayerData player;

    @Before
    public void setUp() throws Exception
    {
        Phone.setUp();
        Phone.play();
        player = GameEngine.getInstance().playerData;
    }

    @After
    public void tearDown() throws Exception
    {
        Phone.stop();
    }

    private static boolean selected(String panel, int button)
    {
        // Reads the highlight of the button named btn plus the number; selected("pause", 4) reads
        // btn4.
        return ((Button)GameScreen.findGroup(panel).getComponent("btn" + button)).isSelected();
    }

    /** Opens the pause menu and chooses an item of it. */
    private static void choose(int item) throws Exception
    {
        // The pause menu opens with item 0 highlighted, so item counts from the first.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN, item);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void thePauseMenuMovesItsHighlightWrapsAndResumesOrCloses() throws Exception
    {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(104, Phone.state());
        assertTrue(GameScreen.hasGroup("pause"));
        assertTrue(selected("pause", 0));
        Phone.press(Phone.UP);
        // UP from item 0 wraps to btn4, the last of five.
        assertTrue(selected("pause", 4));
        assertFalse(selected("pause", 0));
        Phone.press(Phone.DOWN);
        assertTrue(selected("pause", 0));
        // FIRE on item 0 resumes the map in state 3.
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());
        assertFalse(GameScreen.hasGroup("pause"));
        Phone.press(Phone.LEFT_SOFT);
        // The right soft key also closes the menu without a choice.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.state());
        assertFalse(GameScreen.hasGroup("pause"));
        // Walking works afterwards: 6 to 8.
        Phone.press(Phone.RIGHT);
        assertEquals(8, player.getX());
    }

    @Test
    public void quittingEndsTheGame() throws Exception
    {
        choose(4);
        // The emulator drops the MIDlet's context when the MIDlet is destroyed, so a null context
        // means item 4 ended the game.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }

    @Test
    public void configChangesVolumeAndSoundSavesThemAndTheNextStartReadsThem() throws Exception
    {
        // Fixes the statics first, so the checks below do not depend on what earlier tests left.
        GameScreen.volumeLevel = 0;
        GameScreen.soundOn = true;
        choose(2);
        assertEquals(105, Phone.state());
        assertTrue(GameScreen.hasGroup("config"));
        // LEFT at volume 0 wraps to 3, High.
        Phone.press(Phone.LEFT);
        assertEquals(3, GameScreen.volumeLevel);
        assertEquals("High", Phone.text("config", "bg4"));
        // RIGHT twice goes 3, 0, 1, Low.
        Phone.press(Phone.RIGHT, 2);
        assertEquals(1, GameScreen.volumeLevel);
        assertEquals("Low", Phone.text("config", "bg4"));
        // DOWN moves to the sound row, where RIGHT turns the sound off.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse(GameScreen.soundOn);
        assertEquals("Off", Phone.text("config", "bg5"));
        // UP twice from the sound row wraps past the top to the row whose RIGHT turns vibration
        // off, and the sound stays off.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.RIGHT);
        assertFalse(GameScreen.soundOn);
        assertFalse(GameScreen.vibrateOn);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(104, Phone.state());
        assertFalse(GameScreen.hasGroup("config"));
        assertTrue(GameScreen.hasGroup("pause"));

        // Stopping and starting without Phone.setUp keeps the same in-memory record stores, so the
        // next start reads what the config saved. The statics are changed first so those reads can
        // be seen.
        Phone.stop();
        GameScreen.volumeLevel = 0;
        GameScreen.soundOn = true;
        GameScreen.vibrateOn = true;
        Phone.start();
        assertEquals(1, GameScreen.volumeLevel);
        assertFalse(GameScreen.soundOn);
        assertFalse(GameScreen.vibrateOn);
    }

    @Test
    public void helpTurnsItsPagesAndGoesBackToThePauseMenu() throws Exception
    {
        choose(3);
        assertEquals(106, Phone.state());
        TextBox help = (TextBox)GameScreen.findGroup("help").getComponent("ta0");
        int pages = help.getPageCount();
        assertTrue(pages > 1);
        // The counter in bg1 shows the current page over the page count.
        assertEquals("1/" + pages, Phone.text("help", "bg1"));
        Phone.press(Phone.DOWN);
        assertEquals("2/" + pages, Phone.text("help", "bg1"));
        // From page 2, pages presses of DOWN stop at the last page instead of wrapping.
        Phone.press(Phone.DOWN, pages);
        assertEquals(pages + "/" + pages, Phone.text("help", "bg1"));
        // pages + 1 presses of UP stop at page 1.
        Phone.press(Phone.UP, pages + 1);
        assertEquals("1/" + pages, Phone.text("help", "bg1"));
        // The right soft key goes back to the pause menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(104, Phone.state());
        assertFalse(GameScreen.hasGroup("help"));
    }

    @Test
    public void theTabsShowStatusItemsAndWeaponAndBackReturnsToTheMap() throws Exception
    {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, Phone.state());
        // The status tab shows attack/defense in bg28 and the 500 gold in bg17.
        assertEquals(player.getAttack() + "/" + player.getDefense(), Phone.text("status", "bg28"));
        assertEquals("500", Phone.text("status", "bg17"));
        Phone.press(Phone.RIGHT);
        assertEquals(102, Phone.state());
        assertEquals(GameScreen.getText(45), Phone.text("item", "bg10"));
        // The items tab shows the first item's stack as 3/9.
        assertEquals("3/9", Phone.text("item", "bg13"));
        Phone.press(Phone.RIGHT);
        assertEquals(103, Phone.state());
        assertEquals("Bronze sword", Phone.text("weapon", "bg11"));
        Phone.press(Phone.DOWN);
        // DOWN on the weapon tab puts text 37 into ta0.
        assertEquals(GameScreen.getText(37), Phone.text("weapon", "ta0"));
        // LEFT goes back one tab at a time.
        Phone.press(Phone.LEFT);
        assertEquals(102, Phone.state());
        Phone.press(Phone.LEFT);
        assertEquals(101, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.state());
        assertTrue(GameScreen.hasGroup("world"));
        assertFalse(GameScreen.hasGroup("status"));
        // the arrows pressed in the menus do not walk the player afterwards
        Thread.sleep(200);
        // After 200 ms the player still stands at x 6, though RIGHT was pressed in the tabs.
        assertEquals(6, player.getX());
    }

    @Test
    public void theItemListPagesThreeRowsAndWrapsBothWays() throws Exception
    {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        int count = player.getItemCount();
        // More than three items are needed for the list to page.
        assertTrue(count > 3);
        // Cursor 3 shows items 1 to 3, with the highlight on btn2, the last row.
        Phone.press(Phone.DOWN, 3);
        assertEquals(3, player.itemCursor);
        assertEquals(GameScreen.getItemName(player.getItem(1).id), Phone.text("item", "bg10"));
        assertTrue(selected("item", 2));
        // count - 3 more presses bring the cursor to count, which wraps to 0 and shows the list
        // from item 0.
        Phone.press(Phone.DOWN, count - 3);
        assertEquals(0, player.itemCursor);
        assertEquals(GameScreen.getItemName(player.getItem(0).id), Phone.text("item", "bg10"));
        // UP from 0 wraps to count - 1 and shows items count - 3 to count - 1.
        Phone.press(Phone.UP);
        assertEquals(count - 1, player.itemCursor);
        assertEquals(GameScreen.getItemName(player.getItem(count - 3).id), Phone.text("item", "bg10"));
    }

    @Test
    public void usingItemsHealsRaisesStatsAndCountsDown() throws Exception
    {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        // a herb at full health
        Phone.press(Phone.FIRE);
        // A herb at full health gives texts 29 and 121 and is not used up.
        assertEquals(GameScreen.getText(29) + GameScreen.getText(121), Phone.text("msg", "ta0"));
        assertEquals(3, player.findItem(45).count);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.isDialogOpen());
        // At 10 HP the herb heals to the maximum, 3 becomes 2, and the counter shows 2/9.
        player.setHp(10);
        Phone.press(Phone.FIRE);
        assertEquals(player.getMaxHp(), player.getCurrentHp());
        assertEquals(2, player.findItem(45).count);
        assertEquals("2/9", Phone.text("item", "bg13"));
        Phone.press(Phone.FIRE);
        // the iron tonic: the "use" dialog, defense up
        Phone.press(Phone.DOWN);
        // Reads the defense before using the tonic, to check the rise after it.
        int defense = player.getDefense();
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.hasGroup("use"));
        // The iron tonic (item 39) raises defense by 20, and its count goes from 2 to 1.
        assertEquals(defense + 20, player.getDefense());
        assertEquals(1, player.findItem(39).count);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.isDialogOpen());
        // iron ore can't be used
        Phone.press(Phone.DOWN, 2);
        // Iron ore gives text 122 instead of being used.
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.getText(122), Phone.text("msg", "ta0"));
    }

    @Test
    public void theLastOfAnItemLeavesTheBagAndStatsStopAtTheirCap() throws Exception
    {
        // A negative count takes away: 2 becomes 1.
        player.addItem(39, -1);
        assertEquals(1, player.findItem(39).count);
        // useItem returns the id on use and removes the last one from the bag.
        assertEquals(39, player.useItem((short)39));
        assertNull(player.findItem(39));
        // It returns -8 when the item is not owned.
        assertEquals(-8, player.useItem((short)39));
        player.addItem(39, 1);
        // With defense at statCap it returns -9 and keeps the item.
        player.defense = PlayerData.statCap;
        assertEquals(-9, player.useItem((short)39));
        assertEquals(1, player.findItem(39).count);
        // an item without limit is owned once
        assertFalse(player.addItem(40, 3));
        // addItem returns false for item 40, and the item does not enter the bag.
        assertNull(player.findItem(40));
    }
}
