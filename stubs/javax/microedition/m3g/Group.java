/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private final Vector children = new Vector();

    public void addChild(Node child)
    {
        if(child == null || child == this || child.parent != null)
            throw new IllegalArgumentException();
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child)
    {
        if(child != null && children.removeElement(child))
            child.parent = null;
    }

    public Node getChild(int index)
    {
        return (Node)children.elementAt(index);
    }

    public Object3D find(int id)
    {
        if(getUserID() == id)
            return this;
        for(int i = 0; i < children.size(); i++)
        {
            Object3D found = getChild(i).find(id);
            if(found != null)
                return found;
        }
        return null;
    }
}
