/*
 * Drives one menu session through ordered tests that share the screen each test leaves behind. The
 * first test walks the title level, then the mode menu and its sub-screen, and goes back out. The
 * next ones open Help and About. The last one repeats Help and Back to press keys on freshly shown
 * menus.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's session in the menu: the titles, then Help and About. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {
    @Test
    public void a_leftAndRightCycleTheTitlesFireAndDownSelectUpGoesBack() throws Exception {
        startAtMenu();
        // The titles start at 0, so six RIGHTs reach 6. Two more give 8 modulo 7 = 1, which shows
        // the cycle has seven titles.
        menu(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
        assertEquals(6, level("titleIndex"));
        menu(Canvas.RIGHT, Canvas.RIGHT);
        assertEquals(1, level("titleIndex"));
        menu(Canvas.LEFT, Canvas.LEFT);
        assertEquals(6, level("titleIndex"));
        menu(Canvas.RIGHT, Canvas.RIGHT);
        assertEquals(1, level("titleIndex"));

        // FIRE on title 1 opens screen 1, the modes. LEFT from its first item wraps to item 5,
        // Back.
        menu(Canvas.FIRE);
        assertEquals(1, level("screen"));
        menu(Canvas.LEFT);
        assertEquals(5, level("menuIndex"));
        // RIGHT wraps back to item 0 and DOWN opens its sub-screen. Each UP leaves one level, and
        // the title stays 1.
        menu(Canvas.RIGHT, Canvas.DOWN);
        assertEquals(0, level("subScreen"));
        menu(Canvas.UP);
        assertEquals(-1, level("subScreen"));
        menu(Canvas.UP);
        assertEquals(-1, level("screen"));
        assertEquals(1, level("titleIndex"));
    }

    @Test
    public void b_helpOpensTheHelpFormAndBackReturns() throws Exception {
        // From title 1, three RIGHTs reach title 4, Help.
        menu(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        waitFor("the help", () -> current() instanceof HelpForm);
        command("Back");
        waitFor("the menu", () -> current() instanceof GameCanvas2);
        toTitles();
    }

    @Test
    public void c_aboutShowsThePanelAndFireReturns() throws Exception {
        // The menu shown after Help starts at title 0, so two LEFTs give 0, 6, 5 and open About.
        menu(Canvas.LEFT, Canvas.LEFT, Canvas.FIRE);
        assertEquals(5, level("screen"));
        menu(Canvas.FIRE);
        assertEquals(-1, level("screen"));
        assertEquals(5, level("titleIndex"));
    }

    @Test
    public void d_keysPressedWhileTheMenuAppearsDoNotFreezeIt() throws Exception {
        // From About one LEFT reaches Help. Each pass ends with three LEFTs from a fresh menu, 0,
        // 6, 5, 4, which lands on Help again.
        menu(Canvas.LEFT);
        // Ten new menus, each pressed without pause until it shows its titles: some key is then
        // likely to fall between the end of the fill sweep and the frame that shows them.
        for (int i = 0; i < 10; i++) {
            menu(Canvas.FIRE);
            waitFor("the help", () -> current() instanceof HelpForm);
            command("Back");
            waitFor("the menu", () -> current() instanceof GameCanvas2);
            GameCanvas2 menu = (GameCanvas2) current();
            Condition shown = () -> ((Boolean) field(menu, "showMenu")).booleanValue();
            waitFor("the menu titles", () -> {
                // UP is pressed without any sleep, up to 100000 times. If a key froze the menu,
                // showMenu would stay false and waitFor would time out.
                for (int key = 0; key < 100000 && !shown.holds(); key++) {
                    press(Canvas.UP);
                }
                return shown.holds();
            });
            menu(Canvas.LEFT, Canvas.LEFT, Canvas.LEFT);
        }
    }
}
