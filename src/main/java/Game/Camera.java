package Game;

import unnamed.Camera2;

/** The fight's intro camera: it eases at the speed given from one thing it looks at to the next. */
public class Camera extends Camera2
{
    public byte mode;

    public Camera(float speed, byte mode)
    {
        setSpeed(speed);
        this.mode = mode;
    }
}
