/*
 * The MIDlet that the MIDP host starts. On the first start it creates the text table, the canvas,
 * the sound listener and a GameScreen, shows the canvas and starts the loop. GameScreen reports back
 * through setPlaying, and through quit when its images fail to load; a match that is over is
 * replaced by a new one on the same canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Creates and joins the game parts and follows the MIDP life cycle.
 */
public class TennisGameMIDlet extends MIDlet
{
    /** Texts shown by the game. */
    Strings textTable;
    /** Canvas that paints the current screen and hands it key events. */
    TennisCanvas canvas;
    /** Plays a tone for each game event. */
    GameListener listener;
    /** The current match. */
    GameScreen screen;
    /** Set once the MIDlet is destroyed. */
    private boolean destroyed;

    /**
     * Creates the game on the first call; on later calls shows the canvas again, where a paused
     * match resumes on the next key press.
     */
    public void startApp()
    {
        if (screen == null)
        {
            textTable = new Strings();
            canvas = new TennisCanvas();
            listener = new GameSound();
            newMatch();
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Pauses a running match, or ends a finished one.
     */
    public void pauseApp()
    {
        screen.syncPause();
    }

    /**
     * Stops the game loop.
     *
     * @param unconditional ignored, the MIDlet always agrees to end
     */
    public void destroyApp(boolean unconditional)
    {
        destroyed = true;

        // The screen is still unset when the first one quits from its constructor.
        if (screen != null)
        {
            screen.stop();
        }
    }

    /**
     * Ends the MIDlet; GameScreen calls it when an image fails to load.
     */
    void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called by GameScreen when its loop stops or pauses.
     *
     * @param matchOver true when the match is over, so a new one begins; false when a running match
     *            is only paused and is kept
     */
    void setPlaying(boolean matchOver)
    {
        if (matchOver)
        {
            newMatch();
        }
    }

    /**
     * Creates a fresh GameScreen on the canvas, shows it and starts its loop.
     */
    private void newMatch()
    {
        screen = new GameScreen(this, textTable, listener, canvas);

        // A screen whose images failed to load has already made the MIDlet quit.
        if (!destroyed)
        {
            canvas.setScreen(screen);
            Display.getDisplay(this).setCurrent(canvas);
            screen.start();
        }
    }
}
