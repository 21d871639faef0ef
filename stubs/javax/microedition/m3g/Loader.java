/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader
{
    /** 3D scenes are not written for this build: a scene loads as an empty group. */
    public static Object3D[] load(String name) throws IOException
    {
        // This never throws IOException, unlike M3G for a missing resource.
        if(name == null)
            throw new NullPointerException();
        return new Object3D[] { new Group() };
    }
}
