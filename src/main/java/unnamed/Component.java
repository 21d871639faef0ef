package unnamed;

import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/** A 3D model: the scene of a file, and the parts of it that stand in the world. */
public class Component implements Actor
{
    public Button button;
    protected Group root;
    protected Node nodes[] = new Node[0];
    protected String partNames[][];
    private int time;

    /** Loads the scene; true when it holds a group to take the parts from. */
    public boolean load(String path)
    {
        try
        {
            // Loader.load throws before root is touched, so a file that fails to load leaves the
            // previous scene and parts in place.
            Object3D objects[] = Loader.load(path);
            // Cleared so that a file with no Group reports false instead of keeping the old root.
            root = null;
            for(int i = 0; i < objects.length && root == null; i++)
                if(objects[i] instanceof Group)
                    root = (Group)objects[i];
            if(root == null)
                return false;
            // Until setup, the root is the only part, so update animates the whole scene.
            nodes = new Node[] { root };
            return true;
        }
        catch(IOException exception)
        {
            return false;
        }
    }

    /** The parts are the nodes of these user ids; names holds each part's animation names. */
    public void setup(short ids[], String names[][])
    {
        nodes = new Node[ids.length];
        for(int i = 0; i < ids.length; i++)
        {
            // Requires a load that returned true; root is null otherwise.
            Object3D found = root.find(ids[i]);
            if(found instanceof Node)
            {
                nodes[i] = (Node)found;
            } else
            {
                // the part is not in the scene: an empty group stands for it
                Group part = new Group();
                part.setUserID(ids[i]);
                root.addChild(part);
                nodes[i] = part;
            }
        }
        partNames = names;
    }

    public Node[] getNodes()
    {
        return nodes;
    }

    public Node getNode(int index)
    {
        return nodes[index];
    }

    public short getWeight()
    {
        return (short)nodes.length;
    }

    /** Plays animation part at the given speed: time advances, and each node is animated to it. */
    public void update(byte part, float speed)
    {
        // Speed is truncated toward zero: 2.9 adds 2, and any speed below 1 leaves time where it
        // is.
        time += (int)speed;
        for(int i = 0; i < nodes.length; i++)
            if(nodes[i] != null)
                nodes[i].animate(time);
    }

    public void dispose()
    {
        // An empty array rather than null, so getWeight gives 0 and update does nothing after
        // dispose.
        nodes = new Node[0];
        root = null;
        partNames = null;
        button = null;
    }
}
