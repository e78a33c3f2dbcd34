/*
 * The GameListener that the MIDlet creates: each game event plays a short tone of its own.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays a tone for hits, points, serves and wins.
 */
class GameSound implements GameListener
{
    /** Tone volume, 0 to 100. */
    private static final int VOLUME = 80;

    public void onHit()
    {
        tone(72, 40);
    }

    public void onPoint()
    {
        tone(64, 150);
    }

    public void onServe()
    {
        tone(67, 80);
    }

    public void onPlayerOneWins()
    {
        tone(84, 400);
    }

    public void onPlayerTwoWins()
    {
        tone(48, 400);
    }

    public void onRun()
    {
    }

    public void onPause()
    {
    }

    /**
     * Plays one tone; a device that cannot play it stays silent.
     *
     * @param note MIDI note number
     * @param duration length in milliseconds
     */
    private void tone(int note, int duration)
    {
        try
        {
            Manager.playTone(note, duration, VOLUME);
        }
        catch (MediaException me)
        {
            System.out.println("no tone played...");
        }
    }
}
