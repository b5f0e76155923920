import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's session: the duel's standings, then its race driven and left with Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest extends Phone {
    /**
     * Shared by both tests; b_ needs the race a_ left showing, which the name order guarantees.
     */
    static GameCanvas race;

    @Test
    public void a_theDuelHasExactlyOneOpponent() throws Exception {
        GameMidlet app = startAtMenu();
        GameCanvas3 standings = newGame(3, 0);
        assertEquals(3, app.gameMode);
        assertEquals(1, GameMidlet.opponentCount);
        // The ranking has a row for the player too, so it is one longer than the opponent count.
        assertEquals(2, standings.ranking.length);
        race = showRace();
        assertEquals(1, race.racers.length);
    }

    @Test
    public void b_inTheRaceTheKeysAndCommandsWork() throws Exception {
        assertFalse(race.isRunning);
        press(Canvas.FIRE);
        waitFor("the countdown and the start", () -> race.isRunning);
        // Some forward progress first, so the steering below acts on a rolling car.
        waitFor("some speed", () -> GameCanvas.trackPosition > 3);

        // LEFT and RIGHT move the car sideways on the straight after the start.
        int x = GameCanvas.trackCursor;
        hold(race, Canvas.LEFT, () -> GameCanvas.trackCursor < x);
        int left = GameCanvas.trackCursor;
        hold(race, Canvas.RIGHT, () -> GameCanvas.trackCursor > left);
        // DOWN brakes until the car stands.
        hold(race, Canvas.DOWN, () -> speed() == 0);

        command("Pause");
        assertFalse(race.isRunning);
        // The first sleep lets a tick already under way land; two reads 300 ms apart that agree
        // show the clock stands while paused.
        Thread.sleep(200);
        int time = race.raceTime;
        Thread.sleep(300);
        assertEquals(time, race.raceTime);
        press(Canvas.FIRE);
        assertTrue(race.isRunning);

        // Exit asks first; another key cancels the question.
        command("Exit");
        assertTrue(race.exitRequested);
        assertFalse(race.isRunning);
        press(Canvas.UP);
        assertFalse(race.exitRequested);
        assertTrue(current() instanceof GameCanvas);

        // FIRE after Exit leaves for the menu, with no results.
        command("Exit");
        press(Canvas.FIRE);
        waitFor("the menu", () -> current() instanceof GameCanvas2);
        // Leaving by Exit scores nothing: the player and the single opponent still sum to 0.
        assertEquals(0, points(1));
    }

    static int speed() throws Exception {
        // Read by reflection, as the race has no accessor for it.
        return ((Integer) field(race, "carSpeed")).intValue();
    }
}
