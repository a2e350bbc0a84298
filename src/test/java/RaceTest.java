/*
 * Runs three race tests in name order on one game opened to the single-player menu (30). Each test
 * opens the race with entry 0, drives it by keys and ticks, and must end back on a menu so the
 * next openRace finds state 30. The race's state field is read directly: 0 when opened, 1 after
 * -7, 2 while paused, 3 after the third false start, 4 at the finish, and 5 on the ranking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4: the single-player race, and the rules it rests on. One game runs for the class; each test
 * opens the race from the single-player menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.choose(1);
    }

    private static SwimRaceScene openRace() {
        // The previous test must have returned to the single-player menu.
        assertEquals(30, GameDriver.screen().state);
        GameDriver.choose(0);
        GameDriver.awaitScene(GameDriver.race());
        assertEquals(0, GameDriver.race().state);
        return GameDriver.race();
    }

    private static void backToMenu(int screen) {
        // The race leaves through a loading scene, so this ticks until the menu screen is current
        // again before checking its state.
        GameDriver.awaitScene(GameDriver.screen());
        assertEquals(screen, GameDriver.screen().state);
    }

    @Test
    public void a_overchargedDiveIsAFalseStartAndTheThirdEndsTheGame() {
        SwimRaceScene race = openRace();
        for (int start = 1; start <= 3; start++) {
            GameDriver.press(-7);
            assertEquals(1, race.state);
            GameDriver.down(-5);
            // -5 is held with no release, so the dive overcharges. Ticks continue until the false
            // start drops the race back to 0, or to 3 on the third.
            GameDriver.tickUntil("false start " + start, () -> race.state == 0 || race.state == 3);
            GameDriver.up(-5);
            assertEquals(start < 3 ? 0 : 3, race.state);
        }
        GameDriver.press(-6);
        backToMenu(30);
    }

    @Test
    public void b_pauseContinuesOrExitsAndZeroLeaves() {
        SwimRaceScene race = openRace();
        GameDriver.press(-7);
        GameDriver.tick(5);
        GameDriver.press(-6);
        assertEquals(2, race.state);
        // While paused, ticks do not advance race.frame.
        int frame = race.frame;
        GameDriver.tick(5);
        assertEquals(frame, race.frame);
        GameDriver.press(-7);
        assertEquals(1, race.state);
        GameDriver.press(-6);
        GameDriver.press(-6);
        backToMenu(30);

        openRace();
        // Key code 48 leaves the race from its opening state back to the single-player menu.
        GameDriver.press(48);
        backToMenu(30);
    }

    @Test
    public void c_raceEndsWithTheRankingAndGoesOnToTheHighScores() {
        SwimRaceScene race = openRace();
        GameDriver.swimRace();
        GameDriver.tick(2);
        GameDriver.press(-7);
        assertEquals(5, race.state);
        assertEquals(4, race.ranking.length);
        boolean playerRanked = false;
        // The ranking must contain the player and run in non-decreasing score order.
        for (int i = 0; i < 4; i++) {
            playerRanked |= race.ranking[i] instanceof Athlete;
            if (i > 0) {
                assertTrue(race.ranking[i - 1].getScore() <= race.ranking[i].getScore());
            }
        }
        assertTrue(playerRanked);
        GameDriver.press(-6);
        // After a single-player race the game moves to state 42, the name entry that HighScoreTest
        // fills in.
        backToMenu(42);
        assertSame(GameDriver.screen(), Scene.canvas.currentScene);
    }
}
