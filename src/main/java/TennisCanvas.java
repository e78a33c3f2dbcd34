/*
 * The canvas that the MIDlet shows. It paints the current GameScreen and hands it the key events;
 * the MIDlet sets a new screen on it for each match.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the current screen and forwards key presses and releases to it.
 */
class TennisCanvas extends Canvas
{
    /** Colour of the court behind the sky and ground images. */
    private static final int BACKGROUND = 0x8CC6F7;

    /** The screen of the current match. */
    private volatile GameScreen screen;

    /**
     * Makes a screen the current one.
     */
    void setScreen(GameScreen screen)
    {
        this.screen = screen;
    }

    /**
     * Clears the canvas and lets the current screen draw the game.
     */
    protected void paint(Graphics graphics)
    {
        // MIDP leaves unpainted pixels undefined, and the images do not cover the middle of the
        // court.
        graphics.setColor(BACKGROUND);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        screen.render(graphics);
    }

    /**
     * Hands a key press to the current screen.
     */
    protected void keyPressed(int keyCode)
    {
        screen.keyPressed(keyCode);
    }

    /**
     * Hands a key release to the current screen.
     */
    protected void keyReleased(int keyCode)
    {
        screen.keyReleased(keyCode);
    }
}
