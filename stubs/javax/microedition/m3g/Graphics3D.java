/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance()
    {
        if(instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /**
     * Any object is accepted here, while M3G throws for a target other than Graphics or Image2D.
     */
    public void bindTarget(Object target)
    {
        if(this.target != null)
            throw new IllegalStateException();
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void clear(Background background)
    {
        if(target == null)
            throw new IllegalStateException();
    }

    public void render(World world)
    {
        if(target == null)
            throw new IllegalStateException();
        if(world.getActiveCamera() == null)
            throw new IllegalStateException();
    }
}
