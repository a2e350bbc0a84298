// Stand-in for the game's server, which cannot be had: a small HTTP server that keeps one account
// and its world in memory and answers every request the game sends (see OlympicsScreen.run) in
// the reply shapes that the game's parsers read.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves one account and a small game world, held in memory, over HTTP on 127.0.0.1. Each request
 * body is read whole, its first 16 bytes are dropped, and the rest goes to answer, which splits
 * the first CRLF line on '&' and picks the request by its first two fields; later fields carry
 * numbers such as level, player type, page bounds, item id or race time. Table replies are "0 ok",
 * then a header line ending in the row count, then one row per line, then an empty line; errors
 * begin with a nonzero code and a text. Standings sort by ascending score, so lower times rank
 * first, and shown prints hundredths as m:ss.hh (4300 gives 0:43.00). Upload keeps the lower of
 * the old and new time and adds 50 to money, rent and use change money and the counts in owned,
 * and answer is synchronized so concurrent requests change this state one at a time.
 */
public class GameServer {
    public static final String DEFAULT_URL = "http://127.0.0.1:8080/olympicNew/remoteinterface";
    static final String CRLF = "\r\n";
    /** The level every race is run in. */
    static final int SWIMMING = 4;

    public static class Entry {
        public String id;
        String name;
        String team;
        int type;
        int level;
        public int score;

        Entry(String id, String name, String team, int type, int level, int score) {
            this.id = id;
            this.name = name;
            this.team = team;
            this.type = type;
            this.level = level;
            this.score = score;
        }
    }

    static class Item {
        int id;
        String name;
        int price;
        int bonus;
        String description;

        Item(int id, String name, int price, int bonus, String description) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.bonus = bonus;
            this.description = description;
        }
    }

    private final HttpServer http;
    private final boolean meetingJoined;
    String userId = "10001";
    public String nickname = "swimmer";
    String password = "pass01";
    String team = "Blue";
    int playerCode = 1;
    public int money = 300;
    public final Map<Integer, String> levels = new LinkedHashMap<>();
    final Map<Integer, String> types = new LinkedHashMap<>();
    final List<Item> shop = new ArrayList<>();
    /** Item id to the count the player holds. */
    public final Map<Integer, Integer> owned = new LinkedHashMap<>();
    public final List<Entry> ranking = new ArrayList<>();
    final String[] news = {"Welcome to the pool!|", "Swimming week starts today.|", "Rent an item in the shop to swim faster."};
    final String[] activities = {"7/1&Opening&Hall 1", "7/2&Heats&Pool A", "7/3&Heats&Pool B", "7/4&Semi final&Pool A",
        "7/5&Relay&Pool B", "7/6&Final&Pool A", "7/7&Closing&Hall 1"};

    /** Listens on the given port (0 for any free one) at the path, until stop is called. */
    public GameServer(int port, String path, boolean meetingJoined) throws IOException {
        this.meetingJoined = meetingJoined;
        levels.put(1, "Sprint");
        levels.put(2, "Long jump");
        levels.put(3, "Lifting");
        levels.put(SWIMMING, "Swimming");
        levels.put(5, "Archery");
        types.put(1, "Rookie");
        types.put(2, "Veteran");
        types.put(3, "Master");
        shop.add(new Item(101, "Goggles", 100, 1, "Clear sight: top speed +1"));
        shop.add(new Item(102, "Swim cap", 200, 1, "Less drag: top speed +1"));
        shop.add(new Item(103, "Shark suit", 1000, 2, "The fastest suit: top speed +2"));
        String[] rivals = {"Alice", "Bob", "Carol", "Dave", "Erin", "Frank", "Grace"};
        for (int i = 0; i < rivals.length; i++) {
            ranking.add(new Entry("2000" + i, rivals[i], i % 2 == 0 ? "Red" : "Green", 1, SWIMMING, 4300 + 180 * i));
        }
        ranking.add(new Entry("30001", "Heidi", "Red", 2, SWIMMING, 4100));
        ranking.add(new Entry("30002", "Ivan", "Green", 1, 1, 1150));
        ranking.add(new Entry("30003", "Judy", "Red", 1, 1, 1210));
        ranking.add(new Entry("30004", "Mallory", "Green", 2, 1, 1190));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(path, this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: the server URL of the descriptor, and --no-meeting for an account in no meeting. */
    public static void main(String[] args) throws Exception {
        URI uri = URI.create(args.length > 0 && !args[0].startsWith("--") ? args[0] : DEFAULT_URL);
        boolean meeting = !java.util.Arrays.asList(args).contains("--no-meeting");
        new GameServer(uri.getPort(), uri.getPath(), meeting);
        System.out.println("stand-in game server at " + uri + (meeting ? "" : " (no meeting)"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        byte[] request = body.toByteArray();
        // The game puts a fixed 16-byte binary header in front of the text.
        String text = request.length > 16 ? new String(request, 16, request.length - 16, StandardCharsets.UTF_8) : "";
        byte[] reply = answer(text).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    synchronized String answer(String text) {
        String[] lines = text.split(CRLF);
        String[] f = lines[0].split("&");
        switch (f.length < 2 ? "" : f[0] + "&" + f[1]) {
            case "0&4":
                return login();
            case "0&5":
                nickname = f[2];
                return "0 ok" + CRLF + userId + "&" + nickname + "&" + password + CRLF + CRLF;
            case "2&3":
                return table(levels);
            case "2&7":
                return table(types);
            case "2&4":
                return rankingPage(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
            case "2&5":
                return ownBest(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            case "2&6":
                return medals();
            case "3&3":
                return rivals();
            case "3&2":
                return upload(Integer.parseInt(f[3]));
            case "4&1":
                return shop();
            case "4&2":
                return rent(Integer.parseInt(f[2]));
            case "4&3":
                return ownItems();
            case "4&4":
                return use(Integer.parseInt(f[3]));
            case "5&1":
                return meetingJoined ? "0 ok" + CRLF + "Summer Meet&Swimming week" + CRLF + CRLF : failure(5, "no meeting");
            case "5&2":
                return meetingPage(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            default:
                return failure(9, "unknown request");
        }
    }

    static String failure(int code, String text) {
        return code + " " + text + CRLF + CRLF;
    }

    static String table(String header, List<String> rows) {
        StringBuilder reply = new StringBuilder("0 ok" + CRLF + header + "&" + rows.size() + CRLF);
        for (String row : rows) {
            reply.append(row).append(CRLF);
        }
        return reply.append(CRLF).toString();
    }

    static String table(Map<Integer, String> idsAndNames) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<Integer, String> row : idsAndNames.entrySet()) {
            rows.add(row.getKey() + "&" + row.getValue());
        }
        return table("id&name", rows);
    }

    static String shown(int hundredths) {
        return String.format("%d:%02d.%02d", hundredths / 6000, hundredths % 6000 / 100, hundredths % 100);
    }

    private String login() {
        StringBuilder reply = new StringBuilder("0 ok" + CRLF + news.length + CRLF);
        for (String line : news) {
            reply.append(line).append(CRLF);
        }
        return reply.append(userId).append('&').append(nickname).append('&').append(password).append("&1&4&").append(playerCode)
            .append('&').append(money).append('&').append(types.get(playerCode)).append('&').append(meetingJoined ? 1 : 0)
            .append(CRLF).append(CRLF).toString();
    }

    /** The entries of a level and player type, best (lowest) time first. */
    private List<Entry> standings(int level, int type) {
        List<Entry> found = new ArrayList<>();
        for (Entry entry : ranking) {
            if (entry.level == level && (type == 0 || entry.type == type)) {
                found.add(entry);
            }
        }
        found.sort(Comparator.comparingInt(entry -> entry.score));
        return found;
    }

    private Entry own(int level, int type) {
        for (Entry entry : standings(level, type)) {
            if (entry.id.equals(userId)) {
                return entry;
            }
        }
        return null;
    }

    private String rankingPage(int level, int type, int from, int to) {
        List<Entry> found = standings(level, type);
        if (found.isEmpty()) {
            return failure(1, "nobody has entered");
        }
        List<String> rows = new ArrayList<>();
        for (int rank = from; rank <= to && rank <= found.size(); rank++) {
            Entry entry = found.get(rank - 1);
            rows.add(rank + "&" + entry.id + "&" + shown(entry.score) + "&" + entry.name);
        }
        return table("rank&id&score&name", rows);
    }

    private String ownBest(int level, int type) {
        Entry entry = own(level, type);
        if (entry == null) {
            return failure(2, "no record");
        }
        List<String> rows = new ArrayList<>();
        rows.add(entry.score + "&" + entry.name + "&" + entry.team);
        return table("score&name&team", rows);
    }

    private String medals() {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<Integer, String> level : levels.entrySet()) {
            List<Entry> found = standings(level.getKey(), 0);
            if (found.size() >= 3) {
                StringBuilder row = new StringBuilder().append(level.getKey()).append('&').append(level.getValue());
                for (int place = 0; place < 3; place++) {
                    Entry entry = found.get(place);
                    row.append('&').append(entry.name).append('&').append(entry.team).append('&').append(shown(entry.score));
                }
                rows.add(row.toString());
            }
        }
        return table("code&name&medals", rows);
    }

    private String rivals() {
        List<String> rows = new ArrayList<>();
        for (Entry entry : standings(SWIMMING, playerCode)) {
            if (!entry.id.equals(userId) && rows.size() < 3) {
                rows.add(entry.id + "&" + entry.name + "&" + entry.team + "&" + entry.type + "&" + entry.score + "&"
                    + shown(entry.score) + "&" + entry.level);
            }
        }
        return table("id&name&team&type&score&shown&level", rows);
    }

    /** Records the time as the player's best when it beats the old one, and pays 50 for the race. */
    private String upload(int score) {
        Entry entry = own(SWIMMING, playerCode);
        if (entry == null) {
            ranking.add(new Entry(userId, nickname, team, playerCode, SWIMMING, score));
        } else {
            entry.name = nickname;
            entry.score = Math.min(entry.score, score);
        }
        money += 50;
        return "0&" + playerCode + "&" + money;
    }

    private String shop() {
        List<String> rows = new ArrayList<>();
        for (Item item : shop) {
            rows.add(item.id + "&" + item.name + "&" + item.price + "&" + item.bonus + "&" + item.description);
        }
        return table("id&name&price&bonus&description", rows);
    }

    private Item item(int id) {
        for (Item item : shop) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private String rent(int id) {
        Item item = item(id);
        if (item == null || money < item.price) {
            return "1 not enough money";
        }
        money -= item.price;
        owned.merge(id, 1, Integer::sum);
        return "0&" + id + "&" + money;
    }

    private String ownItems() {
        if (owned.isEmpty()) {
            return failure(3, "no items");
        }
        List<String> rows = new ArrayList<>();
        for (Map.Entry<Integer, Integer> held : owned.entrySet()) {
            Item item = item(held.getKey());
            rows.add(item.id + "&" + held.getValue() + "&" + item.name + "&" + item.bonus + "&" + item.description);
        }
        return table("id&count&name&bonus&description", rows);
    }

    private String use(int id) {
        Integer count = owned.get(id);
        if (count == null) {
            return "4 not held";
        }
        if (count == 1) {
            owned.remove(id);
        } else {
            owned.put(id, count - 1);
        }
        return "0";
    }

    private String meetingPage(int from, int to) {
        if (!meetingJoined) {
            return failure(5, "no meeting");
        }
        List<String> rows = new ArrayList<>();
        for (int row = from; row <= to && row <= activities.length; row++) {
            rows.add(activities[row - 1]);
        }
        return table("Date&Event&Place&Summer Meet: every event of the swimming week&0&0", rows);
    }
}
