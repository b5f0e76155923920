/*
 * Starts the MIDlet fresh and checks the default records it writes. It then measures the splash
 * twice: once played in full, and once skipped with a key release.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void firstRunMakesTheRecordsAndTheSplashHandsOverToTheMenu() throws Exception {
        long started = System.currentTimeMillis();
        GameMidlet app = start();
        // Settings 2, 2, 0, 0 mean Low details, Slow speed, vibration on and sound on. Record 2
        // holds 33 zero bytes of state, and record 3 holds 99 in each of the 18 best-time bytes.
        assertArrayEquals(new byte[] { 2, 2, 0, 0 }, app.store.readRecord(1));
        assertArrayEquals(app.store.readRecord(1), app.savedData);
        assertArrayEquals(new byte[33], app.store.readRecord(2));
        byte[] times = new byte[18];
        Arrays.fill(times, (byte) 99);
        assertArrayEquals(times, app.store.readRecord(3));

        waitFor("the menu", () -> current() instanceof GameCanvas2);
        long whole = System.currentTimeMillis() - started;

        // A key release skips what is left of the splash's animation.
        app.showScreen(GameMidlet.SCREEN_SPLASH);
        waitFor("the splash", () -> current() instanceof SplashCanvas);
        started = System.currentTimeMillis();
        ((SplashCanvas) current()).keyReleased(0);
        waitFor("the menu", () -> current() instanceof GameCanvas2);
        // The skipped splash must take under a quarter of the full start. A 4000 ms start allows
        // less than 1000 ms.
        assertTrue(4 * (System.currentTimeMillis() - started) < whole);
    }
}
