package Game;

/** The enemy fighter: once the hero takes the keys, it attacks the hero each time its attack interval has passed. */
public class Enemy extends Character
{
    public byte variant;
    public int interval;
    public int exp;
    public int gold;
    public short dropItem = -1;
    public int dropChance;
    private int wait;

    /** row of the stats table: hp, sp, attack, defense, attack interval, exp, gold. */
    public void setup(Object row[], byte type, boolean boss)
    {
        this.type = type;
        maxHp = currentHp = ((Integer)row[0]).intValue();
        attack = ((Integer)row[2]).intValue();
        defense = ((Integer)row[3]).intValue();
        wait = interval = ((Integer)row[4]).intValue();
        exp = ((Integer)row[5]).intValue();
        gold = ((Integer)row[6]).intValue();
    }

    /**
     * The row of the type in the size and level table: its size, its level and its variant. An enemy of no level of its own
     * (0) takes the player's; each level above the first adds a tenth to its hit points and attack.
     */
    public void setup(Object table[][], byte row, short playerLevel)
    {
        float size = ((Integer)table[row][0]).intValue() / 100F;
        model.getNode(0).setScale(size, size, size);
        level = ((Integer)table[row][1]).shortValue();
        if(level == 0)
            level = playerLevel;
        variant = ((Integer)table[row][2]).byteValue();
        maxHp = currentHp = maxHp + maxHp * (level - 1) / 10;
        attack = attack + attack * (level - 1) / 10;
    }

    /** row of the drop table: the item and its chance in percent. */
    public void setup(Object row[])
    {
        dropItem = ((Integer)row[0]).shortValue();
        dropChance = ((Integer)row[1]).intValue();
    }

    public void update(int elapsed)
    {
        if(state == 0 && target.acceptingInput && target.currentHp > 0)
        {
            wait -= elapsed;
            if(wait <= 0)
            {
                wait = interval;
                setPose((byte)1, (byte)0, (byte)0, true);
                target.hit(Math.max(1, attack - target.defense));
            }
        }
        super.update(elapsed);
    }
}
