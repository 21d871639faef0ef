package Game;

/**
 * An item: its row of the item table (id, name text, description text, icon, price, stack limit, store kind, kind, effect)
 * and, in the player's bag, its count. A stack limit of 0 is an item without limit that is owned once.
 */
public class ItemData
{
    public short id;
    public short nameText;
    public short descText;
    public String icon;
    public int price;
    public byte maxStack;
    public byte count;
    public byte kind;
    public short effect;

    public ItemData(int id)
    {
        Object row[] = GameScreen.getItemRow(id);
        this.id = (short)id;
        nameText = ((Integer)row[1]).shortValue();
        descText = ((Integer)row[2]).shortValue();
        icon = (String)row[3];
        price = ((Integer)row[4]).intValue();
        maxStack = ((Integer)row[5]).byteValue();
        kind = ((Integer)row[7]).byteValue();
        effect = ((Integer)row[8]).shortValue();
    }
}
