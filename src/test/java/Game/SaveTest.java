/*
 * Tests saving: one test saves mid-game, stops the phone and starts it again to check the player
 * comes back as it was, and one checks that the player's serialized form reads back and writes out
 * to the same bytes. Each test runs between a fresh Phone.setUp and a Phone.stop.
 */
package Game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SaveTest
{
    @Before
    public void setUp() throws Exception
    {
        Phone.setUp();
    }

    @After
    public void tearDown() throws Exception
    {
        Phone.stop();
    }

    @Test
    public void aSavedGameContinuesAtTheNextStart() throws Exception
    {
        Phone.play();
        PlayerData player = GameEngine.getInstance().playerData;
        // The moves and the changes to coins, weapon level and item 46 below all differ from the
        // starting player, so the checks after the restart can only pass if they were saved.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        player.addCoins(-123);
        player.weaponLevel = 4;
        player.addItem(46, 2);
        Phone.save();
        // Saving leaves the pause group on screen.
        assertTrue(GameScreen.hasGroup("pause"));
        Phone.stop();

        // The game starts again from the saved record.
        Phone.start();
        PlayerData back = GameEngine.getInstance().playerData;
        // A different object than before shows the player was read back from storage.
        assertNotSame(player, back);
        assertEquals(3, Phone.map().currentState);
        // The current level must hold the same loaded player object, not a separate copy.
        assertSame(back, Level.current.getPlayer());
        assertEquals(7, back.getX());
        assertEquals(6, back.getY());
        assertEquals(3, back.getDirection());
        assertEquals(377, MapEvent.getGold());
        assertEquals(4, back.getWeaponLevel());
        assertEquals(2, back.findItem(46).count);
        assertEquals(0, back.getStatus()[0]);
    }

    @Test
    public void theRecordStartsWithTheSlotAndKeepsThePlayer() throws Exception
    {
        Phone.play();
        PlayerData player = GameEngine.getInstance().playerData;
        player.mapId = 1;
        player.setPos((short)4, (short)7);
        player.addExp(30);
        player.setHp(33);
        player.title = true;
        player.addItem(11, -5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        player.write(new DataOutputStream(bytes));
        // The first byte written is 0.
        assertEquals(0, bytes.toByteArray()[0]);
        PlayerData back = PlayerData.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        back.write(new DataOutputStream(again));
        // Writing the read-back player again gives identical bytes, so the reading and writing
        // formats match field for field.
        assertArrayEquals(bytes.toByteArray(), again.toByteArray());
        assertEquals(2, back.getLevel());
        assertEquals(33, back.getCurrentHp());
        assertTrue(back.hasTitle());
        // After adding a count of -5, item 11 can no longer be found.
        assertNull(back.findItem(11));
        assertEquals(4, back.getItemCount());
        assertEquals(1, back.getStatus()[1]);

        GameEngine.getInstance().save();
        // Opening with false throws if the save did not create this record store.
        RecordStore store = RecordStore.openRecordStore("_501_role0", false);
        // A store holds exactly one record after one save, and record IDs start at 1.
        assertEquals(1, store.getNumRecords());
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
