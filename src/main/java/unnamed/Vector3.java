/*
 * A mutable point or direction of three floats; scaled returns a new vector and leaves this one as
 * it is.
 */
package unnamed;

public class Vector3
{
    public float x;
    public float y;
    public float z;

    public Vector3()
    {
    }

    public Vector3(float x, float y, float z)
    {
        set(x, y, z);
    }

    public void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 scaled(float factor)
    {
        return new Vector3(x * factor, y * factor, z * factor);
    }

    public void normalize()
    {
        float length = (float)Math.sqrt(x * x + y * y + z * z);
        // A zero vector is left unchanged; (3, 4, 0) becomes (0.6, 0.8, 0).
        if(length > 0F)
            set(x / length, y / length, z / length);
    }
}
