package Game;

import java.util.TimerTask;

/** Repaints the loading screen while a screen loads. */
public class RefreshTask extends TimerTask
{
    public void run()
    {
        GameEngine.getInstance().repaint();
    }
}
