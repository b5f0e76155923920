/*
 * Plays one knockout race from the standings while the player only coasts, then accepts either
 * outcome. If the player is out, every opponent has at least the player's points and Exit is
 * offered. Otherwise one opponent is gone, the round moves on and Play is offered.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KnockoutTest extends Phone {
    @Test
    public void afterARaceTheWeakestOpponentGoesOrTheSeriesEnds() throws Exception {
        GameMidlet app = startAtMenu();
        GameCanvas3 standings = newGame(4, 0);
        assertEquals(4, app.gameMode);
        assertEquals(3, GameMidlet.opponentCount);
        assertEquals(4, standings.ranking.length);
        // Knockout skips the track choice, so the test reads the starting round instead of
        // choosing it.
        int round = GameMidlet.currentRound;
        assertTrue(round >= 0 && round < 3);

        GameCanvas race = race();
        assertEquals(round, race.round);
        assertEquals(3, race.racers.length);
        GameCanvas3 results = finish(race);
        if (results.gameOver) {
            // The weakest opponent scored at least as much as the player.
            assertEquals(3, GameMidlet.opponentCount);
            for (int i = 0; i < 3; i++) {
                assertTrue(GameMidlet.players[i][2] >= GameMidlet.playerScore);
            }
            assertEquals("Exit", commands(results).get(0).getLabel());
        } else {
            assertEquals(2, GameMidlet.opponentCount);
            assertEquals(3, results.ranking.length);
            // A knockout step advances the round by three, so a series begun on round 1 would race
            // round 4 next.
            assertEquals(round + 3, GameMidlet.currentRound);
            assertEquals("Play", commands(results).get(0).getLabel());
        }
    }
}
