/*
 * Runs a ball-over-the-net game on an MIDP canvas between a keypad player (player one) and a
 * computer player (player two). A loop thread calls tick about every 50 ms, and tick advances a
 * phase machine: serve pause, rally, point celebration, match end. The loop then calls render to
 * draw the current state. Ball and player positions and speeds are fixed-point longs in pixel
 * units, with y growing downward; the physics methods, the AI and the drawing code all share them.
 * Player one follows the moveDir and jumpInput fields set by the key handlers, player two follows
 * decideAiMove and a one-shot spike request, and hits, points, wins and run/pause changes are
 * reported to the GameListener.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game logic with a tick-driven loop. Renders the game and handles keypad
 * input.
 */
class GameScreen implements Runnable
{
    /** Number of ticks to show the serve position before play starts. */
    private int introFrames;

    /** Number of ticks to show results after one point is made. */
    private int pointFrames;

    /** Number of ticks to change ball animation sprite. */
    private int ballAnimRate;

    /** Number of ticks to change faces animation sprite. */
    private int faceAnimRate;

    /** Number of ticks to update to end the game after one player wins. */
    private int matchOverFrames;

    /** Counter to deal with ticks. */
    private int frameCounter;

    /** Pseudo-random number generator for AI decisions. */
    private Random random;

    /**
     * Receives quit when an image fails to load and setPlaying when the loop ends or pauses.
     */
    private TennisGameMIDlet midlet;
    private Strings textTable;
    /**
     * Supplies the screen size, the game-action mapping, repaints and whether it is shown.
     */
    private Canvas canvas;
    /**
     * Notified of hits, points, serves, wins and run/pause changes from tick, the key handlers and
     * the start, stop, pause and resume methods.
     */
    private GameListener listener;

    /** Thread for the game loop. */
    private volatile Thread thread;
    /** Set once the canvas has been shown. */
    private boolean started;
    /** Flag to pause the game. */
    private volatile boolean paused;

    /** Flag to show ready. */
    private boolean servePhase;
    /** Flag to cycle animation after each point. */
    private boolean pointPhase;
    /** Flag to cycle animation after the match end. */
    private boolean matchOver;

    /** Screen width. */
    private int screenWidth;
    /** Screen height. */
    private int screenHeight;
    /** MIDP platform type. */
    private int platformType;

    /** Court width in fixed-point format. */
    private long courtWidth;
    /** Court height in fixed-point format. */
    private long courtHeight;

    /** Ball radius in fixed-point format. */
    private long ballRadius;
    /** Tiny offset for collisions in fixed-point format. */
    private long margin;
    /** Net width in fixed-point format. */
    private long netWidth;
    /** Ground margins in fixed-point format. */
    private long groundMargin;
    /** Screen vertical limit in fixed-point format. */
    private long fieldLimit;
    /** Net height in fixed-point format. */
    private long netHeight;

    /** AI constants in fixed-point format. */
    private long centerX, farZone, courtMargin;

    /** Points required to win. */
    private int pointsToWin;
    /** Ball time-step for animation in fixed-point format. */
    private long timeStep;

    /** AI serve plan; 0 means none. */
    private int aiPlan;

    /** Players horizontal positions in fixed-point format. */
    private long[] playerX;
    /** Players vertical positions in fixed-point format. */
    private long[] playerY;
    /** Players horizontal speeds in fixed-point format. */
    private long[] playerVx;
    /** Players vertical speeds in fixed-point format. */
    private long[] playerVy;

    /** Ball horizontal position in fixed-point format. */
    private long ballX;
    /** Ball vertical position in fixed-point format. */
    private long ballY;
    /** Ball horizontal speed in fixed-point format. */
    private long ballVx;
    /** Ball vertical speed in fixed-point format. */
    private long ballVy;

    /** Individual score. [0] - unused, [1] - player one, [2] - player two. */
    private int[] points;

    /** Jumping flag. [0] - unused, [1] - player one, [2] - player two. */
    private int[] airborne;

    /** Server player index (1 or 2). */
    private int server;

    /** Input state for movement: -1 left, 1 right, 0 none. */
    private int moveDir;
    /** Input state for jump press. */
    private int jumpInput;

    /** AI request to execute a spike in the next update. */
    private int aiSpikeRequest;

    /** Image resources. */
    private Image ballImage, tabloImage, monsterImage, groundImage, skyImage;
    /** Horizontal image offsets of the monster sprites. */
    private int[] faceOffsetX;
    /** Horizontal image offsets of the celebration frames. */
    private int[][] spriteOffset;
    /** Vertical image offsets of the celebration frames. */
    private int[] spriteOffsetY;
    /** Celebration frame widths. */
    private int[] frameWidth;
    /** Celebration frame heights. */
    private int[] frameHeight;
    /** Horizontal position of the first point ball on the tablo. */
    private int[] pointStartX;
    /** Horizontal position of the seventh point ball on the tablo. */
    private int[] pointEndX;
    /** Image offset for the first point ball. */
    private int[] ballIconOffset;
    /** Image offset for the seventh point ball. */
    private int[] ballIconEndOffset;
    /** Image offset for the other point balls. */
    private int[] ballIconShift;
    /** Point ball animation frame. */
    private int ballFrame;
    /** Faces animation frame. */
    private int faceFrame;
    /** Clip heights of the tablo faces. */
    private int[] faceHeights;

    /**
     * Constructs the screen, binds UI/resources, and initializes foundational
     * state.
     */
    GameScreen(TennisGameMIDlet midlet, Strings textTable, GameListener listener, Canvas canvas)
    {
        this.random = new Random();
        this.thread = null;
        this.started = false;
        this.paused = false;
        this.midlet = midlet;
        this.textTable = textTable;
        this.canvas = canvas;
        this.listener = listener;

        // Loads sprites
        loadImages();

        // The first tick therefore enters the serve phase, which places the players and the ball.
        servePhase = true;
        pointPhase = false;
        matchOver = false;

        // initState must come after canvas is assigned because it reads the canvas size; it also
        // builds the fixed-point constants that startServe and the physics use.
        initState();
    }

    /**
     * Loads PNG images and initializes sprite layout arrays.
     */
    private void loadImages()
    {
        try
        {
            monsterImage = Image.createImage("/monsters.png");
            ballImage = Image.createImage("/balls.png");
            tabloImage = Image.createImage("/tablo_and_faces.png");
            groundImage = Image.createImage("/ground.png");
            skyImage = Image.createImage("/sky.png");
        }
        catch (IOException ioe)
        {
            // On any load failure the MIDlet is asked to quit and initArrays is skipped, so the
            // sprite layout arrays stay unallocated.
            System.out.println("no images loaded...");
            midlet.quit();
            return;
        }

        initArrays();
    }

    /**
     * Allocates and initializes array constants required for rendering.
     */
    private void initArrays()
    {
        // The per-player arrays use indexes 1 and 2 to match the player numbers. The frame arrays
        // are indexed by faceFrame, 0 or 1. Values are pixel columns or sizes within the sprite
        // sheets.
        faceOffsetX = new int[3];
        spriteOffset = new int[3][2];
        spriteOffsetY = new int[2];
        frameWidth = new int[2];
        frameHeight = new int[2];

        // Columns in monsters.png where the 17 px wide in-play sprites of player one and player
        // two start.
        faceOffsetX[1] = 116;
        faceOffsetX[2] = 133;

        // Celebration frames per player, picked by faceFrame: player one uses columns 0 and 29,
        // player two uses columns 58 and 87, each 29 px wide.
        spriteOffset[1][0] = 0;
        spriteOffset[1][1] = 29;

        spriteOffset[2][0] = 58;
        spriteOffset[2][1] = 87;

        spriteOffsetY[0] = 0;
        spriteOffsetY[1] = 0;

        frameWidth[0] = 29;
        frameWidth[1] = 29;

        frameHeight[0] = 30;
        frameHeight[1] = 30;

        pointStartX = new int[3];
        pointEndX = new int[3];
        ballIconOffset = new int[3];
        ballIconEndOffset = new int[3];
        ballIconShift = new int[3];

        // Columns relative to the tablo's left edge for each side's first and seventh score ball;
        // the shifts below line balls.png up with those slots.
        pointStartX[1] = 1;
        pointStartX[2] = 51;

        pointEndX[1] = 25;
        pointEndX[2] = 73;

        ballIconOffset[1] = 47;
        ballIconOffset[2] = 36;

        ballIconEndOffset[1] = 53;
        ballIconEndOffset[2] = 42;

        ballIconShift[1] = 32;
        ballIconShift[2] = 28;

        // Clip heights for the three face states drawn by drawTabloFace: tie, player two ahead,
        // player one ahead.
        faceHeights = new int[3];
        faceHeights[0] = 12;
        faceHeights[1] = 12;
        faceHeights[2] = 12;
    }

    /**
     * Initializes fixed-point constants used by physics and AI.
     */
    private void initConstants()
    {
        // Convert game constants to fixed-point

        minSpeed = FixedMath.fromLong(-20);

        // Fixed-point copies of small integers, used in place of literals in the AI and physics
        // arithmetic.
        minusOne = FixedMath.fromLong(-1);
        zero = FixedMath.fromLong(0);
        two = FixedMath.fromLong(2);
        three = FixedMath.fromLong(3);

        // AI only
        reachFactor = FixedMath.parse("1.5");

        four = FixedMath.fromLong(4);
        five = FixedMath.fromLong(5);
        six = FixedMath.fromLong(6);
        seven = FixedMath.fromLong(7);

        reachFactorWide = FixedMath.parse("2.5");

        eight = FixedMath.fromLong(8);
        thirteen = FixedMath.fromLong(13);
        fifteen = FixedMath.fromLong(15);
        twenty = FixedMath.fromLong(20);
        twentyFive = FixedMath.fromLong(25);
        sixty = FixedMath.fromLong(60);
    }

    /**
     * Initializes game state, sizes and physics values.
     */
    private void initState()
    {
        // Must run first, because centerX and farZone below divide by two and four.
        initConstants();

        // Physics tuning values in fixed-point
        jumpSpeed = FixedMath.fromInt(GameConfig.jumpSpeed);
        // GameConfig values are whole units. Six of these eight are multiplied by timeStep where
        // used, so with the default 0.1 they act as per-tick amounts a tenth of their size.
        bounceFactor = FixedMath.fromInt(GameConfig.bounceFactor);
        stepSize = FixedMath.fromInt(GameConfig.stepSize);
        gravity = FixedMath.fromInt(GameConfig.gravity);
        maxHorizontalSpeed = FixedMath.fromInt(GameConfig.maxHorizontalSpeed);
        spinThreshold = FixedMath.fromInt(GameConfig.spinThreshold);
        spinFactor = FixedMath.fromInt(GameConfig.spinFactor);
        friction = FixedMath.fromInt(GameConfig.friction);

        // With 50 ms ticks the serve pause lasts 11 ticks, about 0.55 s, because the phase ends on
        // the tick after the counter reaches 10.
        introFrames = 10;
        pointFrames = 30;

        ballAnimRate = 2;
        faceAnimRate = 3;

        // A finished match animates for 70 ticks, about 3.5 s, before the loop stops.
        matchOverFrames = 70;

        frameCounter = 0;

        // The court equals the canvas in pixels, so fixed-point coordinates map one to one onto
        // screen pixels.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // Type 1 thins out the AI's moves and jumps, and the predictive band check in decideAiMove
        // requires type 2; resume reads the type again.
        platformType = Platform.getType();

        courtWidth = FixedMath.fromInt(screenWidth);
        courtHeight = FixedMath.fromInt(screenHeight);

        // The 8 px radius also sets the serve spacing, the player clamps and the contact distance,
        // which is radius plus margin, 11 px.
        ballRadius = FixedMath.fromLong(8);
        margin = FixedMath.fromLong(3);
        netWidth = FixedMath.fromLong(2);
        groundMargin = FixedMath.fromLong(11);
        fieldLimit = FixedMath.fromLong(16);
        netHeight = FixedMath.fromLong(11);

        // centerX is the net line and farZone a quarter width, so centerX + farZone starts the
        // deep part of the AI's half. Example width 176: centerX 88, farZone 44, deep past 132.
        centerX = FixedMath.div(courtWidth, two);
        farZone = FixedMath.div(courtWidth, four);
        courtMargin = FixedMath.div(margin, two);

        // A match ends when either score reaches exactly 6.
        pointsToWin = 6;
        // Parsed from a decimal string, 0.1 by default; it scales speeds and gravity in every
        // per-tick update.
        timeStep = FixedMath.parse(GameConfig.timeStep);

        aiPlan = 0;

        points = new int[3];

        points[0] = 0;
        points[1] = 0;
        points[2] = 0;

        // Player one serves first; after that, whoever scored the last point serves.
        server = 1;

        // Size 3 so players are indexed 1 and 2; index 0 is unused.
        playerX = new long[3];
        playerY = new long[3];
        playerVx = new long[3];
        playerVy = new long[3];

        playerX[0] = 0L;
        playerY[0] = 0L;
        playerVx[0] = 0L;
        playerVy[0] = 0L;
        playerX[1] = 0L;
        playerY[1] = 0L;
        playerVx[1] = 0L;
        playerVy[1] = 0L;
        playerX[2] = 0L;
        playerY[2] = 0L;
        playerVx[2] = 0L;
        playerVy[2] = 0L;

        airborne = new int[3];

        airborne[0] = 0;
        airborne[1] = 0;
        airborne[2] = 0;
    }

    /**
     * Game logic.
     */
    private void tick()
    {

        // Exit
        if (matchOver)
        {
            // Phases are checked in priority order (match end, point, serve, play) and each
            // returns early, so only one phase runs per tick. Here ballFrame flips on every second
            // tick and faceFrame on every third, for 70 ticks.
            if (frameCounter < matchOverFrames)
            {
                if (0 == frameCounter % ballAnimRate)
                {
                    ballFrame = (ballFrame + 1) % 2;
                }

                if (0 == frameCounter % faceAnimRate)
                {
                    faceFrame = (faceFrame + 1) % 2;
                }

                frameCounter++;
            }
            else
            {
                // Clearing the thread ends the run loop after this pass. The MIDlet then gets
                // setPlaying(true).
                stop();
                midlet.setPlaying(true);
            }

            return;
        }

        // Score
        if (pointPhase)
        {
            // The same animation runs for 30 ticks after a point; the next tick switches to the
            // serve phase with the counter reset.
            if (frameCounter < pointFrames)
            {
                if (0 == frameCounter % ballAnimRate)
                {
                    ballFrame = (ballFrame + 1) % 2;
                }

                if (0 == frameCounter % faceAnimRate)
                {
                    faceFrame = (faceFrame + 1) % 2;
                }

                frameCounter++;
            }
            else
            {
                pointPhase = false;
                servePhase = true;
                frameCounter = 0;
            }

            return;
        }

        // Prepare
        if (servePhase)
        {
            // startServe runs on every serve tick, so players and ball are held at their serve
            // spots while the pause lasts, and for a player-two serve the AI plan is re-rolled
            // each of these ticks.
            startServe();

            if (frameCounter < introFrames)
            {
                frameCounter++;
            }
            else
            {
                servePhase = false;
                frameCounter = 0;
            }

            return;
        }

        // Play
        moveBall();
        updatePlayer(1);
        updatePlayer(2);
        checkHits();

        int scorer = checkScore();
        if (scorer != 0)
        {
            // The scorer serves next. render uses server to pick the celebrating player, and
            // drawMessage uses it as the winner.
            points[scorer]++;
            server = scorer;

            // Init post-point animation
            frameCounter = 0;
            // Both frames toggle on the first animation tick because the counter is 0, so the
            // celebration opens with ball frame 1 and face frame 0.
            ballFrame = 0;
            faceFrame = 1;

            // An equality test is enough because each point adds exactly one, so a score cannot
            // pass 6 without equalling it.
            if (points[1] == pointsToWin || points[2] == pointsToWin)
            {
                matchOver = true;

                if (1 == scorer)
                {
                    listener.onPlayerOneWins();
                }
                else
                {
                    listener.onPlayerTwoWins();
                }
            }
            else
            {
                // onPoint and onServe fire in that order, at the start of the 30-tick point pause.
                pointPhase = true;
                listener.onPoint();
                listener.onServe();
            }
        }
    }

    /**
     * Places players and ball for the next serve.
     */
    private void startServe()
    {
        // Produce bots serve plan
        if (server == 2)
        {
            // nextInt may be negative and Java's remainder keeps the sign, so the plan falls in
            // -2..4. decideAiMove steers only for 1, 2 and 4, but any non-zero value holds back AI
            // spike requests until a hit clears it.
            aiPlan = random.nextInt() % 4 + 1;
        }

        // Players initial positions
        playerX[1] = 2 * ballRadius;
        // Player two mirrors player one: with ballRadius 8, each player stands 16 px in from its
        // side wall.
        playerX[2] = courtWidth - playerX[1];

        // The players stand 16 px above the bottom, the same level as courtHeight - fieldLimit,
        // where updatePlayer ends a jump.
        playerY[1] = FixedMath.fromInt(screenHeight - MONSTER_HEIGHT);
        playerY[2] = playerY[1];

        // Velocities
        playerVx[1] = zero;
        playerVx[2] = zero;
        playerVy[1] = zero;
        playerVy[2] = zero;

        // Jump state
        airborne[1] = 0;
        airborne[2] = 0;

        // Ball on the server side
        ballX = playerX[server]; // server position
        // playerX[1] equals 2 * ballRadius, so the ball starts 16 px straight above the server's
        // centre.
        ballY = playerY[server] - playerX[1]; // head top

        ballVx = zero;
        // With initialSpin -6 and timeStep 0.1 the ball starts rising at 0.6 px per tick. Gravity
        // adds 0.1 per tick, so the ball climbs about 2 px over 6 ticks, then drops back toward
        // the server.
        ballVy = FixedMath.mul(FixedMath.fromInt(GameConfig.initialSpin), timeStep);
    }

    /**
     * Advances the ball position and velocity; handles walls and net.
     */
    void moveBall()
    {

        // Extra horizontal step in the direction of motion
        if (0 > ballVx)
        {
            // stepSize adds an extra pixel per tick in the direction of travel, so even a slow
            // ball keeps moving sideways; a ball with zero horizontal speed gets no extra step.
            ballX = ballX + ballVx - stepSize;
        }
        else if (0 < ballVx)
        {
            ballX = ballX + ballVx + stepSize;
        }

        // Position moves before gravity is added, so this tick uses the old vertical speed.
        // Because y grows downward, gravity makes ballVy larger.
        ballY += ballVy;
        ballVy += FixedMath.mul(timeStep, gravity);

        // Bounce off side walls
        // A wall contact clamps the ball to margin from the edge and reverses its horizontal speed
        // with no loss.
        if (ballX < margin)
        {
            ballX = margin;
            ballVx = FixedMath.mul(minusOne, ballVx);
        }
        else if (ballX > courtWidth - margin)
        {
            ballX = courtWidth - margin;
            ballVx = FixedMath.mul(minusOne, ballVx);
        }

        // The net band is the net width plus margin on each side. Example width 176: netLeft 84,
        // netRight 92.
        long netCenter = FixedMath.div(courtWidth, two);
        long netHalf = FixedMath.div(netWidth, two);
        long netRight = netCenter + netHalf + margin;
        long netLeft = netCenter - netHalf - margin;

        if (ballX > netLeft && ballX < netRight)
        {

            // Net collision
            if (ballY > courtHeight - netHeight - groundMargin)
            {
                // Below the net top at courtHeight - 22, the ball is put back one pixel outside
                // the band on the side it came from and its horizontal speed is reversed. A ball
                // with zero horizontal speed is left where it is.
                if (ballVx < zero)
                {
                    ballX = netRight + FixedMath.fromLong(1);
                    ballVx = FixedMath.mul(minusOne, ballVx);
                }
                else if (ballVx > zero)
                {
                    ballX = netLeft - FixedMath.fromLong(1);
                    ballVx = FixedMath.mul(minusOne, ballVx);
                }
            }
            else if (ballY <= courtHeight - netHeight - groundMargin &&
                     ballY > courtHeight - netHeight - groundMargin - margin)
            {
                // In the margin-thick band just above the net top, the ball is set on top of the
                // net and sent upward with its speed unchanged in size.
                ballY = courtHeight - netHeight - groundMargin - margin;
                ballVy = FixedMath.mul(minusOne, FixedMath.abs(ballVy));
            }
        }
    }

    /**
     * Checks ball-player collisions and resolves hits. A ball touching a
     * player from below is sent downward.
     */
    void checkHits()
    {
        for (int player = 1; player <= 2; player++)
        {
            // Because y grows downward, this branch covers a ball level with or above the player's
            // centre. Contact is when the two centres are within ballRadius + margin, 11 px.
            if (ballY <= playerY[player])
            {
                // Player one is checked before player two within the same tick, so both can touch
                // the ball in one tick.
                long dist = FixedMath.sqrt(FixedMath.mul(playerX[player] - ballX, playerX[player] - ballX) +
                                           FixedMath.mul(playerY[player] - ballY, playerY[player] - ballY));

                if (dist <= ballRadius + margin)
                {
                    hitBall(player);
                }
            }
            else if (FixedMath.abs(playerY[player] - ballY) < margin &&
                     FixedMath.abs(playerX[player] - ballX) < ballRadius + margin)
            {
                flipSpin();
            }
        }
    }

    /**
     * Applies a ball-player hit: updates velocities, bounce scales, spin, and
     * speed caps.
     *
     * @param player 1 or 2
     */
    void hitBall(int player)
    {
        listener.onHit();

        // Cancel the AI serve plan.
        if (aiPlan != 0)
        {
            // Any hit cancels the serve plan, so plan steering in decideAiMove only lasts until
            // the first contact.
            aiPlan = 0;
        }

        // dx and dy are the ball's offset from the player's centre divided by the 11 px contact
        // distance, so at contact they lie roughly within -1..1.
        long speed = FixedMath.sqrt(FixedMath.mul(ballVx, ballVx) + FixedMath.mul(ballVy, ballVy));
        long dx = FixedMath.div(ballX - playerX[player], ballRadius + margin);
        long dy = FixedMath.div(ballY - playerY[player], ballRadius + margin);

        // The horizontal kick is the old speed plus 1.5 px per tick (bounceFactor 15 times 0.1),
        // scaled by dx. Example: old speed 1 and dx 0.5 add 1.25 to ballVx; a ball right of centre
        // goes right.
        ballVx += FixedMath.mul(dx, speed + FixedMath.mul(bounceFactor, timeStep));

        // Horizontal speed is capped at ±2.5 px per tick (25 times 0.1).
        long limit = FixedMath.mul(maxHorizontalSpeed, timeStep);

        if (ballVx < FixedMath.mul(minusOne, limit))
        {
            ballVx = FixedMath.mul(minusOne, limit);
        }
        else if (ballVx > limit)
        {
            ballVx = limit;
        }

        // Vertical speed is replaced, not added to. dy is negative for a ball above the player, so
        // a standing player sends it up at 1.5 × dy and a jumping player at the smaller 0.6 × dy.
        if (airborne[player] == 0)
        {
            ballVy = FixedMath.mul(dy, FixedMath.mul(bounceFactor, timeStep));
        }
        else
        {
            ballVy = FixedMath.mul(dy, FixedMath.mul(spinFactor, timeStep));
        }

        // Moves the ball two steps along its new speed at once. Vertically this is away from the
        // player, because ballVy has dy's sign.
        ballX += FixedMath.mul(ballVx, two);
        ballY += FixedMath.mul(ballVy, two);
    }

    /**
     * Makes the ball move downward.
     */
    void flipSpin()
    {
        listener.onHit();
        // Keeps the size of the vertical speed but forces it downward, leaving the horizontal
        // speed unchanged.
        ballVy = FixedMath.abs(ballVy);
    }

    /**
     * Determines if a point is scored and returns the scoring side index
     * (1 or 2), or 0 if none.
     */
    int checkScore()
    {
        int scorer = 0;

        // A point is scored when the ball's centre drops lower than courtHeight - fieldLimit -
        // margin, 19 px above the bottom. A ball left of the net's left edge scores for player
        // two; anything else, including a ball over the net, scores for player one.
        if (ballY > courtHeight - fieldLimit - margin)
        {
            if (ballX < FixedMath.div(courtWidth, two) - FixedMath.div(netWidth, two))
            {
                scorer = 2;
            }
            else
            {
                scorer = 1;
            }
        }

        return scorer;
    }

    /**
     * Updates player horizontal movement, jumping, gravity, and clamps to court
     * bounds.
     *
     * Takes input from the keypad state or the AI.
     *
     * @param player the player index (1 or 2)
     */
    void updatePlayer(int player)
    {
        int move = 0;
        int jump = 0;
        long halfNet = FixedMath.div(netWidth, two);
        long halfCourt = FixedMath.div(courtWidth, two);

        // Horizontal
        if (airborne[player] == 0)
        {
            // Only a grounded player takes new input; while airborne, the horizontal speed set at
            // take-off is kept.
            if (player == 1)
            {
                move = getMoveDir();
                jump = getJumpInput();
            }
            else if (player == 2)
            {
                // On platform type 1 the AI is asked for a move on about half the ticks and for a
                // jump on about a quarter, with 0 used on the other ticks. A pending spike request
                // waits for a tick where consumeSpike is called.
                if (1 == platformType)
                {
                    if (0 == random.nextInt() % 2)
                    {
                        move = decideAiMove();
                    }
                }
                else
                {
                    move = decideAiMove();
                }

                if (1 == platformType)
                {
                    if (0 == random.nextInt() % 4)
                    {
                        jump = consumeSpike();
                    }
                }
                else
                {
                    jump = consumeSpike();
                }
            }

            // Speed is direction times friction, 2 px per tick by default. It becomes 0 without a
            // direction, so a grounded player stops at once.
            playerVx[player] = FixedMath.mul(FixedMath.fromInt(move), friction);
            // jump is 1 only when a jump was asked for; while the jump key is held, the player
            // jumps again on the first tick after landing.
            airborne[player] = jump;

            if (jump == 1)
            {
                // Take-off speed is -1.5 px per tick (-15 times 0.1). With gravity adding 0.1 per
                // tick, the player rises about 12 px over 15 ticks and lands about 31 ticks after
                // take-off.
                playerVy[player] = FixedMath.mul(jumpSpeed, timeStep);
            }
        }

        playerX[player] = playerX[player] + playerVx[player];

        // Each player is clamped to its own half: player one from ballRadius to 8 px short of the
        // net's left edge, and player two mirrored on the right.
        if (player == 1)
        {
            if (playerX[player] < ballRadius)
            {
                playerX[player] = ballRadius;
            }
            else if (playerX[player] > halfCourt - halfNet - ballRadius)
            {
                playerX[player] = halfCourt - halfNet - ballRadius;
            }
        }
        else if (player == 2)
        {
            if (playerX[player] < halfCourt + halfNet + ballRadius)
            {
                playerX[player] = halfCourt + halfNet + ballRadius;
            }
            else if (playerX[player] > courtWidth - ballRadius)
            {
                playerX[player] = courtWidth - ballRadius;
            }
        }

        // Vertical (gravity only if jumped)
        if (airborne[player] == 1)
        {
            playerY[player] = playerY[player] + playerVy[player];
            playerVy[player] = playerVy[player] + FixedMath.mul(timeStep, gravity);

            // A jump ends at courtHeight - fieldLimit, which is also the serve height, so the
            // player returns to standing height.
            if (playerY[player] >= courtHeight - fieldLimit)
            {
                playerY[player] = courtHeight - fieldLimit;
                airborne[player] = 0;
            }
        }
    }

    /**
     * Gets the current player move direction set by input.
     *
     * @return -1 left, 1 right, 0 none
     */
    int getMoveDir()
    {
        // Read once per tick by updatePlayer for player one; keyPressed and keyReleased write
        // these fields.
        return moveDir;
    }

    /**
     * Gets current jump input state.
     *
     * @return 1 if pressed, 0 otherwise
     */
    int getJumpInput()
    {
        return jumpInput;
    }

    /**
     * AI: consumes one-time spike request from jump logic.
     *
     * @return 1 if spike requested, 0 otherwise
     */
    int consumeSpike()
    {
        // The request is cleared as it is read, so one request yields at most one jump.
        if (aiSpikeRequest == 1)
        {
            aiSpikeRequest = 0;
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * AI: computes simple predictive movement and potential spike request.
     *
     * @return movement command: -1 left, 1 right, 0 stay
     */
    int decideAiMove()
    {
        int move = 0;

        try
        {
            int spike = 0;

            // Estimate landing x based on current vy
            long dropHeight = courtHeight - fieldLimit - ballY - ballRadius;
            // Solves ballY + vy·t + timeStep·t²/2 = landing height for t. This takes the ball's
            // vertical acceleration as timeStep per tick, which matches moveBall while
            // GameConfig.gravity is 1. Example: ballVy 0 and dropHeight 50 give sqrt(10) ≈ 3.16, so
            // landingTime ≈ 31.6 ticks.
            long sqrtVal = FixedMath.mul(ballVy, ballVy) + FixedMath.mul(FixedMath.mul(two, timeStep), dropHeight);
            long sqrtD = FixedMath.sqrt(sqrtVal);
            long landingTime = FixedMath.div(sqrtD - ballVy, timeStep);
            // The landing x leaves out the extra stepSize pixel per tick that moveBall adds.
            long landingX = ballX + FixedMath.mul(ballVx, landingTime);

            // One wall bounce is folded back: a prediction past the right wall is mirrored about
            // it, and one left of 0 is mirrored about 0.
            if (landingX > courtWidth)
            {
                landingX = FixedMath.mul(two, courtWidth) - landingX;
            }

            if (landingX < zero)
            {
                landingX = FixedMath.mul(minusOne, landingX);
            }

            // speedProduct is |vx| times the predicted vertical speed at landing. bounceK,
            // (ballRadius + margin)·vx over speedProduct + 1.5, is an aim offset that takes the sign
            // of vx and shrinks as the ball falls faster.
            long speedProduct = FixedMath.abs(FixedMath.mul(ballVx, ballVy + FixedMath.mul(timeStep, landingTime)));
            long bounceK = FixedMath.div(FixedMath.mul(ballRadius + margin, ballVx),
                                         speedProduct + FixedMath.mul(bounceFactor, timeStep));

            // Ball expected to land on the AI side
            if (landingX > centerX - FixedMath.mul(ballRadius, two))
            {
                // A landing point past centerX - 16 counts as the AI's side. Past centerX +
                // farZone it is a deep ball, followed on about two ticks in three, aiming 1.5 px
                // (courtMargin) right of the landing point plus bounceK.
                if (landingX > centerX + farZone)
                {
                    // Follow the ball if it lands deep
                    if ((0 != random.nextInt() % 3))
                    {
                        if (landingX + bounceK + courtMargin > playerX[2])
                        {
                            move = 1;
                        }
                        else if (landingX + bounceK + courtMargin < playerX[2])
                        {
                            move = -1;
                        }
                        else
                        {
                            move = 0;
                        }
                    }
                }
                else
                {
                    // Slow horizontal ball
                    if (FixedMath.abs(ballVx) < FixedMath.mul(spinThreshold, timeStep))
                    {
                        // A slow ball is under 0.6 px per tick sideways. The AI acts on it every
                        // tick on type 1, otherwise on about two ticks in three. If player one is
                        // in the left third and the ball is over 20 px above or below the AI, the
                        // AI tracks where the ball will be 6 ticks ahead plus 3 px; otherwise it
                        // aims 6 px right of the landing point plus bounceK.
                        if (1 == platformType || 0 != random.nextInt() % 3)
                        {
                            if (playerX[1] < FixedMath.div(courtWidth, three) &&
                                        FixedMath.abs(ballY - playerY[2]) > FixedMath.mul(ballRadius, reachFactorWide))
                            {
                                if (ballX + margin + FixedMath.mul(ballVx, spinFactor) > playerX[2])
                                {
                                    move = 1;
                                }
                                else if (ballX + margin + FixedMath.mul(ballVx, spinFactor) < playerX[2])
                                {
                                    move = -1;
                                }
                                else
                                {
                                    move = 0;
                                }
                            }
                            else
                            {
                                if (landingX + bounceK + FixedMath.mul(margin, two) > playerX[2])
                                {
                                    move = 1;
                                }
                                else if (landingX + bounceK + FixedMath.mul(margin, two) < playerX[2])
                                {
                                    move = -1;
                                }
                                else
                                {
                                    move = 0;
                                }
                            }
                        }
                    }
                    else
                    {
                        // A faster ball is met at its landing point plus bounceK plus half a pixel
                        // (margin / 6).
                        if (landingX + bounceK + FixedMath.div(margin, six) > playerX[2])
                        {
                            move = 1;
                        }
                        else if (landingX + bounceK + FixedMath.div(margin, six) < playerX[2])
                        {
                            move = -1;
                        }
                        else
                        {
                            move = 0;
                        }
                    }
                }

                // Attack response: the ball is between a third of the width and the net, player
                // one is airborne within 8 px of it, and the AI is not deep. The AI then moves
                // toward the net and asks for a jump.
                if (ballX < centerX && FixedMath.abs(playerX[1] - ballX) < ballRadius &&
                           airborne[1] != 0 && playerX[2] < centerX + farZone && ballX > FixedMath.div(courtWidth, three))
                {
                    move = -1;
                    spike = 1;
                }
            }

            // gap is how far the ball is left of a point 12 px (1.5 radii) in front of the AI; a
            // positive value means the ball has not reached that point.
            long gap = playerX[2] - FixedMath.mul(ballRadius, reachFactor) - ballX;

            if (gap > zero && playerX[2] < centerX + farZone && ballVx != zero)
            {
                long time = FixedMath.div(gap, ballVx);
                long reachY = ballY + FixedMath.mul(time, ballVy) +
                               FixedMath.div(FixedMath.mul(FixedMath.mul(timeStep, time), time), two);

                if (reachY > playerY[2] - groundMargin - FixedMath.mul(ballRadius, reachFactor) &&
                           reachY < playerY[2] - groundMargin && 2 == platformType)
                {
                    if (time > twenty && time < spinThreshold)
                    {
                        if (gap - sixty > zero && playerX[2] < centerX + farZone + sixty)
                        {
                            long earlyTime = FixedMath.div(gap - sixty, ballVx);
                            long earlyY = ballY + FixedMath.mul(earlyTime, ballVy) +
                                           FixedMath.div(FixedMath.mul(timeStep, FixedMath.mul(earlyTime, earlyTime)), two);
                        }
                        else
                        {
                            move = -1;
                        }
                    }
                    else if (time > seven && time < spinFactor)
                    {
                        move = 0;
                        spike = 1;
                    }
                }
            }
            else if ((ballX < centerX && ballVx <= zero) || ballX < farZone)
            {
                // When the gap test fails and the ball is on player one's half moving left or
                // still, or in the left quarter, the AI stands still and drops any earlier choice.
                move = 0;
            }

            if (aiPlan != 0)
            {
                // A serve plan overrides the move: plan 1 aims 6 px right of the landing point,
                // plan 2 aims 7.5 px right, and plan 4 aims 3 px left; any other value keeps the
                // move as chosen.
                switch (aiPlan)
                {
                case 1:
                    if (landingX + FixedMath.mul(margin, two) < playerX[2])
                    {
                        move = -1;
                    }
                    else if (landingX + FixedMath.mul(margin, two) > playerX[2])
                    {
                        move = 1;
                    }
                    else
                    {
                        move = 0;
                    }

                    break;
                case 2:
                    if (landingX + FixedMath.mul(margin, reachFactorWide) < playerX[2])
                    {
                        move = -1;
                    }
                    else if (landingX + FixedMath.mul(margin, reachFactorWide) > playerX[2])
                    {
                        move = 1;
                    }
                    else
                    {
                        move = 0;
                    }

                    break;
                case 4:
                    if (landingX - margin < playerX[2])
                    {
                        move = -1;
                    }
                    else if (landingX - margin > playerX[2])
                    {
                        move = 1;
                    }
                    else
                    {
                        move = 0;
                    }

                    break;
                default:
                    break;
                }
            }

            if (spike != 0)
            {
                // A spike is requested only when no serve plan is set; consumeSpike picks it up in
                // a later updatePlayer.
                if (aiPlan == 0)
                {
                    aiSpikeRequest = 1;
                }
            }
        }
        catch (Exception ex)
        {
            // An exception during prediction returns the move chosen so far, with no spike
            // requested.
            ex.printStackTrace();
        }

        return move;
    }

    /**
     * Renders sky, court, ground, players, tablo/points, and ball.
     */
    public void render(Graphics graphics)
    {
        drawSky(graphics);

        drawTablo(graphics);

        if (matchOver || pointPhase)
        {
            int front;
            int back;

            // During a celebration the last scorer is drawn after the ground so its frame is in
            // front, while the other player is drawn before the ground.
            if (1 == server)
            {
                front = 1;
                back = 2;
            }
            else
            {
                front = 2;
                back = 1;
            }

            drawPlayer(graphics, back);
            drawGround(graphics);
            drawPlayer(graphics, front);
        }
        else
        {
            drawPlayer(graphics, 1);
            drawPlayer(graphics, 2);
            drawGround(graphics);
        }

        drawBall(graphics);

        // server holds the last scorer, which at match end is the winner.
        if (matchOver)
        {
            drawMessage(graphics, server);
        }
    }

    /**
     * Draws the sky background and center net marker.
     */
    void drawSky(Graphics graphics)
    {
        int[] clip = saveClip(graphics);

        // The sky image is clipped to the top 85 px.
        graphics.setClip(0, 0, screenWidth, 85);
        graphics.drawImage(skyImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        graphics.setColor(0xFFFFFF);
        // The net post is 2 px wide and 11 px tall, ending 11 px above the bottom, just over the
        // ground strip; it is drawn under the caller's restored clip.
        graphics.fillRect(screenWidth / 2 - 1, screenHeight - GROUND_HEIGHT - GROUND_HEIGHT, NET_WIDTH, GROUND_HEIGHT);
    }

    /**
     * Draws the ground.
     */
    private void drawGround(Graphics graphics)
    {
        int[] clip = saveClip(graphics);

        // The ground fills the bottom GROUND_HEIGHT (11) px.
        int groundY = screenHeight - GROUND_HEIGHT;
        graphics.setClip(0, groundY, screenWidth, GROUND_HEIGHT);
        graphics.drawImage(groundImage, 0, groundY, Graphics.LEFT | Graphics.TOP);

        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Saves the current clip rectangle as [x, y, w, h].
     */
    private int[] saveClip(Graphics graphics)
    {
        // Callers pass this array back to setClip to restore their clip after drawing through a
        // narrower one.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        return new int[] { clipX, clipY, clipWidth, clipHeight };
    }

    /**
     * Draws point stripes (balls) for both sides. Clips each ball.
     */
    private void drawPointBalls(Graphics graphics)
    {
        // The tablo is centred; for a 176 px screen it starts at x 48. Each point draws one ball
        // icon by clipping to its slot and shifting balls.png so the wanted column falls inside
        // the clip.
        int startX = (screenWidth - TABLO_WIDTH) / 2;

        for (int side = 1; side < 3; side++)
        {
            for (int index = 0; index < points[side]; index++)
            {
                int clipX;
                int imageX;
                int clipY;
                int clipWidth;
                int clipHeight;

                // The first ball is 6×6 at pointStartX, the seventh (index 6) is 5×6 at pointEndX,
                // and the rest are 4×4 on a 4 px pitch, one row lower. Example: side 1, index 2
                // gives start + 1 + 6 + 8 - 4 = start + 11.
                if (0 == index)
                {
                    clipX = startX + pointStartX[side];
                    imageX = clipX - ballIconOffset[side];

                    clipY = TABLO_Y + 5;
                    clipWidth = 6;
                    clipHeight = 6;
                }
                else if (6 == index)
                {
                    clipX = startX + pointEndX[side];
                    imageX = clipX - ballIconEndOffset[side];
                    clipY = TABLO_Y + 5;
                    clipWidth = 5;
                    clipHeight = 6;
                }
                else
                {
                    clipX = startX + pointStartX[side] + 6 + index * 4 - 4;
                    imageX = clipX - ballIconShift[side];
                    clipY = TABLO_Y + 6;
                    clipWidth = 4;
                    clipHeight = 4;
                }

                // The clip is left narrowed here; drawTablo restores it afterwards.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(ballImage, imageX, clipY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the animated match indicator on the tablo.
     */
    private void drawTabloFace(Graphics graphics)
    {
        int faceIndex;

        // Face 2 when player one leads, 1 when player two leads, 0 on a tie.
        if (points[1] > points[2])
        {
            faceIndex = 2;
        }
        else if (points[1] < points[2])
        {
            faceIndex = 1;
        }
        else
        {
            faceIndex = 0;
        }

        int x = (screenWidth - FACE_WIDTH) / 2;
        int y = TABLO_Y;

        graphics.setClip(x, y, FACE_WIDTH, faceHeights[faceIndex]);
        // The faces sit in tablo_and_faces.png from column 80, 14 px each, so face 1 covers
        // columns 94 to 107.
        graphics.drawImage(tabloImage, x - TABLO_FACES_OFFSET - FACE_WIDTH * faceIndex, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the tablo (score stripes and match indicator icon).
     */
    private void drawTablo(Graphics graphics)
    {
        int[] clip = saveClip(graphics);

        int x = (screenWidth - TABLO_WIDTH) / 2;
        int y = TABLO_Y;

        // The tablo frame is the left 80×12 px of the same image the faces come from.
        graphics.setClip(x, y, TABLO_WIDTH, TABLO_FRAME_HEIGHT);
        graphics.drawImage(tabloImage, x, y, Graphics.LEFT | Graphics.TOP);

        drawPointBalls(graphics);
        drawTabloFace(graphics);

        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws a player sprite at current position.
     *
     * @param player player index (1 or 2)
     */
    void drawPlayer(Graphics graphics, int player)
    {
        int[] clip = saveClip(graphics);

        int px = FixedMath.toInt(playerX[player]);
        int width;
        int height;
        int clipX;
        int clipY;
        int offsetX;
        int offsetY;

        // The celebrating player uses a 29×30 frame chosen by faceFrame and set on the bottom of
        // the screen; clipY works out to screenHeight - 30.
        if ((pointPhase || matchOver) && player == server)
        {
            width = frameWidth[faceFrame];
            height = frameHeight[faceFrame];

            clipX = px - width / 2;
            clipY = (screenHeight - GROUND_HEIGHT - height) + GROUND_HEIGHT;
            offsetX = spriteOffset[player][faceFrame];
            offsetY = spriteOffsetY[faceFrame];
        }
        else
        {
            // A standing player's centre is at screenHeight - 16, so any rise switches to the
            // 17-row jumping pose taken from row 13 of the sheet; standing uses the top 13 rows.
            if (FixedMath.toInt(playerY[player]) < screenHeight - MONSTER_HEIGHT)
            {
                // jumping pose
                height = 17;
                offsetY = 13;
            }
            else
            {
                // standing pose
                height = 13;
                offsetY = 0;
            }

            width = 17;
            clipX = px - width / 2;
            offsetX = faceOffsetX[player];
            // The sprite box starts 8 px above the player's centre.
            clipY = FixedMath.toInt(playerY[player]) - MONSTER_HEIGHT / 2;
        }

        graphics.setClip(clipX, clipY, width, height);
        // Drawing the sheet shifted by the offsets places the chosen frame inside the clip.
        graphics.drawImage(monsterImage, clipX - offsetX, clipY - offsetY, Graphics.LEFT | Graphics.TOP);

        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws the game ball.
     */
    void drawBall(Graphics graphics)
    {
        int[] clip = saveClip(graphics);
        int x = FixedMath.toInt(ballX);
        int y = FixedMath.toInt(ballY);
        int width;
        int height;
        int clipY;
        int offsetX;

        if (!pointPhase && !matchOver)
        {
            // In play, a 6×5 ball is centred on the ball position.
            width = BALL_WIDTH;
            height = BALL_HEIGHT;
            offsetX = 0;

            clipY = y - height / 2;
        }
        else
        {
            // During celebrations an 11×12 frame from balls.png column 6 or 17, picked by
            // ballFrame, is drawn 17 px above the bottom, centred on the ball's last x.
            width = 11;
            height = GROUND_HEIGHT + 1;
            clipY = screenHeight - GROUND_HEIGHT - height + 6;
            offsetX = BALL_WIDTH + ballFrame * width;
        }

        int clipX = x - width / 2;
        graphics.setClip(clipX, clipY, width, height);
        graphics.drawImage(ballImage, clipX - offsetX, clipY, Graphics.LEFT | Graphics.TOP);

        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws the end-of-match message panel for the winning side.
     *
     * @param serverIndex index of the winning side
     */
    private void drawMessage(Graphics graphics, int serverIndex)
    {
        String message;

        if (1 == serverIndex)
        {
            message = textTable.get(Strings.sideOneWins);
        }
        else
        {
            message = textTable.get(Strings.sideTwoWins);
        }

        int textHeight = GameConfig.largeFont.getHeight();
        int textWidth = GameConfig.largeFont.stringWidth(message);
        // The box is the text size plus 3 px padding on each side, centred on screen; a 1 px dark
        // border is made by filling a larger rectangle underneath.
        int x = (screenWidth - textWidth) / 2 - 3;
        int y = (screenHeight - textHeight) / 2 - 3;
        int boxW = textWidth + 6;
        int boxH = textHeight + 6;

        graphics.setColor(0x292929);
        graphics.fillRect(x - 1, y - 1, boxW + 2, boxH + 2);
        graphics.setColor(0xF7AD02);
        graphics.fillRect(x, y, boxW, boxH);

        graphics.setFont(GameConfig.largeFont);
        graphics.setColor(0xFFFFFF); // 255 255 255
        // The text is centred horizontally and starts just inside the top padding.
        graphics.drawString(message, screenWidth / 2, (screenHeight - textHeight) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Stops or pauses the game and updates the MIDlet state.
     */
    void syncPause()
    {
        // A finished match is stopped outright, a running one is paused, and an already paused one
        // is left as is; setPlaying receives matchOver.
        if (matchOver)
        {
            stop();
        }
        else if (!paused)
        {
            pause();
        }

        midlet.setPlaying(matchOver);
    }

    /**
     * Handles keypad input: resume, end match, and movement/jump keys.
     *
     * @param keyCode platform key code
     */
    public void keyPressed(int keyCode)
    {
        int gameAction = canvas.getGameAction(keyCode);

        // A key press on a shown, paused screen resumes play and is then also used as input.
        if (paused && canvas.isShown())
        {
            // Resume if suspended game
            resume();
        }

        // After the match ends, any key stops the loop without waiting for the 70-tick animation.
        if (matchOver)
        {
            stop();
            midlet.setPlaying(true);
        }

        // Update input state. Might be overwritten in next key event.
        if (Canvas.LEFT == gameAction)
        {
            // Each game action is tested separately; the last LEFT or RIGHT press decides moveDir.
            moveDir = -1;
        }

        if (Canvas.RIGHT == gameAction)
        {
            moveDir = 1;
        }

        if (Canvas.UP == gameAction)
        {
            jumpInput = 1;
        }
    }

    /**
     * Handles key release events to clear input state.
     *
     * @param keyCode platform key code
     */
    public void keyReleased(int keyCode)
    {
        int gameAction = canvas.getGameAction(keyCode);

        // Update input state. Might be overwritten in next key event.
        if ((Canvas.LEFT == gameAction) || (Canvas.RIGHT == gameAction))
        {
            // Releasing either LEFT or RIGHT stops movement, even if the other direction is still
            // held.
            moveDir = 0;
        }

        if (Canvas.UP == gameAction)
        {
            jumpInput = 0;
        }
    }

    /**
     * Main loop: ticks the game and repaints the canvas.
     */
    public void run()
    {
        Thread current = Thread.currentThread();

        try
        {
            // The loop runs only while thread still names this thread, so stop (which sets null)
            // or a later start (which sets a new thread) ends it after the current pass.
            while (current == thread)
            {
                long startTime = System.currentTimeMillis();

                if (!paused)
                {
                    if (canvas.isShown())
                    {
                        // started marks that the canvas has been shown once. Hiding it later
                        // pauses the game, while waiting for the first show does not.
                        if (!started)
                        {
                            started = true;
                        }
                        tick();
                    }
                    else if (started)
                    {
                        pause();
                    }
                }

                // Repainting continues while paused. serviceRepaints blocks until the pending
                // paint is done, so each frame is drawn before the wait begins.
                if (canvas.isShown())
                {
                    canvas.repaint(0, 0, screenWidth, screenHeight);
                    canvas.serviceRepaints();
                }

                long elapsed = System.currentTimeMillis() - startTime;
                // Waits out the rest of a 50 ms frame on this object's monitor, giving about 20
                // ticks per second; after a slow frame it only yields.
                if (elapsed < TARGET_FRAME_MS)
                {
                    synchronized (this)
                    {
                        wait(TARGET_FRAME_MS - elapsed);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
        }
        catch (InterruptedException ie)
        {
            // Interrupted; leave the loop
        }
    }

    /**
     * Starts the game loop thread.
     */
    public synchronized void start()
    {
        // Each call creates a fresh thread, and any older loop sees the changed field and exits.
        thread = new Thread(this);
        thread.start();
        listener.onRun();
    }

    /**
     * Stops the game loop and clears the thread.
     */
    public synchronized void stop()
    {
        // Does not wait for the loop; it ends when run next checks the thread field.
        thread = null;
        listener.onPause();
    }

    /**
     * Pauses the game loop.
     */
    public void pause()
    {
        synchronized (this)
        {
            paused = true;
        }

        listener.onPause();
    }

    /**
     * Resumes the game loop.
     */
    public void resume()
    {
        synchronized (this)
        {
            paused = false;
        }

        listener.onRun();
        platformType = Platform.getType();
    }

    public Canvas getCanvas()
    {
        return canvas;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Fixed-point numbers and physics tuning.
     */
    private long minSpeed, minusOne, zero,
            two, three, four, five, six, seven,
            eight, thirteen, fifteen, twenty, twentyFive, sixty;
    private long reachFactor, reachFactorWide;

    private long jumpSpeed, bounceFactor, maxHorizontalSpeed,
            spinFactor, stepSize, gravity, friction, spinThreshold;

    // /////////////////////////////////////////////////////////////////////////
    // Layout constants
    // /////////////////////////////////////////////////////////////////////////

    // Hardcoded for UI geometry
    private static final int TABLO_Y = 3;

    /**
     * The 16 px standing offset that startServe uses; fieldLimit has the same value.
     */
    private static final int MONSTER_HEIGHT = 16;

    private static final int GROUND_HEIGHT = 11;

    private static final int TABLO_FRAME_HEIGHT = 12;
    private static final int BALL_WIDTH = 6;
    private static final int BALL_HEIGHT = 5;
    private static final int FACE_WIDTH = 14;
    private static final int NET_WIDTH = 2;
    private static final int TABLO_WIDTH = 80;
    private static final int TABLO_FACES_OFFSET = 80;

    private static final int TARGET_FRAME_MS = 50;
}
