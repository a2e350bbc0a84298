/*
 * Exercises the online features in method-name order against one logged-in game. A GameServer
 * (third argument true) sits behind a local HttpServer relay, and the game's descriptor points at
 * the relay. The tests read both the game's OlympicsScreen fields and the server's fields (money,
 * owned, ranking, nickname, levels), and each depends on the ones before it: the item rented in b
 * is spent in c, c uploads the time that e later finds as the player's best, and i changes the
 * server's level list for a fresh login.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/**
 * Jobs 8 to 14 against the stand-in server, for an account that has joined a meeting. One game
 * logs in once; each test starts and ends on the online home menu (29). The game reaches the
 * server through a relay that sends each reply in two parts, as a slow network delivers it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static final String PATH = "/olympicNew/remoteinterface";
    /**
     * These static fields are shared by every test: one server, one relay and one screen for the
     * class.
     */
    static GameServer server;
    static HttpServer relay;
    static OlympicsScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        server = new GameServer(0, PATH, true);
        relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext(PATH, exchange -> {
            // Each request opens a new connection to the server and copies only the request body
            // across.
            HttpURLConnection forward = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + PATH).openConnection();
            forward.setDoOutput(true);
            forward.getOutputStream().write(exchange.getRequestBody().readAllBytes());
            byte[] reply = forward.getInputStream().readAllBytes();
            // The full length is declared first, so the game gets a fixed-length reply whose body
            // arrives in two writes.
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            // The first half is flushed before the pause; an 11-byte reply, for example, goes out
            // as 5 bytes and then 6.
            out.write(reply, 0, reply.length / 2);
            out.flush();
            try {
                // The 50 ms gap makes the game's read meet a body that is not yet complete.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(reply, reply.length / 2, reply.length - reply.length / 2);
            out.close();
        });
        relay.start();
        GameDriver.start("DigitalRed-Define-4: http://127.0.0.1:" + relay.getAddress().getPort() + PATH);
        GameDriver.toMainMenu();
        screen = GameDriver.screen();
    }

    @AfterClass
    public static void stopServer() {
        relay.stop(0);
        server.stop();
    }

    @Test
    public void a_loginFillsTheUserInfoScreen() {
        // Main entry 2 logs in and lands on the user-info screen (36). The reply sets the
        // nickname, id, money 300, title and five level codes, and its notice lines arrive joined
        // by '|'.
        GameDriver.choose(2);
        GameDriver.awaitReply();
        assertEquals(36, screen.state);
        assertEquals("swimmer", OlympicsScreen.nickname);
        assertEquals("10001", screen.userId);
        assertEquals(300, screen.money);
        assertEquals("Rookie", screen.title);
        assertEquals(5, screen.levelCodes.length);
        assertEquals("Welcome to the pool!|Swimming week starts today.|Rent an item in the shop to swim faster.", screen.recordText);
        // Home entry 3 takes the meeting's name from the login reply.
        assertEquals("Summer Meet", screen.homeMenuItems[3]);
        GameDriver.press(-6);
        assertEquals(29, screen.state);
    }

    @Test
    public void b_shopRentsWhatTheMoneyCoversAndRefusesTheRest() {
        // Home entry 1 opens the shop (23). Two -5 presses rent the first item, which takes money
        // from 300 to 200 and marks purchased[0].
        GameDriver.choose(1);
        GameDriver.awaitReply();
        assertEquals(23, screen.state);
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.awaitReply();
        assertEquals(200, screen.money);
        assertTrue(screen.purchased[0]);
        // The shark suit costs 1000: a prompt, and nothing is sent.
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.press(-5);
        assertTrue(screen.promptShown);
        assertFalse(screen.loading);
        assertEquals(200, server.money);
        GameDriver.press(-7);
        // Three -7 presses back out from the prompt to the home menu (29).
        GameDriver.press(-7);
        GameDriver.press(-7);
        assertEquals(29, screen.state);
    }

    @Test
    public void c_raceSpendsTheItemRacesTheRivalsAndUploadsTheTime() {
        // Home entry 0 opens the race setup (25). The selection sends the request that spends the
        // rented item, giving state 39 with speedBonus 1 and the best-times table.
        GameDriver.choose(0);
        GameDriver.awaitReply();
        assertEquals(25, screen.state);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.awaitReply();
        assertEquals(39, screen.state);
        assertEquals(1, OlympicsScreen.speedBonus);
        assertArrayEquals(new String[] {"Alice", "Bob", "Carol"}, screen.bestTable[0]);
        GameDriver.press(-6);
        GameDriver.awaitScene(GameDriver.race());
        // The spent item is gone from the server's owned set by the time the race opens.
        assertTrue(server.owned.isEmpty());
        SwimRaceScene race = GameDriver.race();
        // The rivals come from the server, so swimmers[0] carries Alice's name and a timeLeft of
        // 4300.
        assertEquals("Alice", race.swimmers[0].name);
        assertEquals(4300, race.swimmers[0].timeLeft);
        GameDriver.swimRace();
        GameDriver.tick(2);
        GameDriver.press(-7);
        GameDriver.press(-6);
        GameDriver.awaitScene(screen);
        // After the ranking, the online path lands on state 38. There -5 uploads the time, and the
        // reply returns to home with a prompt and money at 250.
        assertEquals(38, screen.state);
        GameDriver.press(-5);
        GameDriver.awaitReply();
        assertEquals(29, screen.state);
        assertTrue(screen.promptShown);
        assertEquals(250, screen.money);
        GameDriver.press(-6);
        // lastScore is static and still holds the time just raced, so the server's entry for this
        // account must equal it.
        assertEquals(SwimRaceScene.lastScore, findOwnTime());
    }

    /**
     * Scans the server's ranking for the logged-in account's id and returns -1 when there is no
     * entry.
     */
    private static int findOwnTime() {
        for (GameServer.Entry entry : server.ranking) {
            if (entry.id.equals("10001")) {
                return entry.score;
            }
        }
        return -1;
    }

    @Test
    public void d_medalGridFollowsTheLevel() {
        // Home entry 2 opens the medal grid (40) on level code 4, whose slot has names. -4 moves
        // to code 5, which has an empty slot, and -2 moves to code 1; -1 and -3 then lead back to
        // 4.
        GameDriver.choose(2);
        GameDriver.awaitReply();
        assertEquals(40, screen.state);
        assertEquals(4, screen.levelCodes[screen.levelIndex]);
        assertFalse(screen.slotEmpty);
        assertEquals("Heidi", screen.gridCells[1][0]);
        GameDriver.press(-4);
        assertEquals(5, screen.levelCodes[screen.levelIndex]);
        assertTrue(screen.slotEmpty);
        GameDriver.press(-2);
        assertEquals(1, screen.levelCodes[screen.levelIndex]);
        assertEquals("Ivan", screen.gridCells[1][0]);
        GameDriver.press(-1);
        GameDriver.press(-3);
        assertEquals(4, screen.levelCodes[screen.levelIndex]);
        GameDriver.press(-7);
        assertEquals(29, screen.state);
    }

    @Test
    public void e_rankingPagesForwardAndBack() {
        // Home entry 4 opens the level list (18). -5 picks the level under the cursor (21), and
        // two -6 presses send the ranking search.
        GameDriver.choose(4);
        assertEquals(18, screen.state);
        GameDriver.press(-5);
        assertEquals(21, screen.state);
        GameDriver.press(-6);
        GameDriver.press(-6);
        GameDriver.awaitReply();
        assertEquals("1", screen.searchResults[0][0]);
        // Each result row has 5 columns, with the rank as text first.
        assertEquals(5, screen.searchResults[0].length);
        // The player's own type also fetched the own best time.
        assertTrue(screen.hasRecord);
        assertFalse(screen.notEntered);
        assertEquals(SwimRaceScene.lastScore, screen.myScore);
        // Five -2 presses move past the first page and fetch the next one, which starts at rank 5
        // and is flagged as the last page.
        for (int i = 0; i < 5; i++) {
            GameDriver.press(-2);
        }
        GameDriver.awaitReply();
        assertEquals("5", screen.searchResults[0][0]);
        assertTrue(screen.lastPage);
        // -1 fetches the previous page again, which starts at rank 1.
        GameDriver.press(-1);
        GameDriver.awaitReply();
        assertEquals("1", screen.searchResults[0][0]);
        GameDriver.press(-7);
        GameDriver.press(-7);
        assertEquals(29, screen.state);
    }

    @Test
    public void f_nicknameChangeIsSentAndAnEmptyOneRefused() {
        // Home entry 5 opens the nickname screen (37), and -6 goes to the letter grid (31). With
        // no letters entered, -3 reaches the confirm cell and -5 there gives a prompt without
        // sending anything.
        GameDriver.choose(5);
        assertEquals(37, screen.state);
        GameDriver.press(-6);
        assertEquals(31, screen.state);
        GameDriver.press(-3);
        GameDriver.press(-5);
        assertTrue(screen.promptShown);
        assertFalse(screen.loading);
        GameDriver.press(-7);
        // Right from the confirm cell wraps to A; then A, B and back left onto confirm.
        GameDriver.press(-4);
        GameDriver.press(-5);
        GameDriver.press(-4);
        GameDriver.press(-5);
        GameDriver.press(-3);
        GameDriver.press(-3);
        GameDriver.press(-5);
        // The new name must appear in the game's static nickname and on the server.
        GameDriver.awaitReply();
        assertEquals(37, screen.state);
        assertEquals("AB", OlympicsScreen.nickname);
        assertEquals("AB", server.nickname);
        GameDriver.press(-7);
        assertEquals(29, screen.state);
    }

    @Test
    public void g_meetingListShowsItsTitlesAndPages() {
        GameDriver.choose(3);
        GameDriver.awaitReply();
        assertEquals(17, screen.state);
        assertEquals("Summer Meet", screen.meetingName);
        assertArrayEquals(new String[] {"Date", "Event", "Place"}, screen.columnTitles);
        assertEquals("Summer Meet: every event of the swimming week", screen.detailLine);
        assertNotNull(screen.tableData);
        assertEquals("Opening", screen.tableData[1][0]);
        for (int i = 0; i < 5; i++) {
            GameDriver.press(-2);
        }
        GameDriver.awaitReply();
        assertEquals("Relay", screen.tableData[1][0]);
        assertTrue(screen.lastPage);
        GameDriver.press(-7);
        assertEquals(29, screen.state);
    }

    @Test
    public void h_timeOfTenMinutesIsNotUploaded() {
        // The server's money is kept so the test can show that no upload reached it.
        int money = server.money;
        SwimRaceScene.lastScore = 60000;
        // enterScreen(38) opens the upload screen directly with this time, with no race. -5 there
        // returns home and sends nothing.
        screen.enterScreen((byte) 38);
        GameDriver.press(-5);
        assertFalse(screen.loading);
        assertEquals(29, screen.state);
        assertEquals(money, server.money);
    }

    @Test
    public void i_levelListOpensOnSwimmingInLongAndShortLists() {
        // Code 4 is removed and put back after a new code 6; the map is then cut down to codes 1
        // and 4. In both lists the level list must open on code 4.
        server.levels.remove(4);
        server.levels.put(6, "Diving");
        server.levels.put(4, "Swimming");
        assertLevelListOpensOnSwimming();
        server.levels.keySet().retainAll(java.util.Arrays.asList(1, 4));
        assertLevelListOpensOnSwimming();
    }

    /** Logs in again for the server's new level list and opens the ranking's level list. */
    private static void assertLevelListOpensOnSwimming() {
        // On the home menu -7 asks to leave and -6 confirms, so the next choose(2) is a new login
        // that reads the changed level list.
        GameDriver.press(-7);
        GameDriver.press(-6);
        GameDriver.choose(2);
        GameDriver.awaitReply();
        GameDriver.press(-6);
        GameDriver.choose(4);
        assertEquals(18, screen.state);
        assertEquals(4, screen.levelCodes[screen.cursor]);
        // cursor is an absolute index, so scrollTop plus the highlighted row must equal it, which
        // keeps the row on screen for any list length.
        assertEquals(screen.cursor, screen.scrollTop + screen.selectedRow);
        GameDriver.press(-7);
    }
}
