package Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player: the event the player walks as on the map, with the figures, the gold, the bag and the weapon.
 * A row of the player table: level, exp, hp, mp, attack, defense, gold, weapon name text, skills (three ids, 1 to 7).
 */
public class PlayerData extends MapEvent
{
    /** The caps of attack and defense, of the hit points and of the most hit points. */
    public static short statCap = 999;
    public static short hpCap = 9999;
    public static short hpMaxCap = 9999;
    public static final int BAG_SIZE = 12;
    public static final short MATERIAL = 3;
    public static final short TOKEN = 11;
    public byte itemCursor;
    public int pendingItem = -1;
    public byte slot;
    short level;
    int exp;
    short hp;
    short hpMax;
    short mp;
    short mpMax;
    short attack;
    short defense;
    int gold;
    byte weaponLevel;
    short weaponText;
    byte skills[] = new byte[3];
    boolean title;
    boolean moving;
    boolean active = true;
    /** Where the player was last saved: slot and map; -1 -1 before the first save. */
    byte status[] = { -1, -1 };
    Vector bag = new Vector();

    public PlayerData()
    {
        // A kind of -1 makes the player match none of the event kinds tested on the map.
        kind = -1;
    }

    public void init(byte stage, byte variant)
    {
        mapId = stage;
        this.variant = variant;
    }

    public void load(Object data[][], byte slot)
    {
        // The slot picks the row of the player table and is kept as the save slot.
        Object row[] = data[slot];
        this.slot = slot;
        level = ((Integer)row[0]).shortValue();
        exp = ((Integer)row[1]).intValue();
        hpMax = hp = ((Integer)row[2]).shortValue();
        mpMax = mp = ((Integer)row[3]).shortValue();
        attack = ((Integer)row[4]).shortValue();
        defense = ((Integer)row[5]).shortValue();
        gold = ((Integer)row[6]).intValue();
        weaponText = ((Integer)row[7]).shortValue();
        for(int i = 0; i < 3; i++)
            skills[i] = ((Integer)row[8 + i]).byteValue();
        // From column 11 on, columns come in pairs of item id and count. An odd last column is
        // ignored, and items that do not fit are dropped.
        for(int i = 11; i + 1 < row.length; i += 2)
            addItem(((Integer)row[i]).intValue(), ((Integer)row[i + 1]).intValue());
    }

    public byte[] getStatus()
    {
        return status;
    }

    public int getPartySize()
    {
        return 1;
    }

    public void setMoving(boolean moving)
    {
        this.moving = moving;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean hasTitle()
    {
        return title;
    }

    public short getLevel()
    {
        return level;
    }

    public int getExp()
    {
        return exp;
    }

    /** The experience the next level takes. */
    public int getExpNeeded()
    {
        // For example, level 5 needs 500 experience.
        return level * level * 20;
    }

    /** Adds experience; true when the level rose. Each level adds hit points, mana, attack and defense. */
    public boolean addExp(int amount)
    {
        short before = level;
        exp += amount;
        // Several levels can come from one gain, and the level stops at 99. For example, level 1
        // with 50 experience gets level 2 (20 spent) and keeps 30, short of the 80 that level 2
        // needs.
        while(exp >= getExpNeeded() && level < 99)
        {
            exp -= getExpNeeded();
            level++;
            hpMax = (short)Math.min(hpCap, hpMax + 20);
            mpMax += 10;
            attack = (short)Math.min(statCap, attack + 3);
            defense = (short)Math.min(statCap, defense + 2);
            // Each level up also fully restores hit points and mana.
            hp = hpMax;
            mp = mpMax;
        }
        return level > before;
    }

    public short getCurrentHp()
    {
        return hp;
    }

    public short getMaxHp()
    {
        return hpMax;
    }

    public short getMp()
    {
        return mp;
    }

    public short getMpMax()
    {
        return mpMax;
    }

    public short getAttack()
    {
        return attack;
    }

    public short getDefense()
    {
        return defense;
    }

    public void setHp(int value)
    {
        // Hit points are always kept between 0 and the most hit points.
        hp = (short)Math.max(0, Math.min(hpMax, value));
    }

    /** Gives back the percentages of the missing mana and hit points. */
    public void recover(int mpPercent, int hpPercent)
    {
        // The percentages are of the maximum and capped at it. For example, 30 with hpMax 200 adds
        // 60.
        mp = (short)Math.min(mpMax, mp + mpMax * mpPercent / 100);
        hp = (short)Math.min(hpMax, hp + hpMax * hpPercent / 100);
    }

    public void addCoins(int amount)
    {
        gold += amount;
    }

    public int getClassIndex()
    {
        return 100 + slot;
    }

    public int getAvatarId()
    {
        return variant;
    }

    /** The way back to town: the wounds heal; the mana is left to the inn's rest. */
    public void restore(byte spawn[])
    {
        mapId = spawn[0];
        setPos(spawn[1], spawn[2]);
        setDir(spawn[3]);
        hp = hpMax;
        active = true;
        moving = false;
    }

    // the bag

    public int getItemCount()
    {
        return bag.size();
    }

    public ItemData getItem(int index)
    {
        if(index < 0 || index >= bag.size())
            return null;
        return (ItemData)bag.elementAt(index);
    }

    public ItemData findItem(int id)
    {
        for(int i = 0; i < bag.size(); i++)
            if(getItem(i).id == id)
                return getItem(i);
        return null;
    }

    /** Uses an item of no stack limit at once, as it is bought: 0 when it took effect, else the code that says why not. */
    public int useOnPurchase(int id)
    {
        short code = applyEffect(new ItemData(id));
        // The effect is applied to a new item, not one in the bag; a positive effect code becomes
        // 0, and a failure code passes through.
        return code > 0 ? 0 : code;
    }

    /** Adds (or, with a negative count, takes) items: false when the stack limit or the bag would overflow. */
    public boolean addItem(int id, int amount)
    {
        ItemData item = findItem(id);
        if(item == null)
        {
            // Taking an item that is not held fails, as does a new item when the bag already holds
            // 12.
            if(amount <= 0 || bag.size() >= BAG_SIZE)
                return false;
            item = new ItemData(id);
            // A positive maxStack is the limit, 0 allows one, and a negative maxStack sets no
            // limit.
            if(item.maxStack > 0 && amount > item.maxStack || item.maxStack == 0 && amount > 1)
                return false;
            item.count = (byte)amount;
            bag.addElement(item);
            return true;
        }
        int count = item.count + amount;
        if(count < 0 || item.maxStack > 0 && count > item.maxStack || item.maxStack == 0 && count > 1)
            return false;
        item.count = (byte)count;
        // An item whose count reaches 0 leaves the bag.
        if(count == 0)
            removeItem(item);
        return true;
    }

    public void removeItem(ItemData item)
    {
        bag.removeElement(item);
    }

    public ItemData getStatusItem(int kind)
    {
        for(int i = 0; i < bag.size(); i++)
            if(getItem(i).kind == kind)
                return getItem(i);
        return null;
    }

    /** The count of the second currency, item 11. */
    public int getTokenCount()
    {
        ItemData tokens = findItem(TOKEN);
        return tokens == null ? 0 : tokens.count;
    }

    public short getSelectedItemId()
    {
        ItemData item = getItem(itemCursor);
        // -1 is returned when the cursor is past the end of the bag.
        return item == null ? -1 : item.id;
    }

    /**
     * Uses one of the item: its effect code for showErrorByCode. 39 to 44 raise defense, hit points or the most
     * hit points; 45 to 47 heal; anything else can't be used (-7); -8 nothing chosen.
     */
    public short useItem(short id)
    {
        ItemData item = findItem(id);
        if(item == null)
            return -8;
        short code = applyEffect(item);
        if(code > 0)
            addItem(id, -1);
        return code;
    }

    private short applyEffect(ItemData item)
    {
        switch(item.effect)
        {
        case 39:
        case 42:
            if(defense >= statCap)
                return -9;
            // Effect 39 adds 20 defense and 42 adds 50, up to statCap.
            defense = (short)Math.min(statCap, defense + (item.effect == 39 ? 20 : 50));
            break;

        case 40:
        case 43:
            if(hp >= hpMax)
                return -6;
            // Effect 40 heals 2 and 43 heals 5.
            setHp(hp + (item.effect == 40 ? 2 : 5));
            break;

        case 41:
        case 44:
            if(hpMax >= hpMaxCap)
                return -9;
            // Effect 41 adds 2 to the most hit points and 44 adds 5, up to hpMaxCap.
            hpMax = (short)Math.min(hpMaxCap, hpMax + (item.effect == 41 ? 2 : 5));
            break;

        case 45:
        case 46:
        case 47:
            // in a fight the screen heals the fighter
            if(GameEngine.getInstance().getScreenId() != GameEngine.FIGHT)
            {
                if(hp >= hpMax)
                    return -6;
                // With hpMax 500, effect 45 heals 200, 46 heals 550 and 47 heals 1250, capped by
                // setHp. In a fight nothing heals here, but the code is still returned, so the
                // item is spent.
                setHp(hp + (item.effect == 45 ? hpMax * 20 / 100 + 100 : item.effect == 46 ? hpMax * 30 / 100 + 400 : hpMax * 50 / 100 + 1000));
            }
            break;

        default:
            return -7;
        }
        // The effect codes are positive, which useItem takes as success.
        return item.effect;
    }

    // the weapon

    public byte getWeaponLevel()
    {
        return weaponLevel;
    }

    public int getUpgradeName()
    {
        return weaponText;
    }

    public int getUpgradeStat()
    {
        return getUpgradeStatAt(weaponLevel);
    }

    /** The attack the weapon adds at a level. */
    public int getUpgradeStatAt(int level)
    {
        return 10 + level * 8;
    }

    public int getMaterialCount()
    {
        ItemData material = findItem(MATERIAL);
        return material == null ? 0 : material.count;
    }

    public int getMaterialNeeded()
    {
        return weaponLevel + 1;
    }

    public int getUpgradeCost()
    {
        return (weaponLevel + 1) * 100;
    }

    /** Upgrades the weapon: -2 no gold, -1 no material, 0 failed (both are spent), else the new level. */
    public byte upgradeWeapon()
    {
        if(gold < getUpgradeCost())
            return -2;
        if(getMaterialCount() < getMaterialNeeded())
            return -1;
        gold -= getUpgradeCost();
        addItem(MATERIAL, -getMaterialNeeded());
        // An upgrade fails with a chance of weaponLevel in 10, so level 0 never fails and level 10
        // or more always fails. From level 2 it costs 300 gold and 3 materials.
        if(GameScreen.randomInt(10) < weaponLevel)
            return 0;
        return ++weaponLevel;
    }

    public int getSkillId(int index)
    {
        return skills[index];
    }

    /** Skill i comes at weapon level 3 (i + 1). */
    private boolean hasSkill(int index)
    {
        // Skill 0 comes at weapon level 3, skill 1 at 6 and skill 2 at 9.
        return weaponLevel >= (index + 1) * 3;
    }

    public int getSkillPoints()
    {
        int count = 0;
        for(int i = 0; i < 3; i++)
            if(hasSkill(i))
                count++;
        return count;
    }

    public int getSkillMax()
    {
        return 3;
    }

    public int getWeaponIconIndex(int index)
    {
        return hasSkill(index) ? skills[index] : 0;
    }

    /** The text of skill i: its name once learnt, else what it takes. */
    public int getWeaponName(int index)
    {
        return hasSkill(index) ? 110 + skills[index] : 37;
    }

    // the save record

    public void write(DataOutputStream output) throws IOException
    {
        output.writeByte(slot);
        output.writeByte(mapId);
        output.writeShort(x);
        output.writeShort(y);
        output.writeByte(direction);
        output.writeShort(level);
        output.writeInt(exp);
        output.writeShort(hp);
        output.writeShort(hpMax);
        output.writeShort(mp);
        output.writeShort(mpMax);
        output.writeShort(attack);
        output.writeShort(defense);
        output.writeInt(gold);
        output.writeByte(weaponLevel);
        output.writeShort(weaponText);
        // The three skills are written as raw bytes; read must take every field in exactly this
        // order.
        output.write(skills);
        output.writeBoolean(title);
        output.writeByte(bag.size());
        for(int i = 0; i < bag.size(); i++)
        {
            output.writeShort(getItem(i).id);
            output.writeByte(getItem(i).count);
        }
    }

    public static PlayerData read(DataInputStream input) throws IOException
    {
        PlayerData player = new PlayerData();
        player.slot = input.readByte();
        player.mapId = input.readByte();
        player.setPos(input.readShort(), input.readShort());
        player.setDir(input.readByte());
        player.level = input.readShort();
        player.exp = input.readInt();
        player.hp = input.readShort();
        player.hpMax = input.readShort();
        player.mp = input.readShort();
        player.mpMax = input.readShort();
        player.attack = input.readShort();
        player.defense = input.readShort();
        player.gold = input.readInt();
        player.weaponLevel = input.readByte();
        player.weaponText = input.readShort();
        input.readFully(player.skills);
        player.title = input.readBoolean();
        // Items go back through addItem, so the bag's and the stacks' limits are applied again.
        for(int i = input.readByte(); i > 0; i--)
            player.addItem(input.readShort(), input.readByte());
        // A player read from a save counts as saved in its own slot and map.
        player.status[0] = player.slot;
        player.status[1] = player.mapId;
        return player;
    }
}
