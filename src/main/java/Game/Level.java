/*
 * Holds one map loaded from its stage's table: the tile rows, the spawn, the notice flag and the
 * intro text, with its events kept in the shared MapEvent.events list together with the player.
 * load must run before isFree, update or buildMap, which read tiles and rows, and the player must
 * be added through addEvent before update or isBlocked run, since both read its fields. Each frame
 * update turns at most one pressed key into a step or a use, and walking into an event hands
 * control to the owner screen's states or to the engine's fight state. Tiles and events are drawn
 * at (x + y) * TILE_WIDTH, so each row sits further right than the one above.
 */
package Game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Database;
import unnamed.Focus;

/**
 * A map: the table of its stage in the map data. Its first row: columns, rows, the spawn (map, x, y, direction),
 * the notice flag and the intro text; then a row of tiles ('#' blocked) for each map row; then the events.
 * A step right is x + 2, left x - 2, up x + 1 y - 1, down x - 1 y + 1.
 */
public class Level extends Focus
{
    /**
     * Set by every plain step; GameEngine.save clears it.
     */
    public static boolean dirty;
    /**
     * GameEngine.start sets it; the engine's state 5 reloads the last saved player when it finds
     * it false.
     */
    public static boolean loaded;
    public static boolean mapDone;
    /**
     * Set at a never-saved player's intro; the engine's state 7 then saves and clears it.
     */
    public static boolean saveRequested;
    public static Level current;
    public static final int TILE_WIDTH = 8;
    public static final int TILE_HEIGHT = 12;
    public static final int TOP = 40;
    /**
     * Indexed by the direction that step receives and the player stores; use looks one step ahead
     * in the player's direction.
     */
    private static final int STEP_X[] = { 2, -2, 1, -1 };
    private static final int STEP_Y[] = { 0, 0, -1, 1 };
    public MapScreen owner;
    private int columns;
    private int rows;
    private String tiles[];
    private byte spawn[];
    private boolean notice;
    private int intro;
    /**
     * The same Vector object as MapEvent.events, so MapEvent.clearAll empties this map's list as
     * well.
     */
    private final Vector events = MapEvent.events;
    private PlayerData player;

    public void load(byte stage, byte slot)
    {
        Database db = Database.getInstance();
        db.load(GameScreen.pathData + "map", new Integer(stage));
        Object data[][] = db.getRows();
        db.close();
        columns = ((Integer)data[0][0]).intValue();
        rows = ((Integer)data[0][1]).intValue();
        spawn = new byte[4];
        for(int i = 0; i < 4; i++)
            spawn[i] = ((Integer)data[0][2 + i]).byteValue();
        notice = ((Integer)data[0][6]).intValue() != 0;
        intro = ((Integer)data[0][7]).intValue();
        tiles = new String[rows];
        for(int i = 0; i < rows; i++)
            tiles[i] = (String)data[1 + i][0];
        // The list is shared, so the former map's events, the player among them, are dropped
        // before this map's events go in.
        MapEvent.clearAll();
        for(int i = 1 + rows; i < data.length; i++)
        {
            MapEvent event = new MapEvent();
            event.load(data[i]);
            event.mapId = stage;
            addEvent(event);
        }
        // The player kept from a former load is added again after clearAll; clearing moving makes
        // isBlocked false.
        if(player != null)
        {
            player.setMoving(false);
            addEvent(player);
        }
        current = this;
    }

    public void addEvent(MapEvent event)
    {
        // Remembering the player lets getEvent and eventsAt skip it.
        if(event instanceof PlayerData)
            player = (PlayerData)event;
        events.addElement(event);
    }

    public MapEvent getEvent(byte id)
    {
        for(int i = 0; i < events.size(); i++)
        {
            MapEvent event = (MapEvent)events.elementAt(i);
            if(event != player && event.id == id)
                return event;
        }
        return null;
    }

    public PlayerData getPlayer()
    {
        return player;
    }

    public int getColumns()
    {
        return columns;
    }

    public byte[] getSpawn()
    {
        return spawn;
    }

    public boolean hasNotice()
    {
        return notice;
    }

    /** True while the player travels to another map. */
    public boolean isBlocked()
    {
        return player.moving;
    }

    public Vector eventsAt(int x, int y)
    {
        Vector found = new Vector();
        for(int i = 0; i < events.size(); i++)
        {
            MapEvent event = (MapEvent)events.elementAt(i);
            if(event != player && event.getX() == x && event.getY() == y)
                found.addElement(event);
        }
        return found;
    }

    public boolean isFree(int x, int y)
    {
        // Bounds are checked before charAt, so a tile off the map counts as blocked; isFree(-1, 0)
        // is false.
        return y >= 0 && y < rows && x >= 0 && x < columns && tiles[y].charAt(x) != '#';
    }

    public void update(int elapsed)
    {
        beginFrame();
        if(acceptingInput && player.active)
        {
            // status[0] of -1 means the player was never saved; intro 0 means the map has no intro
            // text.
            if(player.getStatus()[0] == -1 && intro != 0)
            {
                // a player never saved: the map's intro, then the first save
                owner.findGroup("dlg").getComponent("ta0").setText(GameScreen.getText(intro));
                GameScreen.setGroupVisible("dlg", true);
                saveRequested = true;
                mapDone = true;
                owner.setState((byte)12);
            } else
            if(isKeyDown(0x8040))
                step((byte)0);
            else
            if(isKeyDown(0x4010))
                step((byte)1);
            else
            if(isKeyDown(0x1004))
                step((byte)2);
            else
            if(isKeyDown(0x2100))
                step((byte)3);
            else
            if(isKeyDown(0x10020))
                use();
        }
        endFrame();
    }

    /** FIRE: the innkeeper in front opens the inn. */
    private void use()
    {
        byte dir = player.getDirection();
        Vector hits = eventsAt(player.getX() + STEP_X[dir], player.getY() + STEP_Y[dir]);
        // Only the first event on the tile in front is checked, and nothing happens while a dialog
        // is open.
        if(hits.size() == 0 || GameScreen.isDialogOpen())
            return;
        if(((MapEvent)hits.elementAt(0)).getKind() == MapEvent.KIND_INN)
            owner.showInn();
    }

    /**
     * One step: turns the player, then moves unless the tile or an event is in the way. Events walked into act:
     * a sign or chest says its text (a chest gives its item once), an exit, the way back to town, an enemy.
     */
    private void step(byte dir)
    {
        // The turn happens first, so the player faces a blocked tile even when it cannot move
        // there.
        player.setDir(dir);
        int x = player.getX() + STEP_X[dir];
        int y = player.getY() + STEP_Y[dir];
        if(!isFree(x, y))
            return;
        Vector hits = eventsAt(x, y);
        // Where several events share a tile, only the first in the list acts.
        MapEvent event = hits.size() == 0 ? null : (MapEvent)hits.elementAt(0);
        if(event == null)
        {
            player.setPos((short)x, (short)y);
            dirty = true;
        } else
        if(event.getKind() == MapEvent.KIND_EXIT)
        {
            // The player stands on the exit, then is made inactive, so drawLevel hides it and
            // update ignores keys.
            player.setPos((short)x, (short)y);
            player.setActive(false);
            GameScreen.setGroupVisible("end", true);
            owner.setState((byte)11);
        } else
        if(event.getKind() == 0 && event.text.length() > 0)
        {
            GameScreen.showMessage(event.text, (byte)0);
            // The chest's value is zeroed only once addItem succeeds; with a full bag it keeps its
            // item for the next visit.
            if(event.value > 0 && player.addItem(event.value, 1))
            {
                player.pendingItem = event.value;
                event.value = 0;
            }
        } else
        if(event.getKind() == MapEvent.KIND_RETURN)
        {
            GameScreen.showMessage(event.text, (byte)1);
            owner.setState((byte)10);
        } else
        if(event.getKind() == MapEvent.KIND_ENEMY)
        {
            // The player stays in place; the engine's state 8 reads fightStage and enemyType to
            // build the fight.
            GameEngine engine = GameEngine.getInstance();
            engine.fightStage = event.value;
            engine.enemyType = event.variant;
            engine.goTo(GameEngine.FIGHT);
        }
    }

    public Image buildMap()
    {
        // Each row is shifted right by y tiles, so the width covers columns + rows tiles: 10
        // columns and 5 rows give 120 by 60 pixels.
        Image image = Image.createImage((columns + rows) * TILE_WIDTH, rows * TILE_HEIGHT);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for(int y = 0; y < rows; y++)
            for(int x = 0; x < columns; x++)
            {
                g.setColor(isFree(x, y) ? 0x3c8c3c : 0x5a4632);
                g.fillRect((x + y) * TILE_WIDTH, y * TILE_HEIGHT, TILE_WIDTH, TILE_HEIGHT);
            }
        return image;
    }

    public void drawLevel(Graphics g)
    {
        for(int i = 0; i < events.size(); i++)
        {
            MapEvent event = (MapEvent)events.elementAt(i);
            if(event == player && !player.active)
                continue;
            // The same slant as buildMap, placed TOP pixels lower.
            int left = (event.getX() + event.getY()) * TILE_WIDTH;
            int top = TOP + event.getY() * TILE_HEIGHT;
            g.setColor(event == player ? 0xffff00 : event.getKind() == MapEvent.KIND_ENEMY ? 0xff0000 : 0x80c0ff);
            g.fillRect(left, top, TILE_WIDTH, TILE_HEIGHT);
            // a mark on the side it faces
            g.setColor(0);
            byte dir = event.getDirection();
            // Direction 0 puts the mark at the right edge, 1 at the left, 2 at the top and 3 at
            // the bottom; direction 2 gives left + 3, top + 0.
            g.fillRect(left + (dir == 0 ? 6 : dir == 1 ? 0 : 3), top + (dir == 2 ? 0 : dir == 3 ? 10 : 5), 2, 2);
        }
    }

    public void release()
    {
        MapEvent.clearAll();
        // current is cleared only while it is still this level, so a level loaded later stays
        // current.
        if(current == this)
            current = null;
    }
}
