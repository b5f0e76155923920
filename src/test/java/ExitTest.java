/*
 * Starts at the menu titles, where LEFT wraps from the first title to the last, Exit. FIRE on Exit
 * must end the MIDlet and drop its context.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {
    @Test
    public void theExitTitleEndsTheMidlet() throws Exception {
        GameMidlet app = startAtMenu();
        assertNotNull(MIDletBridge.getMIDletContext(app));
        menu(Canvas.LEFT, Canvas.FIRE);
        waitFor("the end", () -> MIDletBridge.getMIDletContext(app) == null);
    }
}
