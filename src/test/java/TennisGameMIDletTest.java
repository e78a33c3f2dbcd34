/*
 * Starts the real TennisGameMIDlet in MicroEmulator, headless, and drives it through key codes on
 * its canvas and the host's life-cycle calls. GameScreen's private state is read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real TennisGameMIDlet in MicroEmulator's headless host and checks its behaviour from
 * outside. Each game test calls start, which launches the MIDlet, waits until it shows its canvas
 * and puts a recording proxy in place of the listener. The tests then send key codes through the
 * emulator's display access or call the host's life-cycle methods, and poll GameScreen's private
 * fields by reflection with waitFor until a condition holds or ten seconds pass. The events list
 * is a Vector, whose methods are synchronized, so the recorder can add to it while a test reads
 * it.
 */
public class TennisGameMIDletTest
{
    /** The MIDlet under test. */
    private TennisGameMIDlet midlet;
    /** Events that reached the listener, by method name. */
    private final List<String> events = new Vector<String>();

    @After
    public void tearDown()
    {
        // midlet stays null in tests that never call start, such as the image and FixedMath tests.
        if (midlet != null)
        {
            // destroyApp stops the current screen's loop before the next test launches another
            // MIDlet.
            midlet.destroyApp(true);
        }
    }

    @Test
    public void startShowsTheCanvasAndRunsTheLoop() throws Exception
    {
        start();

        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
        // The ball is only expected to move once the serve pause is over.
        waitFor("the serve pause ends", () -> !(Boolean) get("servePhase"));
        long ballY = (Long) get("ballY");
        waitFor("the ball moves", () -> (Long) get("ballY") != ballY);
        // The emulator reports a microedition.platform property, so Platform.getType yields 2.
        assertEquals(2, get("platformType"));
    }

    @Test
    public void servedBallFallsUnderGravityAndBouncesOffTheServer() throws Exception
    {
        start();
        waitFor("the serve pause ends", () -> !(Boolean) get("servePhase"));

        long width = (Long) get("courtWidth");
        waitFor("the ball falls", () -> (Long) get("ballVy") > 0);
        // y grows downward, so a negative ballVy after onHit means the server sent the ball back
        // up.
        waitFor("the server sends it back up", () -> events.contains("onHit") && (Long) get("ballVy") < 0);
        // Twenty samples 50 ms apart keep the ball strictly inside the court for about a second.
        for (int i = 0; i < 20; i++)
        {
            long ballX = (Long) get("ballX");
            assertTrue(ballX > 0 && ballX < width);
            Thread.sleep(50);
        }
    }

    @Test
    public void keysMoveAndJumpPlayerOne() throws Exception
    {
        start();
        waitFor("the serve pause ends", () -> !(Boolean) get("servePhase"));

        long startX = player("playerX", 1);
        press(Canvas.RIGHT);
        // Ten whole units in fixed point is 10 << 16 = 655360.
        waitFor("player one moves right", () -> player("playerX", 1) > startX + FixedMath.fromInt(10));
        release(Canvas.RIGHT);
        waitFor("player one stops", () -> player("playerVx", 1) == 0);
        long stopX = player("playerX", 1);
        // After the velocity reaches zero, 200 ms of ticks must leave the position unchanged.
        Thread.sleep(200);
        assertEquals(stopX, player("playerX", 1));

        press(Canvas.LEFT);
        waitFor("player one moves left", () -> player("playerX", 1) < stopX - FixedMath.fromInt(10));
        release(Canvas.LEFT);

        long groundY = player("playerY", 1);
        press(Canvas.UP);
        // A jump lowers playerY, and landing must return it exactly to the ground value.
        waitFor("player one jumps", () -> player("playerY", 1) < groundY - FixedMath.fromInt(5));
        release(Canvas.UP);
        waitFor("player one lands", () -> player("playerY", 1) == groundY);
    }

    @Test
    public void pointForTheSideTheBallMissesAndTheScorerServes() throws Exception
    {
        start();

        // Player one walks away from its serve, so the ball lands on its side.
        press(Canvas.RIGHT);
        // RIGHT is never released, so player one keeps walking away from the ball.
        waitFor("a point", () -> events.contains("onPoint"));

        // points and the player arrays are indexed by player number, 1 and 2.
        int[] points = (int[]) get("points");
        assertEquals(0, points[1]);
        assertEquals(1, points[2]);
        assertEquals(2, get("server"));
        // onServe must come right after onPoint in the recorded events.
        assertEquals(events.indexOf("onPoint") + 1, events.indexOf("onServe"));
        // The next serve places the ball at player two's x while the serve pause holds.
        waitFor("the ball goes to player two", () -> (Boolean) get("servePhase")
                && player("playerX", 2) == (Long) get("ballX"));
    }

    @Test
    public void computerPlayerMovesTowardTheBallOnItsSide() throws Exception
    {
        start();

        // Player one steps left, so the falling ball strikes its right side and flies right.
        press(Canvas.LEFT);
        waitFor("player one hits the ball", () -> events.contains("onHit"));
        release(Canvas.LEFT);
        long serveX = player("playerX", 2);
        // Player two starts to the right of where the ball lands, so moving toward it lowers its
        // x.
        waitFor("player two moves toward the ball", () -> player("playerX", 2) < serveX);
    }

    @Test
    public void sixthPointEndsTheMatchAndAKeyStartsANewOne() throws Exception
    {
        start();
        GameScreen first = midlet.screen;
        ((int[]) get("points"))[2] = 5;

        // With player two preset to 5 points, this point is the sixth; the test expects
        // onPlayerTwoWins and no onPoint.
        press(Canvas.RIGHT);
        waitFor("the match ends", () -> (Boolean) get("matchOver"));
        assertTrue(events.contains("onPlayerTwoWins"));
        assertFalse(events.contains("onPlayerOneWins"));
        assertFalse(events.contains("onPoint"));
        assertEquals(6, ((int[]) get("points"))[2]);

        release(Canvas.RIGHT);
        press(Canvas.FIRE);
        // A key after the match ends makes the MIDlet create a new GameScreen, and the old one's
        // thread field is cleared.
        waitFor("a new match begins", () -> first != midlet.screen);
        assertNull(read(first, "thread"));
        assertEquals(0, ((int[]) get("points"))[2]);
        waitFor("the new match plays", () -> !(Boolean) get("servePhase"));
    }

    @Test
    public void pauseKeepsTheMatchAndAKeyResumesIt() throws Exception
    {
        start();
        waitFor("the serve pause ends", () -> !(Boolean) get("servePhase"));
        GameScreen screen = midlet.screen;

        // The pause is asserted at once, with no waiting, since pauseApp calls syncPause.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) get("paused"));
        assertEquals("onPause", events.get(events.size() - 1));
        // A tick already under way when the pause came may still move the ball once.
        Thread.sleep(100);
        long ballY = (Long) get("ballY");
        Thread.sleep(300);
        assertEquals(ballY, (long) (Long) get("ballY"));
        assertSame(screen, midlet.screen);

        // A key press resumes the paused screen rather than replacing it.
        press(Canvas.FIRE);
        waitFor("the match resumes", () -> !(Boolean) get("paused"));
        assertEquals("onRun", events.get(events.size() - 1));
        waitFor("the ball moves again", () -> (Long) get("ballY") != ballY);
    }

    @Test
    public void missingImageMakesTheMIDletQuit() throws Exception
    {
        // Moving the compiled sky.png aside makes GameScreen fail to load it; the finally block
        // puts it back for the other tests.
        File image = new File("target/classes/sky.png");
        File aside = new File("target/classes/sky.png.aside");
        assertTrue(image.renameTo(aside));
        try
        {
            // The host starts the MIDlet within launch, and drops it once it quits.
            launch();
            Thread.sleep(500);
            assertNull(MIDletBridge.getCurrentMIDlet());
        }
        finally
        {
            aside.renameTo(image);
        }
    }

    @Test
    public void fixedMathIsExactEnoughForThePhysics()
    {
        long one = FixedMath.fromInt(1);
        long tenth = FixedMath.parse("0.1");
        // parse("0.1") gives digits "01", scale 10, (65536 + 5) / 10 = 6554, one more than one /
        // 10 = 6553.
        assertEquals(one / 10, tenth, 1);
        assertEquals(one * 3 / 2, FixedMath.parse("1.5"));
        assertEquals(-one * 5 / 2, FixedMath.parse("-2.5"));
        // For "-0.1" the half is -5, so (-65536 - 5) / 10 truncates to -6554, exactly -tenth.
        assertEquals(-tenth, FixedMath.parse("-0.1"));

        assertEquals(FixedMath.fromInt(-6), FixedMath.mul(FixedMath.fromInt(-2), FixedMath.fromInt(3)));
        assertEquals(-tenth, FixedMath.mul(FixedMath.fromLong(-1), tenth));
        assertEquals(one / 4, FixedMath.div(one, FixedMath.fromInt(4)));
        // (196608 << 16) / -131072 = -98304, which is -1.5 in fixed point.
        assertEquals(-one * 3 / 2, FixedMath.div(FixedMath.fromInt(3), FixedMath.fromInt(-2)));
        assertEquals(FixedMath.fromInt(11), FixedMath.sqrt(FixedMath.fromInt(121)));
        // The tolerance is 2 units of 1/65536.
        assertEquals(FixedMath.parse("3.16227"), FixedMath.sqrt(FixedMath.fromInt(10)), 2);
        assertEquals(0, FixedMath.sqrt(0));
        // toInt shifts right, so 2.9 rounds down to 2.
        assertEquals(2, FixedMath.toInt(FixedMath.parse("2.9")));
        assertEquals(one, FixedMath.abs(-one));
        try
        {
            FixedMath.sqrt(-one);
            fail("sqrt of a negative value");
        }
        catch (ArithmeticException expected)
        {
        }
    }

    /**
     * Starts the MIDlet in MicroEmulator and puts a recorder in place of its listener.
     */
    private void start() throws Exception
    {
        Object before = MIDletBridge.getCurrentMIDlet();
        launch();
        // Waiting for a MIDlet other than the one from a previous test, with its screen set,
        // ensures this launch has finished creating the game.
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() instanceof TennisGameMIDlet
                && ((TennisGameMIDlet) MIDletBridge.getCurrentMIDlet()).screen != null);
        midlet = (TennisGameMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas is shown", () -> midlet.canvas == Display.getDisplay(midlet).getCurrent());

        // Every GameListener call records its method name; the handler's boolean result is
        // discarded for these void methods.
        GameListener recorder = (GameListener) java.lang.reflect.Proxy.newProxyInstance(
                GameListener.class.getClassLoader(), new Class<?>[] { GameListener.class },
                (proxy, method, args) -> events.add(method.getName()));
        // The MIDlet's field covers screens created by later matches, while the current screen
        // already holds the GameSound it was built with, so its field is replaced too.
        midlet.listener = recorder;
        Field listener = GameScreen.class.getDeclaredField("listener");
        listener.setAccessible(true);
        listener.set(midlet.screen, recorder);
    }

    private static void launch()
    {
        // In-memory record storage, and the system class loader so the MIDlet's classes are the
        // ones this test casts to.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "TennisGameMIDlet" });
    }

    private void press(int gameAction)
    {
        // getKeyCode maps a game action such as Canvas.RIGHT to the device key code the canvas
        // receives.
        display().keyPressed(midlet.canvas.getKeyCode(gameAction));
    }

    private void release(int gameAction)
    {
        display().keyReleased(midlet.canvas.getKeyCode(gameAction));
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Reads a field of the current GameScreen. */
    private Object get(String name) throws Exception
    {
        return read(midlet.screen, name);
    }

    private long player(String name, int player) throws Exception
    {
        return ((long[]) get(name))[player];
    }

    private static Object read(Object target, String name) throws Exception
    {
        // Fields declared on a superclass are found by walking up until getDeclaredField succeeds;
        // the last NoSuchFieldException is rethrown when none declares it.
        Class<?> type = target.getClass();
        while (true)
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch (NoSuchFieldException e)
            {
                type = type.getSuperclass();
                if (type == null)
                {
                    throw e;
                }
            }
        }
    }

    private interface Condition
    {
        boolean holds() throws Exception;
    }

    private static void waitFor(String what, Condition condition) throws Exception
    {
        // Conditions are polled every 10 ms against a ten-second deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }
}
