/*
 * Checks that starting the game opens the map screen with the engine's player data set, placed at
 * tile 6,5 in the current level and with the world group showing.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest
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
    public void theGameStartsToTheMapWithThePlayerOnIt() throws Exception
    {
        GameEngine engine = Phone.start();
        assertEquals(GameEngine.MAP, engine.getScreenId());
        PlayerData player = engine.playerData;
        assertNotNull(player);
        // The level must use the engine's own player object, not a copy.
        assertSame(player, Level.current.getPlayer());
        assertEquals(6, player.getX());
        assertEquals(5, player.getY());
        assertTrue(GameScreen.hasGroup("world"));
    }
}
