/*
 * Provides the shared base for the game's screens. Static state is loaded once by loadResources:
 * resource paths, the text and item tables, the scene component and the settings record. On top of
 * that sit per-screen helpers for loading panel layers, playing MIDI music, rendering the M3G
 * world and driving the in-game menus. UI work goes through ImageLoader's named layers, such as
 * "msg", "use", "config", "help", "item", "status", "weapon", "pause" and "bg", whose components
 * are addressed by a prefix plus an index. The show* menu methods fill a panel and record a state
 * number, and the update* methods poll isKeyDown each frame to move cursors or switch panels.
 * enter must run before paint because it schedules the refresh timer, adds the scene group and
 * installs the camera; disposeScreen undoes those steps.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.Actor;
import unnamed.Button;
import unnamed.Component;
import unnamed.Database;
import unnamed.Focus;
import unnamed.Gauge;
import unnamed.ImageLoader;
import unnamed.Label;
import unnamed.Layer;
import unnamed.TextBox;

/**
 * Abstract screen whose subclasses supply loadScreen, paintScene and update; key events reach the
 * Focus superclass first and are then forwarded to an optional overlay.
 */
public abstract class GameScreen extends Focus
{

    /**
     * Takes the screen's data table name from config[0] and its Integer id from config[1];
     * loadScreenData later joins the name to pathData to load this screen's resource rows.
     */
    public GameScreen(Object[] config)
    {
        screenName = (String)config[0];
        screenId = (Integer)config[1];
    }

    /**
     * Rows 0-5 of table hold directory names. Rows 6 and 7 hold the text and item tables as (name,
     * Integer id) pairs, and row 8 holds the scene component's file, id and node name. Returns
     * false if table or table[0] is null, or if the text table fails to load; otherwise it returns
     * true once the settings have been read or defaulted.
     */
    public static boolean loadResources(Object table[][])
    {
        if(table == null || table[0] == null)
            return false;
        // Random and the font are created lazily, so repeated calls keep the existing instances.
        if(random == null)
            random = new Random(System.currentTimeMillis());
        if(font == null)
            font = Font.getFont(0, 0, 8);
        // Each directory path is the first cell of its row with a leading slash, so a row starting
        // with "img" yields "/img".
        pathBackground = "/".concat(String.valueOf(table[0][0]));
        pathSprite = "/".concat(String.valueOf(table[1][0]));
        pathFont = "/".concat(String.valueOf(table[2][0]));
        pathEffects = "/".concat(String.valueOf(table[3][0]));
        pathData = "/".concat(String.valueOf(table[4][0]));
        pathMisc = "/".concat(String.valueOf(table[5][0]));
        Database db = Database.getInstance();
        Object tempTable[][] = null;
        // The table name is appended to pathData, and the Integer in the second cell is passed to
        // Database.load as the table id.
        boolean loadSuccess = db.load(pathData + table[6][0], (Integer)table[6][1]);
        if(loadSuccess)
        {
            tempTable = db.getRows();
            // The Database singleton is closed after each getRows, so the next load starts from a
            // closed instance.
            db.close();
            // Only column 1 of each text row is kept, so textTable[i] is the string for text id i.
            textTable = new String[tempTable.length];
            for(int i = 0; i < tempTable.length; i++)
                textTable[i] = (String)tempTable[i][1];

            loadSuccess = db.load(pathData + table[7][0], (Integer)table[7][1]);
            if(loadSuccess)
            {
                itemTable = db.getRows();
                db.close();
            }
            // The scene component is set up with one id and one node name, both taken from row 8.
            sceneGroup = new Component();
            sceneGroup.load((String)table[8][0]);
            short ids[] = new short[1];
            ids[0] = ((Integer)table[8][1]).shortValue();
            String names[][] = new String[1][1];
            names[0][0] = (String)table[8][2];
            sceneGroup.setup(ids, names);
            // Six groups of five unlock flags; this shape must match both the read loop below and
            // the write loop in saveConfig, since the record is a flat run of booleans.
            unlockFlags = new boolean[6][5];
            tempTable = null;
            try
            {
                // The store is opened without being created, so a missing store raises
                // RecordStoreNotFoundException and falls into the defaults branch below.
                RecordStore store = RecordStore.openRecordStore("_501_config", false);
                DataInputStream input = openStream(store, 1);
                configMissing = false;
                // The read order must mirror saveConfig: vibrate, sound, the volume byte, the
                // score int, then 30 unlock booleans row by row.
                vibrateOn = input.readBoolean();
                soundOn = input.readBoolean();
                volumeLevel = input.readByte();
                score = input.readInt();
                for(int i = 0; i < unlockFlags.length; i++)
                {
                    for(int j = 0; j < unlockFlags[i].length; j++)
                        unlockFlags[i][j] = input.readBoolean();

                }

                input.close();
                store.closeRecordStore();
            }
            catch(RecordStoreNotFoundException exception)
            {
                // First run: defaults are set, two entries are unlocked, and the values are
                // written so the next start finds the store.
                configMissing = true;
                vibrateOn = true;
                soundOn = true;
                volumeLevel = 0;
                score = 0;
                unlockFlags[1][0] = true;
                unlockFlags[1][3] = true;
                saveConfig();
            }
            catch(Exception exception) { }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Serialises the settings into one byte record, in the same order loadResources reads them,
     * and stores it as record 1.
     */
    public static void saveConfig()
    {
        RecordStore store = null;
        byte data[] = null;
        try
        {
            // Passing true creates the store if it does not exist yet.
            store = RecordStore.openRecordStore("_501_config", true);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(outStream);
            output.writeBoolean(vibrateOn);
            output.writeBoolean(soundOn);
            output.writeByte(volumeLevel);
            output.writeInt(score);
            for(int i = 0; i < unlockFlags.length; i++)
            {
                for(int j = 0; j < unlockFlags[i].length; j++)
                    output.writeBoolean(unlockFlags[i][j]);

            }

            output.close();
            // The byte array is built before setRecord so that the catch branch below can reuse it
            // with addRecord.
            data = outStream.toByteArray();
            // setRecord throws InvalidRecordIDException when record 1 does not exist yet, as in a
            // freshly created store.
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(InvalidRecordIDException missingRecord)
        {
            // the record does not exist yet, so create it
            try
            {
                // In a new store addRecord assigns id 1, which is the id that setRecord and
                // openStream use.
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            catch(Exception ex2)
            {
                ex2.printStackTrace();
            }
        }
        catch(Exception ex3)
        {
            ex3.printStackTrace();
        }
    }

    /**
     * Returns the dialog mode: -1 for none, 0 for a plain message, 1 for a message with side
     * panel, 2 for the counter and 3 for the use dialog. The show methods and closeDialogs set it.
     */
    public static byte getMode()
    {
        return mode;
    }

    /**
     * Type 0 puts text in the "msg" text box and hides bg8..bg14. Type 1 shows bg8..bg10 and hides
     * bg11..bg14. Any other type changes only mode and the layer's visibility.
     */
    public static void showMessage(String text, byte type)
    {
        switch(type)
        {
        case 0:
            ((TextBox)ImageLoader.getInstance().getLayer("msg").getComponent("ta0")).setMessage(text);
            for(int j = 8; j < 15; j++)
                ImageLoader.getInstance().getLayer("msg").getComponent("bg".concat(String.valueOf(j))).setVisible(false);

            break;

        case 1:
            ((TextBox)ImageLoader.getInstance().getLayer("msg").getComponent("ta0")).setMessage(text);
            for(int k = 8; k < 11; k++)
                ImageLoader.getInstance().getLayer("msg").getComponent("bg".concat(String.valueOf(k))).setVisible(true);

            for(int k = 11; k < 15; k++)
                ImageLoader.getInstance().getLayer("msg").getComponent("bg".concat(String.valueOf(k))).setVisible(false);

            break;
        }
        // shiftPanelLeft and shiftPanelRight check mode, so it must be set before the panel can
        // slide.
        mode = type;
        setGroupVisible("msg", true);
    }

    /**
     * Opens the "msg" layer as a quantity picker running from 1 to count, shows bg8..bg14 and
     * writes the current value into bg14. A count of zero or less shows a message instead, leaving
     * mode at 0.
     */
    public static void startCounter(int count, byte dummy)
    {
        if(count <= 0)
        {
            showMessage(getText(36) + getText(125) + getText(120), (byte)0);
            return;
        }
        // incrementCount and decrementCount keep currentCount within 1..maxCount.
        maxCount = (short)count;
        currentCount = 1;
        // The text box is cleared because the counter shows its value in bg14 instead.
        ImageLoader.getInstance().getLayer("msg").getComponent("ta0").setText("");
        for(int j = 8; j < 15; j++)
            ImageLoader.getInstance().getLayer("msg").getComponent("bg".concat(String.valueOf(j))).setVisible(true);

        ImageLoader.getInstance().getLayer("msg").getComponent("bg14").setText("1");
        mode = 2;
        setGroupVisible("msg", true);
    }

    /**
     * Menu update methods use this to ignore navigation keys while ImageLoader holds a "msg" or
     * "use" layer.
     */
    public static boolean isDialogOpen()
    {
        return ImageLoader.getInstance().hasLayer("msg") || ImageLoader.getInstance().hasLayer("use");
    }

    /**
     * The panel is restored first because shiftPanelRight only acts while mode is 1 or 2, and mode
     * becomes -1 on the next line. Returns whether a shift was undone.
     */
    public static boolean closeDialogs()
    {
        boolean wasShifted = menuShifted;
        if(menuShifted)
            shiftPanelRight();
        mode = -1;
        setGroupVisible("msg", false);
        setGroupVisible("use", false);
        return wasShifted;
    }

    /**
     * Moves bg8 of the message layer by -60 on x, only in modes 1 and 2; menuShifted stops a
     * second shift from moving it further.
     */
    public static void shiftPanelLeft()
    {
        if(mode != 1 && mode != 2)
            return;
        if(!menuShifted)
        {
            ImageLoader.getInstance().getLayer("msg").getComponent("bg8").moveBy(-60, 0);
            menuShifted = true;
        }
    }

    /**
     * Undoes shiftPanelLeft by moving bg8 back by 60; calls outside modes 1 and 2, or while not
     * shifted, do nothing.
     */
    public static void shiftPanelRight()
    {
        if(mode != 1 && mode != 2)
            return;
        if(menuShifted)
        {
            ImageLoader.getInstance().getLayer("msg").getComponent("bg8").moveBy(60, 0);
            menuShifted = false;
        }
    }

    public static boolean isPanelShifted()
    {
        return menuShifted;
    }

    /**
     * Stops at maxCount; with maxCount 3, presses give 1, 2, 3 and then stay at 3, and bg14 is
     * rewritten on each change.
     */
    public static void incrementCount()
    {
        if(currentCount >= maxCount)
        {
            return;
        } else
        {
            currentCount++;
            ImageLoader.getInstance().getLayer("msg").getComponent("bg14").setText("".concat(String.valueOf(currentCount)));
            return;
        }
    }

    /**
     * Stops at 1, the lower bound set by startCounter.
     */
    public static void decrementCount()
    {
        if(currentCount <= 1)
        {
            return;
        } else
        {
            currentCount--;
            ImageLoader.getInstance().getLayer("msg").getComponent("bg14").setText("".concat(String.valueOf(currentCount)));
            return;
        }
    }

    public static int getCount()
    {
        return currentCount;
    }

    /**
     * Text id 0 yields an empty string without reading textTable; any other id must lie within the
     * loaded table.
     */
    public static String getText(int index)
    {
        if(index == 0)
            return "";
        else
            return textTable[index];
    }

    /**
     * Replaces the first "%s" with replace: "Got %s gold" with 25 gives "Got 25 gold". The text
     * must contain "%s", because indexOf would return -1 and substring would throw.
     */
    public static String formatInt(int index, int replace)
    {
        if(index == 0)
            return "";
        int placeholder = textTable[index].indexOf("%s");
        return textTable[index].substring(0, placeholder) + replace + textTable[index].substring(placeholder + 2);
    }

    /**
     * Same substitution as formatInt, with a string argument.
     */
    public static String formatString(int index, String replace)
    {
        if(index == 0)
            return "";
        int placeholder = textTable[index].indexOf("%s");
        return textTable[index].substring(0, placeholder) + replace + textTable[index].substring(placeholder + 2);
    }

    /**
     * Returns null for indexes outside itemTable rather than throwing.
     */
    public static Object[] getItemRow(int index)
    {
        if(index < 0 || index >= itemTable.length)
            return null;
        else
            return itemTable[index];
    }

    public static Object[][] getItemTable()
    {
        return itemTable;
    }

    /**
     * Column 1 of an item row holds its name's text id and column 2 its description's, both
     * resolved through getText.
     */
    public static String getItemName(int index)
    {
        return getText(((Integer)itemTable[index][1]).intValue());
    }

    public static String getItemDesc(int index)
    {
        return getText(((Integer)itemTable[index][2]).intValue());
    }

    /**
     * Fills the "use" layer with the player's attack/defense and hp figures and sets gauges
     * gu0..gu4 against the PlayerData caps. It then previews an effect by redrawing one gauge at
     * value in colour 0xff00: gu4 for effectType 0, gu2 for 1 and gu3 for 2. Mode 3 and visibility
     * are set even if the layer is missing.
     */
    private static void showUseDialog(short code, int effectType, int value)
    {
        Layer layer = ImageLoader.getInstance().getLayer("use");
        if(layer != null)
        {
            // The message is the text whose id equals code, followed by two fixed texts.
            layer.getComponent("ta0").setText(getText(code) + getText(179) + getText(124));
            PlayerData player = GameEngine.getInstance().playerData;
            short curHp = player.getCurrentHp();
            layer.getComponent("bg12").setLabel("val", "".concat(String.valueOf(player.getAttack())).concat("/").concat(String.valueOf(player.getDefense())), 6, 8);
            layer.getComponent("bg13").setLabel("val", "".concat(String.valueOf(curHp)).concat("/").concat(String.valueOf(PlayerData.hpCap)), 6, 8);
            layer.getComponent("bg14").setLabel("val", "".concat(String.valueOf(player.getMaxHp())).concat("/").concat(String.valueOf(PlayerData.hpMaxCap)), 6, 8);
            ((Gauge)layer.getComponent("gu0")).setMax(PlayerData.statCap);
            ((Gauge)layer.getComponent("gu0")).setValue(player.getDefense());
            ((Gauge)layer.getComponent("gu1")).setMax(PlayerData.statCap);
            ((Gauge)layer.getComponent("gu1")).setValue(player.getAttack());
            ((Gauge)layer.getComponent("gu2")).setMax(PlayerData.hpCap);
            ((Gauge)layer.getComponent("gu2")).setValue(curHp);
            ((Gauge)layer.getComponent("gu3")).setMax(PlayerData.hpMaxCap);
            ((Gauge)layer.getComponent("gu3")).setValue(player.getMaxHp());
            ((Gauge)layer.getComponent("gu4")).setMax(PlayerData.statCap);
            ((Gauge)layer.getComponent("gu4")).setValue(player.getDefense());
            if(effectType == 0)
            {
                ((Gauge)layer.getComponent("gu4")).setValueWithColor(value, 0xff00);
            } else
            if(effectType == 1)
            {
                ((Gauge)layer.getComponent("gu2")).setValueWithColor(value, 0xff00);
            } else
            if(effectType == 2)
            {
                ((Gauge)layer.getComponent("gu3")).setValueWithColor(value, 0xff00);
            }
        }
        mode = 3;
        setGroupVisible("use", true);
    }

    /**
     * Turns a result code into feedback. Codes 39-44 open the use dialog with a fixed preview;
     * negative codes and 51/52 show fixed messages; -8 and 32767 show nothing. Any other code
     * shows text 124 and then text code + 25.
     */
    public static void showErrorByCode(short code)
    {
        switch(code)
        {
        // Codes 39 and 42 preview gu4 at 20 and 50, codes 40 and 43 preview gu2 at 2 and 5, and
        // codes 41 and 44 preview gu3 at 2 and 5.
        case 39:
            showUseDialog(code, 0, 20);
            return;

        case 40:
            showUseDialog(code, 1, 2);
            return;

        case 41:
            showUseDialog(code, 2, 2);
            return;

        case 42:
            showUseDialog(code, 0, 50);
            return;

        case 43:
            showUseDialog(code, 1, 5);
            return;

        case 44:
            showUseDialog(code, 2, 5);
            return;

        case -11:
            showMessage(getText(174), (byte)0);
            return;

        case -10:
            showMessage(getText(174), (byte)0);
            return;

        case -9:
            showMessage(getText(123), (byte)0);
            return;

        case -8:
            return;

        case -7:
            showMessage(getText(122), (byte)0);
            return;

        case -6:
            showMessage(getText(29) + getText(121), (byte)0);
            return;

        case -5:
            showMessage(getText(30) + getText(120), (byte)0);
            return;

        case -4:
            showMessage(getText(16) + getText(120), (byte)0);
            return;

        case -3:
            showMessage(getText(118) + getText(119) + getText(120), (byte)0);
            return;

        case -2:
            showMessage(getText(118) + getText(120), (byte)0);
            return;

        case -1:
            showMessage(getText(29) + getText(120), (byte)0);
            return;

        case 32767:
            return;

        case 51:
            showMessage(getText(124) + getText(176), (byte)0);
            return;

        case 52:
            showMessage(getText(124) + getText(177), (byte)0);
            return;
        }
        // Fallback: code 45, for example, shows text 124 followed by text 70.
        showMessage(getText(124) + getText(code + 25), (byte)0);
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * bound must be positive, and loadResources must already have created random.
     */
    public static int randomInt(int bound)
    {
        return random.nextInt(bound);
    }

    public static Font getFont()
    {
        return font;
    }

    /**
     * The centre uses integer division, so a 240x320 screen gives centre 120,160.
     */
    public static void setScreenSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * Wraps record 1 of store in a DataInputStream; returns null for a null store or after
     * printing any RMS exception.
     */
    public static DataInputStream openStream(RecordStore store, int recordOffset)
    {
        if(store == null)
            return null;
        try
        {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        catch(RecordStoreNotOpenException ex1)
        {
            ex1.printStackTrace();
        }
        catch(InvalidRecordIDException ex2)
        {
            ex2.printStackTrace();
        }
        catch(RecordStoreException ex3)
        {
            ex3.printStackTrace();
        }
        return null;
    }

    public abstract boolean loadScreen();

    public abstract void paintScene(Graphics graphics);

    public abstract void update(int elapsed);

    /**
     * Closes the shared music player and clears every ImageLoader layer; music is static, so this
     * stops a track started by any screen.
     */
    public void releaseMedia()
    {
        if(music != null)
        {
            music.close();
            music = null;
        }
        ImageLoader.getInstance().clear();
        System.gc();
    }

    /**
     * Final so that forwarding cannot be skipped; the Focus superclass sees each key before the
     * overlay does.
     */
    public final void keyPressed(int key)
    {
        super.keyPressed(key);
        if(overlay != null)
            overlay.keyPressed(key);
    }

    public final void keyReleased(int key)
    {
        super.keyReleased(key);
        if(overlay != null)
            overlay.keyReleased(key);
    }

    /**
     * The old overlay loses focus before the new one gains it; passing null only clears the
     * current one.
     */
    public final void setOverlay(Focus overlay)
    {
        if(this.overlay != null)
            this.overlay.setFocused(false);
        this.overlay = overlay;
        if(this.overlay != null)
            this.overlay.setFocused(true);
    }

    /**
     * Loads this screen's table into resourceTable, whose rows loadTable and loadPanel later read
     * as (table name, Integer id) pairs.
     */
    protected final boolean loadScreenData()
    {
        Database db = Database.getInstance();
        boolean success = db.load(pathData + screenName, screenId);
        if(!success)
        {
            return false;
        } else
        {
            resourceTable = db.getRows();
            db.close();
            return true;
        }
    }

    /**
     * Replaces the shared player with a looping MIDI player for /Data/sound/<trackName>.mid. The
     * player is realized, given its volume and prefetched but not started. Returns false on
     * IOException or MediaException.
     */
    private boolean playMusic(String trackName)
    {
        // State 0 is Player.CLOSED, so a player that is already closed is not closed again.
        if(music != null && music.getState() != 0)
        {
            music.close();
            music = null;
            System.gc();
        }
        InputStream stream = getClass().getResourceAsStream("/Data/sound/" + trackName + ".mid");
        try
        {
            music = Manager.createPlayer(stream, "audio/midi");
            music.realize();
            volumeControl = (VolumeControl)music.getControl("VolumeControl");
            // volumeLevel 0..3 maps to VolumeControl levels 0, 30, 60 and 90 on its 0-100 scale.
            volumeControl.setLevel(volumeLevel * 30);
            music.prefetch();
            // A loop count of -1 repeats the track indefinitely.
            music.setLoopCount(-1);
            stream.close();
            System.gc();
        }
        catch(IOException ex1)
        {
            return false;
        }
        catch(MediaException ex2)
        {
            ex2.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Volume 0 means silence, so any playing track is stopped instead of loading a new one.
     */
    protected final void startMusic(String trackName)
    {
        if(volumeLevel == 0)
        {
            stopMusic();
            return;
        }
        if(!playMusic(trackName))
            return;
        try
        {
            music.start();
        }
        catch(MediaException ex1)
        {
            ex1.printStackTrace();
        }
    }

    /**
     * Stops and closes the shared player unless it is absent or already closed; exceptions are
     * printed, not thrown.
     */
    protected static void stopMusic()
    {
        try
        {
            if(music != null && music.getState() != 0)
            {
                music.stop();
                music.close();
                music = null;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the table named in resourceTable[rowIndex] and returns its rows; loadScreenData must
     * have filled resourceTable first.
     */
    protected final Object[][] loadTable(int rowIndex)
    {
        Database db = Database.getInstance();
        db.load(pathData + resourceTable[rowIndex][0], (Integer)resourceTable[rowIndex][1]);
        Object result[][] = db.getRows();
        db.close();
        return result;
    }

    /**
     * Builds a Layer from the table referenced by resourceTable[rowIndex] and registers it in
     * ImageLoader under panelName; it always returns true.
     */
    protected final boolean loadPanel(int rowIndex, String panelName)
    {
        Database db = Database.getInstance();
        db.load(pathData + resourceTable[rowIndex][0], (Integer)resourceTable[rowIndex][1]);
        Object tableData[][] = db.getRows();
        db.close();
        Layer layer = new Layer();
        layer.load(tableData);
        showGroup(panelName, layer);
        return true;
    }

    /**
     * Loads one layer per row of resources and names the i-th layer panelNames[i], so panelNames
     * needs at least as many entries. It returns false at the first table that fails to load, and
     * layers added before that stay registered.
     */
    public static boolean loadPanels(Object resources[][], String panelNames[])
    {
        Database db = Database.getInstance();
        Object tableData[][] = null;
        for(int i = 0; i < resources.length; i++)
        {
            boolean success = db.load(pathData + resources[i][0], (Integer)resources[i][1]);
            if(!success)
                return false;
            tableData = db.getRows();
            db.close();
            Layer layer = new Layer();
            layer.load(tableData);
            showGroup(panelNames[i], layer);
        }

        return true;
    }

    /**
     * Registers a layer built from rows already in memory, with no Database access.
     */
    public static boolean showPanel(Object tableData[][], String panelName)
    {
        Layer layer = new Layer();
        layer.load(tableData);
        showGroup(panelName, layer);
        return true;
    }

    /**
     * Reverses enter by dropping resourceTable, cancelling and discarding the timer and its task,
     * removing sceneGroup and the camera from the world and clearing the tip. Since both timer
     * fields end up null, the next enter builds fresh ones.
     */
    protected final void disposeScreen()
    {
        if(resourceTable != null)
        {
            for(int i = 0; i < resourceTable.length; i++)
            {
                for(int j = 0; j < resourceTable[i].length; j++)
                    resourceTable[i][j] = null;

                resourceTable[i] = null;
            }

            resourceTable = null;
        }
        // A cancelled TimerTask cannot be scheduled again, so the task is discarded along with the
        // timer.
        timerTask.cancel();
        timerTask = null;
        timer.cancel();
        timer = null;
        removeScene(sceneGroup);
        world.removeChild(camera);
        camera = null;
        tipText = null;
        System.gc();
    }

    public final void setState(byte stateValue)
    {
        currentState = stateValue;
    }

    /**
     * Clears the whole screen to black and leaves the colour set to white for text drawn
     * afterwards.
     */
    protected final void drawBackground(Graphics g)
    {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
    }

    /**
     * When blankScreen is set, the layers are skipped and the screen is just cleared to black.
     */
    protected static void drawScene(Graphics g)
    {
        g.setFont(font);
        if(blankScreen)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            ImageLoader.getInstance().draw(g);
        }
    }

    /**
     * Creates the shared World and its Background once; later calls reuse them.
     */
    protected static boolean initWorld()
    {
        if(world == null)
            world = new World();
        if(background == null)
        {
            background = new Background();
            world.setBackground(background);
        }
        return true;
    }

    /**
     * Binds g, clears with the shared background and renders the world. releaseTarget is in
     * finally so the target is released even when rendering throws, which leaves g usable for 2D
     * drawing. initWorld must have run first.
     */
    protected static void render3D(Graphics g)
    {
        if(graphics3D == null)
            graphics3D = Graphics3D.getInstance();
        graphics3D.bindTarget(g);
        graphics3D.clear(background);
        try
        {
            graphics3D.render(world);
        }
        catch(Exception exception) { }
        finally
        {
            graphics3D.releaseTarget();
        }
    }

    private static void showGroup(String groupName, Layer layer)
    {
        ImageLoader.getInstance().addLayer(groupName, layer);
    }

    public static void closeGroup(String groupName)
    {
        ImageLoader.getInstance().removeLayer(groupName);
    }

    public static void setGroupVisible(String groupName, boolean visible)
    {
        ImageLoader.getInstance().setLayerVisible(groupName, visible);
    }

    public static boolean hasGroup(String groupName)
    {
        return ImageLoader.getInstance().hasLayer(groupName);
    }

    public static Layer findGroup(String groupName)
    {
        return ImageLoader.getInstance().getLayer(groupName);
    }

    /**
     * An M3G node can have only one parent, so it is detached from its current Group before being
     * added to the world.
     */
    public static void addNode(Node node)
    {
        if(node.getParent() != null)
            ((Group)node.getParent()).removeChild(node);
        world.addChild(node);
    }

    /**
     * Re-parents every node of the actor into the world; for a Component, its weight is also added
     * to loadedWeight.
     */
    public static void addScene(Actor scene)
    {
        boolean isSceneComp = false;
        for(int i = 0; i < scene.getNodes().length; i++)
        {
            if(scene.getNode(i).getParent() != null)
                ((Group)scene.getNode(i).getParent()).removeChild(scene.getNode(i));
            world.addChild(scene.getNode(i));
        }

        if(scene instanceof Component)
            isSceneComp = true;
        if(isSceneComp)
        {
            Component comp = (Component)scene;
            loadedWeight += comp.getWeight();
        }
    }

    /**
     * Only nodes that currently have a parent are removed. A Component's weight is subtracted only
     * if something was removed and is clamped at 0, so removing the same actor twice does not
     * subtract twice.
     */
    public static void removeScene(Actor scene)
    {
        boolean removed = false;
        for(int i = 0; i < scene.getNodes().length; i++)
            if(scene.getNode(i).getParent() != null)
            {
                removed = true;
                world.removeChild(scene.getNode(i));
            }


        boolean isSceneComp = false;
        if(scene instanceof Component)
            isSceneComp = true;
        if(isSceneComp && removed)
        {
            Component comp = (Component)scene;
            loadedWeight -= comp.getWeight();
            if(loadedWeight < 0)
                loadedWeight = 0;
        }
    }

    /**
     * Selects btn<cursorIndex> in the panel and deselects the rest. Colours change only when a
     * button's selection changes, and each btn0..btn(count-1) must exist for the cast and calls to
     * succeed.
     */
    protected final void updateButtonFocus(String panelName)
    {
        Layer layer = ImageLoader.getInstance().getLayer(panelName);
        if(layer != null)
        {
            for(int i = 0; i < layer.getCount(); i++)
            {
                Button button = (Button)layer.getComponent("btn".concat(String.valueOf(i)));
                if(i == cursorIndex)
                {
                    if(!button.isSelected())
                    {
                        button.setSelected(true);
                        button.setColor(0x6550cb);
                    }
                } else
                if(button.isSelected())
                {
                    button.setSelected(false);
                    button.setColor(0xfff85d);
                }
            }

        }
    }

    /**
     * Selects btn<menuIndex> in the "config" layer and deselects the others.
     */
    protected final void refreshConfigButtons()
    {
        Layer layer = ImageLoader.getInstance().getLayer("config");
        if(layer != null)
        {
            for(int i = 0; i < layer.getCount(); i++)
                if(i == menuIndex)
                    layer.getComponent("btn".concat(String.valueOf(i))).setSelected(true);
                else
                    layer.getComponent("btn".concat(String.valueOf(i))).setSelected(false);

        }
    }

    /**
     * Writes the current settings into the config panel. bg4 shows text 167 + volumeLevel, so
     * volumes 0..3 use texts 167..170. bg5 and bg6 show text 166 when their setting is on and 167
     * when it is off.
     */
    protected final void showConfigMenu()
    {
        Layer layer = ImageLoader.getInstance().getLayer("config");
        if(layer != null)
        {
            layer.getComponent("bg0").setColor(0xfff85d);
            layer.getComponent("btn".concat(String.valueOf(menuIndex))).setSelected(true);
            layer.getComponent("bg4").setText(getText(167 + volumeLevel));
            if(soundOn)
                layer.getComponent("bg5").setText(getText(166));
            else
                layer.getComponent("bg5").setText(getText(167));
            if(vibrateOn)
                layer.getComponent("bg6").setText(getText(166));
            else
                layer.getComponent("bg6").setText(getText(167));
        }
        // Resets the shared "bg" layer: bg0 is shown, bg1 is hidden and scrolled to 0, and bg10 is
        // hidden.
        ImageLoader.getInstance().getLayer("bg").getComponent("bg0").setVisible(true);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setVisible(false);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setScrollValue(0);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg10").setVisible(false);
        setGroupVisible("bg", true);
        setGroupVisible("config", true);
        currentState = 105;
    }

    /**
     * Shows text 151 in the help text box and writes its page position into bg1 as
     * "current/total".
     */
    protected final void showHelpMenu()
    {
        ImageLoader.getInstance().getLayer("bg").getComponent("bg0").setVisible(true);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setVisible(false);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setScrollValue(0);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg10").setVisible(false);
        setGroupVisible("bg", true);
        setGroupVisible("help", true);
        Layer layer = ImageLoader.getInstance().getLayer("help");
        if(layer != null)
        {
            layer.getComponent("bg0").setColor(0xfff85d);
            TextBox textbox = (TextBox)layer.getComponent("ta0");
            if(textbox != null)
                textbox.setText(getText(151));
            Label label = layer.getComponent("bg1");
            if(label != null)
                label.setText("".concat(String.valueOf(textbox.getCurrentPage())).concat("/").concat(String.valueOf(textbox.getPageCount())));
        }
        currentState = 106;
    }

    /**
     * Loads the two blink frames once, ignoring load failures, and fills the three visible rows
     * from item 0. Row i uses bg(7+i) for the icon, bg(10+i) for the name and bg(13+i) for
     * "count/max".
     */
    private void showItemMenu()
    {
        if(blinkImages == null)
        {
            blinkImages = new Image[2];
            for(int i = 0; i < blinkImages.length; i++)
                try
                {
                    blinkImages[i] = ImageLoader.load("sl".concat(String.valueOf(i)));
                }
                catch(Exception exception) { }

        }
        PlayerData player = GameEngine.getInstance().playerData;
        pageOffset = 0;
        player.itemCursor = 0;
        Layer layer = ImageLoader.getInstance().getLayer("item");
        if(layer != null)
        {
            layer.getComponent("bg0").setColor(0xfff85d);
            layer.getComponent("bg1").setColor(0xfff85d);
            layer.getComponent("bg2").setColor(0x6550cb);
            layer.getComponent("ta0").setColor(0x1b0068);
            for(int i = 10; i < 16; i++)
                layer.getComponent("bg".concat(String.valueOf(i))).setColor(0xc25700);

            for(int i = 0; i < 3; i++)
            {
                ItemData entry = player.getItem(pageOffset + i);
                int imgIdx = 7 + i;
                int nameIdx = 10 + i;
                int countIdx = 13 + i;
                if(entry == null)
                {
                    layer.getComponent("bg".concat(String.valueOf(imgIdx))).setImage("null");
                    layer.getComponent("bg".concat(String.valueOf(nameIdx))).setText("");
                    layer.getComponent("bg".concat(String.valueOf(countIdx))).setText("");
                } else
                {
                    layer.getComponent("bg".concat(String.valueOf(imgIdx))).setImage(entry.icon);
                    // Items of kind 11 get a distinct name colour.
                    if(entry.kind == 11)
                        layer.getComponent("bg".concat(String.valueOf(nameIdx))).setColor(0xa000ff);
                    else
                        layer.getComponent("bg".concat(String.valueOf(nameIdx))).setColor(0xc25700);
                    layer.getComponent("bg".concat(String.valueOf(nameIdx))).setText(getText(entry.nameText));
                    byte maxQty = entry.maxStack;
                    layer.getComponent("bg".concat(String.valueOf(countIdx))).setText("".concat(String.valueOf(entry.count)).concat("/").concat(String.valueOf(maxQty)));
                    // The count turns red once it reaches the item's maximum stack size.
                    if(entry.count < maxQty)
                        layer.getComponent("bg".concat(String.valueOf(countIdx))).setColor(0);
                    else
                        layer.getComponent("bg".concat(String.valueOf(countIdx))).setColor(0xff0000);
                }
            }

            byte cursorPos = player.itemCursor;
            ItemData currentItem = player.getItem(cursorPos);
            if(currentItem == null)
            {
                layer.getComponent("ta0").setText("");
            } else
            {
                TextBox itemDesc = (TextBox)layer.getComponent("ta0");
                itemDesc.setMessage(getText(currentItem.descText));
            }
            // The selected button is the cursor's position within the visible page, cursorPos -
            // pageOffset.
            for(int i = 0; i < layer.getCount(); i++)
                if(i == cursorPos - pageOffset)
                    layer.getComponent("btn".concat(String.valueOf(i))).setSelected(true);
                else
                    layer.getComponent("btn".concat(String.valueOf(i))).setSelected(false);

        }
        // Offsets the shared background for the item panel: bg1 is scrolled to 50 and bg10 is
        // moved to x 160.
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setScrollValue(50);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg10").setPosition(160, 0);
        pageOffset = 0;
        // itemCursor ends at -1 when the player holds no items and at 0 otherwise.
        if(player.getItemCount() > 0)
            player.itemCursor = 0;
        else
            player.itemCursor = -1;
        setGroupVisible("item", true);
        currentState = 102;
    }

    /**
     * Resets the cursor to the first button and stops music. It also repositions bg10 and bg11 and
     * recolours btn1 onwards, leaving updateButtonFocus to mark btn0 as selected.
     */
    protected final void showPauseMenu()
    {
        cursorIndex = 0;
        stopMusic();
        ImageLoader.getInstance().getLayer("bg").getComponent("bg10").setPosition(0, 0);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg11").setPosition(40, 0);
        for(int i = 1; i < ImageLoader.getInstance().getLayer("pause").getCount(); i++)
            ImageLoader.getInstance().getLayer("pause").getComponent("btn".concat(String.valueOf(i))).setColor(0xfff85d);

        setGroupVisible("pause", true);
        updateButtonFocus("pause");
        currentState = 104;
    }

    /**
     * On screen 6 the status panel is filled from PlayerData, and on screen 8 from the fight
     * screen's Hero. On any other screen only the class name, slot icons, portrait and help text
     * are refreshed.
     */
    protected final void showStatusMenu()
    {
        Layer layer = ImageLoader.getInstance().getLayer("status");
        if(layer != null)
        {
            PlayerData player = GameEngine.getInstance().playerData;
            for(int i = 24; i < 28; i++)
                layer.getComponent("bg".concat(String.valueOf(i))).setColor(0x5c30cd);

            layer.getComponent("bg0").setColor(0xfff85d);
            layer.getComponent("bg1").setColor(0xfff85d);
            layer.getComponent("bg2").setColor(0x6550cb);
            layer.getComponent("bg3").setText(getText(player.getClassIndex()));
            // Each of the five slots, status items 14..18, shows its equipped item's icon in
            // bg9..bg13, or the slot's default icon name when nothing is equipped.
            String flagIcons[] = {
                "fc", "bs", "tb", "my", "jz"
            };
            for(int i = 0; i < 5; i++)
            {
                ItemData entry;
                if((entry = player.getStatusItem(i + 14)) != null)
                    layer.getComponent("bg".concat(String.valueOf(i + 9))).setImage(entry.icon);
                else
                    layer.getComponent("bg".concat(String.valueOf(i + 9))).setImage(flagIcons[i]);
            }

            if(GameEngine.getInstance().getScreenId() == 6)
            {
                short curHp = player.getCurrentHp();
                layer.getComponent("bg28").setLabel("val", "".concat(String.valueOf(player.getAttack())).concat("/").concat(String.valueOf(player.getDefense())), 6, 8);
                layer.getComponent("bg29").setLabel("val", "".concat(String.valueOf(curHp)).concat("/").concat(String.valueOf(PlayerData.hpCap)), 6, 8);
                layer.getComponent("bg30").setLabel("val", "".concat(String.valueOf(player.getMaxHp())).concat("/").concat(String.valueOf(PlayerData.hpMaxCap)), 6, 8);
                layer.getComponent("bg31").setLabel("val", "".concat(String.valueOf(player.getLevel())).concat("\u7ea7"), 6, 8);
                layer.getComponent("bg17").setLabel("num", "".concat(String.valueOf(PlayerData.getGold())), 7, 9);
                ((Gauge)layer.getComponent("gu0")).setMax(PlayerData.statCap);
                ((Gauge)layer.getComponent("gu0")).setValue(player.getDefense());
                ((Gauge)layer.getComponent("gu1")).setMax(PlayerData.statCap);
                ((Gauge)layer.getComponent("gu1")).setValue(player.getAttack());
                ((Gauge)layer.getComponent("gu2")).setMax(PlayerData.hpCap);
                ((Gauge)layer.getComponent("gu2")).setValue(curHp);
                ((Gauge)layer.getComponent("gu3")).setMax(PlayerData.hpMaxCap);
                ((Gauge)layer.getComponent("gu3")).setValue(player.getMaxHp());
                ((Gauge)layer.getComponent("gu4")).setMax(player.getExpNeeded());
                ((Gauge)layer.getComponent("gu4")).setValue(player.getExp());
                ((Gauge)layer.getComponent("gu5")).setMax(PlayerData.statCap);
                ((Gauge)layer.getComponent("gu5")).setValue(player.getDefense());
            } else
            if(GameEngine.getInstance().getScreenId() == 8)
            {
                // During a fight the current screen is cast to FightScreen and its Hero supplies
                // most values; curAtk is baseAttack + bonusAttack, while experience still comes
                // from PlayerData.
                Hero fighter = ((FightScreen)GameEngine.getInstance().currentScreen).player;
                int curAtk = fighter.baseAttack + fighter.bonusAttack;
                layer.getComponent("bg28").setLabel("val", "".concat(String.valueOf(fighter.currentHp)).concat("/").concat(String.valueOf(fighter.maxHp)), 6, 8);
                layer.getComponent("bg29").setLabel("val", "".concat(String.valueOf(curAtk)).concat("/").concat(String.valueOf(PlayerData.hpCap)), 6, 8);
                layer.getComponent("bg30").setLabel("val", "".concat(String.valueOf(fighter.attack)).concat("/").concat(String.valueOf(PlayerData.hpMaxCap)), 6, 8);
                layer.getComponent("bg31").setLabel("val", "".concat(String.valueOf(fighter.level)).concat("\u7ea7"), 6, 8);
                layer.getComponent("bg17").setLabel("num", "".concat(String.valueOf(fighter.coins)), 7, 9);
                ((Gauge)layer.getComponent("gu0")).setMax(PlayerData.statCap);
                ((Gauge)layer.getComponent("gu0")).setValue(fighter.maxHp);
                ((Gauge)layer.getComponent("gu1")).setMax(PlayerData.statCap);
                ((Gauge)layer.getComponent("gu1")).setValue(fighter.currentHp);
                ((Gauge)layer.getComponent("gu2")).setMax(PlayerData.hpCap);
                ((Gauge)layer.getComponent("gu2")).setValue(curAtk);
                ((Gauge)layer.getComponent("gu3")).setMax(PlayerData.hpMaxCap);
                ((Gauge)layer.getComponent("gu3")).setValue(fighter.attack);
                ((Gauge)layer.getComponent("gu4")).setMax(player.getExpNeeded());
                ((Gauge)layer.getComponent("gu4")).setValue(player.getExp());
                ((Gauge)layer.getComponent("gu5")).setMax(PlayerData.statCap);
                ((Gauge)layer.getComponent("gu5")).setValue(fighter.maxHp);
            }
            // The portrait is loaded only once, from "h" followed by the avatar id, so avatar 2
            // gives "h2".
            if(layer.getComponent("bg14").getImage() == null)
                layer.getComponent("bg14").setImage("h".concat(String.valueOf(player.getAvatarId())));
            layer.getComponent("ta0").setColor(0x1b0068);
            ((TextBox)layer.getComponent("ta0")).setMessage(getText(60));
        }
        ImageLoader.getInstance().getLayer("bg").getComponent("bg0").setVisible(true);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setVisible(true);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setScrollValue(80);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg10").setVisible(false);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg11").setPosition(40, 0);
        setGroupVisible("bg", true);
        setGroupVisible("status", true);
        currentState = 101;
    }

    /**
     * Loads eight weapon icons once and fills the upgrade name, weapon level, stat and skill
     * points. bg16..bg18 then show as many weapon icons as the level allows: none below 3, one for
     * 3-5, two for 6-8 and three from 9; locked slots show icon 0.
     */
    private void showWeaponMenu()
    {
        if(weaponIcons == null)
        {
            weaponIcons = new Image[8];
            for(int i = 0; i < weaponIcons.length; i++)
                weaponIcons[i] = ImageLoader.load("icon/w".concat(String.valueOf(i)));

        }
        PlayerData player = GameEngine.getInstance().playerData;
        Layer layer = ImageLoader.getInstance().getLayer("weapon");
        if(layer != null)
        {
            int i;
            for(i = 7; i < 11; i++)
                layer.getComponent("bg".concat(String.valueOf(i))).setColor(0x5c30cd);

            for(i = 11; i < 15; i++)
                layer.getComponent("bg".concat(String.valueOf(i))).setColor(0xc25700);

            layer.getComponent("bg0").setColor(0xfff85d);
            layer.getComponent("bg1").setColor(0xfff85d);
            layer.getComponent("bg2").setColor(0x6550cb);
            layer.getComponent("bg11").setText(getText(player.getUpgradeName()));
            layer.getComponent("bg12").setText("".concat(String.valueOf(player.getWeaponLevel())));
            layer.getComponent("bg13").setText("".concat(String.valueOf(player.getUpgradeStat())));
            layer.getComponent("bg14").setText("".concat(String.valueOf(player.getSkillPoints())).concat("/").concat(String.valueOf(player.getSkillMax())));
            layer.getComponent("bg15").setColor(0x1b0068);
            layer.getComponent("ta0").setColor(0x1b0068);
            ((TextBox)layer.getComponent("ta0")).setMessage(getText(player.getWeaponName(0)));
            // Weapon level 7, for example, takes the third branch: icons for weapons 0 and 1, and
            // icon 0 in bg18.
            if(player.getWeaponLevel() < 3)
            {
                layer.getComponent("bg16").setImage(weaponIcons[0]);
                layer.getComponent("bg17").setImage(weaponIcons[0]);
                layer.getComponent("bg18").setImage(weaponIcons[0]);
            } else
            if(player.getWeaponLevel() < 6)
            {
                layer.getComponent("bg16").setImage(weaponIcons[player.getWeaponIconIndex(0)]);
                layer.getComponent("bg17").setImage(weaponIcons[0]);
                layer.getComponent("bg18").setImage(weaponIcons[0]);
            } else
            if(player.getWeaponLevel() < 9)
            {
                layer.getComponent("bg16").setImage(weaponIcons[player.getWeaponIconIndex(0)]);
                layer.getComponent("bg17").setImage(weaponIcons[player.getWeaponIconIndex(1)]);
                layer.getComponent("bg18").setImage(weaponIcons[0]);
            } else
            {
                layer.getComponent("bg16").setImage(weaponIcons[player.getWeaponIconIndex(0)]);
                layer.getComponent("bg17").setImage(weaponIcons[player.getWeaponIconIndex(1)]);
                layer.getComponent("bg18").setImage(weaponIcons[player.getWeaponIconIndex(2)]);
            }
        }
        ImageLoader.getInstance().getLayer("bg").getComponent("bg1").setScrollValue(115);
        ImageLoader.getInstance().getLayer("bg").getComponent("bg10").setVisible(false);
        setGroupVisible("weapon", true);
        currentState = 103;
    }

    /**
     * Redraws the three visible rows after the cursor or page moves, using the same bg7..bg15
     * layout as showItemMenu. The description and button selection are refreshed only while the
     * layer is shown.
     */
    private void refreshItemMenu()
    {
        PlayerData player = GameEngine.getInstance().playerData;
        Layer layer = ImageLoader.getInstance().getLayer("item");
        if(layer != null)
        {
            for(int i = 0; i < 3; i++)
            {
                ItemData entry = player.getItem(pageOffset + i);
                int imgIdx = 7 + i;
                int nameIdx = 10 + i;
                int countIdx = 13 + i;
                if(entry == null)
                {
                    layer.getComponent("bg".concat(String.valueOf(imgIdx))).setImage("null");
                    layer.getComponent("bg".concat(String.valueOf(nameIdx))).setText("");
                    layer.getComponent("bg".concat(String.valueOf(countIdx))).setText("");
                } else
                {
                    layer.getComponent("bg".concat(String.valueOf(imgIdx))).setImage(entry.icon);
                    if(entry.kind == 11)
                        layer.getComponent("bg".concat(String.valueOf(nameIdx))).setColor(0xa000ff);
                    else
                        layer.getComponent("bg".concat(String.valueOf(nameIdx))).setColor(0xc25700);
                    layer.getComponent("bg".concat(String.valueOf(nameIdx))).setText(getText(entry.nameText));
                    byte maxQty = entry.maxStack;
                    layer.getComponent("bg".concat(String.valueOf(countIdx))).setText("".concat(String.valueOf(entry.count)).concat("/").concat(String.valueOf(maxQty)));
                    if(entry.count < maxQty)
                        layer.getComponent("bg".concat(String.valueOf(countIdx))).setColor(0);
                    else
                        layer.getComponent("bg".concat(String.valueOf(countIdx))).setColor(0xff0000);
                }
            }

            if(layer.isShown())
            {
                byte cursorPos = player.itemCursor;
                ItemData currentItem = player.getItem(cursorPos);
                if(currentItem == null)
                {
                    layer.getComponent("ta0").setText("");
                } else
                {
                    TextBox itemDesc = (TextBox)layer.getComponent("ta0");
                    itemDesc.setMessage(getText(currentItem.descText));
                }
                for(int i = 0; i < layer.getCount(); i++)
                    if(i == cursorPos - pageOffset)
                        layer.getComponent("btn".concat(String.valueOf(i))).setSelected(true);
                    else
                        layer.getComponent("btn".concat(String.valueOf(i))).setSelected(false);

            }
        }
    }

    /**
     * Toggles blinkFrame between 0 and 1 and gives image to every selected button. The caller
     * picks the image before the toggle, so frame 0 is drawn and then the next call draws frame 1.
     */
    protected final void setButtonImages(String panelName, Image image)
    {
        blinkFrame = (byte)(++blinkFrame % 2);
        Layer layer = ImageLoader.getInstance().getLayer(panelName);
        if(layer != null)
        {
            for(int i = 0; i < layer.getCount(); i++)
            {
                Button button = (Button)layer.getComponent("btn".concat(String.valueOf(i)));
                if(button.isSelected())
                    button.setImage(image);
            }

        }
    }

    /**
     * Handles the config menu. Masks 4100 and 8448 move menuIndex through 0..2 with wrap-around;
     * 32832 steps the selected setting forward and 16400 backward, and showConfigMenu then
     * redraws. Volume wraps within 0..3 and sound and vibration flip; saveConfig is what persists
     * them.
     */
    protected void handleMenuInput()
    {
        if(isKeyDown(4100))
        {
            menuIndex--;
            if(menuIndex < 0)
                menuIndex = 2;
            refreshConfigButtons();
            return;
        }
        if(isKeyDown(8448))
        {
            menuIndex++;
            if(menuIndex > 2)
                menuIndex = 0;
            refreshConfigButtons();
            return;
        }
        if(isKeyDown(32832))
        {
            switch(menuIndex)
            {
            case 0:
                volumeLevel++;
                if(volumeLevel > 3)
                    volumeLevel = 0;
                break;

            case 1:
                soundOn = !soundOn;
                break;

            case 2:
                vibrateOn = !vibrateOn;
                break;
            }
            showConfigMenu();
            return;
        }
        if(isKeyDown(16400))
        {
            switch(menuIndex)
            {
            case 0:
                volumeLevel--;
                if(volumeLevel < 0)
                    volumeLevel = 3;
                break;

            case 1:
                soundOn = !soundOn;
                break;

            case 2:
                vibrateOn = !vibrateOn;
                break;
            }
            showConfigMenu();
        }
    }

    protected void updateHelp(int timeStep)
    {
        blinkTimer -= timeStep;
        if(blinkTimer <= 0)
        {
            blinkTimer = 200;
            Layer layer = ImageLoader.getInstance().getLayer("help");
            Label leftArrow = layer.getComponent("bg2");
            Label rightArrow = layer.getComponent("bg3");
            if(leftArrow != null)
                leftArrow.moveBy(0, -scrollDir);
            if(rightArrow != null)
                rightArrow.moveBy(0, scrollDir);
            scrollDir = -scrollDir;
        }
        if(isKeyDown(4100))
        {
            Layer layer = ImageLoader.getInstance().getLayer("help");
            if(layer != null)
            {
                TextBox textbox = (TextBox)layer.getComponent("ta0");
                if(textbox != null)
                {
                    int currentPos = textbox.getScroll();
                    int newPos = currentPos - textbox.getPageSize();
                    if(newPos >= 0)
                        textbox.scrollTo(newPos);
                }
                Label label = layer.getComponent("bg1");
                if(label != null)
                    label.setText("".concat(String.valueOf(textbox.getCurrentPage())).concat("/").concat(String.valueOf(textbox.getPageCount())));
            }
        } else
        {
            Layer layer;
            if(isKeyDown(8448) && (layer = ImageLoader.getInstance().getLayer("help")) != null)
            {
                TextBox textbox = (TextBox)layer.getComponent("ta0");
                if(textbox != null)
                {
                    int currentPos = textbox.getScroll();
                    int newPos = currentPos + textbox.getPageSize();
                    if(newPos < textbox.getLineCount())
                        textbox.scrollTo(newPos);
                }
                Label label = layer.getComponent("bg1");
                if(label != null)
                    label.setText("".concat(String.valueOf(textbox.getCurrentPage())).concat("/").concat(String.valueOf(textbox.getPageCount())));
            }
        }
    }

    /**
     * Handles the item menu each frame: it blinks the selected button and uses the selected item
     * on mask 196640. Mask 65568 closes dialogs, 32832 switches to the weapon panel and 16400 to
     * the status panel. 8448 and 4100 move the cursor through a three-row page that scrolls and
     * wraps.
     */
    protected void updateItemMenu(int timeStep)
    {
        PlayerData player = GameEngine.getInstance().playerData;
        blinkTimer -= timeStep;
        if(blinkTimer <= 0)
        {
            blinkTimer = 200;
            setButtonImages("item", blinkImages[blinkFrame]);
        }
        if(isKeyDown(196640) && !isDialogOpen())
        {
            short effectCode;
            // useItem returns a code that showErrorByCode turns into feedback; a positive code
            // also resets the cursor and redraws the list.
            showErrorByCode(effectCode = player.useItem(player.getSelectedItemId()));
            if(effectCode > 0)
            {
                if(GameEngine.getInstance().getScreenId() == 8)
                {
                    Hero fighter = ((FightScreen)GameEngine.getInstance().currentScreen).player;
                    // In a fight the Hero is healed by a share of maxHp plus a flat amount. With
                    // maxHp 1000, code 46 adds 300 + 400 = 700, and the result is then capped at
                    // maxHp.
                    if(effectCode == 45)
                        fighter.currentHp += (fighter.maxHp * 20) / 100 + 100;
                    else
                    if(effectCode == 46)
                        fighter.currentHp += (fighter.maxHp * 30) / 100 + 400;
                    else
                    if(effectCode == 47)
                        fighter.currentHp += (fighter.maxHp * 50) / 100 + 1000;
                    if(fighter.currentHp > fighter.maxHp)
                        fighter.currentHp = fighter.maxHp;
                }
                pageOffset = 0;
                player.itemCursor = 0;
                refreshItemMenu();
            }
            return;
        }
        // Mask 65568 closes only while a dialog is open, and every other action here is blocked
        // while one is.
        if(isKeyDown(65568) && isDialogOpen())
        {
            closeDialogs();
            return;
        }
        if(isKeyDown(32832) && !isDialogOpen())
        {
            player.itemCursor = 0;
            pageOffset = 0;
            setGroupVisible("item", false);
            showWeaponMenu();
            return;
        }
        if(isKeyDown(16400) && !isDialogOpen())
        {
            player.itemCursor = 0;
            pageOffset = 0;
            setGroupVisible("item", false);
            showStatusMenu();
            return;
        }
        Layer layer;
        if(isKeyDown(8448) && player.getItemCount() > 0 && !isDialogOpen())
        {
            if((layer = ImageLoader.getInstance().getLayer("item")) == null)
                return;
            // Moving forward scrolls the page only from the third visible row: with five items,
            // pageOffset 0 and cursor 2, one press gives cursor 3 and pageOffset 1. From the last
            // item the cursor wraps to the top.
            if(player.itemCursor < player.getItemCount() - 1)
            {
                if(player.itemCursor - pageOffset < 2)
                {
                    player.itemCursor++;
                } else
                {
                    player.itemCursor++;
                    pageOffset++;
                }
            } else
            {
                player.itemCursor = 0;
                pageOffset = 0;
            }
            refreshItemMenu();
        } else
        if(isKeyDown(4100) && player.getItemCount() > 0 && !isDialogOpen() && (layer = ImageLoader.getInstance().getLayer("item")) != null)
        {
            // Moving back scrolls from the first visible row. From item 0 the cursor wraps to the
            // last item placed on the third row, so five items give cursor 4 and pageOffset 2;
            // with fewer than three items pageOffset is clamped to 0.
            if(player.itemCursor > 0)
            {
                if(player.itemCursor - pageOffset > 0)
                {
                    player.itemCursor--;
                } else
                {
                    player.itemCursor--;
                    pageOffset--;
                }
            } else
            {
                player.itemCursor = (byte)(player.getItemCount() - 1);
                pageOffset = (byte)(player.itemCursor - 2);
                if(pageOffset < 0)
                    pageOffset = 0;
            }
            refreshItemMenu();
        }
    }

    /**
     * Moves cursorIndex through the five pause buttons, 0..4, wrapping at both ends, then
     * refreshes their highlight.
     */
    protected void updatePauseMenu(int timeStep)
    {
        if(isKeyDown(4100))
        {
            cursorIndex--;
            if(cursorIndex < 0)
                cursorIndex = 4;
            updateButtonFocus("pause");
            return;
        }
        if(isKeyDown(8448))
        {
            cursorIndex++;
            if(cursorIndex > 4)
                cursorIndex = 0;
            updateButtonFocus("pause");
        }
    }

    /**
     * Returns the marker to the first entry: bg(baseIndex + cursorIndex) moves back by 10 and
     * bg(baseIndex) moves forward by 10. When cursorIndex is already 0 the two moves cancel, so
     * one entry stays indented.
     */
    protected final void moveCursor(String panelName, int baseIndex)
    {
        int prevIndex = baseIndex + cursorIndex;
        ImageLoader.getInstance().getLayer(panelName).getComponent("bg".concat(String.valueOf(prevIndex))).moveBy(-10, 0);
        cursorIndex = 0;
        int newIndex = baseIndex + cursorIndex;
        ImageLoader.getInstance().getLayer(panelName).getComponent("bg".concat(String.valueOf(newIndex))).moveBy(10, 0);
    }

    /**
     * Mask 32832 leaves for the item panel and 16400 for the weapon panel, after moveCursor resets
     * the marker. Masks 4100 and 8448 move cursorIndex within 0..2, indenting one of bg19..bg21 by
     * 10 and showing text 60 + cursorIndex.
     */
    protected void updateStatusMenu(int timeStep)
    {
        if(isKeyDown(32832))
        {
            moveCursor("status", 19);
            ((TextBox)ImageLoader.getInstance().getLayer("status").getComponent("ta0")).setMessage(getText(60 + cursorIndex));
            setGroupVisible("status", false);
            pageOffset = 0;
            showItemMenu();
            return;
        }
        if(isKeyDown(16400))
        {
            moveCursor("status", 19);
            ((TextBox)ImageLoader.getInstance().getLayer("status").getComponent("ta0")).setMessage(getText(60 + cursorIndex));
            setGroupVisible("status", false);
            showWeaponMenu();
            return;
        }
        if(isKeyDown(4100))
        {
            if(cursorIndex > 0)
            {
                int prevIndex = 19 + cursorIndex;
                ImageLoader.getInstance().getLayer("status").getComponent("bg".concat(String.valueOf(prevIndex))).moveBy(-10, 0);
                cursorIndex--;
                int newIndex = 19 + cursorIndex;
                ImageLoader.getInstance().getLayer("status").getComponent("bg".concat(String.valueOf(newIndex))).moveBy(10, 0);
                ((TextBox)ImageLoader.getInstance().getLayer("status").getComponent("ta0")).setMessage(getText(60 + cursorIndex));
            }
        } else
        if(isKeyDown(8448))
            if(cursorIndex < 2)
            {
                int prevIndex = 19 + cursorIndex;
                ImageLoader.getInstance().getLayer("status").getComponent("bg".concat(String.valueOf(prevIndex))).moveBy(-10, 0);
                cursorIndex++;
                int newIndex = 19 + cursorIndex;
                ImageLoader.getInstance().getLayer("status").getComponent("bg".concat(String.valueOf(newIndex))).moveBy(10, 0);
                ((TextBox)ImageLoader.getInstance().getLayer("status").getComponent("ta0")).setMessage(getText(60 + cursorIndex));
            }
    }

    /**
     * Mirrors updateStatusMenu with markers bg16..bg18 and descriptions from
     * getWeaponName(cursorIndex). Mask 32832 goes to status, 16400 to items, and 65568 closes an
     * open dialog.
     */
    protected void updateWeaponMenu(int timeStep)
    {
        PlayerData player = GameEngine.getInstance().playerData;
        if(isKeyDown(32832))
        {
            moveCursor("weapon", 16);
            ((TextBox)ImageLoader.getInstance().getLayer("weapon").getComponent("ta0")).setMessage(getText(player.getWeaponName(cursorIndex)));
            setGroupVisible("weapon", false);
            showStatusMenu();
            return;
        }
        if(isKeyDown(16400))
        {
            moveCursor("weapon", 16);
            ((TextBox)ImageLoader.getInstance().getLayer("weapon").getComponent("ta0")).setMessage(getText(player.getWeaponName(cursorIndex)));
            setGroupVisible("weapon", false);
            showItemMenu();
            return;
        }
        if(isKeyDown(4100))
        {
            if(cursorIndex > 0)
            {
                int prevIndex = 16 + cursorIndex;
                ImageLoader.getInstance().getLayer("weapon").getComponent("bg".concat(String.valueOf(prevIndex))).moveBy(-10, 0);
                cursorIndex--;
                int newIndex = 16 + cursorIndex;
                ImageLoader.getInstance().getLayer("weapon").getComponent("bg".concat(String.valueOf(newIndex))).moveBy(10, 0);
                ((TextBox)ImageLoader.getInstance().getLayer("weapon").getComponent("ta0")).setMessage(getText(player.getWeaponName(cursorIndex)));
            }
        } else
        if(isKeyDown(8448))
        {
            if(cursorIndex < 2)
            {
                int prevIndex = 16 + cursorIndex;
                ImageLoader.getInstance().getLayer("weapon").getComponent("bg".concat(String.valueOf(prevIndex))).moveBy(-10, 0);
                cursorIndex++;
                int newIndex = 16 + cursorIndex;
                ImageLoader.getInstance().getLayer("weapon").getComponent("bg".concat(String.valueOf(newIndex))).moveBy(10, 0);
                ((TextBox)ImageLoader.getInstance().getLayer("weapon").getComponent("ta0")).setMessage(getText(player.getWeaponName(cursorIndex)));
            }
        } else
        if(isKeyDown(65568) && isDialogOpen())
            closeDialogs();
    }

    /**
     * Schedules RefreshTask after 10 ms and then every 100 ms, ensures the world exists, adds
     * sceneGroup and installs a new active camera. Calls must alternate with disposeScreen,
     * because scheduling a TimerTask that is already scheduled throws IllegalStateException.
     */
    public final void enter()
    {
        if(timer == null || timerTask == null)
        {
            timer = new Timer();
            timerTask = new RefreshTask();
        }
        timer.schedule(timerTask, 10L, 100L);
        initWorld();
        addScene(sceneGroup);
        camera = new Camera();
        // Uses a 60-degree field of view, an aspect ratio from the screen size (240/320 gives
        // 0.75), a near plane of 0.5 and a far plane of 5000.
        camera.setPerspective(60F, (float)screenWidth / screenHeight, 0.5F, 5000F);
        camera.setTranslation(-15F, 12F, 25F);
        world.addChild(camera);
        world.setActiveCamera(camera);
    }

    /**
     * Clears to black, renders the 3D world and advances sceneGroup. When a tip is set, it draws
     * the tip centred along with a label and animated dots.
     */
    public final void paint(Graphics g)
    {
        drawBackground(g);
        render3D(g);
        sceneGroup.update((byte)0, 30F);
        if(tipText != null)
        {
            int txtWidth;
            if((txtWidth = font.stringWidth(tipText)) > screenWidth)
            {
                // split the tip into two lines at the first character that overflows the screen
                int splitPos;
                // splitPos stops at the first prefix length that overflows, so the first line
                // takes splitPos - 1 characters; if 12 characters overflow, the split comes after
                // 11.
                for(splitPos = 1; splitPos < tipText.length(); splitPos++)
                {
                    String segment = tipText.substring(0, splitPos);
                    if(font.stringWidth(segment) > screenWidth)
                        break;
                }

                String firstLine = tipText.substring(0, splitPos - 1);
                // The shift binds looser than the subtraction, so this is (screenWidth - width) /
                // 2, which centres the line.
                int offsetX = screenWidth - font.stringWidth(firstLine) >> 1;
                g.drawString(firstLine, offsetX, 60, 20);
                String secondLine = tipText.substring(splitPos - 1, tipText.length());
                g.drawString(secondLine, screenWidth - font.stringWidth(secondLine) >> 1, 80, 20);
            } else
            {
                int offsetX = screenWidth - txtWidth >> 1;
                g.drawString(tipText, offsetX, 70, 20);
            }
            // The label plus three dots is right-aligned so that it ends at x 270, and the dots
            // are drawn where the ellipsis would sit.
            int tipLabelWidth = font.stringWidth(getText(182) + "...");
            int ellipsisWidth = font.stringWidth("...");
            int dotWidth = font.stringWidth(".");
            g.drawString(getText(182), 270 - tipLabelWidth, 210, 20);
            // tipTick runs 0..19 and adds one dot every 5 ticks, giving 0-3 dots; tick 12 draws 2.
            int dotCount = tipTick / 5;
            for(int i = 0; i < dotCount; i++)
                g.drawString(".", (270 - ellipsisWidth) + i * dotWidth, 210, 20);

            tipTick++;
            if(tipTick == 20)
                tipTick = 0;
        }
    }

    /**
     * Picks one of the TIPS text ids at random; paint keeps showing it until disposeScreen clears
     * tipText.
     */
    public static void pickRandomTip()
    {
        tipText = getText(TIPS[random.nextInt(TIPS.length)]);
    }

    /**
     * Draws the banner at the screen centre (anchor 3 is HCENTER|VCENTER) and stacks the footer
     * lines from the centre downward. The two soft-key labels go in the bottom corners, with
     * anchor 36 being LEFT|BOTTOM and 40 RIGHT|BOTTOM.
     */
    protected final void paintConfirm(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(bannerImage == null)
            bannerImage = ImageLoader.load("banner");
        g.drawImage(bannerImage, centerX, centerY, 3);
        g.setColor(0xffffff);
        g.setFont(font);
        for(int i = 0; i < footerLines.length; i++)
            g.drawString(footerLines[i], centerX, centerY + font.getHeight() * i, 33);
        g.drawString("\u786E\u8BA4", 0, screenHeight, 36);
        g.drawString(softRightText, screenWidth, screenHeight, 40);
    }

    /**
     * Draws a black screen with one prompt centred above centerY and a soft-key label in each
     * bottom corner.
     */
    protected static void paintExitConfirm(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("\u786E\u5B9A\u9000\u51FA", centerX, centerY, 33);
        g.drawString("\u5426", 0, screenHeight, 36);
        g.drawString("\u662F", screenWidth, screenHeight, 40);
    }

    /**
     * Mask 131072 hides help and the background, shows the main menu, sets state 1 and starts
     * track "map1"; mask 262144 sets state 3.
     */
    protected final void handleMenuKeys()
    {
        if(isKeyDown(131072))
        {
            setGroupVisible("help", false);
            setGroupVisible("bg", false);
            setGroupVisible("menu", true);
            currentState = 1;
            startMusic("map1");
        } else
        if(isKeyDown(262144))
            currentState = 3;
    }

    /**
     * While softRightText holds its initial value, mask 262144 returns to the main menu and 131072
     * stops music and calls platform.wap(). Otherwise both keys go to screen 10, and 131072 also
     * calls wap().
     */
    protected final void handleSoftKeys()
    {
        if(isKeyDown(262144))
        {
            if(softRightText.equals("\u8FD4\u56DE"))
            {
                setGroupVisible("help", false);
                setGroupVisible("bg", false);
                setGroupVisible("menu", true);
                currentState = 1;
                startMusic("map1");
            } else
            {
                GameEngine.getInstance().goTo((byte)10);
            }
        } else
        if(isKeyDown(131072))
            if(softRightText.equals("\u8FD4\u56DE"))
            {
                stopMusic();
                GameEngine.getInstance().platform.wap();
            } else
            {
                stopMusic();
                GameEngine.getInstance().goTo((byte)10);
                GameEngine.getInstance().platform.wap();
            }
    }

    /**
     * Text ids of the loading tips that pickRandomTip chooses from.
     */
    private static final int TIPS[] = {
        126, 127, 128, 129, 130, 131, 137, 138, 139, 140, 
        141, 142, 143, 144, 145, 147, 148, 149, 196, 197, 
        198, 200, 216, 217, 146
    };
    private static Graphics3D graphics3D = null;
    /**
     * Shared M3G scene; addNode and addScene put nodes into it and render3D draws it.
     */
    public static World world = null;
    private static Background background = null;
    /**
     * Loaded on the first paintConfirm and reused afterwards.
     */
    private Image bannerImage = null;
    /** The right soft key's label on the confirm screen: back. */
    private String softRightText = "\u8FD4\u56DE";
    /**
     * Receives key events after this screen; set only through setOverlay so that focus flags stay
     * consistent.
     */
    protected Focus overlay = null;
    private String screenName;
    private Integer screenId;
    /**
     * Rows of (table name, Integer id) for this screen, filled by loadScreenData and read by
     * loadTable and loadPanel.
     */
    protected Object resourceTable[][];
    public static boolean blankScreen = false;
    /**
     * Menu state written by the show methods: 101 status, 102 item, 103 weapon, 104 pause, 105
     * config and 106 help; handleMenuKeys also sets 1 and 3.
     */
    protected byte currentState;
    private static Component sceneGroup;
    /**
     * Static, so a single player is shared by every screen.
     */
    private static Player music;
    private VolumeControl volumeControl;
    private static byte mode = -1;
    /**
     * Upper bound of the counter dialog; currentCount stays within 1..maxCount.
     */
    private static short maxCount;
    private static short currentCount;
    /**
     * Sum of getWeight over the Components currently added through addScene; removeScene keeps it
     * at 0 or above.
     */
    private static short loadedWeight;
    /**
     * Shared by the pause buttons (0..4) and the status and weapon markers (0..2).
     */
    protected byte cursorIndex;
    protected Image blinkImages[];
    /**
     * Index of the first item shown in the three-row item list.
     */
    protected byte pageOffset;
    protected Image weaponIcons[];
    /**
     * Either 0 or 1: the blink frame that setButtonImages receives next.
     */
    protected byte blinkFrame;
    protected byte menuIndex;
    /**
     * Counts down by each update's time step; at 0 or below it is reset to 200 and a blink or
     * arrow step happens.
     */
    protected int blinkTimer;
    /**
     * Signed distance the help arrows move; it is negated after each move so they swing back and
     * forth.
     */
    protected int scrollDir;
    /**
     * Lines drawn under the banner by paintConfirm, one font height apart.
     */
    private String footerLines[] = {
        "\u66F4\u591A\u7CBE\u5F69\u6E38\u620F", "\u5C3D\u5728\u6E38\u620F\u9891\u9053", "wap.gamesite.example"
    };
    /**
     * Created by enter and cancelled and cleared by disposeScreen.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Camera camera;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static boolean configMissing;
    public static boolean vibrateOn;
    public static boolean soundOn;
    /**
     * Range 0..3; 0 makes startMusic stop music instead of playing.
     */
    public static byte volumeLevel;
    public static boolean ready;
    /**
     * Six rows of five flags, persisted by saveConfig after the three settings and the score.
     */
    public static boolean unlockFlags[][];
    public static int score;
    public static String pathBackground = null;
    public static String pathSprite = null;
    public static String pathFont = null;
    public static String pathEffects = null;
    /**
     * Prefix for every Database table name this class loads.
     */
    public static String pathData = null;
    public static String pathMisc = null;
    private static String textTable[] = null;
    private static Object itemTable[][];
    private static Random random;
    private static Font font;
    /**
     * True while bg8 of the "msg" layer is moved left by shiftPanelLeft.
     */
    private static boolean menuShifted;
    private static String tipText;
    /**
     * Frame counter for the tip dots, cycling through 0..19.
     */
    private byte tipTick;
}
