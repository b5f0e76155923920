/*
 * Runs two ordered tests that share one session. The first runs two time chases on track 3 and
 * checks that only the faster time is written to record 3. The second opens Best times and checks
 * that it shows that record: the kept time for track 3 and empty entries elsewhere.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's session: two time chases on the fourth track, then the best times. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeChaseTest extends Phone {
    /**
     * Holds the first run's time for the second test, which runs after it by name order.
     */
    static int best;

    @Test
    public void a_theFinishedTimeIsKeptAndASlowerRunLeavesIt() throws Exception {
        GameMidlet app = startAtMenu();
        newGame(2, 3);
        assertEquals(2, app.gameMode);
        assertEquals(0, GameMidlet.opponentCount);
        // Both best-time bytes at 99 give 99 * 100 + 99 = 9999, which stands for no kept time.
        assertEquals(9999, GameCanvas3.bestTime);
        GameCanvas race = race();
        assertEquals(0, race.racers.length);
        finish(race);
        best = GameMidlet.elapsedTime;
        assertTrue(best > 0 && best < 9999);
        byte[] times = app.store.readRecord(3);
        // Track 3 uses bytes 6 and 7, hundreds first: a time of 1234 is stored as 12 and 34.
        assertEquals(best / 100, times[6]);
        assertEquals(best % 100, times[7]);

        // The second run holds the brake at the start, and so finishes later.
        command("Exit");
        toTitles();
        newGame(2, 3);
        assertEquals(best, GameCanvas3.bestTime);
        GameCanvas slower = race();
        hold(slower, Canvas.DOWN, () -> slower.raceTime > 20);
        finish(slower);
        assertTrue(GameMidlet.elapsedTime > best);
        // The slower time leaves record 3 as it was.
        assertArrayEquals(times, app.store.readRecord(3));
        command("Exit");
        toTitles();
    }

    @Test
    public void b_bestTimesShowTheRecordAndAnyKeyCloses() throws Exception {
        GameCanvas2 menu = (GameCanvas2) current();
        menu(Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        // Title 2, Best times, opens a popup over the titles instead of a new screen.
        assertTrue(((Boolean) field(menu, "popupOpen")).booleanValue());
        byte[] shown = (byte[]) field(menu, "scores");
        assertEquals(18, shown.length);
        for (int track = 0; track < 9; track++) {
            if (track == 3) {
                // The kept time is rebuilt as the first byte times 100 plus the second.
                assertEquals(best, shown[2 * track] * 100 + shown[2 * track + 1]);
            } else {
                // Both bytes at 99 show as "----".
                assertEquals(99, shown[2 * track]);
                assertEquals(99, shown[2 * track + 1]);
            }
        }
        // Any key closes the popup, and the title level stays at screen -1.
        menu(Canvas.LEFT);
        assertFalse(((Boolean) field(menu, "popupOpen")).booleanValue());
        assertEquals(-1, level("screen"));
    }
}
