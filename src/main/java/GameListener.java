/*
 * The events that GameScreen reports while a match runs.
 */

/**
 * Receives the game events from GameScreen.
 */
interface GameListener
{
    /** The ball touched a player. */
    void onHit();

    /** A point was scored and the match goes on. */
    void onPoint();

    /** The next serve is being prepared. */
    void onServe();

    /** Player one won the match. */
    void onPlayerOneWins();

    /** Player two won the match. */
    void onPlayerTwoWins();

    /** The game loop started or resumed. */
    void onRun();

    /** The game loop stopped or paused. */
    void onPause();
}
