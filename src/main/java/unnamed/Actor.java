package unnamed;

import javax.microedition.m3g.Node;

/** Something that stands in the 3D world by its nodes. */
public interface Actor
{
    public abstract Node[] getNodes();

    public abstract Node getNode(int index);
}
