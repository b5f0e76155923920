/*
 * Runs one race of a pseudo-3D road game on a full-screen canvas. The constructor reads settings
 * from the midlet, loads images and tunes, builds per-row perspective tables and starts a thread.
 * That thread loads the course, creates the opponents, then updates, plays sounds and repaints
 * about every 80 ms until loopRunning is cleared. The course is kept in static per-tile arrays
 * (type and flags, packed slopes and decoration, and bitsets for slope signs) indexed from
 * trackPosition, and both updateGame and paint read them. Key and command callbacks only set flags
 * such as steeringLeft, braking, isRunning or exitRequested, which the loop thread picks up on its
 * next frame; when the loop stops, the thread ranks every racer, adds points to the midlet and
 * switches screens.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements CommandListener {
    // tile type is (tile & TYPE_MASK), side of the road is (tile & SIDE_MASK)
    public static final byte TYPE_MASK = 28;
    /**
     * Side bits 0..1 place a tile's feature: for ramps and obstacles 0 is the left half (obstacles
     * treat every value but 1 as left), 1 the right half; for tunnel tiles they choose the lamp
     * pattern.
     */
    public static final byte SIDE_MASK = 3;
    /**
     * Type codes are multiples of 4 so they fit the mask's bits 2..4; a value of 0 there matches
     * no type and draws no feature.
     */
    public static final byte TYPE_TUNNEL = 4;
    public static final byte TYPE_GATE = 8;
    public static final int TYPE_FENCE = 12;
    public static final int TYPE_RAMP = 16;
    public static final int TYPE_STOP = 20;
    public static final int TYPE_OBSTACLE = 24;
    /**
     * Flags live in bits 6..7 of a course byte: bit 6 alone forces a centre stripe, bit 7
     * suppresses it, and both together paint the tile white; paint tests them after sign
     * extension, which is why FLAG_NO_STRIPE and FLAG_WHITE are negative.
     */
    public static final byte FLAG_NONE = 0;
    public static final byte FLAG_STRIPE = 64;
    public static final byte FLAG_NO_STRIPE = -128;
    public static final byte FLAG_WHITE = -64;
    /**
     * Unless flags say otherwise, a centre stripe is drawn on every tile whose index is a multiple
     * of 4.
     */
    public static final int STRIPE_PERIOD = 4;
    /**
     * The ground colour is filled from min(horizon, 90), so it always reaches at least up to y 90
     * of the view.
     */
    public static final int HORIZON_LIMIT = 90;
    /**
     * carSpeed is kept within 0..400; at full speed the car gains 400 * 100 = 40000 distance units
     * per frame, a little over two tiles.
     */
    public static final int MAX_SPEED = 400;

    /**
     * Splash cells are 10x10 in the car sheet; frame f sits at source x 10 * f, and the two ROW
     * values are the source y used for left and right splashes.
     */
    static final int SPLASH_SIZE = 10;
    static final int SPLASH_LEFT_ROW = 27;
    static final int SPLASH_RIGHT_ROW = 37;

    static byte maxCode = 127;
    static byte codeStep = 4;
    static byte codeBase = 60;
    /**
     * Byte constants derived from codeBase 60: codeBelow is 59 and codeAbove2, codeAbove4,
     * codeAbove5 and codeAbove7 are 62, 64, 65 and 67; maxCode is the largest byte value and
     * noCode is -1.
     */
    static byte codeBelow = (byte) (codeBase - 1);
    static byte codeAbove2 = (byte) (codeBase + 2);
    static byte codeAbove4 = (byte) (codeBase + 4);
    static byte codeAbove5 = (byte) (codeBase + 5);
    static byte codeAbove7 = (byte) (codeBase + 7);
    static byte noCode = -1;

    // obstacle sprite per size: width, height and position in the sheet
    private static final int[] obstacleWidths = {46, 34, 23};
    /**
     * Index 0..2 is a sprite size from depthSizes, 0 for the nearest rows and 2 for the far ones;
     * the heights 15, 11 and 7 stack the sizes at source rows 0, 15 and 26 of the second obstacle
     * sheet.
     */
    private static final int[] obstacleHeights = {15, 11, 7};
    private static final int[] obstacleSrcX = {0, 0, 1};
    private static final int[] obstacleSrcY = {0, 15, 26};

    // ground colour below the horizon, one per scenery
    private static final int[] bgColors = {0xFF749528, 0xFF434444, 0xFFEFEFEE};

    // decoration sprite kind for each decoration code
    private static final byte[] decorationKinds = {0, 0, 1, 2, 3, 3, 0, 0, 0, 0};
    /**
     * Indexed [sprite][size]: sprites 0..3 are the kinds from decorationKinds, 4 and 5 replace
     * kind 0 on levels 1 and 2, and size comes from depthSizes.
     */
    private static final int[][] decorationWidths = {{23, 16, 12}, {26, 19, 13}, {26, 19, 13}, {30, 22, 15},
            {19, 14, 10}, {23, 17, 12}};

    // debris sprite per kind
    private static final int[] debrisSrcX = {0, 10, 20, 44};
    /**
     * Debris pieces are cut from the second obstacle sheet at row 0; kinds 0..3 start at x 0, 10,
     * 20 and 44.
     */
    private static final int[] debrisSrcY = {0, 0, 0, 0};
    private static final int[] debrisWidths = {10, 10, 10, 10};
    private static final int[] debrisHeights = {15, 6, 6, 14};

    // glyphs drawn on the road sign
    private static final int[] glyphWidths = {12, 12, 8, 8, 10, 10};
    /**
     * Indexed by a sign's glyph number (signs[i][2]); every glyph is 13 px high, and source rows 0
     * and 13 hold pairs that share an x.
     */
    private static final int[] glyphOffsetX = {2, -2, -1, 0, 2, -2};
    private static final int[] glyphSrcX = {26, 26, 38, 38, 46, 46};
    private static final int[] glyphSrcY = {0, 13, 0, 13, 0, 13};

    /**
     * Each of the three splash frames is shown for two paints, so a splash lasts six paints.
     */
    static final int[] splashFrames = {0, 0, 1, 1, 2, 2};

    // player car frames: straight, steering left 1..3, steering right 1..3
    private static final int[] carWidths = {40, 40, 44, 47, 40, 44, 47};

    /**
     * Distance units per tile: updateGame adds carSpeed * 100 each frame and steps one tile per
     * 15694, so speed 200 adds 20000, one tile plus 4306 carried over.
     */
    public static int tileLength = 15694;
    /**
     * Width in pixels used for the player's collision checks; it stays at the straight frame's
     * width even while the sprite shows a steering frame.
     */
    public static int carWidth = carWidths[0];

    /**
     * Lateral position of the player in tenths of a pixel at the nearest row; 0 is the road centre
     * and negative values are left of it. Steering, Racer.computeDrag and clampToBounds change it.
     */
    public static int trackCursor;
    /**
     * Index of the tile under the car; startLevel sets it to 1, so reads of courseData[tile - 1]
     * in paint stay in range.
     */
    public static int trackPosition;
    public static int tileCount;
    /**
     * Tile index of the finish: the race ends once trackPosition passes it, and it scales the
     * progress bar.
     */
    public static int courseLength;

    /**
     * One byte per tile: feature type in bits 2..4, side in bits 0..1, and stripe and white flags
     * in bits 6..7.
     */
    public static byte[] courseData;
    /**
     * One byte per tile: decoration code in bits 0..3 (15 for none), |slopeX| in bits 4..5 and
     * |slopeY| in bits 6..7; the signs live in curveDataX and curveDataY.
     */
    private static byte[] tileInfo;
    /**
     * Bitsets with one bit per tile (bit index % 8 of byte index / 8), set when that tile's
     * horizontal slope is negative; curveDataY does the same for the vertical slope.
     */
    private static byte[] curveDataX;
    private static byte[] curveDataY;

    /**
     * Shared four-corner buffers for fillPolygon, reused in turn for kerb, road, stripe and ramp:
     * [0] and [1] are the left and right ends of the upper edge, [2] and [3] the right and left
     * ends of the lower edge.
     */
    private static int[] polyX = null;
    private static int[] polyY = null;

    /**
     * Number of perspective rows drawn, 21, 17 or 13 from the first saved setting; every per-row
     * table is sized by it, and paint reads tiles up to trackPosition + rowCount - 1.
     */
    private static int rowCount;
    /**
     * Set to 3, 6 or 20 from the second saved setting.
     */
    private static int MAX_DELAY;

    private static Random random = new Random();

    Command exitCommand = new Command("Exit", Command.SCREEN, 1);
    Command pauseCommand = new Command("Pause", Command.SCREEN, 1);

    /**
     * Heights and source positions are [sprite][size] tables like decorationWidths; each
     * decoration is drawn with its base on the y of its own row.
     */
    private int[][] decorationHeights = {{60, 45, 30}, {23, 18, 12}, {23, 18, 12}, {32, 24, 16}, {60, 45, 30},
            {60, 45, 30}};
    private final int[][] decorationSrcX = {{0, 23, 40}, {58, 58, 58}, {1, 39, 26}, {84, 86, 71}, {48, 34, 67},
            {80, 103, 68}};
    /**
     * 0 or 1 selects obstacleImages[0] or obstacleImages[1] as the sheet for each [sprite][size].
     */
    private final int[][] decorationImage = {{0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {0, 0, 0}, {1, 1, 1}, {1, 1, 1}};
    private int[][] decorationSrcY = {{0, 15, 30}, {37, 19, 7}, {37, 0, 0}, {28, 4, 3}, {0, 15, 30}, {0, 15, 0}};
    /**
     * Even decoration codes stand left of the road and odd codes right of it.
     */
    private boolean[] decorationOnLeft = {true, false, true, false, true, false, true, false, true, false};

    // sprite size index for each row of depth
    private int[] depthSizes = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    /**
     * Base screen y of the rows before curve offsets: rowY = 68 + (rowOffsets + offsetY) / 2, and
     * offsetY[0] is always 0, so row 0 always lands on 128, the bottom of the view.
     */
    private final int horizonY = 68;
    /**
     * Left edge of the 26-pixel-wide sign board, so the board is centred on the screen.
     */
    private final int signX;

    private int[] tunnelColors = null;
    private int[] roadColors = null;

    /**
     * Twenty debris slots in parallel arrays; a life of -1 marks a free slot, and 0..6 counts the
     * frames left.
     */
    private int[] debrisLife = new int[20];
    private int[] debrisKind = new int[20];
    private int[] debrisX = new int[20];
    private int[] debrisY = new int[20];
    private int[] debrisSpeed = new int[20];

    /**
     * One entry per road sign: start tile, end tile and glyph index; signIndex walks them in order
     * as the car passes each end tile.
     */
    private int[][] signs = null;
    private int signIndex = 0;
    /**
     * Points per finishing place, indexed by the 1-based place of the player or an opponent: first
     * gives 10, second 6, then 4, 2 and 1, and sixth place onwards 0.
     */
    int[] rankBonus = {10, 10, 6, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Per-row perspective tables filled in the constructor: road and kerb half widths, post and
     * decoration offsets from the road centre, row y offsets and row heights, all shrinking with
     * depth.
     */
    private int[] roadHalfWidths;
    private int[] kerbHalfWidths;
    private int[] postOffsets;
    private int[] decorationOffsets;
    private int[] rowOffsets;
    private int[] rowHeights;

    private Image topBar = null;
    private Image carSprites = null;
    private Image opponentsImage = null;
    private Image clockImage = null;
    private Image signsImage = null;
    private Image backgroundSprite = null;
    private Image digitsImage = null;
    private Image[] obstacleImages = null;
    private Image progressBar = null;
    private Image[] racerMarkers = null;
    Image weatherSprite = null;

    private Font font = Font.getDefaultFont();

    private GameMidlet midlet;
    Display display;
    Player musicWon;
    Player musicJump;
    Thread thread = null;

    int round;
    private int currentLevel;

    private int screenX;
    /**
     * Height of the 3D view, which paint draws below the 40-pixel top bar after translating by 40.
     */
    private int viewHeight = 128;
    private int screenY;

    private int carSpeed = 0;
    /**
     * Counts the frames the car has been moving since the last key press; it sets the steering
     * step, the braking strength and the steering frame of the car sprite.
     */
    private int keyHoldFrames;
    private boolean steeringLeft;
    private boolean steeringRight;
    private boolean braking;
    int distance = 0;

    /**
     * Jump state, advanced once per tile step in updateGame: jumpHeight rises by 1 until jumpFrame
     * passes jumpDuration, then falls back to 0.
     */
    private boolean jumping = false;
    private int jumpFrame = 0;
    private int jumpDuration = 0;
    private int jumpHeight = 0;

    /**
     * Index into splashFrames while a splash plays, -1 when none; paint advances it.
     */
    int splashFrame = -1;
    boolean splashLeft;

    private byte carHeight = 27;
    /**
     * Source position in the car sheet of each car frame, indexed like carWidths.
     */
    private int[] carSrcX = {0, 44, 0, 40, 44, 0, 40};
    private int[] carSrcY = {0, 54, 54, 0, 81, 81, 27};

    boolean hasWeather = false;
    int weatherSpeed = 1;
    /**
     * Ten weather particles as {x, y}, moved diagonally in paint.
     */
    int[][] particles = new int[10][2];

    /**
     * Horizontal scroll of the background, shifted by each stepped tile's curve and wrapped to
     * 0..126 when drawn.
     */
    private int backgroundX;

    /**
     * Frames counted while the race runs, capped at 9999 for the four-digit display; -1 until the
     * race first starts.
     */
    int raceTime = -1;
    /**
     * Ticks taken off once per paint while countingDown; it is never reset, so after the first
     * countdown FIRE resumes play at once.
     */
    int pauseCountdown = 29;
    /**
     * Player's place, recomputed on every paint as 1 plus the number of opponents whose position
     * is past trackPosition; the thread reads it when the race ends.
     */
    int rank;
    public boolean finished = false;
    public boolean countingDown = false;
    public boolean isRunning;
    boolean exitRequested = false;
    /**
     * loopRunning keeps the game thread looping and lets paint and keys act; neverShown holds the
     * loop idle until the first showNotify; justShown forces one full repaint.
     */
    boolean loopRunning = false;
    boolean neverShown = true;
    boolean justShown = false;

    /**
     * Event flags set during a frame and consumed, then cleared, by updateSound at the end of that
     * frame.
     */
    boolean hitFlag = false;
    boolean jumpFlag = false;
    boolean finishFlag = false;
    boolean vibrateRequested = false;

    Racer[] racers = null;

    /**
     * Reads round, settings and players from the midlet, so those must already be filled; the
     * course itself is loaded later on the game thread.
     */
    public GameCanvas(final GameMidlet midlet) {
        round = midlet.currentRound;
        // Three rounds share one scenery: rounds 0..2 give level 0, 3..5 level 1, and so on; the
        // level picks the background, ground colour, weather and decorations.
        currentLevel = round / 3;
        // getWidth and getHeight are read before full-screen mode is set; sizeChanged updates
        // screenX and screenY afterwards.
        signX = getWidth() / 2 - 13;
        screenX = getWidth();
        screenY = getHeight();
        setFullScreenMode(true);
        // The two tunes are created only when the fourth saved setting is 0, the same check
        // updateSound makes before using them; a failure is only printed.
        if (midlet.savedData[3] == 0) {
            try {
                musicWon = Manager.createPlayer(getClass().getResourceAsStream("/won.mid"), "audio/midi");
                musicWon.realize();
            }catch(final IOException e) {
                System.out.println(e);
            }catch(final MediaException e) {
                System.out.println(e);
            }
            try {
                musicJump = Manager.createPlayer(getClass().getResourceAsStream("/skok.mid"), "audio/midi");
                musicJump.realize();
            }catch(final IOException e) {
                System.out.println(e);
            }catch(final MediaException e) {
                System.out.println(e);
            }
        }
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        System.out.println(midlet.savedData[3]);
        // First saved setting picks the draw distance: 0 gives 21 rows, 1 gives 17, anything else
        // 13.
        switch(midlet.savedData[0]) {
            case 0: {rowCount = 21;break;}
            case 1: {rowCount = 17;break;}
            default:{rowCount = 13;}
        }

        switch(midlet.savedData[1]) {
            case 0: {
                MAX_DELAY = 3;
                break;
            }
            case 1: {
                MAX_DELAY = 6;
                break;
            }
            default: {
                MAX_DELAY = 20;
            }
        }

        // One catch covers every image, so a failed load leaves that image and all later ones in
        // the block null.
        obstacleImages = new Image[2];
        try {
            obstacleImages[0] = Image.createImage("/ob1.png");
            obstacleImages[1] = Image.createImage("/ob2.png");
            opponentsImage = Image.createImage("/op.png");
            carSprites = Image.createImage("/car.png");
            backgroundSprite = Image.createImage("/tlo" + Integer.toString(currentLevel) + ".png");
            clockImage = Image.createImage("/zegar.png");
            signsImage = Image.createImage("/znaki.png");
            digitsImage = Image.createImage("/liczby.png");
            topBar = Image.createImage("/belkaUp.png");
            if (currentLevel == 2)
                weatherSprite = Image.createImage("/snieg.png");
            else
                weatherSprite = Image.createImage("/deszcz.png");
        }catch (Exception e) { }

        // Level 1 has a 50% chance of fast weather (speed 6), level 2 the same chance of slow
        // weather (speed 1); level 0 never has weather.
        switch (currentLevel) {
            case 1: {
                weatherSpeed = 6;
                if (randomInt(2) == 0) hasWeather = true;
                break;
            }
            case 2: {weatherSpeed = 1;
                if (randomInt(2) == 0) hasWeather = true;
                break;
            }
            default: {
                break;
            }
        }

        // Particles start at random spots across the view so the first frame is already filled.
        if (hasWeather) {
            int length = particles.length;
            while (--length >= 0) {
                particles[length][0] = randomInt(screenX);
                particles[length][1] = randomInt(viewHeight);
            }
        }

        // 93x3 bar: black with a white line on the middle row; racer markers are drawn over it at
        // y 1.
        progressBar = Image.createImage(93, 3);
        Graphics bar = progressBar.getGraphics();
        bar.setColor(0, 0, 0);
        bar.fillRect(0, 0, 93, 3);
        bar.setColor(255, 255, 255);
        bar.drawLine(1, 1, 91, 1);
        bar.setColor(255,0,0);
        // One 5x5 marker per racer colour, a black border around a 3x3 block of that colour; paint
        // uses the last colour for the player.
        racerMarkers = new Image[Racer.colors.length];
        int length = Racer.colors.length;
        while (--length >= 0) {
            racerMarkers[length] = Image.createImage(5, 5);
            Graphics marker = racerMarkers[length].getGraphics();
            marker.setColor(0);
            marker.fillRect(0, 0, 5, 5);
            marker.setColor(Racer.colors[length]);
            marker.fillRect(1, 1, 3, 3);
        }
        isRunning = false;
        polyX = new int[4];
        polyY = new int[4];
        roadHalfWidths = new int[rowCount];
        kerbHalfWidths = new int[rowCount];
        postOffsets = new int[rowCount];
        decorationOffsets = new int[rowCount];
        rowOffsets = new int[rowCount];
        rowHeights = new int[rowCount];
        tunnelColors = new int[rowCount];
        roadColors = new int[rowCount];
        // perspective tables: the road gets narrower and darker with depth
        for (int row = 0; row < rowCount; ++row) {
            // Example for row 10: w = 40 gives tunnel grey 0x282828 and road 0x464646, half width
            // 900 / 30 = 30, kerb 36, posts 45, decorations 63, row offset 2 * (6000 / 220) = 54
            // and row height 400 / 30 = 13.
            int w = Math.max(60 - (2 * row), 0);
            tunnelColors[row] = 0xFF000000 | w | (w << 8) | (w << 16);
            roadColors[row] = 0xFF000000 | (90 - (2 * row))|((90 -
                    (2 * row))<< 8)|((90 - (2 * row))<< 16);
            roadHalfWidths[row] = Math.max(900 / (10 + 2 * row), 0);
            kerbHalfWidths[row] = 120 * roadHalfWidths[row] / 100;
            postOffsets[row] = 15 *
                    roadHalfWidths[row] / 10;
            decorationOffsets[row] = 21 *
                    roadHalfWidths[row] / 10;
            rowOffsets[row] = 2 * Math.max(6000 / (100 + 12 * row), 0);
            rowHeights[row] = Math.max(400 / (10 + (2 * row)), 0);
        }
        // Racer's static counters are reset before new racers are built, since as statics they
        // would otherwise carry over from an earlier race.
        Racer.instanceCount = 0;
        Racer.finishCounter = 0;
        racers = new Racer[midlet.opponentCount];
        // Game thread: it does level loading, the frame loop and the end-of-race scoring, so all
        // of these run off the UI thread.
        thread = new Thread() {
            long lastFrameEnd = 0L;
            long frameStart = 0L;

            public void run() {
                // startLevel receives the round number, so each round has its own entry in the
                // level file.
                startLevel(round);
                for (int i = 0; i < racers.length; i++) {
                    // Each opponent's first Racer argument is players[i][3] * 4 plus a random
                    // -4..8, capped at 397.
                    racers[i] = new Racer(Math.min(midlet.players[i][3] * 4 + randomInt(13) - 4, 397), 28,
                            midlet.players[i][4]);
                }
                loopRunning = true;
                while (loopRunning) {
                    frameStart = System.currentTimeMillis();
                    try {
                        // Frame pacing: lastFrameEnd is taken right after the sleep, so frameStart
                        // - lastFrameEnd is the time the previous update and paint took; 30 ms of
                        // work gives a 50 ms sleep, keeping frames near 80 ms.
                        Thread.sleep(Math.min(Math.max(80L - (frameStart - lastFrameEnd), 0L), 80L));
                    } catch (InterruptedException ex) {}
                    lastFrameEnd = System.currentTimeMillis();
                    // Nothing is updated or drawn until the canvas has been shown once.
                    if (!neverShown) {
                        // A finished countdown starts or resumes the race; raceTime leaves -1 only
                        // on the first start, so pauses keep the time.
                        if (countingDown && pauseCountdown <= 0) {
                            countingDown = false;
                            isRunning = true;
                            if (raceTime < 0)
                                raceTime = 0;
                        }
                        updateGame();
                        updateSound();
                        // While racing only the top bar and the view (y 0..167) are repainted; a
                        // full repaint happens when paused or right after showNotify.
                        if (!justShown && isRunning)
                            repaint(0, 0, screenX, 168);
                        else
                            repaint();
                        serviceRepaints();
                    }
                }
                // The catch also covers tunes that were never created.
                try {
                    musicWon.close();
                    musicJump.close();
                } catch (Exception ex1) {}
                musicWon = null;
                musicJump = null;

                if (!exitRequested) {
                    // racers that did not finish get the places after the finished ones
                    int opponent = Racer.finishCounter;
                    for (int i = 0; i < midlet.opponentCount; i++) {
                        if (racers[i].finishOrder == 0)
                            racers[i].finishOrder = ++opponent;
                    }

                    // Sorts the unfinished racers by track position: whenever one with a later
                    // place is further along, their places swap, and passes repeat until none
                    // swaps. Example: a racer at 120 with place 4 and one at 150 with place 5 end
                    // with 5 and 4.
                    boolean swapped = true;

                    while(swapped) {
                        swapped = false;
                        for(int p1=0;p1 < midlet.opponentCount;p1++)
                            for(int p2=0;p2 < midlet.opponentCount;p2++) {
                                if(
                                        ((racers[p1].finishOrder > Racer.finishCounter)&&(racers[p2].finishOrder > Racer.finishCounter))&&
                                                (
                                                        (racers[p1].finishOrder > racers[p2].finishOrder)&&(racers[p1].position > racers[p2].position)
                                                )
                                        ) {
                                    swapped = true;
                                    int tmp = racers[p1].finishOrder;
                                    racers[p1].finishOrder = racers[p2].finishOrder;
                                    racers[p2].finishOrder = tmp;
                                }
                            }

                    }

                    // Opponents at or behind the player's rank move down one place, leaving that
                    // place to the player.
                    for (int i = 0; i < midlet.opponentCount; i++) {
                        if (racers[i].finishOrder >= rank)
                            racers[i].finishOrder++;
                        // Points go to players[i][2] and to the player's own total through
                        // rankBonus; the race time is handed over through elapsedTime.
                        midlet.players[i][2] += rankBonus[racers[i].finishOrder];
                    }
                    midlet.playerScore += rankBonus[rank];
                    midlet.elapsedTime = raceTime;
                    // Images and course data are dropped before the next screen is shown; paint
                    // already returns early because loopRunning is false.
                    releaseResources();
                    midlet.showScreen(GameMidlet.SCREEN_STANDINGS);
                    return;
                }
                releaseResources();
                midlet.showScreen(GameMidlet.SCREEN_MENU);
            }
        };
        addCommand(pauseCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        thread.start();
    }

    /**
     * Moves each live piece sideways by its signed speed and upwards by the speed's magnitude, so
     * every piece flies up and out to one side; a life that reaches -1 frees the slot for
     * spawnDebris.
     */
    public void advanceDebris()
    {
        for (int index=debrisLife.length-1;index>=0;--index) {
            if(debrisLife[index] >= 0) {
                debrisX[index] += debrisSpeed[index];
                debrisY[index] -= (debrisSpeed[index] < 0) ? -debrisSpeed[index] : debrisSpeed[index];
                --debrisLife[index];
            }
        }
    }

    /**
     * Drops the course arrays and images once the loop has stopped, so the race's memory can be
     * reclaimed.
     */
    public void releaseResources() {
        curveDataX = null;
        curveDataY = null;
        tileInfo = null;
        courseData = null;
        progressBar = null;
        racerMarkers = null;
        weatherSprite = null;
        backgroundSprite = null;
        signsImage = null;
        carSprites = null;
        clockImage = null;
        opponentsImage = null;
        digitsImage = null;
        obstacleImages = null;
        topBar = null;
    }

    /**
     * Both commands pause the race; Exit also sets exitRequested, after which paint shows the exit
     * prompt, FIRE ends the loop and any other key cancels the request.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            exitRequested = true;
            isRunning = false;
        }else {
            isRunning = false;
        }
    }

    /**
     * Packs one tile. Example: slopeX -2, slopeY 1, decoration 5 at index 13 gives tileInfo 2<<4 |
     * 1<<6 | 5 = 101, sets bit 5 of curveDataX[1] and clears bit 5 of curveDataY[1]; getSlopeX(13)
     * then reads -2 and getSlopeY(13) reads 1. Magnitudes must be 0..3 and the decoration 0..15 to
     * stay in their bits.
     */
    private static void setTile(int index, int slopeX, int slopeY, byte type, int decoration) {
        courseData[index] = type;
        tileInfo[index] = 0;
        tileInfo[index] |= Math.abs(slopeX) << 4;
        tileInfo[index] |= Math.abs(slopeY) << 6;
        tileInfo[index] |= decoration;
        // Sign bits are cleared first so re-setting a tile never keeps a stale negative sign.
        curveDataX[index / 8] &= (~(1 << (index % 8)));
        if (slopeX < 0)
            curveDataX[index / 8] |= (1 << (index % 8));
        curveDataY[index / 8] &= (~(1 << (index % 8)));
        if (slopeY < 0)
            curveDataY[index / 8] |= (1 << (index % 8));
    }

    /**
     * Reads the course for one level index from /lev.bin into the static arrays, then adds curve
     * and scenery decorations by rule. Every read and I/O error is swallowed, so a short or
     * missing file leaves the arrays partly filled.
     */
    public void loadLevel(int level) {
        signs = null;
        int tunnelGap = 0;
        InputStream inputstream = null;
        try {
            inputstream = getClass().getResourceAsStream("/lev.bin");
            byte buffer[] = new byte[3];
            // The file starts with a table of 3-byte offsets, one per level; the entry for a level
            // sits at byte 3 * level.
            if(level>0)
                inputstream.skip(3*level);

            // numbers are stored as three base-100 digits
            inputstream.read(buffer, 0, 3);
            // The offset counts from the start of the file, and (level + 1) * 3 bytes have been
            // consumed. Example: level 2 reads bytes 6..8, so an offset of 500 needs a skip of 491
            // to reach the level.
            inputstream.skip((buffer[0]+100*buffer[1]+10000*buffer[2])-(level+1)*3);
            inputstream.read(buffer, 0, 3);

            tileCount = buffer[0]+100*buffer[1]+10000*buffer[2];

            inputstream.read(buffer, 0, 3);
            courseLength = buffer[0]+100*buffer[1]+10000*buffer[2];

            tileInfo = new byte[tileCount];
            courseData = new byte[tileCount];
            curveDataX = new byte[tileCount/8+1];
            curveDataY = new byte[tileCount/8+1];

            // One count byte, then for each sign a 3-byte start tile, a 3-byte end tile and a
            // glyph byte.
            inputstream.read(buffer, 0, 1);
            signs = new int[buffer[0]][3];
            for(int sign = 0; sign < signs.length; ++sign) {
                inputstream.read(buffer, 0, 3);
                signs[sign][0] = buffer[0]+100*buffer[1]+10000*buffer[2];
                inputstream.read(buffer, 0, 3);
                signs[sign][1] = buffer[0]+100*buffer[1]+10000*buffer[2];
                inputstream.read(buffer, 0, 1);
                signs[sign][2] = buffer[0];
            }
            int tile = 0;
            // Tile records follow until tileCount tiles are set; each record describes a run of
            // count tiles that share slopes and type.
            while (tile < tileCount) {
                inputstream.read(buffer, 0, 1);
                // Header byte: bits 0..2 hold slopeX + 3, bits 3..5 slopeY + 3, and bit 6 says a
                // count byte follows. Example: 0x5A has low bits 010 (slopeX -1), next bits 011
                // (slopeY 0) and bit 6 set.
                int slopeX = (buffer[0] & 7) - 3;
                int slopeY = ((buffer[0] >> 3) & 7) - 3;
                byte decoration = 15;
                byte count = 1;
                if ((buffer[0] & 64) != 0) {
                    inputstream.read(buffer, 0, 1);
                    count = buffer[0];
                }
                // Only single tiles carry a decoration byte; runs start at 15, meaning none, and
                // get decorations only from the rules below.
                if (count == 1) {
                    inputstream.read(buffer, 0, 1);
                    decoration = buffer[0];
                }
                // The type byte is read into buffer[0] last, after the slopes were taken from the
                // header, and applies to every tile in the run.
                inputstream.read(buffer, 0, 1);
                for (int repeat = 0; repeat < count; ++repeat) {
                    byte tileDecoration = decoration;
                    if ((buffer[0] & TYPE_MASK) != TYPE_TUNNEL) {
                        // On curves every sixth tile starts a pair: tile % 6 == 0 gets code 3 for
                        // negative slopeX and 2 for positive, tile % 6 == 1 gets 4 or 5; these
                        // override any decoration byte.
                        if (slopeX < 0 && tile % 6 == 0) {
                            tileDecoration = 3;
                        } else if (slopeX > 0 && tile % 6 == 0) {
                            tileDecoration = 2;
                        } else if (slopeX < 0 && tile % 6 == 1) {
                            tileDecoration = 4;
                        } else if (slopeX > 0 && tile % 6 == 1) {
                            tileDecoration = 5;
                        }
                        // Straight runs of more than one tile get a random decoration on each tile
                        // index divisible by 7: one of the level's two codes (0/1, 6/7 or 8/9) or
                        // code 4 or 5, each with chance 1/4.
                        if (slopeX == 0 && tile % 7 == 0 && count > 1)
                            switch (randomInt(4)) {
                                case 0:
                                    switch (currentLevel) {
                                        case 0:  tileDecoration = 0;
                                            break;
                                        case 1:  tileDecoration = 6;
                                            break;
                                        default:  tileDecoration = 8;
                                    }
                                    break;
                                case 1:
                                    switch (currentLevel) {
                                        case 0:  tileDecoration = 1;
                                            break;
                                        case 1:  tileDecoration = 7;
                                            break;
                                        default:  tileDecoration = 9;
                                    }
                                    break;
                                case 2:
                                    tileDecoration = 4;
                                    break;
                                default:
                                    tileDecoration = 5;
                                    break;
                            }
                    } else
                        tunnelGap = 20;
                    // no decorations inside and right after a tunnel entrance
                    if (tunnelGap > 0) {
                        --tunnelGap;
                        tileDecoration = 15;
                    }
                    // tunnelGap is set to 20 on each tunnel tile and counted down on every tile,
                    // so the 19 tiles after the last tunnel tile stay bare too.
                    setTile(tile++, slopeX, slopeY, buffer[0], tileDecoration);
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                inputstream.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Advances one frame of physics only while isRunning: it turns speed into whole tile steps,
     * handles collisions, jumps and the finish per step, then clamps to the road, applies slopes
     * and moves the opponents and debris.
     */
    public void updateGame()
    {
        boolean stepped = false;
        // keyHoldFrames keeps counting while paused, as long as the car has speed.
        if (carSpeed > 0)
            keyHoldFrames++;
        if (isRunning) {
            if (raceTime < 9999)
                raceTime++;
            // Worked step: at speed 300, 30000 is added; with nothing carried over the loop runs
            // once and leaves 14306, and the next frame's 44306 gives two steps.
            distance += carSpeed * 100;
            while (distance > tileLength && carSpeed > 0) {
                stepped = true;
                steerCar();
                distance -= tileLength;
                // An opponent 0..2 tiles ahead in the car's lane blocks the step: the tile is not
                // advanced (isHit also slows the car), but steering, drag and jump logic still
                // run.
                if (!isHit())
                    trackPosition++;
                backgroundX += getSlopeX(trackPosition);
                if (!jumping) {
                    // Obstacles span 46 px from x -90 or, for side 1, from 0, in pixels from the
                    // road centre, against the car's 40 px from trackCursor / 10 - 20; a hit cuts
                    // speed by a fifteenth (300 becomes 280) and throws debris.
                    if ((courseData[trackPosition] & TYPE_MASK) == TYPE_OBSTACLE) {
                        int obstacleX = -90;
                        if ((courseData[trackPosition] & SIDE_MASK) == 1)
                            obstacleX = 0;
                        if (Racer.overlaps(trackCursor / 10 - carWidth / 2, carWidth, obstacleX, obstacleWidths[0])) {
                            hitFlag = true;
                            spawnDebris(screenX / 2 + trackCursor / 10, viewHeight - obstacleHeights[0], carSpeed);
                            carSpeed = Math.max(0, carSpeed - carSpeed / 15);
                        }
                    }
                    // A stop tile zeroes the speed, which also ends the step loop; neither
                    // obstacles nor stop tiles act while jumping.
                    if ((courseData[trackPosition] & TYPE_MASK) == TYPE_STOP)
                        carSpeed = 0;
                }
                // Passing courseLength finishes the race; speed 0 ends the step loop at its next
                // check.
                if (trackPosition > courseLength) {
                    isRunning = false;
                    finished = true;
                    finishFlag = true;
                    carSpeed = 0;
                }
                trackCursor += Racer.computeDrag(carSpeed, trackPosition);
                // rise is the change in vertical slope across the current tile, and a jump starts
                // when it exceeds 1. Example: slope -2 behind and 0 ahead gives 2.
                int rise = getSlopeY(trackPosition + 1) - getSlopeY(trackPosition - 1);
                int ramp = 0;
                // A ramp counts only when the car reaches its half: for side 0 the car's left
                // edge, trackCursor / 10 - 20, must be left of the centre, for side 1 its right
                // edge must be right of it; it adds 5 to rise and 1 to the jump factor.
                if ((courseData[trackPosition] & TYPE_MASK) == TYPE_RAMP
                        && ((courseData[trackPosition] & SIDE_MASK) == 0 && trackCursor - 10 * carWidth / 2 < 0
                        || (courseData[trackPosition] & SIDE_MASK) == 1 && trackCursor + 10 * carWidth / 2 > 0)) {
                    ramp = 1;
                    rise += 5;
                }
                if (rise > 1 && !jumping) {
                    // The speed factor carSpeed * 2 / 400 is 0 below 200, 1 from 200 to 399 and 2
                    // at 400, so without a ramp a slow car never jumps. Example: a ramp on flat
                    // road at speed 300 gives (1 + 1) * 5 = 10.
                    jumpDuration = (carSpeed * 2 / MAX_SPEED + ramp) * rise;
                    if (jumpDuration > 0) {
                        jumping = true;
                        jumpFlag = true;
                        jumpFrame = -1;
                        jumpHeight = 0;
                    }
                }
                // the car rises until the jump time is over, then falls back
                if (jumping) {
                    // With jumpDuration 10 the height grows on steps 0..10 to a peak of 11, then
                    // drops by one per step, 22 steps in all.
                    if (++jumpFrame > jumpDuration) {
                        jumpHeight--;
                        if (jumpHeight <= 0) {
                            jumping = false;
                            jumpHeight = 0;
                        }
                        continue;
                    }
                    jumpHeight++;
                }
            }
            // Leaving the road replaces both speed and lateral position with the values
            // clampToBounds computed.
            if (Racer.clampToBounds(carSpeed, trackCursor, 41)) {
                carSpeed = Racer.clampedSpeed;
                // Being pushed back on a tunnel tile starts a splash on the side given by the
                // clamped offset's sign, unless one is already playing.
                if (trackCursor != Racer.clampedOffset && (courseData[trackPosition] & TYPE_MASK) == TYPE_TUNNEL && splashFrame < 0) {
                    splashFrame = 0;
                    if (Racer.clampedOffset < 0) {
                        splashLeft = true;
                    } else {
                        splashLeft = false;
                    }
                }
                trackCursor = Racer.clampedOffset;
            }
            // Frames without a tile step still steer and accelerate once, which is what lets the
            // car pull away from speed 0.
            if (!stepped)
                steerCar();
            // Vertical slope nudges speed by 1 per frame: down when negative, up to MAX_SPEED when
            // positive.
            if (getSlopeY(trackPosition) < 0) {
                if (carSpeed > 0)
                    carSpeed--;
            } else if (getSlopeY(trackPosition) > 0) {
                carSpeed = Math.min(MAX_SPEED, ++carSpeed);
            }
            int length = racers.length;
            while (--length >= 0)
                racers[length].update();
            advanceDebris();
        }
    }

    /**
     * Hiding the canvas pauses the race and cancels a running countdown; FIRE is needed to resume.
     */
    protected void hideNotify() {
        isRunning = false;
        countingDown = false;
    }

    /**
     * LEFT and RIGHT set steeringLeft and steeringRight; all keys reset keyHoldFrames so steering
     * and braking build up again from zero.
     */
    protected void keyPressed(int keyCode) {
        if (!loopRunning)
            return;
        keyHoldFrames = 0;
        switch (getGameAction(keyCode)) {
            case LEFT:
                steeringLeft = true;
                break;
            case RIGHT:
                steeringRight = true;
                break;
            case DOWN:
                braking = true;
                break;
            // FIRE confirms a pending exit, ends the loop once the race is finished, or else
            // resumes: at once when the countdown has run out, through the countdown the first
            // time.
            case FIRE:
                if (exitRequested) {
                    loopRunning = false;
                    return;
                }
                if (!finished) {
                    if (pauseCountdown <= 1) {
                        isRunning = true;
                        break;
                    }
                    countingDown = true;
                    break;
                }
                loopRunning = false;
                break;
            default:
                break;
        }
        // Any other key clears a pending exit and, before the finish, stops a countdown; the race
        // stays paused until FIRE.
        if (exitRequested) {
            exitRequested = false;
            if (!finished) {
                countingDown = false;
            }
        }
    }

    /**
     * Releasing any key clears all three controls, even if another key is still held.
     */
    protected void keyReleased(int keyCode) {
        braking = false; steeringLeft = false; steeringRight = false;
    }

    /**
     * Runs once per tile step, or once per frame without a step: moves sideways unless jumping,
     * then either speeds up with no key held or brakes.
     */
    public void steerCar() {
        if (!jumping) {
            if (steeringLeft) {
                // The step grows with hold time and with lower speed but never passes carSpeed.
                // Example: speed 300 with keyHoldFrames 0 gives min(0 + 33, 300) = 33 tenths;
                // after 3 frames min(40 + 33, 300) = 73. At speed 0 the step is 0.
                int step = Math.min(5 * Math.min(8, 3 * keyHoldFrames)
                        + (MAX_SPEED - carSpeed) / 3, carSpeed );
                trackCursor -= step;
                // A move into an opponent is undone; isHit has already slowed the car and asked
                // for vibration.
                if (isHit())
                    trackCursor += step;
            }
            if (steeringRight) {
                int step = Math.min(5 * Math.min(8, 3 * keyHoldFrames)
                        + (MAX_SPEED - carSpeed) / 3, carSpeed );
                trackCursor += step;
                if (isHit())
                    trackCursor -= step;
            }
        }
        // Coasting with no key held accelerates through Racer.computeAcceleration, capped at
        // MAX_SPEED.
        if (!braking && !steeringLeft && !steeringRight) {
            carSpeed += Racer.computeAcceleration(carSpeed, 30);
            if (carSpeed > MAX_SPEED)
                carSpeed = MAX_SPEED;
        }
        // Braking takes off 1 at first and 2 more per held frame, up to 21. Example: keyHoldFrames
        // 4 takes off 9.
        if (braking) {
            carSpeed -= Math.min(20, 2 * keyHoldFrames) + 1;
            if (carSpeed < 0)
                carSpeed = 0;
        }

    }

    /**
     * Draws the HUD, then the road from the farthest row to the nearest with tunnels, opponents,
     * decorations and features, then the car, splash, weather, debris, sign and prompts. It also
     * updates rank, splashFrame, particles, signIndex and pauseCountdown, so it changes game state
     * as well as drawing.
     */
    public void paint(Graphics graphics) {
        if (!loopRunning)
            return;
        if (justShown)
            graphics.drawImage(topBar, 0, 168, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(progressBar, 1, 2, Graphics.TOP | Graphics.LEFT);
        rank = 1;
        int length = racers.length;
        while (--length >= 0) {
            if (racers[length].position > trackPosition)
                rank++;
            // Marker x = 90 * position / courseLength, 0 at the start and 90 at the finish on the
            // 93-pixel bar; the player's marker is drawn last, on top.
            graphics.drawImage(racerMarkers[racers[length].colorIndex], 1 + 90 * racers[length].position / courseLength - 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(racerMarkers[Racer.colors.length - 1], 1 + 90 * trackPosition / courseLength - 1, 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(clockImage, screenX, 0, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(255, 0, 0);
        // Speed dial: a 10-degree wedge whose start angle runs from 225 degrees at speed 0 to -45
        // at 400, a 270-degree sweep. Example: speed 200 gives -45 + 135 = 90.
        graphics.fillArc(screenX - 40 + 4, 4, 32, 32, -45 + (MAX_SPEED - carSpeed) * 270 / MAX_SPEED, 10);
        // Without opponents the four-digit race time is shown at x 29, 46, 63 and 80, least
        // significant digit on the right; with opponents it shows rank, glyph 10 and the racer
        // count.
        if (midlet.opponentCount <= 0) {
            int shownTime = raceTime;
            if (shownTime < 0)
                shownTime = 0;
            for (int digit = 3; digit >= 0; digit--) {
                drawDigit(graphics, 37 + digit * 17 - 8, 19, shownTime % 10);
                shownTime /= 10;
            }
        } else {
            drawDigit(graphics, 37, 19, rank);
            drawDigit(graphics, 52, 19, 10);
            drawDigit(graphics, 67, 19, racers.length + 1);
        }
        // From here on coordinates are in the view, 40 pixels below the screen top.
        graphics.translate(0, 40);

        // accumulated curve offsets of every visible row
        int[] offsetX = new int[rowCount];
        int[] offsetY = new int[rowCount];
        int[] rowY = new int[rowCount];
        int[] rowX = new int[rowCount];
        int clearRow = rowCount;
        while (--clearRow >= 0) {
            offsetX[clearRow] = 0;
            offsetY[clearRow] = 0;
        }
        boolean tunnelAhead = false;
        boolean insideTunnel = false;
        // offsetX[r] sums the slopes of tiles trackPosition + 1 to trackPosition + r, so curves
        // bend the road more with depth. Example: slopes 1, 1, 2 give offsets 0, 1, 2, 4 for rows
        // 0..3.
        for (int ahead = 1; ahead < rowCount; ahead++) {
            int slopeX = getSlopeX(ahead + trackPosition);
            int slopeY = getSlopeY(ahead + trackPosition);
            for (int further = ahead; further < rowCount; further++) {
                offsetX[further] += slopeX;
                offsetY[further] += slopeY;
            }
        }
        int horizon = viewHeight;
        int tunnelStart = -1;
        int tunnelEnd = 0;
        for (int depth = 0; depth < rowCount; depth++) {
            // Row y is the table value plus half the vertical offset; horizon ends as the
            // smallest, highest row y.
            rowY[depth] = horizonY + (rowOffsets[depth] + offsetY[depth]) / 2;
            // The road shifts opposite to trackCursor by the row's scale: at row 0, 90 *
            // trackCursor / 900 = trackCursor / 10, which the car's own offset later cancels, so
            // the car stays centred.
            rowX[depth] = offsetX[depth] - roadHalfWidths[depth] * trackCursor / 900 + (screenX >> 1);
            if (horizon > rowY[depth])
                horizon = rowY[depth];
            // tunnelStart is the first visible tunnel row and tunnelEnd the first non-tunnel row
            // after it, 0 when the tunnel runs past the last row.
            if ((courseData[depth + trackPosition] & TYPE_MASK) == TYPE_TUNNEL) {
                if (!tunnelAhead) {
                    tunnelStart = depth;
                    tunnelAhead = true;
                }
            } else if (tunnelAhead && tunnelEnd == 0) {
                tunnelEnd = depth;
            }
        }
        // The car counts as inside when the tunnel starts at row 0 and the tile behind is also a
        // tunnel tile; otherwise a tunnel at row 0 is still drawn from outside.
        if (tunnelStart == 0 && tunnelAhead && (courseData[tunnelStart + trackPosition - 1] & TYPE_MASK) == TYPE_TUNNEL)
            insideTunnel = true;
        int tunnelTop = 0;
        if (tunnelAhead)
            tunnelTop = Math.max(rowY[tunnelStart] - 25 * rowHeights[tunnelStart] / 10, 0);
        // Three backgrounds: open road draws the scrolling scenery over the whole view, an
        // approaching tunnel draws it only above the mouth and then a black opening, and inside a
        // tunnel the view is black.
        if (!tunnelAhead) {
            graphics.setClip(0, 0, screenX, viewHeight);
            drawBackground(graphics);
        } else if (!insideTunnel) {
            graphics.setClip(0, 0, screenX, tunnelTop);
            drawBackground(graphics);
            graphics.setClip(0, 0, screenX, viewHeight);
            graphics.setColor(0);
            graphics.fillRect(rowX[tunnelStart] - roadHalfWidths[tunnelStart],
                    rowY[tunnelStart] - 2 * rowHeights[tunnelStart], 2 * roadHalfWidths[tunnelStart],
                    2 * rowHeights[tunnelStart]);
        } else {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, screenX, viewHeight);
            graphics.fillRect(0, 0, screenX, viewHeight);
        }
        graphics.setClip(0, 0, screenX, viewHeight);
        if (tunnelAhead) {
            if (tunnelEnd > 0) {
                // the view through the tunnel exit
                graphics.setClip(rowX[tunnelEnd] - roadHalfWidths[tunnelEnd],
                        rowY[tunnelEnd] - 2 * rowHeights[tunnelEnd], 2 * roadHalfWidths[tunnelEnd],
                        2 * rowHeights[tunnelEnd]);
                drawBackground(graphics);
                // Ground colour is also filled inside the exit opening, limited by the clip to the
                // exit rectangle.
                int fillTop = horizon < HORIZON_LIMIT ? horizon : HORIZON_LIMIT;
                graphics.setColor(bgColors[currentLevel]);
                graphics.fillRect(0, fillTop, screenX, 2 * rowHeights[tunnelEnd]);
            } else {
                // With no exit in view and the car on a tunnel tile, the far end is a black
                // rectangle at the second-to-last row.
                int lastRow = rowCount - 2;
                if ((courseData[trackPosition] & TYPE_MASK) == TYPE_TUNNEL) {
                    graphics.setColor(0);
                    graphics.fillRect(rowX[lastRow] - roadHalfWidths[lastRow],
                            rowY[lastRow] - 2 * rowHeights[lastRow], 2 * roadHalfWidths[lastRow],
                            2 * rowHeights[lastRow]);
                }
            }
        }
        if (!insideTunnel) {
            graphics.setClip(0, 0, screenX, viewHeight);
            graphics.setColor(bgColors[currentLevel]);
            int fillTop;
            // With a tunnel ahead the ground starts no higher than the tunnel's first row, so the
            // area around the mouth keeps the wall and opening.
            if (!tunnelAhead) {
                fillTop = horizon < HORIZON_LIMIT ? horizon : HORIZON_LIMIT;
            } else {
                fillTop = rowY[tunnelStart] > horizon ? rowY[tunnelStart] : horizon;
            }
            graphics.fillRect(0, fillTop, screenX, viewHeight - fillTop);
        }

        // rows are drawn from the farthest to the nearest
        int row = rowCount;
        // Row 0 only serves as the lower edge of row 1, so segments run from rowCount - 1 down to
        // 1, each between row row above and row - 1 below.
        while (--row > 0) {
            int tile = row + trackPosition;
            graphics.setClip(0, 0, screenX, viewHeight);
            int nearX = rowX[row];
            int farX = rowX[row - 1];
            polyY[0] = rowY[row];
            polyY[1] = polyY[0];
            polyY[2] = rowY[row - 1];
            polyY[3] = polyY[2];
            int nearHalf = roadHalfWidths[row];
            int farHalf = roadHalfWidths[row - 1];
            // A segment whose lower edge is not below its upper one lies behind a crest and is not
            // filled, but its sprites and features are still drawn.
            if (polyY[2] > polyY[0]) {
                if ((courseData[tile] & TYPE_MASK) != TYPE_TUNNEL) {
                    int color = 0xFFFF0000;
                    // Kerbs alternate red and white in blocks of four tiles: tile % 8 of 0..3 is
                    // red, 4..7 white.
                    if (tile % 8 > 3)
                        color = 0xFFFFFFFF;
                    polyX[0] = nearX - kerbHalfWidths[row];
                    polyX[1] = nearX + kerbHalfWidths[row];
                    polyX[2] = farX + kerbHalfWidths[row - 1];
                    polyX[3] = farX - kerbHalfWidths[row - 1];
                    fillPolygon(graphics, color, polyX, polyY);
                }
                polyX[0] = nearX - nearHalf;
                polyX[1] = nearX + nearHalf;
                polyX[2] = farX + farHalf;
                polyX[3] = farX - farHalf;
                int color = roadColors[row];
                if ((courseData[tile] & TYPE_MASK) == TYPE_TUNNEL)
                    color = tunnelColors[row];
                // Both flag bits set turn the whole surface white; after sign extension this test
                // equals -64.
                if ((courseData[tile] & ~0x3f) == FLAG_WHITE)
                    color = 0xFFFFFFFF;
                fillPolygon(graphics, color, polyX, polyY);
                // A stripe 1/16 of the road width (half width 90 gives 5 px each side) is drawn on
                // every fourth tile or a stripe-flag tile unless bit 7 is set, and skipped when it
                // rounds to zero width at the lower edge.
                if ((courseData[tile] & FLAG_NO_STRIPE) == 0
                        && ((trackPosition + row) % STRIPE_PERIOD == 0 || (courseData[tile] & ~0x3f) == FLAG_STRIPE)) {
                    polyX[0] = nearX - (nearHalf >> 4);
                    polyX[1] = nearX + (nearHalf >> 4);
                    polyX[3] = farX - (farHalf >> 4);
                    polyX[2] = farX + (farHalf >> 4);
                    if (polyX[2] != polyX[3])
                        fillPolygon(graphics, 0xFFFFFFFF, polyX, polyY);
                }
            }
            graphics.setClip(0, 0, screenX, viewHeight);
            int racerIndex = racers.length;
            while (--racerIndex >= 0) {
                if (tile == racers[racerIndex].position) {
                    // Opponent x: lateralOffset is scaled by the row's half width over 10 *
                    // roadHalfWidths[0], so at row 0 it equals lateralOffset / 10 like the
                    // player's, then interpolated from row - 1 towards row by distanceAccum /
                    // tileLength.
                    int farPos = farX
                            + racers[racerIndex].lateralOffset * roadHalfWidths[row - 1] / (10 * roadHalfWidths[0]);
                    int racerX = farPos + (nearX
                            + racers[racerIndex].lateralOffset * nearHalf / (10 * roadHalfWidths[0]) - farPos)
                            * racers[racerIndex].distanceAccum / tileLength;
                    // Jump height scales by the row height ratio, and the climb between the two
                    // rows follows distanceAccum the same way, so a racer halfway through a rising
                    // tile sits halfway up.
                    int lift = racers[racerIndex].jumpHeight * rowHeights[row - 1] / rowHeights[0];
                    int racerY = rowY[row - 1] - lift;
                    int climb = (rowY[row - 1] - rowY[row]) * racers[racerIndex].distanceAccum / tileLength;
                    if (climb > 0)
                        racerY -= climb;
                    int spriteLeft = racerX - Racer.spriteWidths[Racer.depthSize[row - 1]] / 2;
                    int spriteTop = racerY - Racer.spriteHeights[Racer.depthSize[row - 1]];
                    if (clipSprite(spriteLeft, spriteTop, Racer.spriteWidths[Racer.depthSize[row - 1]],
                            Racer.spriteHeights[Racer.depthSize[row - 1]], graphics)) {
                        graphics.drawImage(opponentsImage,
                                spriteLeft - Racer.spriteSrcX[racers[racerIndex].colorIndex][Racer.depthSize[row - 1]],
                                spriteTop - Racer.spriteSrcY[racers[racerIndex].colorIndex][Racer.depthSize[row - 1]], Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Decorations are skipped for code 15 and on any tile directly after a tunnel tile.
            if ((tileInfo[tile] & 0xf) != 15 && (courseData[tile - 1] & TYPE_MASK) != TYPE_TUNNEL) {
                int decoration = tileInfo[tile] & 0xf;
                int decorationX;
                if (decorationOnLeft[decoration]) {
                    decorationX = nearX - decorationOffsets[row];
                } else {
                    decorationX = nearX + decorationOffsets[row];
                }
                byte kind = decorationKinds[decoration];
                int size = depthSizes[row];
                byte sprite = kind;
                // Kind 0 is swapped for sprite 4 on level 1 and sprite 5 on level 2.
                if (kind == 0) {
                    switch (currentLevel) {
                        case 1:
                            sprite = 4;
                            break;
                        case 2:
                            sprite = 5;
                            break;
                        default:
                            break;
                    }
                }
                int left = decorationX - decorationWidths[sprite][size] / 2;
                // The base sits on polyY[0], which still holds rowY[row] here; the ramp case below
                // overwrites polyY only afterwards.
                if (clipSprite(left, polyY[0] - decorationHeights[sprite][size], decorationWidths[sprite][size],
                        decorationHeights[sprite][size], graphics)) {
                    graphics.drawImage(obstacleImages[decorationImage[sprite][size]], left - decorationSrcX[sprite][size],
                            polyY[0] - decorationHeights[sprite][size] - decorationSrcY[sprite][size], Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, screenX, viewHeight);
            // After a tunnel tile, black fills run from tunnelTop down to this row on each side
            // where this row's road edge lies outside the lower row's edge.
            if ((courseData[tile - 1] & TYPE_MASK) == TYPE_TUNNEL) {
                if (nearX + nearHalf > farX + farHalf) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(nearX + nearHalf, tunnelTop, screenX, rowY[row] - tunnelTop);
                }
                if (nearX - nearHalf < farX - farHalf) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, tunnelTop, nearX - nearHalf, rowY[row] - tunnelTop);
                }
                // tunnel lamps
                if ((courseData[tile] & TYPE_MASK) == TYPE_TUNNEL && tile % 5 == 0) {
                    graphics.setColor(0xFFFFFF);
                    // Lamps every fifth tunnel tile, nearHalf / 15 + 2 in size (8 px at half width
                    // 90): side 0 gives two squares at the road edges, 1 one rounded square in the
                    // middle, any other value a bar half the road wide, yellow on even tiles.
                    int lampSize = nearHalf / 15 + 2;
                    switch (courseData[tile] & SIDE_MASK) {
                        case 0:
                            graphics.fillRect(nearX - nearHalf, rowY[row] - 2 * rowHeights[row], lampSize, lampSize);
                            graphics.fillRect(nearX + nearHalf - lampSize, rowY[row] - 2 * rowHeights[row],
                                    lampSize, lampSize);
                            break;
                        case 1:
                            graphics.fillRoundRect(nearX - lampSize / 2, rowY[row] - 2 * rowHeights[row],
                                    lampSize, lampSize, 2, 2);
                            break;
                        default:
                            if (tile % 2 == 0)
                                graphics.setColor(255, 255, 100);
                            graphics.fillRect(nearX - nearHalf / 2, rowY[row] - 2 * rowHeights[row], nearHalf,
                                    lampSize / 2);
                            break;
                    }
                }
            }
            // wall around the tunnel entrance
            if (tunnelAhead && !insideTunnel && row == tunnelStart + 1) {
                graphics.setColor(0xFF777777);
                graphics.setClip(0, 0, screenX, viewHeight);
                graphics.fillRect(0, tunnelTop, rowX[tunnelStart] - roadHalfWidths[tunnelStart], rowY[tunnelStart] - tunnelTop);
                graphics.fillRect(rowX[tunnelStart] + roadHalfWidths[tunnelStart], tunnelTop,
                        screenX - (rowX[tunnelStart] + roadHalfWidths[tunnelStart]), rowY[tunnelStart] - tunnelTop);
                graphics.fillRect(rowX[tunnelStart] - roadHalfWidths[tunnelStart], tunnelTop, 2 * roadHalfWidths[tunnelStart],
                        rowY[tunnelStart] - 2 * rowHeights[tunnelStart] - tunnelTop);
            }
            graphics.setClip(0, 0, screenX, viewHeight);
            switch (courseData[tile] & TYPE_MASK) {
                // Gate: two posts two row heights tall at plus and minus postOffsets, with a
                // crossbar across their tops.
                case TYPE_GATE:
                    graphics.setColor(255, 255, 0);
                    graphics.fillRect(nearX - postOffsets[row], rowY[row] - 2 * rowHeights[row],
                            nearHalf / 10, 2 * rowHeights[row]);
                    graphics.fillRect(nearX + postOffsets[row], rowY[row] - 2 * rowHeights[row],
                            nearHalf / 10, 2 * rowHeights[row]);
                    graphics.fillRect(nearX - postOffsets[row], rowY[row] - 2 * rowHeights[row],
                            2 * postOffsets[row], rowHeights[row] / 5);
                    break;
                // Fence posts half a row high at plus and minus postOffsets; rails at half and
                // quarter height join them to the previous tile's posts when that tile is also
                // fence.
                case TYPE_FENCE:
                    graphics.setColor(28, 28, 28);
                    graphics.fillRect(nearX - postOffsets[row], rowY[row] - rowHeights[row] / 2,
                            nearHalf / 20, rowHeights[row] / 2);
                    graphics.fillRect(nearX + postOffsets[row], rowY[row] - rowHeights[row] / 2,
                            nearHalf / 20, rowHeights[row] / 2);
                    if ((courseData[tile - 1] & TYPE_MASK) == TYPE_FENCE) {
                        graphics.drawLine(nearX - postOffsets[row], rowY[row] - rowHeights[row] / 2,
                                farX - postOffsets[row - 1], rowY[row - 1] - rowHeights[row - 1] / 2);
                        graphics.drawLine(nearX + postOffsets[row], rowY[row] - rowHeights[row] / 2,
                                farX + postOffsets[row - 1], rowY[row - 1] - rowHeights[row - 1] / 2);
                        graphics.drawLine(nearX - postOffsets[row], rowY[row] - rowHeights[row] / 4,
                                farX - postOffsets[row - 1], rowY[row - 1] - rowHeights[row - 1] / 4);
                        graphics.drawLine(nearX + postOffsets[row], rowY[row] - rowHeights[row] / 4,
                                farX + postOffsets[row - 1], rowY[row - 1] - rowHeights[row - 1] / 4);
                    }
                    break;
                // The ramp covers the half of the road given by the side bits, as a black base and
                // a blue face whose upper edge is raised by a third of a row height.
                case TYPE_RAMP:
                    if ((courseData[tile] & SIDE_MASK) == 0) {
                        polyX[0] = nearX - nearHalf;
                        polyX[3] = farX - farHalf;
                    } else {
                        polyX[0] = nearX;
                        polyX[3] = farX;
                    }
                    polyX[2] = polyX[3] + farHalf;
                    polyX[1] = polyX[0] + nearHalf;
                    polyY[0] = rowY[row];
                    polyY[1] = polyY[0];
                    polyY[2] = rowY[row - 1];
                    polyY[3] = polyY[2];
                    fillPolygon(graphics, 0xFF000000, polyX, polyY);
                    polyY[0] = rowY[row] - rowHeights[row] / 3;
                    polyY[1] = polyY[0];
                    polyY[2] = rowY[row - 1];
                    polyY[3] = polyY[2];
                    fillPolygon(graphics, 0xFF1700C0, polyX, polyY);
                    break;
                case TYPE_STOP: {
                    // zigzag line across the road
                    int nearY = rowY[row] - rowHeights[row] / 16;
                    int farY = rowY[row - 1];
                    graphics.setColor(255, 255, 255);
                    // Zigzag of 20 V shapes, each 2 * farHalf / 20 wide, spanning 2 * farHalf from
                    // nearX - farHalf between the lower row's y and just above this row's y.
                    for (int step = 0; step < 40; step += 2) {
                        graphics.drawLine(nearX - farHalf + step * farHalf / 20, farY,
                                nearX - farHalf + (step + 1) * farHalf / 20, nearY);
                        graphics.drawLine(nearX - farHalf + (step + 1) * farHalf / 20, nearY,
                                nearX - farHalf + (step + 2) * farHalf / 20, farY);
                    }
                    break;
                }
                // The obstacle starts at the left road edge for side 0 or at the centre otherwise,
                // stands on the lower row and takes that row's size.
                case TYPE_OBSTACLE: {
                    int obstacleLeft = nearX;
                    if ((courseData[tile] & SIDE_MASK) == 0)
                        obstacleLeft = nearX - nearHalf;
                    int obstacleTop = rowY[row - 1] - obstacleHeights[depthSizes[row - 1]];
                    if (clipSprite(obstacleLeft, obstacleTop, obstacleWidths[depthSizes[row - 1]],
                            obstacleHeights[depthSizes[row - 1]], graphics)) {
                        graphics.drawImage(obstacleImages[1], obstacleLeft - obstacleSrcX[depthSizes[row - 1]],
                                obstacleTop - obstacleSrcY[depthSizes[row - 1]], Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Car frame from steering and hold time: 1, 2 or 3 for left after under 2, under 4 or more
        // held frames, plus 3 for right.
        int frame = 0;
        if (steeringLeft || steeringRight) {
            if (keyHoldFrames < 2) {
                frame = 1;
            } else if (keyHoldFrames < 4) {
                frame = 2;
            } else {
                frame = 3;
            }
            if (steeringRight)
                frame += 3;
        }
        // This works out to screenX / 2 minus half the frame width, because rowX[0] already moved
        // by -trackCursor / 10.
        int carX = rowX[0] + trackCursor / 10 - carWidths[frame] / 2;
        // Jumping lifts the sprite by jumpHeight pixels; the clip cuts the frame out of the car
        // sheet.
        graphics.setClip(carX, viewHeight - jumpHeight - carHeight, carWidths[frame], carHeight);
        graphics.drawImage(carSprites, carX - carSrcX[frame], viewHeight - jumpHeight - carHeight - carSrcY[frame], Graphics.TOP | Graphics.LEFT);
        if (splashFrame >= 0) {
            int splashY = viewHeight - SPLASH_SIZE;
            // The splash is raised to near the car's top while the car steers towards the splash's
            // side.
            if (steeringLeft && splashLeft || steeringRight && !splashLeft)
                splashY = viewHeight - carHeight + 3;
            if (splashLeft) {
                graphics.setClip(carX - SPLASH_SIZE + 1, splashY, SPLASH_SIZE, SPLASH_SIZE);
                graphics.drawImage(carSprites, carX + 1 - SPLASH_SIZE - SPLASH_SIZE * splashFrames[splashFrame], splashY - SPLASH_LEFT_ROW, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(carX + carWidths[frame] - 1, splashY, SPLASH_SIZE, SPLASH_SIZE);
                graphics.drawImage(carSprites, carX - 1 + carWidths[frame] - SPLASH_SIZE * splashFrames[splashFrame], splashY - SPLASH_RIGHT_ROW, Graphics.TOP | Graphics.LEFT);
            }
            splashFrame++;
            if (splashFrame >= splashFrames.length)
                splashFrame = -1;
        }
        graphics.setClip(0, 0, screenX, viewHeight);
        // Particles move left and down by weatherSpeed inside the drawImage call; inside a tunnel
        // they are neither drawn nor moved.
        if (!insideTunnel && hasWeather) {
            int particle = particles.length;
            while (--particle >= 0) {
                graphics.drawImage(weatherSprite, particles[particle][0] -= weatherSpeed,
                        particles[particle][1] += weatherSpeed, Graphics.TOP | Graphics.LEFT);
                if (particles[particle][1] <= viewHeight && particles[particle][0] >= -5)
                    continue;
                // A particle that falls below the view or drifts left of -5 restarts just above
                // the top at a random x below screenX + viewHeight, so those starting right of the
                // screen drift in.
                particles[particle][1] = -1;
                particles[particle][0] = randomInt(screenX + viewHeight);
            }
        }
        int debris = debrisLife.length;
        while (--debris >= 0) {
            if (debrisLife[debris] >= 0 && clipSprite(debrisX[debris], debrisY[debris], debrisWidths[debrisKind[debris]],
                    debrisHeights[debrisKind[debris]], graphics)) {
                graphics.drawImage(obstacleImages[1], debrisX[debris] - debrisSrcX[debrisKind[debris]],
                        debrisY[debris] - debrisSrcY[debrisKind[debris]], Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, screenX, viewHeight);
        // road sign shown while the track position is inside its range
        if (signs[signIndex][1] <= trackPosition) {
            // Once the car passes a sign's end tile, signIndex moves on, stopping at the last
            // sign; a sign shows while start <= trackPosition < end.
            if (signIndex < signs.length - 1)
                signIndex++;
        } else if (signs[signIndex][0] <= trackPosition) {
            int sign = signs[signIndex][2];
            graphics.setClip(signX, 34, 26, 24);
            graphics.drawImage(signsImage, signX, 34, Graphics.TOP | Graphics.LEFT);
            // The glyph is clipped from the same sheet and centred on the board at signX + 13 plus
            // its own x offset.
            graphics.setClip(glyphOffsetX[sign] + signX + 13 - glyphWidths[sign] / 2, 43, glyphWidths[sign], 13);
            graphics.drawImage(signsImage, glyphOffsetX[sign] + signX + 13 - glyphWidths[sign] / 2 - glyphSrcX[sign],
                    43 - glyphSrcY[sign], Graphics.TOP | Graphics.LEFT);
        }
        if (exitRequested) {
            graphics.setFont(font);
            drawBlinkText(graphics, "Press FIRE to exit");
        } else if (!isRunning || countingDown) {
            if (countingDown) {
                // The digit is pauseCountdown / 10 + 1, one tick per paint: 29..20 show 3, 19..10
                // show 2 and 9..0 show 1.
                drawDigit(graphics, screenX / 2 - 8, viewHeight / 2 - 8, pauseCountdown-- / 10 + 1);
            } else {
                graphics.setFont(font);
                drawBlinkText(graphics, "Press FIRE");
            }
        }
        // Clearing justShown lets the loop return to partial repaints.
        justShown = false;
    }

    // draws a trapezoid between two rows with at most two rectangles
    private static final void fillPolygon(final Graphics g, final int color, final int[] coords, final int[] y) {
        // coords[0] and [1] are the top edge's left and right x, coords[2] and [3] the bottom's
        // right and left, y[0] the top and y[2] the bottom. Example: top 50..70, bottom 30..90 and
        // h 10 give a top rectangle at x 45, width 30, and a bottom one at x 35, width 50, each 5
        // high.
        final int h = y[2] - y[0];
        final int topLeft = coords[0];
        final int topWidth = coords[1] - topLeft;
        final int bottomLeft = coords[3];
        final int bottomWidth = coords[2] - bottomLeft;

        final int y1 = y[0];
        final int averageWidth = (topWidth + bottomWidth) >> 1;
        // A one-pixel strip is a line at the averaged left end and width; taller strips need a
        // positive top width and, under 4 pixels, are one averaged rectangle.
        if (h == 1) {
            g.setColor(color);
            g.drawLine((topLeft + bottomLeft) >> 1, y1, ((topLeft + bottomLeft) >> 1) + averageWidth, y1);
        } else {
            if (topWidth > 0) {
                g.setColor(color);
                if (h < 4) {
                    g.fillRect((topLeft + bottomLeft) >> 1, y1, averageWidth, h);
                } else {
                    g.fillRect((topLeft + ((topLeft + bottomLeft) >> 1)) >> 1, y1, (topWidth + averageWidth) >> 1, h >> 1);
                    g.fillRect((bottomLeft + ((topLeft + bottomLeft) >> 1)) >> 1, y1 + (h >> 1), (bottomWidth + averageWidth) >> 1, h - (h >> 1));
                }
            }
        }
    }

    /**
     * Glyphs sit 16 px apart in one strip; shifting the image left by 16 * digit under a 16x17
     * clip shows that glyph, including index 10, which paint puts between rank and count.
     */
    private void drawDigit(final Graphics g, final int x, final int y, final int digit) {
        g.setClip(x, y, 16, 17);
        g.drawImage(digitsImage, x - (16 * digit), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Puts the player stopped on tile 1 at the road centre, loads the level's course and frees
     * every debris slot.
     */
    public void startLevel(int level) {
        trackCursor = 0;
        trackPosition = 1;
        carSpeed = 0;
        loadLevel(level);
        for (int index = debrisLife.length - 1; index >= 0; --index)
            debrisLife[index] = -1;
    }

    /**
     * Math.abs of the remainder gives 0..maximum - 1; the remainder's magnitude is below maximum,
     * so abs cannot overflow. A maximum of 0 throws ArithmeticException.
     */
    int randomInt(final int maximum) {
        return Math.abs(random.nextInt() % maximum);
    }

    /**
     * Wraps backgroundX into 0..126 (-5 becomes 122, 130 becomes 3), then draws the background at
     * -backgroundX and up to two copies 127 px apart while they start on screen.
     */
    public void drawBackground(Graphics g) {
        backgroundX = ((backgroundX + 127) % 127);
        g.drawImage(backgroundSprite, -backgroundX, 0, Graphics.TOP | Graphics.LEFT);
        int x = 127 - backgroundX;
        if (x < screenX)
            g.drawImage(backgroundSprite, x, 0, Graphics.TOP | Graphics.LEFT);
        x += 127;
        if (x < screenX)
            g.drawImage(backgroundSprite, x, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Vibrates when the third saved setting is 0, then plays at most one tune: the finish tune
     * wins over the jump tune, and a hit reuses the jump tune. All flags are cleared every frame,
     * even with sound off.
     */
    final void updateSound() {
        if (midlet.savedData[2] == 0 && vibrateRequested) {
            try {
                display.vibrate(500);
            } catch (final Exception e) {}
            vibrateRequested = false;
        }
        if (midlet.savedData[3] == 0) {
            if(finishFlag) {
                try {
                    musicWon.stop();
                    musicJump.stop();
                    musicWon.start();
                } catch (final Exception e) { }
            }else{
                if(jumpFlag) {
                    try {
                        musicWon.stop();
                        musicJump.stop();
                        musicJump.start();
                    } catch (final Exception e) {}
                }else{
                    if(hitFlag) {
                        try {
                            musicWon.stop();
                            musicJump.stop();
                            musicJump.start();
                        } catch (final Exception e) {}
                    }
                }
            }
        }
        jumpFlag = false;
        finishFlag = false;
        hitFlag = false;
    }

    // clips to the sprite rectangle; false when it lies outside the screen
    public boolean clipSprite(int x, int y, int width, int height, Graphics graphics) {
        // Only horizontal visibility is checked; the clip is then intersected with the view so a
        // sprite never spills outside it.
        if (x < screenX - 1 && x + width > 1) {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(0, 0, screenX, viewHeight);
            return true;
        }
        return false;
    }

    /**
     * The first show releases the game loop, and every show requests one full repaint.
     */
    protected void showNotify() {
        neverShown = false;
        justShown = true;
    }

    /**
     * The loop and paint read screenX every frame, so later frames use the new width.
     */
    public void sizeChanged(final int width, final int height) {
        screenX = width;
        screenY = height;
    }

    // true when the player's car touches an opponent just ahead
    public boolean isHit() {
        // Checks opponents from last to first and stops at the first one 0..2 tiles ahead whose
        // span overlaps the car's, never while jumping. A hit asks for vibration and cuts speed by
        // a fifteenth: 300 becomes 280.
        int length = racers.length;
        do {
            if (--length < 0)
                return false;
        } while (racers[length].position - trackPosition < 0 || racers[length].position - trackPosition >= 3 || jumping
                || !Racer.overlaps(trackCursor / 10 - carWidth / 2, carWidth,
                racers[length].lateralOffset / 10 - racers[length].carWidth / 2, racers[length].carWidth));
        vibrateRequested = true;
        carSpeed -= carSpeed / 15;
        if (carSpeed < 0)
            carSpeed = 0;
        return true;
    }

    private void drawBlinkText(final Graphics g, final String string) {
        g.setClip(0, 0, screenX, viewHeight);

        // Text shows on even seconds and hides on odd ones; nine black copies shifted by -1..1
        // form an outline under the white text.
        if (System.currentTimeMillis() / 1000L % 2L == 0L) {
            g.setColor(0, 0, 0);
            for (int dx = -1; dx < 2; ++dx) {
                for (int dy = -1; dy < 2; ++dy) {
                    g.drawString(string, screenX / 2 + dx,
                            40 + dy, Graphics.HCENTER | Graphics.TOP);
                }
            }
            g.setColor(255, 255, 255);
            g.drawString(string, screenX / 2, 40,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Byte index >> 3 and bit index % 8 locate the sign bit, and & 3 drops the sign extension of
     * the tileInfo byte. The index must lie in 0..tileCount - 1, and callers read up to
     * trackPosition + rowCount - 1.
     */
    public static final int getSlopeX(final int index) {
        if ((curveDataX[index >> 3] & (1 << (index % 8))) != 0)
            return -((tileInfo[index] >> 4) & 3);
        return (tileInfo[index] >> 4) & 3;
    }

    public static final int getSlopeY(final int index) {
        if ((curveDataY[index >> 3] & (1 << (index % 8))) != 0)
            return -((tileInfo[index] >> 6) & 3);
        return (tileInfo[index] >> 6) & 3;
    }

    /**
     * Fills free slots until seven pieces are placed or the slots run out, each at a random point
     * of a 46x15 box from (x, y). remaining runs 5, 4, ... -1 after the fills, and even values
     * flip the direction, so four pieces fly right and three left.
     */
    public void spawnDebris(final int x, final int y, final int speed) {
        for (int slot = 0, remaining = 6; slot < debrisLife.length; ++slot) {
            if (debrisLife[slot] == -1) {
                --remaining;
                debrisX[slot] = x
                        + randomInt(obstacleWidths[0]);
                debrisY[slot] = y
                        + randomInt(obstacleHeights[0]);
                debrisKind[slot] = randomInt(debrisSrcX.length);
                // Speed is speed / 20 + 1 pixels per frame: a hit at 300 gives 16.
                debrisSpeed[slot] = (speed / 20) + 1;
                if (remaining % 2 == 0)
                    debrisSpeed[slot] *= -1;
                // Each piece lives seven frames, since advanceDebris moves it while its counter is
                // 6..0.
                debrisLife[slot] = 6;
            }
            if (remaining < 0)
                break;
        }
    }
}
