/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

/**
 * This has no members, unlike M3G's Background, which sets a color and an image.
 */
public class Background extends Object3D
{
}
