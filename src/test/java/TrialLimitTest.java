/*
 * Uses three launches that share one file-backed record store, with the play limit set in the
 * descriptor. The first start uses the last play and exits from the menu. The second finds no
 * plays left and shows an expiry Form with the descriptor's text and no canvas. The third shows
 * the default text and ends the MIDlet through the form's command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 2: each start costs a play from the record store; with none left the expiry form ends it. */
public class TrialLimitTest {
    @Test
    public void lastPlayIsSpentThenTheExpiryFormEndsTheMidlet() throws Exception {
        // Record stores in files, so that they outlive a restart of the emulator.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameDriver.fileStore = true;
        GameDriver.start("DigitalRed-Define-2: 1");
        GameAppBase first = (GameAppBase) GameDriver.midlet();
        // This start leaves playsLeft at 0, so the next launch finds none.
        assertEquals(0, first.playsLeft);
        GameDriver.toMainMenu();
        GameDriver.choose(4);
        // The first MIDlet must end before the next launch replaces it.
        GameDriver.waitUntil("first start ended", () -> GameDriver.midlet() != first);

        GameDriver.launch("DigitalRed-Define-2: 1", "DigitalRed-Define-3: Trial over");
        GameDriver.waitUntil("expiry form", () -> GameDriver.current() instanceof Form);
        assertEquals("Trial over", ((StringItem) ((Form) GameDriver.current()).get(0)).getText());
        GameAppBase second = (GameAppBase) GameDriver.midlet();
        // The expiry path never creates the game canvas.
        assertNull(second.canvas);

        // Without DigitalRed-Define-3 the form says "used up"; its OK ends the MIDlet.
        GameDriver.launch("DigitalRed-Define-2: 1");
        // The MIDlet check stops the second launch's form, still on screen, from passing for the
        // third's.
        GameDriver.waitUntil("expiry form", () -> GameDriver.current() instanceof Form && GameDriver.midlet() != second);
        assertEquals("used up", ((StringItem) ((Form) GameDriver.current()).get(0)).getText());
        GameAppBase third = (GameAppBase) GameDriver.midlet();
        // The form's OK is its first command, which pressCommand delivers as a soft key would.
        GameDriver.pressCommand();
        GameDriver.waitUntil("MIDlet ended", () -> GameDriver.midlet() != third);
        assertFalse(GameDriver.midlet() instanceof GameAppBase);
    }
}
