package Game;

import java.util.Vector;

/**
 * Someone or something that stands on a map tile: a row of the map's data (id, kind, x, y, direction,
 * speaker, text, value, variant). Kinds: 0 a sign or rock, 1 a talkable person, 2 an exit, 3 the innkeeper,
 * 4 an enemy (value: the fight stage, variant: the enemy type), 5 the way back to town.
 */
public class MapEvent
{
    public static final byte KIND_TALK = 1;
    public static final byte KIND_EXIT = 2;
    public static final byte KIND_INN = 3;
    public static final byte KIND_ENEMY = 4;
    public static final byte KIND_RETURN = 5;
    /** The events of the map that is shown. */
    public static Vector events = new Vector();
    public MapScreen screen;
    public byte mapId;
    public byte id;
    protected byte kind;
    protected short x;
    protected short y;
    protected byte direction;
    public String speaker;
    public String text;
    public byte value;
    public byte variant;

    public static void clearAll()
    {
        events.removeAllElements();
    }

    /** True for a row of the player table: the figures PlayerData.load reads. */
    public static boolean matches(Object row[])
    {
        if(row == null || row.length < 9)
            return false;
        for(int i = 0; i < 9; i++)
            if(!(row[i] instanceof Integer))
                return false;
        return true;
    }

    public static int getGold()
    {
        PlayerData player = GameEngine.getInstance().playerData;
        return player == null ? 0 : player.gold;
    }

    public void load(Object row[])
    {
        id = ((Integer)row[0]).byteValue();
        kind = ((Integer)row[1]).byteValue();
        x = ((Integer)row[2]).shortValue();
        y = ((Integer)row[3]).shortValue();
        direction = ((Integer)row[4]).byteValue();
        speaker = (String)row[5];
        text = (String)row[6];
        value = ((Integer)row[7]).byteValue();
        variant = ((Integer)row[8]).byteValue();
    }

    public short getX()
    {
        return x;
    }

    public short getY()
    {
        return y;
    }

    public void setPos(short x, short y)
    {
        this.x = x;
        this.y = y;
    }

    public byte getDirection()
    {
        return direction;
    }

    public void setDir(byte direction)
    {
        this.direction = direction;
    }

    public byte getKind()
    {
        return kind;
    }

    public boolean isTalkable()
    {
        return kind == KIND_TALK || kind == KIND_INN;
    }
}
