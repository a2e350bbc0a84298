/*
 * Plays one single-player race with file-backed record stores and enters the name ABC on the name
 * grid (state 42). It checks the first row of the table (state 41), then relaunches in the same
 * home directory and reads that row back through the single-player menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/** Job 5: a new time asks for a name, stands in the table and is still there after a restart. */
public class HighScoreTest {
    @Test
    public void nameEnteredAfterARaceStandsInTheTableAfterARestart() throws Exception {
        // A new home directory on each run keeps record stores from earlier runs out of the table.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // fileStore is static, so it stays set for every later launch in the same run.
        GameDriver.fileStore = true;
        GameDriver.start();
        // The credits are copied now, before the intro has played.
        String[] credits = OlympicsScreen.creditLines.clone();
        GameDriver.toMainMenu();
        GameDriver.choose(1);
        GameDriver.choose(0);
        GameDriver.awaitScene(GameDriver.race());
        GameDriver.swimRace();
        GameDriver.tick(2);
        GameDriver.press(-7);
        int score = 0;
        // The Athlete entry in the ranking is taken as the player, and its score is what the table
        // must hold.
        for (Competitor competitor : GameDriver.race().ranking) {
            if (competitor instanceof Athlete) {
                score = competitor.getScore();
            }
        }
        GameDriver.press(-6);
        GameDriver.awaitScene(GameDriver.screen());
        OlympicsScreen screen = GameDriver.screen();
        assertEquals(42, screen.state);
        // A, B and C are grid cells 0 to 2; left from C walks back past A onto the confirm cell.
        GameDriver.press(-5);
        GameDriver.press(-4);
        GameDriver.press(-5);
        GameDriver.press(-4);
        GameDriver.press(-5);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(-3);
        }
        GameDriver.press(-5);
        assertEquals(41, screen.state);
        assertEquals(score, screen.recordScores[0]);
        // Names are stored as one byte per letter cell, 1, 2 and 3 for A, B and C, padded with
        // zeros to six.
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0}, screen.recordNames[0]);
        GameDriver.press(-7);
        assertEquals(30, screen.state);

        // A restart reloads the classes, which puts back the credits the intro let go.
        OlympicsScreen.creditLines = credits;
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.choose(1);
        // Main entry 1 opens the single-player menu (30); its entry 1 opens the high-score table
        // (41) straight from the record store.
        GameDriver.choose(1);
        OlympicsScreen restarted = GameDriver.screen();
        assertEquals(41, restarted.state);
        assertEquals(score, restarted.recordScores[0]);
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0}, restarted.recordNames[0]);
        GameDriver.press(-7);
        assertEquals(30, restarted.state);
    }
}
