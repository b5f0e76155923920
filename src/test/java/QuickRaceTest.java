/*
 * Runs a quick race on track 1 against five opponents and scores it. While the race runs, the
 * platform pauses and resumes the MIDlet. The race must survive the pause as the current screen,
 * finish and hand over to final results.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuickRaceTest extends Phone {
    @Test
    public void aQuickRaceOnTheChosenTrackRunsToTheResults() throws Exception {
        GameMidlet app = startAtMenu();
        GameCanvas3 standings = newGame(0, 1);
        assertEquals(0, app.gameMode);
        assertEquals(5, GameMidlet.opponentCount);
        assertEquals(6, standings.ranking.length);
        assertEquals(0, points(5));

        GameCanvas race = race();
        // The round follows the track chosen in newGame, both in the race and in the saved round.
        assertEquals(1, race.round);
        assertEquals(1, GameMidlet.currentRound);
        assertEquals(5, race.racers.length);

        // The platform pauses the MIDlet (a call, a minimized window) and starts it again.
        MIDletBridge.getMIDletAccess(app).pauseApp();
        MIDletBridge.getMIDletAccess(app).startApp();
        // Display.callSerially runs after repaints already pending, so once the flag is set the
        // resumed display has settled.
        boolean[] served = new boolean[1];
        Display.getDisplay(app).callSerially(() -> served[0] = true);
        waitFor("the display's queue", () -> served[0]);
        assertSame(race, current());

        GameCanvas3 results = finish(race);
        // Every racer gets the bonus of its place: 10, 6, 4, 2, 1 and 0 for six racers.
        assertEquals(23, points(5));
        // The player began at zero points, so the total is just the bonus for the finishing place.
        assertEquals(race.rankBonus[race.rank], GameMidlet.playerScore);
        assertTrue(results.gameOver);
        assertEquals("Exit", commands(results).get(0).getLabel());

        command("Exit");
        waitFor("the menu", () -> current() instanceof GameCanvas2);
    }
}
