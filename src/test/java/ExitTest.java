/*
 * Starts the game, goes to the main menu and picks entry 4. It then polls, without ticking frames,
 * until the emulator's current MIDlet is no longer a GameAppBase.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the main menu's last entry ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        assertTrue(GameDriver.midlet() instanceof GameAppBase);
        GameDriver.choose(4);
        GameDriver.waitUntil("MIDlet ended", () -> !(GameDriver.midlet() instanceof GameAppBase));
        assertFalse(GameDriver.midlet() instanceof GameAppBase);
    }
}
