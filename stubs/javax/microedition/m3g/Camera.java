/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

public class Camera extends Node
{
    private final float perspective[] = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}
