package unnamed;

/** Something that takes the keys: it latches the keys pressed since the last frame. */
public class Focus
{
    /** The frame the game is at: keys pressed in an earlier frame than the last are stale. */
    public static int frame;
    public boolean acceptingInput;
    private int pressedKeys;
    private int pressedFrame;
    private int frameKeys;

    /** The mask of a host key code: bit n for '0'..'9', then up, down, left, right, fire and the soft keys. */
    public static int toMask(int keyCode)
    {
        if(keyCode >= '0' && keyCode <= '9')
            return 1 << keyCode - '0';
        if(keyCode <= -1 && keyCode >= -7)
            return 0x1000 << -keyCode - 1;
        return 0;
    }

    public synchronized void keyPressed(int keyCode)
    {
        pressedKeys |= toMask(keyCode);
        pressedFrame = frame;
    }

    public void keyReleased(int keyCode)
    {
    }

    public synchronized void setFocused(boolean focused)
    {
        acceptingInput = focused;
        pressedKeys = 0;
        frameKeys = 0;
    }

    public boolean isKeyDown(int mask)
    {
        return (frameKeys & mask) != 0;
    }

    public synchronized void beginFrame()
    {
        frameKeys = pressedFrame >= frame - 1 ? pressedKeys : 0;
        pressedKeys = 0;
    }

    public void endFrame()
    {
        frameKeys = 0;
    }
}
