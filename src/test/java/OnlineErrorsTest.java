/*
 * Runs one game against a GameServer and breaks the connection three ways: it stops the server,
 * replaces it with a socket that accepts and never replies, and restarts it on the same port.
 * After each failure it checks that the screen is back on a menu with loading cleared. With the
 * silent socket it also checks that no request thread outlives the cancelled connection. A shop
 * rent is the one request that -7 does not cancel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import server.GameServer;

/**
 * Job 15 for an account in no meeting: backing out of the home menu, cancelling a request, and a
 * server that is down or never answers.
 */
public class OnlineErrorsTest {
    static final String PATH = "/olympicNew/remoteinterface";
    ServerSocket silent;
    /**
     * The field is volatile because the accept thread writes it while the test thread polls it.
     */
    volatile Socket held;

    /** A server at the port that takes the connection and never answers. */
    private void startSilentServer(int port) throws Exception {
        silent = new ServerSocket(port);
        held = null;
        // accept blocks until the game connects, so it runs on its own thread. Any exception, such
        // as the socket closing first, is dropped.
        new Thread(() -> {
            try {
                held = silent.accept();
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void stopSilentServer() throws Exception {
        held.close();
        silent.close();
    }

    @Test
    public void backOutCancelAndServerDownLeaveAUsableScreen() throws Exception {
        // Port 0 lets the server pick a free port. The same port is reused later for the silent
        // socket and the restarted server, so the descriptor's URL stays valid.
        GameServer server = new GameServer(0, PATH, false);
        int port = server.port();
        GameDriver.start("DigitalRed-Define-4: http://127.0.0.1:" + port + PATH);
        GameDriver.toMainMenu();
        OlympicsScreen screen = GameDriver.screen();
        // Main entry 2 logs in. -6 then leaves the user-info screen for the home menu, which has 6
        // entries.
        GameDriver.choose(2);
        GameDriver.awaitReply();
        GameDriver.press(-6);
        assertEquals(6, screen.homeMenuItems.length);
        // Home "back" asks first; the prompt's -7 stays, its -6 goes back to the main menu.
        GameDriver.choose(5);
        assertTrue(screen.promptShown);
        GameDriver.press(-7);
        assertEquals(29, screen.state);
        GameDriver.press(-7);
        GameDriver.press(-6);
        assertEquals(27, screen.state);

        // With the server stopped, the login fails and the prompt shows the fixed connection-error
        // text. -6 closes the prompt and leaves the screen on the main menu.
        server.stop();
        GameDriver.choose(2);
        GameDriver.awaitReply();
        assertTrue(screen.promptShown);
        assertEquals("\u7f51\u7edc\u8fde\u63a5\u9519\u8bef", screen.promptText);
        GameDriver.press(-6);
        assertEquals(27, screen.state);
        assertFalse(screen.promptShown);

        startSilentServer(port);
        GameDriver.choose(2);
        // The test waits until the connection is accepted, so -7 cancels a request that is really
        // in flight.
        GameDriver.tickUntil("login sent", () -> held != null);
        GameDriver.press(-7);
        assertFalse(screen.loading);
        assertEquals(27, screen.state);
        // Closing the held socket unblocks the cancelled request's thread, which the next wait
        // then sees end.
        stopSilentServer();
        GameDriver.waitUntil("cancelled request ended", () -> GameDriver.requestThreads() == 0);

        server = new GameServer(port, PATH, false);
        GameDriver.choose(2);
        GameDriver.awaitReply();
        assertEquals(36, screen.state);
        GameDriver.press(-6);

        // A rent (request 10) cannot be cancelled: -7 leaves it running until the server fails.
        GameDriver.choose(1);
        GameDriver.awaitReply();
        GameDriver.press(-5);
        // The shop list is fetched from the real server before the swap, so the rent is the
        // request that hangs.
        server.stop();
        startSilentServer(port);
        GameDriver.press(-5);
        GameDriver.tickUntil("rent sent", () -> held != null);
        GameDriver.press(-7);
        // loading is still true: -7 did not cancel the rent.
        assertTrue(screen.loading);
        // Nor does another select start a second rent while this one runs.
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.tick(5);
        // There is still exactly one request thread, so the extra -5 presses started no second
        // rent.
        assertEquals(1, GameDriver.requestThreads());
        stopSilentServer();
        GameDriver.awaitReply();
        assertTrue(screen.promptShown);
        assertEquals(23, screen.state);
        // The failed rent leaves money at 300 and the screen in the shop (23), with a prompt
        // shown.
        assertEquals(300, screen.money);
    }
}
