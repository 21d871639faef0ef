package Game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The phone for the tests: MicroEmulator with no window, the game's MIDlet started in it, and the player's keys. */
final class Phone
{
    /**
     * Negative key codes for the arrows, fire and soft keys. Digit keys are passed as their
     * characters, as in press('0').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static NoUiDisplayComponent display;
    private static Common common;
    private static Random dice;
    static GameMIDlet midlet;

    interface Condition
    {
        boolean holds();
    }

    /** A new phone, its record stores empty. */
    static void setUp() throws Exception
    {
        // The display and the device are built once per JVM. Later calls only replace the record
        // stores.
        if(display == null)
        {
            display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext()
            {
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent()
                {
                    return display;
                }

                public InputMethod getDeviceInputMethod()
                {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay()
                {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager()
                {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name)
                {
                    return Phone.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url)
                {
                    return false;
                }
            };
            common = new Common(context);
            DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        // A new memory store manager for each test, so no save leaks from one test to the next.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Starts the game as the phone does, and waits for the map. */
    static GameEngine start() throws Exception
    {
        // a context of its own, which the emulator drops when the MIDlet is destroyed
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return screen() instanceof MapScreen;
            }
        });
        return GameEngine.getInstance();
    }

    /** Starts a new game and answers the map's intro, which saves the player: the map as a player first walks it. */
    static MapScreen play() throws Exception
    {
        // FIRE answers the intro. The wait ends when status[0] turns from -1 to 0, once the save
        // is done.
        start();
        press(FIRE);
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return screen() instanceof MapScreen && GameEngine.getInstance().playerData.getStatus()[0] == 0;
            }
        });
        return map();
    }

    /** Walks from the start to the exit of the town and travels to the field. */
    static void toField() throws Exception
    {
        press(RIGHT, 7);
        press('0');
        waitForMap(26);
    }

    /** Waits for the map of so many columns (the town 24, the field 26) to be loaded and run. */
    static void waitForMap(final int columns) throws InterruptedException
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                // The screen is checked too, so the map is running and not just loaded.
                return Level.current != null && Level.current.getColumns() == columns && screen() != null;
            }
        });
    }

    /** Saves from the pause menu and waits for the menu to come back. */
    static void save() throws Exception
    {
        press(LEFT_SOFT);
        // One step down is the save item of the pause menu.
        press(DOWN);
        press(FIRE);
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return GameScreen.ready && state() == 104;
            }
        });
    }

    /** GameScreen's dice: every roll gives this, until the test stops. */
    static void dice(final int roll) throws Exception
    {
        // The original Random is kept only on the first call, so stop restores it even after
        // several calls.
        Field field = random();
        if(dice == null)
            dice = (Random)field.get(null);
        field.set(null, new Random()
        {
            // The bound is ignored, so the roll must stay below every bound the game asks for.
            public int nextInt(int bound)
            {
                return roll;
            }
        });
    }

    private static Field random() throws Exception
    {
        Field field = GameScreen.class.getDeclaredField("random");
        field.setAccessible(true);
        return field;
    }

    static int state()
    {
        return screen().currentState;
    }

    static String text(String panel, String element)
    {
        return GameScreen.findGroup(panel).getComponent(element).getText();
    }

    static void stop() throws Exception
    {
        // The engine is stopped only when a MIDlet was started.
        if(midlet != null)
            GameEngine.getInstance().stop();
        midlet = null;
        if(dice != null)
            random().set(null, dice);
        dice = null;
        try
        {
            // The pause gives the game's threads time to end before the next test.
            Thread.sleep(120);
        }
        catch(InterruptedException exception) { }
    }

    static GameScreen screen()
    {
        return GameEngine.getInstance().currentScreen;
    }

    static MapScreen map()
    {
        return (MapScreen)screen();
    }

    static void waitFor(Condition condition) throws InterruptedException
    {
        // The limit is 400 waits of 25 ms, about 10 s. The condition is checked once more after
        // the loop, so the last wait counts.
        for(int i = 0; i < 400 && !condition.holds(); i++)
            Thread.sleep(25);
        if(!condition.holds())
            throw new AssertionError("the game did not get there");
    }

    /** Presses and lets go of a key, then waits for the frames that take it. */
    static void press(int keyCode) throws InterruptedException
    {
        // Press and release come at once, and the 160 ms lets the frames take the key. The tests
        // count on one action per press.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(160);
    }

    static void press(int keyCode, int times) throws InterruptedException
    {
        for(int i = 0; i < times; i++)
            press(keyCode);
    }

    static boolean hasStore(String name)
    {
        String names[] = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists.
        for(int i = 0; names != null && i < names.length; i++)
            if(names[i].equals(name))
                return true;
        return false;
    }
}
