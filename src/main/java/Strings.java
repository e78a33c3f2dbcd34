/*
 * The texts that the game shows, looked up by key.
 */

/**
 * Table of the game's texts.
 */
class Strings
{
    /** Key of the text shown when player one wins the match. */
    public static final int sideOneWins = 0;
    /** Key of the text shown when player two wins the match. */
    public static final int sideTwoWins = 1;

    /** Texts in key order. */
    private final String[] texts = { "Player one wins!", "Player two wins!" };

    /**
     * Returns the text for a key.
     *
     * @param key sideOneWins or sideTwoWins
     */
    String get(int key)
    {
        return texts[key];
    }
}
