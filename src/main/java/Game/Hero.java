package Game;

/**
 * The player's fighter: level, hit points, mana (the player's MP), attack and defense are the player's.
 * FIRE or 5 attacks, DOWN or 8 guards, UP or 2 charges the next attack with mana, 0 spends the full special gauge.
 */
public class Hero extends Character
{
    public static final int GAUGE_MAX = 5000;
    public static final int GUARD_TIME = 1500;
    public static final int GUARD_WAIT = 4000;
    public static final int CHARGE_COST = 10;
    public int maxSp;
    public int sp;
    public int gauge;
    public int baseAttack;
    public int bonusAttack;
    public int coins;
    private int guardTime;
    private int guardWait;
    private boolean charged;
    private byte stance = 1;

    /** row: the stats table's row of the player (an enemy's columns); the figures are taken from the player. */
    public void setup(Object row[], byte type)
    {
        this.type = type;
        PlayerData data = GameEngine.getInstance().playerData;
        maxSp = data.getMpMax();
        sp = data.getMp();
        level = data.getLevel();
        maxHp = data.getMaxHp();
        currentHp = data.getCurrentHp();
        baseAttack = attack = data.getAttack();
        defense = data.getDefense();
        coins = MapEvent.getGold();
    }

    /** The weapon's attack. */
    public void setWeaponPower(int power)
    {
        bonusAttack = power;
    }

    /** 0 stands back: the special gauge fills at half the speed. */
    public void setStance(int stance)
    {
        this.stance = (byte)stance;
    }

    public boolean isGuarding()
    {
        return guardWait > 0;
    }

    public boolean isCharged()
    {
        return charged;
    }

    public void hit(int damage)
    {
        // A hit during the 1500 ms guard does a quarter of the damage, rounded down; for example,
        // 99 becomes 24.
        if(guardTime > 0)
            damage = damage / 4;
        super.hit(damage);
    }

    public void reset()
    {
        guardTime = 0;
        guardWait = 0;
        charged = false;
        gauge = 0;
        owner.deactivateEffect((byte)0);
    }

    private void strike(int power)
    {
        setPose((byte)1, (byte)0, (byte)0, true);
        // A strike always does at least 1 damage, however high the target's defense.
        target.hit(Math.max(1, power - target.defense));
        // The gauge fills by 500 for each strike, or 250 when standing back. That is 10 strikes,
        // or 20, to reach 5000.
        gauge = Math.min(GAUGE_MAX, gauge + (stance == 0 ? 250 : 500));
    }

    public void update(int elapsed)
    {
        beginFrame();
        guardTime = Math.max(0, guardTime - elapsed);
        guardWait = Math.max(0, guardWait - elapsed);
        // Keys count only while standing or attacking, and only while the target still has hit
        // points.
        if(acceptingInput && (state == 0 || state == 1) && target.currentHp > 0)
        {
            int power = baseAttack + bonusAttack;
            if(isKeyDown(0x10020))
            {
                if(charged)
                {
                    // A charged attack doubles base attack plus weapon attack and spends the
                    // charge.
                    power *= 2;
                    charged = false;
                    owner.deactivateEffect((byte)0);
                }
                strike(power);
            } else
            if(isKeyDown(1) && gauge >= GAUGE_MAX)
            {
                owner.activateEffect((byte)1);
                // The special hits for three times the attack and empties the gauge; a charge is
                // kept for the next attack.
                strike(power * 3);
                gauge = 0;
            } else
            if(isKeyDown(0x2100) && guardWait == 0)
            {
                guardTime = GUARD_TIME;
                // The guard cuts damage for 1500 ms but can be used again only 4000 ms after it
                // starts. isGuarding is true for that whole wait.
                guardWait = GUARD_WAIT;
                setPose((byte)2, (byte)0, (byte)0, true);
            } else
            if(isKeyDown(0x1004) && !charged && sp >= CHARGE_COST)
            {
                sp -= CHARGE_COST;
                charged = true;
                owner.activateEffect((byte)0);
            }
        }
        if(state != 1)
            owner.deactivateEffect((byte)1);
        super.update(elapsed);
        endFrame();
    }

    /**
     * The fight is won: the player gets the enemy's experience (times factor) and gold and keeps the hit points and mana left;
     * a boss gives the title. Returns the item the enemy dropped, or 32767.
     */
    public short takeReward(int factor)
    {
        PlayerData data = GameEngine.getInstance().playerData;
        Enemy enemy = (Enemy)target;
        // The player keeps at least 1 hit point after a won fight.
        data.setHp(Math.max(1, currentHp));
        data.mp = (short)sp;
        data.addCoins(enemy.gold);
        data.addExp(enemy.exp * factor);
        if(FightScreen.bossFight)
            data.title = true;
        if(enemy.dropItem >= 0 && GameScreen.randomInt(100) < enemy.dropChance && data.addItem(enemy.dropItem, 1))
            return enemy.dropItem;
        // 32767 means no item: the enemy has none, the roll failed, or the bag could not take it.
        return 32767;
    }
}
