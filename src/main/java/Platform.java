/*
 * Tells GameScreen what kind of platform it runs on: type 1 thins out the AI, type 2 enables its
 * predictive check.
 */

/**
 * Platform detection.
 */
final class Platform
{
    /**
     * Returns 2 where the MIDP host reports a platform name, 1 otherwise.
     */
    static int getType()
    {
        if (System.getProperty("microedition.platform") != null)
        {
            return 2;
        }

        return 1;
    }
}
