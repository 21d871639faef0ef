package Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.Database;
import unnamed.Focus;

/**
 * The game's canvas: it runs the current screen a frame at a time and switches screens on goTo.
 * States: 1 ends the game, 3 saves and comes back to the pause menu, 5 leaves a fight for the map,
 * 6 opens the map, 7 saves where asked and opens the map again, 8 opens a fight, 9 moves the map screen to its next map.
 */
public final class GameEngine extends Canvas implements Runnable
{
    public static final byte MAP = 6;
    public static final byte FIGHT = 8;
    /** The shared panels, from the boot table's rows 9 on. */
    private static final String PANELS[] = {
        "msg", "use", "bg", "pause", "config", "help", "item", "status", "weapon", "end"
    };
    private static final int FRAME = 50;
    private static GameEngine instance;
    public GameMIDlet platform;
    public PlayerData playerData;
    public GameScreen currentScreen;
    public byte fightStage;
    public byte enemyType;
    private volatile GameScreen loading;
    private byte screenId;
    private byte slot;
    private volatile byte next = -1;
    private volatile boolean running;

    private GameEngine()
    {
        setFullScreenMode(true);
    }

    public static GameEngine getInstance()
    {
        if(instance == null)
            instance = new GameEngine();
        return instance;
    }

    /** Reads the boot table and the shared panels, takes up the saved player if there is one, and opens the map. */
    public boolean start(GameMIDlet platform)
    {
        this.platform = platform;
        Database db = Database.getInstance();
        if(!db.load("/Data/boot", new Integer(0)))
            return false;
        Object boot[][] = db.getRows();
        db.close();
        if(!GameScreen.loadResources(boot))
            return false;
        GameScreen.setScreenSize(getWidth(), getHeight());
        Object panels[][] = new Object[PANELS.length][];
        // The boot table's rows 9 to 18 give the panels, one for each name in PANELS and in the
        // same order.
        System.arraycopy(boot, 9, panels, 0, PANELS.length);
        if(!GameScreen.loadPanels(panels, PANELS))
            return false;
        // This is null when the slot holds no save; openMap then passes stage -1.
        playerData = load(slot);
        Level.loaded = true;
        next = MAP;
        running = true;
        new Thread(this).start();
        return true;
    }

    public void stop()
    {
        running = false;
        instance = null;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while(running)
        {
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - last);
            last = now;
            // The request is read and cleared before the change runs, so a goTo made during the
            // change is kept for the next frame.
            byte state = next;
            if(state >= 0)
            {
                next = -1;
                change(state);
            }
            synchronized(this)
            {
                Focus.frame++;
                // A screen is not updated while a screen is loading or after the game has stopped.
                if(running && loading == null && currentScreen != null)
                    currentScreen.update(elapsed);
            }
            repaint();
            serviceRepaints();
            try
            {
                // This sleeps out the rest of a 50 ms frame, but never less than 10 ms. A frame
                // that took 35 ms sleeps 15 ms; one that took 60 ms sleeps 10 ms.
                Thread.sleep(Math.max(10, FRAME - (System.currentTimeMillis() - now)));
            }
            catch(InterruptedException exception) { }
        }
    }

    public void goTo(byte state)
    {
        next = state;
    }

    public byte getScreenId()
    {
        return screenId;
    }

    /** The save slot (the row of the player tables); -1 where there is no save. */
    public void setSlot(byte slot)
    {
        this.slot = slot;
    }

    /** The map the player goes to. */
    public void loadMap(byte map)
    {
        playerData.mapId = map;
    }

    private void change(byte state)
    {
        switch(state)
        {
        case 1:
            running = false;
            GameScreen.stopMusic();
            platform.exit();
            break;

        case 3:
            save();
            GameScreen.ready = true;
            currentScreen.showPauseMenu();
            break;

        case 5:
            if(!Level.loaded)
            {
                // the fight was lost: the player as last saved, or a new one
                if(slot < 0)
                    slot = 0;
                else
                    playerData = load(slot);
                Level.loaded = true;
            }
            openMap();
            break;

        case 7:
            if(Level.saveRequested)
            {
                save();
                Level.saveRequested = false;
            }
            openMap();
            break;

        case 8:
            FightScreen.bossFight = false;
            FightScreen fight = new FightScreen(new Object[] { "screens", new Integer(FIGHT) });
            fight.setSelectedIndex(fightStage);
            fight.setPlayerLevel(enemyType, playerData.getLevel());
            fight.setSlot(slot);
            open(fight, FIGHT);
            break;

        case 9:
            // The map screen stays current. While loading is set, its update is held back and
            // paint shows the loading screen until advanceMap returns.
            showLoading(currentScreen);
            synchronized(this)
            {
                ((MapScreen)currentScreen).advanceMap();
                Level.mapDone = false;
                loading = null;
            }
            break;

        default:
            openMap();
            break;
        }
    }

    private void openMap()
    {
        MapScreen map = new MapScreen(new Object[] { "screens", new Integer(MAP) });
        map.setSlot(slot);
        // Stage -1 is used when there is no player.
        map.setStage(playerData == null ? -1 : playerData.mapId);
        Level.mapDone = false;
        open(map, MAP);
    }

    /** Shows the loading screen while the screen loads, then runs it. */
    private void open(GameScreen screen, byte id)
    {
        synchronized(this)
        {
            // Loading is set and the old screen is cleared under the lock, so run and paint never
            // touch a screen whose media is released.
            loading = screen;
            if(currentScreen != null)
                currentScreen.releaseMedia();
            currentScreen = null;
        }
        GameScreen.closeDialogs();
        showLoading(screen);
        synchronized(this)
        {
            // A screen that fails to load ends the game.
            if(!screen.loadScreen())
            {
                running = false;
                platform.exit();
                return;
            }
            if(id == FIGHT)
                // a fight leaves its loading screen open
                screen.disposeScreen();
            currentScreen = screen;
            screenId = id;
            loading = null;
        }
        screen.setFocused(true);
    }

    /** The loading screen of the screen, with a new tip, painted before the screen loads (the screen is not painted while it loads). */
    private void showLoading(GameScreen screen)
    {
        loading = screen;
        screen.enter();
        GameScreen.pickRandomTip();
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        synchronized(this)
        {
            if(loading != null)
                loading.paint(g);
            else
            if(currentScreen != null)
                currentScreen.paintScene(g);
        }
    }

    protected void keyPressed(int keyCode)
    {
        GameScreen screen = currentScreen;
        if(screen != null)
            screen.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        GameScreen screen = currentScreen;
        if(screen != null)
            screen.keyReleased(keyCode);
    }

    /** Writes the player to "_501_role" + slot, record 1: slot, map, place, figures, gold, weapon, bag. */
    public void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            playerData.write(output);
            output.close();
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("_501_role" + playerData.slot, true);
            // A new store gets its first record through addRecord; after that, record 1 is
            // overwritten, so each slot keeps one record.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            // Marks the player as saved in this slot and map. Level shows its intro only while
            // status[0] is -1.
            playerData.status[0] = playerData.slot;
            playerData.status[1] = playerData.mapId;
            Level.dirty = false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** The player saved in the slot, or null where there is none. */
    public static PlayerData load(byte slot)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("_501_role" + slot, false);
            DataInputStream input = GameScreen.openStream(store, 1);
            PlayerData player = PlayerData.read(input);
            input.close();
            store.closeRecordStore();
            return player;
        }
        catch(Exception exception)
        {
            // Any failure, including no store for the slot, gives null.
            return null;
        }
    }
}
