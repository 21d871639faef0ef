package Game;

import java.util.Vector;

import javax.microedition.m3g.Node;

import unnamed.Actor;
import unnamed.Component;
import unnamed.Focus;

/**
 * A fighter. state is its pose: 0 stands, 1 attacks, 2 guards, 3 has lost, 4 has won, 12 enters, 14 falls;
 * poseTable holds for each pose its animation, its length in ms and whether it loops.
 */
public abstract class Character extends Focus implements Actor
{
    public static Vector characters = new Vector();
    public FightScreen owner;
    public Component model = new Component();
    public byte type;
    public short level;
    public int maxHp;
    public int currentHp;
    public int attack;
    public int defense;
    public byte state;
    public short poseTable[][] = new short[15][];
    protected int poseTime;
    protected Character target;
    public boolean visible = true;

    public Character()
    {
        for(short i = 0; i < poseTable.length; i++)
            poseTable[i] = new short[] { i, (short)(i == 14 ? 1000 : 400), (short)(i == 0 ? 1 : 0) };
        model.load("/model/fighter.m3g");
        model.setup(new short[] { 1 }, new String[][] { { "body" } });
        characters.addElement(this);
    }

    public static void releaseAll()
    {
        characters.removeAllElements();
    }

    public Node[] getNodes()
    {
        return model.getNodes();
    }

    public Node getNode(int index)
    {
        return model.getNode(index);
    }

    /** The one this fighter fights; the target fights back at it. */
    public void setTarget(Character target)
    {
        this.target = target;
        // The target is linked back only when it has no target yet, so a pairing it already has is
        // kept.
        if(target != null && target.target == null)
            target.target = this;
    }

    /** Plays a pose; restart plays it from its start even when it is playing already. */
    public void setPose(byte pose, byte loop, byte blend, boolean restart)
    {
        // A new pose always starts from time 0; the same pose keeps its time unless restart is
        // set.
        if(restart || pose != state)
            poseTime = 0;
        state = pose;
    }

    /** The time the pose has played. */
    public int getPoseTime()
    {
        return poseTime;
    }

    protected boolean poseEnded()
    {
        // A looping pose never ends. Any other pose ends once its time passes its length, so an
        // attack ends after more than 400 ms.
        return poseTable[state][2] == 0 && poseTime > poseTable[state][1];
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        for(int i = 0; i < getNodes().length; i++)
            getNode(i).setRenderingEnable(visible);
    }

    /** Takes a hit: falls at no hit points left. */
    public void hit(int damage)
    {
        // A fighter at 0 hit points takes no more hits, so the fall is started only once.
        if(currentHp <= 0)
            return;
        currentHp = Math.max(0, currentHp - damage);
        Sprite.show(this, 5);
        if(currentHp == 0)
            setPose((byte)14, (byte)0, (byte)0, true);
    }

    /** Advances the pose: a pose that does not loop goes back to standing at its end, a fall ends the fight. */
    public void update(int elapsed)
    {
        poseTime += elapsed;
        model.update(state, elapsed);
        // Only attack, guard and entry go back to standing. Lost (3) and won (4) stay as they are.
        if(state == 1 || state == 2 || state == 12)
        {
            if(poseEnded())
                setPose((byte)0, (byte)1, (byte)0, true);
        } else
        if(state == 14 && poseEnded())
        {
            // The loser and the winner are both set in the same frame in which the fall ends.
            setPose((byte)3, (byte)0, (byte)0, true);
            if(target != null)
                target.setPose((byte)4, (byte)0, (byte)0, true);
        }
    }

    public void dispose()
    {
        model.dispose();
        target = null;
        owner = null;
    }
}
