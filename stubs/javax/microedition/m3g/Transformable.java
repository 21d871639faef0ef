/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    private final float translation[] = new float[3];
    private final float orientation[] = new float[4];
    private final float scale[] = { 1F, 1F, 1F };

    public void setTranslation(float x, float y, float z)
    {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void getTranslation(float xyz[])
    {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float x, float y, float z)
    {
        orientation[0] = angle;
        orientation[1] = x;
        orientation[2] = y;
        orientation[3] = z;
    }

    public void setScale(float x, float y, float z)
    {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }
}
