import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run inside one started MIDlet. */
public class RulesTest extends Phone {
    static GameMidlet app;

    @BeforeClass
    public static void startTheMidlet() throws Exception {
        // Only started, not taken to the menu: the tests set the static state themselves.
        app = start();
    }

    @Test
    public void saveStateAndLoadStateRoundTrip() {
        GameMidlet.currentRound = 4;
        GameMidlet.opponentCount = 3;
        GameMidlet.playerScore = 27;
        for (int i = 0; i < GameMidlet.players.length; i++) {
            for (int j = 0; j < GameMidlet.players[i].length; j++) {
                // Each cell gets 10 * row + column, so a value read back names its place: [5][4]
                // is 54 and [2][3] is 23.
                GameMidlet.players[i][j] = (byte) (10 * i + j);
            }
        }
        app.store.saveState();
        // Three header bytes (round, opponent count, score) leave 30 for the players' table.
        assertEquals(33, app.store.readRecord(2).length);
        // Clears the values, one table cell among them, so the asserts prove they come back from
        // the record.
        GameMidlet.currentRound = 0;
        GameMidlet.opponentCount = 0;
        GameMidlet.playerScore = 0;
        GameMidlet.players[5][4] = 0;
        app.store.loadState();
        assertEquals(4, GameMidlet.currentRound);
        assertEquals(3, GameMidlet.opponentCount);
        assertEquals(27, GameMidlet.playerScore);
        assertEquals(54, GameMidlet.players[5][4]);
        assertEquals(23, GameMidlet.players[2][3]);
    }

    @Test
    public void theRankingPutsThePlayerBelowOpponentsOnEqualPoints() {
        GameCanvas3 standings = standings(new int[] { 5, 10, 5 }, 5);
        // Rows are {opponent, points}, the player as -1; on equal points the opponents keep their
        // order and the player goes below them.
        standings.sortRanking();
        assertArrayEquals(new int[] { 1, 10 }, standings.ranking[0]);
        assertArrayEquals(new int[] { 0, 5 }, standings.ranking[1]);
        assertArrayEquals(new int[] { 2, 5 }, standings.ranking[2]);
        assertArrayEquals(new int[] { -1, 5 }, standings.ranking[3]);

        standings = standings(new int[] { 5, 10, 5 }, 11);
        standings.sortRanking();
        // With most points the player heads the ranking.
        assertArrayEquals(new int[] { -1, 11 }, standings.ranking[0]);
    }

    @Test
    public void knockoutRemovesTheFirstWeakestOpponentOnlyWhenThePlayerBeatsIt() {
        // A tie with the weakest opponent puts the player out.
        GameCanvas3 standings = standings(new int[] { 6, 4, 4 }, 4);
        // true means the series is over for the player; on a tie no opponent leaves and the count
        // stays 3.
        assertTrue(standings.tryInsertPlayer());
        assertEquals(3, GameMidlet.opponentCount);

        // Above it, the first of the weakest is replaced by the last row.
        GameMidlet.playerScore = 5;
        // Marks the last row, so its move into the freed slot can be seen.
        GameMidlet.players[2][0] = 7;
        assertFalse(standings.tryInsertPlayer());
        assertEquals(2, GameMidlet.opponentCount);
        // Rows 1 and 2 both had 4; row 1, the first of them, takes row 2's contents.
        assertEquals(7, GameMidlet.players[1][0]);
        assertEquals(4, GameMidlet.players[1][2]);
        assertEquals(6, GameMidlet.players[0][2]);

        // With no opponents left the series is over.
        standings = standings(new int[0], 30);
        // With no opponents the series always ends.
        assertTrue(standings.tryInsertPlayer());
    }

    @Test
    public void theLevelLoaderDecodesRunsSingleTilesAndSlopeSigns() throws Exception {
        GameMidlet.currentRound = 0;
        GameMidlet.opponentCount = 0;
        // Created but never shown; its loop still loads the track for round 0.
        GameCanvas race = new GameCanvas(app);
        waitFor("the track", () -> race.loopRunning);
        // 373 tiles: the course to 293, the finish line at 294, then plain road to 372.
        assertEquals(293, GameCanvas.courseLength);
        assertEquals(373, GameCanvas.tileCount);
        byte[] tileInfo = (byte[]) field(GameCanvas.class, "tileInfo");

        // A run of two plain tiles, then the white start line as a single tile.
        assertEquals(0, GameCanvas.courseData[1]);
        assertEquals(GameCanvas.FLAG_WHITE, GameCanvas.courseData[2]);
        assertEquals(0, GameCanvas.courseData[3]);
        // A single tile carries its decoration; the run after it has none.
        assertEquals(5, tileInfo[64] & 15);
        assertEquals(15, tileInfo[65] & 15);
        // A gate with a stripe and a ramp on side 1, each a single tile.
        assertEquals(GameCanvas.TYPE_GATE | GameCanvas.FLAG_STRIPE, GameCanvas.courseData[149]);
        assertEquals(GameCanvas.TYPE_RAMP | 1, GameCanvas.courseData[170]);
        // A tunnel run of 26 tiles on side 1.
        assertEquals(GameCanvas.TYPE_TUNNEL | 1, GameCanvas.courseData[237]);
        // 237 through 262 is 26 tiles; 263 is plain again.
        assertEquals(GameCanvas.TYPE_TUNNEL | 1, GameCanvas.courseData[262]);
        assertEquals(0, GameCanvas.courseData[263]);

        // Curves both ways and a hill, each a run with its sign.
        assertEquals(0, GameCanvas.getSlopeX(26));
        // Slopes are kept per tile: this curve covers tiles 27 to 30.
        assertEquals(-3, GameCanvas.getSlopeX(27));
        assertEquals(-3, GameCanvas.getSlopeX(30));
        assertEquals(0, GameCanvas.getSlopeX(31));
        assertEquals(3, GameCanvas.getSlopeX(40));
        assertEquals(1, GameCanvas.getSlopeX(185));
        assertEquals(-1, GameCanvas.getSlopeX(212));
        assertEquals(0, GameCanvas.getSlopeY(71));
        assertEquals(-2, GameCanvas.getSlopeY(72));
        assertEquals(0, GameCanvas.getSlopeY(80));
        assertEquals(2, GameCanvas.getSlopeY(90));
        assertEquals(0, GameCanvas.getSlopeX(90));
        // The finish line, then plain road to the end of the grid.
        assertEquals(GameCanvas.FLAG_WHITE, GameCanvas.courseData[294]);
        assertEquals(GameCanvas.FLAG_NO_STRIPE, GameCanvas.courseData[372]);
    }

    @Test
    public void carsOverlapOnlyWhenTheirSpansShareAPixelAndTheRoadEdgeHolds() {
        // Spans are start and width: 0 to 9 and 9 to 18 share pixel 9, while 0 to 9 and 10 to 19
        // only touch.
        assertTrue(Racer.overlaps(0, 10, 9, 10));
        assertTrue(Racer.overlaps(9, 10, 0, 10));
        assertFalse(Racer.overlaps(0, 10, 10, 10));
        assertFalse(Racer.overlaps(10, 10, 0, 10));

        // A width of 40 gives an edge at 700 tenths.
        assertFalse(Racer.clampToBounds(100, 700, 40));
        assertFalse(Racer.clampToBounds(100, -700, 40));
        assertTrue(Racer.clampToBounds(100, 701, 40));
        assertEquals(80, Racer.clampedSpeed);
        assertEquals(700, Racer.clampedOffset);
        assertTrue(Racer.clampToBounds(3, -701, 40));
        assertEquals(3, Racer.clampedSpeed);
        assertEquals(-700, Racer.clampedOffset);
    }

    /** A standings screen on the given opponents' points and the player's. */
    static GameCanvas3 standings(int[] opponents, int player) {
        // Set before the constructor runs; the points are written after it.
        app.newGame = true;
        app.gameMode = 0;
        GameCanvas3 standings = new GameCanvas3(app);
        GameMidlet.opponentCount = opponents.length;
        for (int i = 0; i < opponents.length; i++) {
            GameMidlet.players[i][0] = (byte) i;
            GameMidlet.players[i][2] = (byte) opponents[i];
        }
        GameMidlet.playerScore = player;
        // Replaced to fit the opponents plus the player; sortRanking fills it.
        standings.ranking = new int[opponents.length + 1][2];
        return standings;
    }
}
