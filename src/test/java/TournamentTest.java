/*
 * Plays the first tournament race, then checks that the state saved in record 2 is what Continue
 * restores. It then starts Tournament again: No must keep the saved state, and Yes must clear it
 * and start over at round 0 with no points.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TournamentTest extends Phone {
    @Test
    public void aTournamentIsSavedContinuedAndDeletedOnlyWhenConfirmed() throws Exception {
        GameMidlet app = startAtMenu();
        // Tournament skips the track choice and starts at round 0.
        newGame(1, 0);
        assertEquals(1, app.gameMode);
        assertEquals(0, GameMidlet.currentRound);

        GameCanvas3 results = finish(race());
        assertFalse(results.gameOver);
        assertEquals("Play", commands(results).get(0).getLabel());
        // The header reads "Tournament 2/9".
        assertEquals(1, GameMidlet.currentRound);
        // Record 2 begins with the round, the opponent count and the player's points.
        byte[] saved = app.store.readRecord(2);
        assertEquals(1, saved[0]);
        assertEquals(5, saved[1]);
        assertEquals(GameMidlet.playerScore, saved[2]);
        // Six racers' place bonuses 10 + 6 + 4 + 2 + 1 + 0 sum to 23.
        assertEquals(23, points(5));
        int score = GameMidlet.playerScore;
        byte[][] players = copy(GameMidlet.players);

        // Back in the menu, the first title continues at that round with those points.
        command("Exit");
        toTitles();
        // With a tournament saved, FIRE on title 0, Continue, loads it into the standings.
        menu(Canvas.FIRE);
        waitFor("the standings", () -> current() instanceof GameCanvas3);
        assertEquals(1, GameMidlet.currentRound);
        assertEquals(score, GameMidlet.playerScore);
        assertTrue(Arrays.deepEquals(players, GameMidlet.players));
        assertArrayEquals(saved, app.store.readRecord(2));

        // Tournament again: No backs out of the prompt and keeps the saved one.
        command("Exit");
        toTitles();
        // RIGHT and FIRE open New game, and RIGHT and FIRE pick Tournament. Because a tournament
        // is saved, this asks before deleting it.
        menu(Canvas.RIGHT, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        assertTrue(current() instanceof GameCanvas2);
        assertTrue(((Boolean) field(current(), "confirmDelete")).booleanValue());
        // FIRE on the first option, No, closes the prompt without touching record 2.
        menu(Canvas.FIRE);
        assertEquals(-1, level("subScreen"));
        assertEquals(1, app.store.readRecord(2)[0]);

        // Yes deletes it and starts a new tournament.
        menu(Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        waitFor("the standings", () -> current() instanceof GameCanvas3);
        assertEquals(0, app.store.readRecord(2)[0]);
        assertEquals(0, GameMidlet.currentRound);
        assertEquals(0, GameMidlet.playerScore);
        assertEquals(0, points(5));
    }

    /**
     * Clones each row, so later changes to GameMidlet.players leave the snapshot as it was.
     */
    static byte[][] copy(byte[][] rows) {
        byte[][] copy = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            copy[i] = rows[i].clone();
        }
        return copy;
    }
}
