/*
 * Starts the game, owns the shared state and switches between its screens. The constructor
 * allocates the shared players table before creating the save store, which sizes a record from it,
 * and then reads record 1 into savedData. Scores, round, opponent count, elapsed time and players
 * are static, so screens reading them through an app reference see one copy. showScreen drops
 * every screen reference and builds the requested screen anew, so each screen's constructor runs
 * on every switch; startApp shows the splash screen on first launch.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public SaveStore store;
    public byte[] savedData;
    public int selectedRow = -1;
    public boolean newGame = true;
    public int gameMode = 0;
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_ROUND_OVER = 2;
    public static final int STATE_FINISHED = 3;
    public static final int PLAYER_ROWS = 4;
    public static int playerScore    = 0;
    public static int opponentCount = 5;
    public static int currentRound   = 0;
    public static int elapsedTime    = 0;
    /**
     * Six rows of five bytes, one row per opponent slot; GameCanvas3 uses byte 0 as a name index
     * and byte 2 as points, and SaveStore writes the whole table to record 2.
     */
    public static byte[][] players;
    private static GameMidlet appInstance;
    public static Object appRef = null;
    public static final int SCREEN_SPLASH = 0;
    public static final int SCREEN_MENU = 1;
    public static final int SCREEN_STANDINGS = 2;
    public static final int SCREEN_RACE = 3;
    public static final int SCREEN_HELP = 4;


    private SplashCanvas splashScreen;
    private GameCanvas2 menuScreen;
    private GameCanvas3 standingsScreen;
    private GameCanvas raceScreen;
    private HelpForm helpScreen;

    public GameMidlet() {
        super();
        appInstance = this;
        players = new byte[PLAYER_ROWS + 2][5];
        appRef = this;
        this.store = new SaveStore(this);

        savedData = this.store.readRecord(1);
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /**
     * Static so any screen can end the game: it closes the record store, tells the platform the
     * MIDlet is destroyed and clears the stored instance.
     */
    public static void exitApp() {
        appInstance.store.closeStore();
        appInstance.destroyApp(true);
        appInstance.notifyDestroyed();
        appInstance = null;
    }

    /**
     * Draws "EXIT" in white on a blue rounded box whose bottom-right corner sits at (x, y), the
     * box sized to the text plus 2 pixels.
     */
    public void drawExitButton(Graphics g, Font font, int x, int y) {
        g.setFont(font);

        g.setColor(0, 0, 255);
        g.fillRoundRect(x - font.stringWidth("EXIT") - 2,
                        y - font.getHeight() - 2,
                        (font.stringWidth("EXIT") + 2), (font.getHeight() + 2), 2, 2);
        g.setColor(255, 255, 255);
        g.drawString("EXIT", x - 1, y - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

     /**
      * Draws the label in white on a blue rounded box at the left edge of the screen, its bottom
      * at y, sized to the label plus 2 pixels.
      */
     public void drawLabelButton(Graphics g, Font font, int x, int y, String label) {
        g.setFont(font);

        g.setColor(0, 0, 255);
        g.fillRoundRect(0,
                        y - font.getHeight() - 2,
                        (font.stringWidth(label) + 2), (font.getHeight() + 2), 2, 2);
        g.setColor(255, 255, 255);
        g.drawString(label, 1, y - 1, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Clearing all five references first leaves only the newly built screen referenced here.
     */
    public void showScreen(int screen) {
        menuScreen = null;
        splashScreen = null;
        raceScreen = null;
        standingsScreen = null;
        helpScreen = null;

        switch (screen) {
            case SCREEN_SPLASH:
                splashScreen = new SplashCanvas(this);
                Display.getDisplay(this).setCurrent(splashScreen);
                break;

            case SCREEN_MENU:
                menuScreen = new GameCanvas2(this);
                Display.getDisplay(this).setCurrent(menuScreen);
                break;

            case SCREEN_STANDINGS:
                standingsScreen = new GameCanvas3(this);
                Display.getDisplay(this).setCurrent(standingsScreen);
                break;

            case SCREEN_HELP:
                helpScreen = new HelpForm(this);
                Display.getDisplay(this).setCurrent(helpScreen);
                break;

            case SCREEN_RACE:
                raceScreen = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(raceScreen);
                break;
        }
    }

    public void startApp() {
        // The platform calls startApp again when it resumes a paused MIDlet: the screen then
        // showing stays.
        if (Display.getDisplay(this).getCurrent() == null)
            showScreen(SCREEN_SPLASH);
    }
}
