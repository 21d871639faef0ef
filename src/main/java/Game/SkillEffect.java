/*
 * Pins a model's nodes to a fighter: init scales and hides them, enable shows them, and each
 * update while active moves every node to the target's first node plus the offset before the
 * component's own update runs. Target and owner are set from outside and dropped on dispose.
 */
package Game;

import unnamed.Component;
import unnamed.Vector3;

/** A model that marks a fighter: it stands at its target, moved by its offset, at its scale. */
public class SkillEffect extends Component
{
    public Vector3 offset = new Vector3();
    public Vector3 scale = new Vector3(1F, 1F, 1F);
    public int effectStep;
    private Character target;
    private FightScreen owner;
    private boolean active;

    public void init()
    {
        for(int i = 0; i < nodes.length; i++)
        {
            // The scale is applied only here, so a scale set after init takes effect at the next
            // init.
            nodes[i].setScale(scale.x, scale.y, scale.z);
            nodes[i].setRenderingEnable(false);
        }
    }

    public void enable()
    {
        for(int i = 0; i < nodes.length; i++)
            nodes[i].setRenderingEnable(true);
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setTarget(Character target)
    {
        this.target = target;
    }

    public void setOwner(FightScreen owner)
    {
        this.owner = owner;
    }

    public void update(int elapsed)
    {
        if(!active || target == null)
            return;
        // effectStep only grows here; nothing in this class resets it.
        effectStep += elapsed;
        float at[] = new float[3];
        target.getNode(0).getTranslation(at);
        for(int i = 0; i < nodes.length; i++)
            nodes[i].setTranslation(at[0] + offset.x, at[1] + offset.y, at[2] + offset.z);
        update((byte)0, elapsed);
    }

    public void dispose()
    {
        super.dispose();
        target = null;
        owner = null;
    }
}
