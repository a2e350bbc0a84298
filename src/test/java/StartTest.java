/*
 * Starts in demo mode with MIDlet-Version 2.5.1. While ticking to the main menu, it records each
 * distinct stage the first time it appears: L for the loading scene, then each introPhase shown in
 * state 43. Demo mode also reports 12 help pages, where HelpTest finds 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start in demo mode, from the loading scene through the intro to the main menu. */
public class StartTest {
    @Test
    public void demoStartPlaysEveryIntroPageAndShowsTheVersion() throws Exception {
        GameDriver.start("DigitalRed-Define-1: 1", "MIDlet-Version: 2.5.1");
        assertTrue(GameCanvas.demoMode);
        StringBuffer seen = new StringBuffer();
        GameDriver.tickUntil("main menu", () -> {
            OlympicsScreen screen = GameDriver.screen();
            // Each mark is appended once, in the order first seen, because of the indexOf checks.
            if (Scene.canvas.currentScene == GameCanvas.loadingScene && seen.indexOf("L") < 0) {
                seen.append('L');
            } else if (Scene.canvas.currentScene == screen && screen.state == 43
                    && seen.indexOf(Integer.toString(screen.introPhase)) < 0) {
                seen.append(screen.introPhase);
            }
            return screen.state == 27;
        });
        // "L0123" means the loading scene came first and then intro phases 0 to 3, in order.
        assertEquals("L0123", seen.toString());
        // Only the first two parts of the version are shown: 2.5.1 appears as "Ver 2.5".
        assertEquals("Ver 2.5", GameCanvas.version);
        assertEquals(12, OlympicsScreen.pageCount);
    }
}
