/*
 * Plays training from main-menu entry 0 on a track of 360, which sets trainingMode. Every box
 * state (6 and above) is held for five frames, dismissed with -7 and recorded in order. Strokes
 * begin only after four boxes, and the run ends on the main menu (27).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: training in the short pool, its tutorial boxes dismissed with -7, back to the main menu. */
public class TrainingTest {
    @Test
    public void trainingPausesForEachTutorialAndEndsOnTheMainMenu() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.choose(0);
        GameDriver.awaitScene(GameDriver.race());
        SwimRaceScene race = GameDriver.race();
        assertTrue(SwimRaceScene.trainingMode);
        assertEquals(360, race.trackLength);
        GameDriver.press(-7);
        StringBuffer boxes = new StringBuffer();
        int shown = 0;
        long end = System.currentTimeMillis() + 60000;
        while (race.state != 4 && System.currentTimeMillis() < end) {
            // The race stays in a box state until -7 is pressed, so each box is counted once.
            if (race.state >= 6) {
                boxes.append(race.state).append(' ');
                shown++;
                GameDriver.tick(5);
                GameDriver.press(-7);
                assertTrue("box " + race.state + " was not dismissed", race.state < 6);
            } else if (shown < 4) {
                // The first boxes come at fixed frames of the countdown and the first strokes.
                GameDriver.tick(1);
            } else {
                // The stroke key follows race.frame: -3 when frame % 10 is below 5, otherwise -4.
                // For example, frame 12 gives -3 and frame 17 gives -4.
                GameDriver.down(race.frame % 10 < 5 ? -3 : -4);
                GameDriver.tick(4);
                GameDriver.up(race.frame % 10 < 5 ? -3 : -4);
                GameDriver.tick(1);
            }
        }
        // The boxes must appear in exactly this order: 6, 8, 9, 11, 10.
        assertEquals("6 8 9 11 10 ", boxes.toString());
        GameDriver.tick(1);
        // After the finish, one frame shows message 13 or 14, and -7 then leaves training.
        assertTrue(race.messageIndex == 13 || race.messageIndex == 14);
        GameDriver.press(-7);
        GameDriver.awaitScene(GameDriver.screen());
        assertEquals(27, GameDriver.screen().state);
    }
}
