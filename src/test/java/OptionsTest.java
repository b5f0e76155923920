import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends Phone {
    @Test
    public void eachOptionChangesIsSavedAndReadByTheRace() throws Exception {
        GameMidlet app = startAtMenu();
        // From title 0, three RIGHTs reach Options at 3.
        menu(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        // Details 2 -> 0 (wraps), saved with FIRE.
        menu(Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        // Record 1 holds details, speed, vibration and sound, one byte each in that order.
        assertArrayEquals(new byte[] { 0, 2, 0, 0 }, app.store.readRecord(1));
        // Speed 2 -> 1, saved with UP.
        menu(Canvas.RIGHT, Canvas.FIRE, Canvas.LEFT, Canvas.UP);
        // Vibration on -> off.
        menu(Canvas.RIGHT, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE);
        // Sound on -> off (wraps).
        menu(Canvas.RIGHT, Canvas.FIRE, Canvas.LEFT, Canvas.FIRE);
        assertArrayEquals(new byte[] { 0, 1, 1, 1 }, app.store.readRecord(1));
        // The copy kept in memory must match what was written.
        assertArrayEquals(app.store.readRecord(1), app.savedData);

        // Back, then a quick race reads them: 21 road rows, speed 6, no sound players.
        menu(Canvas.RIGHT, Canvas.FIRE);
        assertEquals(-1, level("screen"));
        // Back leaves the title on Options (3); three LEFTs return to title 0, where newGame must
        // start.
        menu(Canvas.LEFT, Canvas.LEFT, Canvas.LEFT);
        newGame(0, 0);
        GameCanvas race = showRace();
        assertEquals(21, field(GameCanvas.class, "rowCount"));
        assertEquals(6, field(GameCanvas.class, "MAX_DELAY"));
        assertNull(race.musicWon);
        assertNull(race.musicJump);
    }
}
