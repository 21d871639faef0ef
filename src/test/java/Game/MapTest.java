/*
 * Plays the town and the field by key presses and checks where the player stands and faces, what
 * the map's dialogs show, what is saved and which fights begin. Every test but the first starts
 * from a new game with its intro answered and the player at (6,5) in the town. The first restarts
 * the phone to see the intro itself. By the moves traced here, RIGHT and LEFT change x by two, UP
 * goes to (x + 1, y - 1) and DOWN to (x - 1, y + 1). The facing is 0 after a move right, 1 left, 2
 * up and 3 down.
 */
package Game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.TextBox;

public class MapTest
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

    @Test
    public void aNewPlayerIsShownTheIntroThenSavedAndTheMapDrawn() throws Exception
    {
        // Drops the game play() started and the stores it saved, then starts without answering the
        // intro.
        Phone.stop();
        Phone.setUp();
        Phone.start();
        // State 12 holds while the intro is shown.
        Phone.waitFor(() -> Phone.map().currentState == 12);
        // Status 0 stays -1 until the intro is answered; play() waits for it to become 0.
        assertEquals(-1, GameEngine.getInstance().playerData.getStatus()[0]);
        assertEquals(500, MapEvent.getGold());
        assertEquals(1, GameEngine.getInstance().playerData.getLevel());
        assertTrue(GameScreen.hasGroup("dlg"));
        assertFalse(Phone.hasStore("_501_role0"));
        // Answering the intro writes the record store and leaves the map in state 3.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() instanceof MapScreen && Phone.map().currentState == 3);
        assertTrue(Phone.hasStore("_501_role0"));
        assertFalse(GameScreen.hasGroup("dlg"));
    }

    @Test
    public void arrowsWalkOneStepAPressFacingTheWay() throws Exception
    {
        // From (6,5), RIGHT gives x 8.
        Phone.press(Phone.RIGHT);
        assertEquals(8, player.getX());
        assertEquals(0, player.getDirection());
        // DOWN turns (8,5) into (7,6).
        Phone.press(Phone.DOWN);
        assertEquals(7, player.getX());
        assertEquals(6, player.getY());
        assertEquals(3, player.getDirection());
        // The digit key 4 walks left like LEFT, from 7 to 5.
        Phone.press('4');
        assertEquals(5, player.getX());
        assertEquals(1, player.getDirection());
    }

    @Test
    public void blockedTilesAndPeopleStopThePlayerWhoStillTurns() throws Exception
    {
        // (7,4) is a wall tile of the house
        Phone.press(Phone.UP);
        // UP from (6,5) aims at that wall, so the player stays put but now faces up.
        assertEquals(6, player.getX());
        assertEquals(5, player.getY());
        assertEquals(2, player.getDirection());
        Phone.press(Phone.LEFT);
        // LEFT, then RIGHT twice, move freely from the same place: 6, 4, 6, 8.
        assertEquals(4, player.getX());
        Phone.press(Phone.RIGHT, 2);
        assertEquals(8, player.getX());
        // the old man stands at (10,7): reach (11,6) and walk into him
        Phone.press(Phone.DOWN);
        // DOWN gives (7,6) and RIGHT twice gives (11,6). Both DOWN presses aim at (10,7) and leave
        // the player in place.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(11, player.getX());
        assertEquals(6, player.getY());
        assertEquals(3, player.getDirection());
    }

    @Test
    public void fireTalksToThePersonInFrontWhoTurnsAndPagesToTheEnd() throws Exception
    {
        // With nobody in front, FIRE opens no dialog.
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.hasGroup("dlg"));
        // RIGHT twice gives (10,5), DOWN (9,6) and RIGHT (11,6). The last DOWN only turns the
        // player to the old man.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(11, player.getX());
        assertEquals(6, player.getY());
        // The old man is event 1, read before talking so that his facing can be checked
        // afterwards.
        MapEvent oldMan = Level.current.getEvent((byte)1);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.hasGroup("dlg"));
        // The player faces down, so the old man turns to face up.
        assertEquals(2, oldMan.getDirection());
        TextBox text = (TextBox)GameScreen.findGroup("dlg").getComponent("ta0");
        // The first line is the speaker's name with a full-width colon.
        assertEquals("Old man\uff1a", text.getLine(0));
        assertTrue(text.getPageCount() > 1);
        // Each FIRE turns one page until the last.
        for(int page = 2; page <= text.getPageCount(); page++)
        {
            Phone.press(Phone.FIRE);
            assertEquals(page, text.getCurrentPage());
        }
        // While the dialog is open, RIGHT does not walk.
        Phone.press(Phone.RIGHT);
        assertEquals(11, player.getX());
        // FIRE on the last page closes the dialog, and walking works again: 11 to 9.
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.hasGroup("dlg"));
        Phone.press(Phone.LEFT);
        assertEquals(9, player.getX());
    }

    @Test
    public void walkingIntoAChestGivesItsItemOnceAndItsDescriptionFollowsTheMessage() throws Exception
    {
        // the chest stands at (2,9): face it from (3,8)
        Phone.press(Phone.DOWN, 3);
        // DOWN three times from (6,5) gives (3,8).
        assertEquals(3, player.getX());
        // Reads the count first, 0 if none, so the check holds whatever the new game's bag already
        // has.
        int elixirs = player.findItem(46) == null ? 0 : player.findItem(46).count;
        // The next DOWN aims at (2,9). The chest gives one elixir, its message, and pendingItem
        // 46.
        Phone.press(Phone.DOWN);
        assertEquals("A chest by the well.", GameScreen.findGroup("msg").getComponent("ta0").getText());
        assertEquals(elixirs + 1, player.findItem(46).count);
        assertEquals(46, player.pendingItem);
        // FIRE clears pendingItem to -1 and shows the item's description.
        Phone.press(Phone.FIRE);
        assertEquals(-1, player.pendingItem);
        assertEquals(GameScreen.getItemDesc(46), GameScreen.findGroup("msg").getComponent("ta0").getText());
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.isDialogOpen());
        // Facing the opened chest again gives nothing and leaves pendingItem at -1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(elixirs + 1, player.findItem(46).count);
        assertEquals(-1, player.pendingItem);
    }

    @Test
    public void theExitAndKeyZeroTravelToTheNextMapWithItsMusic() throws Exception
    {
        // Seven RIGHT steps from x 6 reach the exit: state 11 and the end panel.
        Phone.press(Phone.RIGHT, 7);
        assertEquals(11, Phone.map().currentState);
        assertTrue(GameScreen.hasGroup("end"));
        // FIRE does not leave state 11; only the key 0 travels.
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.map().currentState);
        Phone.press('0');
        // The field is the map with 26 columns.
        Phone.waitForMap(26);
        // The field is mapId 1, named map13, with the player at (2,5).
        assertEquals(1, player.mapId);
        assertEquals(2, player.getX());
        assertEquals(5, player.getY());
        assertEquals("map13", Phone.map().mapName);
        assertFalse(GameScreen.hasGroup("end"));
        // Walking works on the new map: 2 to 4.
        Phone.press(Phone.RIGHT);
        assertEquals(4, player.getX());
    }

    @Test
    public void theWayBackToTownAsksThenHealsSavesAndReloadsTheTown() throws Exception
    {
        Phone.toField();
        // RIGHT, then DOWN twice, reach the way to the town: state 10 and a question.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, 2);
        assertEquals(10, Phone.map().currentState);
        assertTrue(GameScreen.isDialogOpen());
        // no
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.map().currentState);
        // DOWN comes back to the way. The LEFT and FIRE below answer yes, and the HP is set low so
        // the healing shows.
        Phone.press(Phone.DOWN);
        player.setHp(5);
        // the intro's save held the town too
        RecordStore.deleteRecordStore("_501_role0");
        // The record store was deleted just before, so the loads below can only read a save this
        // trip writes.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // The town is back with mapId 0, the player at its start (6,5) and HP full.
        Phone.waitForMap(24);
        assertEquals(0, player.mapId);
        assertEquals(6, player.getX());
        assertEquals(5, player.getY());
        assertEquals(player.getMaxHp(), player.getCurrentHp());
        // Slot 0 now holds the town and the full HP.
        assertEquals(0, GameEngine.load((byte)0).mapId);
        assertEquals(player.getMaxHp(), GameEngine.load((byte)0).getCurrentHp());
    }

    @Test
    public void theBossOfTheFieldFightsToItsOwnMusicAndTheWolfAfterItToTheFightMusic() throws Exception
    {
        Phone.toField();
        // From the field's start, RIGHT twice, DOWN four times and RIGHT six times walk into the
        // boss.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.RIGHT, 6);
        Phone.waitFor(() -> Phone.screen() instanceof FightScreen);
        FightScreen fight = (FightScreen)Phone.screen();
        // bossFight is static; the boss is type 1 at level 8, state 12, to the stage sound boss.
        assertTrue(FightScreen.bossFight);
        assertEquals("boss", fight.stageSound);
        assertEquals(1, fight.target.type);
        assertEquals(8, fight.target.level);
        assertEquals(12, fight.target.state);
        // the boss wins in three blows
        Phone.press(Phone.FIRE);
        // The fight reaches state 2 and then a dialog whose FIRE returns to the map.
        Phone.waitFor(() -> fight.currentState == 2);
        Phone.waitFor(() -> GameScreen.isDialogOpen());
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() instanceof MapScreen);
        // Walks to the field again, and three RIGHT steps meet a wolf.
        Phone.toField();
        Phone.press(Phone.RIGHT, 3);
        Phone.waitFor(() -> Phone.screen() instanceof FightScreen);
        // The static flag is false again for this fight, whose stage sound is fight.
        assertFalse(FightScreen.bossFight);
        assertEquals("fight", ((FightScreen)Phone.screen()).stageSound);
    }
}
