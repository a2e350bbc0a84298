/*
 * Opens help from main-menu entry 3 (state 34), outside demo mode, where there are 10 pages. It
 * checks that -1 and -2 step through the pages with wraparound at both ends, that -6 and -5 each
 * move one page forward, and that -7 returns to state 27.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: help pages turn with -6, -5, up and down, wrap at both ends, and -7 returns. */
public class HelpTest {
    private void expectPage(int page, String title) {
        // One frame runs before reading, so scrollPos and titleText reflect the last key.
        GameDriver.tick(1);
        assertEquals(page, GameDriver.screen().scrollPos);
        assertEquals(title, GameDriver.screen().titleText);
    }

    @Test
    public void pagesTurnAndWrapBothWays() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.choose(3);
        assertEquals(34, GameDriver.screen().state);
        assertEquals(10, OlympicsScreen.pageCount);
        expectPage(0, SwimRaceScene.menuTitles[0]);
        // Up from the first page wraps to the last, which outside demo mode shows the last help
        // page and skips the two before it.
        GameDriver.press(-1);
        expectPage(9, SwimRaceScene.menuTitles[11]);
        GameDriver.press(-2);
        expectPage(0, SwimRaceScene.menuTitles[0]);
        GameDriver.press(-6);
        GameDriver.press(-5);
        // Page 0 plus one step for -6 and one for -5 gives page 2.
        expectPage(2, SwimRaceScene.menuTitles[2]);
        GameDriver.press(-7);
        assertEquals(27, GameDriver.screen().state);
    }
}
