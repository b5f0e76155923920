import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Test helper: starts GameMidlet in MicroEmulator headless (record store in memory) and plays it
 * as a player would, with key presses and the screens' own commands. Each test class runs in a
 * JVM of its own, so each starts the MIDlet once.
 */
public class Phone {
    /** Long enough for a race run in real time; only a hung game reaches it. */
    static final long PATIENCE = 120000L;

    /**
     * holds() may throw, so a condition can read fields by reflection without wrapping it.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static GameMidlet start() throws Exception {
        // Phone$Device is the binary name of the nested Device class below.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device", "Phone$Device", "GameMidlet" });
        waitFor("the splash", () -> current() instanceof SplashCanvas);
        // The splash shows only after appRef is set, so app() and current() are usable from here.
        return app();
    }

    /** Starts the MIDlet, skips the splash and waits until the menu shows its titles. */
    static GameMidlet startAtMenu() throws Exception {
        GameMidlet app = start();
        ((SplashCanvas) current()).keyReleased(0);
        toTitles();
        return app;
    }

    /** Waits for the menu and presses keys until its title level answers. */
    static void toTitles() throws Exception {
        waitFor("the menu", () -> current() instanceof GameCanvas2);
        GameCanvas2 menu = (GameCanvas2) current();
        // A single key may come before the menu answers, so UP is repeated every 100 ms until
        // showMenu turns true.
        waitFor("the menu titles", () -> {
            press(Canvas.UP);
            Thread.sleep(100);
            return ((Boolean) field(menu, "showMenu")).booleanValue();
        });
    }

    /**
     * MicroEmulator's own device, with one repair. In MicroEmulator 2.0.4 the event queue's put()
     * throws a NullPointerException when a repaint is merged into a paint event at the moment the
     * event thread takes it, and that ends the thread that repainted (seen when a key release
     * skips the splash, whose thread then repaints without pause). Here put() tries again.
     */
    public static class Device extends J2SEDevice {
        /**
         * Every call except the dispatcher passes to the stock J2SE factory.
         */
        private final UIFactory ui = new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                return eventDispatcher();
            }

            public AlertUI createAlertUI(Alert alert) {
                return Device.super.getUIFactory().createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return Device.super.getUIFactory().createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(Command command) {
                return Device.super.getUIFactory().createCommandUI(command);
            }

            public FormUI createFormUI(Form form) {
                return Device.super.getUIFactory().createFormUI(form);
            }

            public ListUI createListUI(List list) {
                return Device.super.getUIFactory().createListUI(list);
            }

            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return Device.super.getUIFactory().createTextBoxUI(textBox);
            }
        };

        public UIFactory getUIFactory() {
            return ui;
        }

        static EventDispatcher eventDispatcher() {
            EventDispatcher dispatcher = new EventDispatcher() {
                public void put(Event event) {
                    // Tries again until put() returns without throwing; every NullPointerException
                    // from it counts as the merge case.
                    while (true) {
                        try {
                            super.put(event);
                            return;
                        } catch (NullPointerException race) {
                        }
                    }
                }
            };
            // The thread takes the name the emulator gives its own dispatcher.
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            // A daemon, so it cannot keep the JVM alive once the tests end.
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }
    }

    static GameMidlet app() {
        return (GameMidlet) GameMidlet.appRef;
    }

    /** The screen showing, or null once the MIDlet has ended (or while it ends). */
    static Displayable current() {
        // Any link may be missing while the MIDlet starts or ends; a missing link gives null.
        MIDletContext context = GameMidlet.appRef == null ? null : MIDletBridge.getMIDletContext(app());
        DisplayAccess display = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + PATIENCE;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // On timeout, every thread's stack goes to stderr first, to show where the game is
                // stuck.
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(t.getKey() + " " + java.util.Arrays.toString(t.getValue()));
                }
                fail("timed out waiting for " + what + "; showing " + current());
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    /** Presses and releases a game key on the current canvas. */
    static void press(int gameAction) {
        Canvas canvas = (Canvas) current();
        // The action goes through the canvas's own key mapping. A null screen throws here, and so
        // does the cast on a non-canvas screen.
        int key = canvas.getKeyCode(gameAction);
        // Only the race gets a release as well; the menu and standings get the press alone.
        if (canvas instanceof GameCanvas2) {
            ((GameCanvas2) canvas).keyPressed(key);
        } else if (canvas instanceof GameCanvas3) {
            ((GameCanvas3) canvas).keyPressed(key);
        } else if (canvas instanceof GameCanvas) {
            ((GameCanvas) canvas).keyPressed(key);
            ((GameCanvas) canvas).keyReleased(key);
        }
    }

    /** Holds a game key down in the race until the condition holds, then releases it. */
    static void hold(GameCanvas race, int gameAction, Condition until) throws Exception {
        int key = race.getKeyCode(gameAction);
        // The key stays down for the whole wait, since the race acts on keys held, not on single
        // presses.
        race.keyPressed(key);
        waitFor("the key's effect", until);
        race.keyReleased(key);
    }

    /**
     * Presses keys on the menu, each followed by two frames of its animator, so that the menu has
     * drawn (and acted on) the result before the next key.
     */
    static void menu(int... gameActions) throws Exception {
        for (int action : gameActions) {
            // Read again for each key, as a key may replace the screen.
            GameCanvas2 menu = (GameCanvas2) current();
            press(action);
            // Two changes of gridOffsetX: one frame may already be under way when the key lands,
            // so only the second surely follows it.
            for (int frame = 0; frame < 2; frame++) {
                Object before = field(menu, "gridOffsetX");
                // A screen change also ends the wait, as a key that leaves the menu stops its
                // frames.
                waitFor("a frame of the menu", () -> !before.equals(field(menu, "gridOffsetX")) || current() != menu);
            }
        }
    }

    /** From the standings: FIRE shows the race, which waits for FIRE to start. */
    static GameCanvas showRace() throws Exception {
        press(Canvas.FIRE);
        // loopRunning means the race loop is up and a FIRE now reaches it.
        waitFor("the race", () -> current() instanceof GameCanvas && ((GameCanvas) current()).loopRunning);
        return (GameCanvas) current();
    }

    /** From the standings: the race, its countdown started with FIRE, once it runs. */
    static GameCanvas race() throws Exception {
        GameCanvas race = showRace();
        press(Canvas.FIRE);
        waitFor("the start", () -> race.isRunning);
        return race;
    }

    /** Lets the car coast to the finish; FIRE then ends the race and the results show. */
    static GameCanvas3 finish(GameCanvas race) throws Exception {
        waitFor("the finish", () -> race.finished);
        press(Canvas.FIRE);
        waitFor("the results", () -> current() instanceof GameCanvas3);
        return (GameCanvas3) current();
    }

    /** Chooses New game and the mode (menu item), then the track (when the mode has a choice). */
    static GameCanvas3 newGame(int mode, int track) throws Exception {
        // Expects title 0: RIGHT reaches New game at 1, and FIRE opens its items.
        menu(Canvas.RIGHT, Canvas.FIRE);
        for (int i = 0; i < mode; i++) {
            menu(Canvas.RIGHT);
        }
        menu(Canvas.FIRE);
        // Tournament (1) and Knockout (4) offer no track choice.
        if (mode != 1 && mode != 4) {
            for (int i = 0; i < track; i++) {
                menu(Canvas.RIGHT);
            }
            menu(Canvas.FIRE);
        }
        waitFor("the standings", () -> current() instanceof GameCanvas3);
        return (GameCanvas3) current();
    }

    static int points(int opponentCount) {
        // The player's points plus column 2 of the first opponentCount rows.
        int sum = GameMidlet.playerScore;
        for (int i = 0; i < opponentCount; i++) {
            sum += GameMidlet.players[i][2];
        }
        return sum;
    }

    @SuppressWarnings("unchecked")
    static Vector<Command> commands(Displayable d) throws Exception {
        // Displayable offers no public way to list its commands, hence reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<Command>) m.invoke(d);
    }

    /** Runs the first command with this label through the screen's own listener. */
    static void command(String label) throws Exception {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                ((CommandListener) d).commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    static Object field(Object o, String name) throws Exception {
        // A Class stands for its static fields; f.get then ignores the object passed.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        // getDeclaredField finds only the class's own fields, not inherited ones.
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int level(String name) throws Exception {
        return ((Integer) field(current(), name)).intValue();
    }
}
