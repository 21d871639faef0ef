/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

public class World extends Group
{
    private Background background;
    private Camera activeCamera;

    public void setBackground(Background background)
    {
        this.background = background;
    }

    /**
     * Null is accepted here, while M3G throws NullPointerException.
     */
    public void setActiveCamera(Camera camera)
    {
        activeCamera = camera;
    }

    public Camera getActiveCamera()
    {
        return activeCamera;
    }
}
