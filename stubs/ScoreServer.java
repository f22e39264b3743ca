/*
 * Stand-in for the game's online score server, which is not part of this project. It is a small
 * local HTTP server that answers ServerSession's '|' protocol from what it holds in memory: it
 * registers players at login, keeps each player's best score per board, and answers the table and
 * the ranking from those scores. Start: java stubs/ScoreServer.java [port] [GGI]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    /** One player's best score on one board. */
    private static final class Entry {
        String token, label;
        int score;
        long order;
    }

    private final String ggi;
    private final HttpServer server;
    private final Map<String, String> names = new HashMap<>();
    // Boards by "l/t", in the order they were first used.
    private final Map<String, List<Entry>> boards = new LinkedHashMap<>();
    private long submissions;

    public ScoreServer(int port, String ggi) throws IOException {
        this.ggi = ggi;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        }
        String reply;
        int status = HttpURLConnection.HTTP_OK;
        try {
            reply = answer(decode(query.substring(query.lastIndexOf('=') + 1)));
        } catch (RuntimeException e) {
            reply = "";
            status = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The inverse of ServerSession.encode: 6-bit symbols, least significant bits first. */
    static String decode(String packet) {
        StringBuilder out = new StringBuilder();
        int bits = 0, count = 0;
        for (int i = 0; i < packet.length(); i++) {
            int symbol = ALPHABET.indexOf(packet.charAt(i));
            if (symbol < 0) {
                throw new IllegalArgumentException("not a packet");
            }
            bits |= symbol << count;
            count += 6;
            if (count >= 8) {
                out.append((char) (bits & 0xFF));
                bits >>= 8;
                count -= 8;
            }
        }
        return out.toString();
    }

    /** Answers one decoded request "f|code|tag|value|...|". */
    synchronized String answer(String request) {
        String[] fields = request.split("\\|", -1);
        if (fields.length < 2 || !fields[0].equals("f")) {
            throw new IllegalArgumentException("not a request");
        }
        Map<String, String> tags = new HashMap<>();
        for (int i = 2; i + 1 < fields.length; i += 2) {
            tags.put(fields[i], fields[i + 1]);
        }
        String code = fields[1];
        String token = tags.get("u");
        if (!ggi.equals(tags.get("i"))) {
            return error(code, 1);
        }
        switch (code) {
            case "11":
                return login(token, tags.get("n"));
            case "0":
                return submit(token, tags);
            case "12":
                return table(token, tags);
            case "63":
                return ranking(token);
            default:
                return error(code, 6);
        }
    }

    private static String error(String code, int reason) {
        return "f|" + code + "|r|e|" + reason + "|";
    }

    private String login(String token, String name) {
        if (token == null || token.isEmpty() || name == null || name.isEmpty()) {
            return error("11", 3);
        }
        String known = names.putIfAbsent(token, name);
        if (known != null && !known.equals(name)) {
            // The number is already registered under another name, which the client adopts.
            return "f|11|r|e|5|n|" + known + "|";
        }
        return "f|11|r|s|n|" + name + "|";
    }

    private String submit(String token, Map<String, String> tags) {
        if (!names.containsKey(token)) {
            return error("0", 2);
        }
        int score = Integer.parseInt(tags.get("s"));
        String board = tags.getOrDefault("l", "") + "/" + tags.get("t");
        List<Entry> entries = boards.computeIfAbsent(board, k -> new ArrayList<>());
        Entry entry = find(entries, token);
        if (entry == null) {
            entry = new Entry();
            entry.token = token;
            entries.add(entry);
        }
        if (entry.label == null || score > entry.score) {
            entry.score = score;
            entry.label = tags.get("pn");
            entry.order = submissions++;
        }
        sort(entries);
        return "f|0|r|s|l|" + tags.getOrDefault("l", "") + "|r|" + (entries.indexOf(entry) + 1) + "|";
    }

    private String table(String token, Map<String, String> tags) {
        if (!names.containsKey(token)) {
            return error("12", 2);
        }
        List<Entry> entries = boards.getOrDefault(tags.getOrDefault("l", "") + "/" + tags.get("t"), new ArrayList<>());
        int rows = Math.min(Integer.parseInt(tags.get("p")), entries.size());
        Entry own = find(entries, token);
        StringBuilder reply = new StringBuilder("f|12|r|s|");
        if (own == null) {
            reply.append("n|");
        } else {
            reply.append("y|").append(entries.indexOf(own) + 1).append('|').append(names.get(token))
                    .append('|').append(own.score).append('|');
        }
        for (int i = 0; i < rows; i++) {
            Entry e = entries.get(i);
            reply.append(i + 1).append('|').append(names.get(e.token)).append('|').append(e.score)
                    .append('|').append(e.label).append('|');
        }
        return reply.toString();
    }

    private String ranking(String token) {
        if (!names.containsKey(token)) {
            return error("63", 2);
        }
        // One triple per board the player is on: the board, the player's rank and score.
        StringBuilder triples = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, List<Entry>> board : boards.entrySet()) {
            Entry own = find(board.getValue(), token);
            if (own != null) {
                triples.append(board.getKey()).append('|').append(board.getValue().indexOf(own) + 1)
                        .append('|').append(own.score).append('|');
                count++;
            }
        }
        return "f|63|r|s|" + count + "|" + triples;
    }

    private static Entry find(List<Entry> entries, String token) {
        for (Entry e : entries) {
            if (e.token.equals(token)) {
                return e;
            }
        }
        return null;
    }

    /** Higher scores first; of equal scores, the one sent first. */
    private static void sort(List<Entry> entries) {
        entries.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.order, b.order));
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 18931,
                args.length > 1 ? args[1] : "LOCAL");
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + server.port());
    }
}
