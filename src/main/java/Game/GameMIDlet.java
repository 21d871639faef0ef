/*
 * Puts the engine's canvas on the display at the first start and stops the engine on exit or
 * destruction; if the engine fails to start, the MIDlet ends at once.
 */
package Game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game's canvas and starts the engine. */
public class GameMIDlet extends MIDlet
{
    private boolean started;

    protected void startApp()
    {
        // startApp runs again on each resume from a pause, so this flag keeps the setup to the
        // first call.
        if(started)
            return;
        started = true;
        GameEngine engine = GameEngine.getInstance();
        Display.getDisplay(this).setCurrent(engine);
        if(!engine.start(this))
            exit();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        GameEngine.getInstance().stop();
    }

    public void exit()
    {
        // notifyDestroyed does not call destroyApp, so exit stops the engine itself first.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Opens the publisher's site. */
    public void wap()
    {
        try
        {
            platformRequest("http://wap.gamesite.example");
        }
        catch(ConnectionNotFoundException exception) { }
    }
}
