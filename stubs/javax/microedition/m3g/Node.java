/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
    Node parent;
    private boolean renderingEnabled = true;

    public Node getParent()
    {
        return parent;
    }

    /**
     * The flag is only stored here, while M3G skips disabled nodes when rendering.
     */
    public void setRenderingEnable(boolean enable)
    {
        renderingEnabled = enable;
    }
}
