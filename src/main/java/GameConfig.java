/*
 * Gameplay tuning values that GameScreen reads in initState and converts to fixed point, plus the
 * two fonts the game uses. Most are multiplied by timeStep, so they act per tick at a tenth of
 * their size.
 */
import javax.microedition.lcdui.Font;

/**
 * Tunable gameplay constants (base units). Scaled by FixedMath where used.
 */
public final class GameConfig
{
    // Ball serve speed, hit limits and spin
    public static int initialSpin = -6;
    public static int spinThreshold = 6;
    public static int maxHorizontalSpeed = 25;
    public static int spinFactor = 6;

    // Jump impulse, bounce, horizontal step and gravity
    public static int jumpSpeed = -15;
    public static int bounceFactor = 15;
    public static int stepSize = 1;
    public static int gravity = 1;

    // Player horizontal speed and simulation time step
    public static int friction = 2;
    /**
     * Read with FixedMath.parse; changing it rescales every speed multiplied by it and the AI's
     * landing estimate.
     */
    public static String timeStep = "0.1";

    // Fonts used by the game
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                          Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                                          Font.SIZE_LARGE);
}
