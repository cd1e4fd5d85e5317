/*
 * Stand-in for the three remote search APIs that the app calls (Jamendo /v3.0/tracks/, Kugou
 * /api/v3/search/song, Kuwo /r.s), which can't be reached here. It searches the song catalogue in
 * stubs/songs.tsv (title, singer, album, seconds, bytes; one song a line) for the request's keyword,
 * in title or singer and ignoring case, pages the matches as each caller counts pages, and answers
 * in the JSON shape that the caller reads. JDK only. Run from the project's root:
 *   java stubs/MusicApiStub.java 8089
 * and point the app at it with -Dmusic.api.base=http://127.0.0.1:8089.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicApiStub {
    private final List<String[]> catalogue;

    private MusicApiStub(List<String[]> catalogue) {
        this.catalogue = catalogue;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 at the port (0 picks a free one) and returns it. */
    public static HttpServer start(int port) throws IOException {
        List<String[]> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "songs.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                songs.add(line.split("\t"));
            }
        }
        MusicApiStub stub = new MusicApiStub(songs);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3.0/tracks/", exchange -> stub.answer(exchange, stub.jamendo(exchange)));
        server.createContext("/api/v3/search/song", exchange -> stub.answer(exchange, stub.kugou(exchange)));
        server.createContext("/r.s", exchange -> stub.answer(exchange, stub.kuwo(exchange)));
        server.start();
        return server;
    }

    /** Jamendo: offset from 0, limit a page; headers.next is the URL of the following page, empty after the last. */
    private String jamendo(HttpExchange exchange) {
        Map<String, String> query = query(exchange);
        int limit = number(query.get("limit"), 10);
        int offset = number(query.get("offset"), 0);
        List<Integer> hits = search(query.get("namesearch"));
        List<Integer> found = page(hits, offset, limit);
        String host = host(exchange);
        StringBuilder results = new StringBuilder();
        for (int id : found) {
            String[] song = catalogue.get(id);
            // The album_image and audio links point back at this stub's own host, which serves
            // only the three search paths, so fetching them gets no picture or sound, unlike
            // Jamendo, whose links lead to real files.
            results.append(results.length() > 0 ? "," : "").append("{\"id\":\"").append(id)
                    .append("\",\"name\":").append(quote(song[0]))
                    .append(",\"artist_name\":").append(quote(song[1]))
                    .append(",\"album_id\":\"").append(album(song)).append("\",\"album_name\":").append(quote(song[2]))
                    .append(",\"album_image\":\"http://").append(host).append("/images/").append(album(song))
                    .append(".jpg\",\"audio\":\"http://").append(host).append("/audio/").append(id).append(".mp3\"}");
        }
        query.put("offset", String.valueOf(offset + limit));
        StringBuilder next = new StringBuilder("http://" + host + exchange.getRequestURI().getPath());
        for (Map.Entry<String, String> entry : query.entrySet()) {
            next.append(next.indexOf("?") < 0 ? "?" : "&").append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return "{\"headers\":{\"status\":\"success\",\"results_count\":" + found.size()
                + ",\"next\":" + quote(offset + limit < hits.size() ? next.toString() : "") + "},\"results\":[" + results + "]}";
    }

    /** Kugou: page from 1; with highlight=em the matched text is wrapped in em tags. */
    private String kugou(HttpExchange exchange) {
        Map<String, String> query = query(exchange);
        String keyword = query.get("keyword");
        int size = number(query.get("pagesize"), 20);
        boolean em = "em".equals(query.get("highlight"));
        List<Integer> hits = search(keyword);
        StringBuilder info = new StringBuilder();
        for (int id : page(hits, (number(query.get("page"), 1) - 1) * size, size)) {
            String[] song = catalogue.get(id);
            info.append(info.length() > 0 ? "," : "").append("{\"songname\":").append(quote(em ? highlight(song[0], keyword) : song[0]))
                    .append(",\"singername\":").append(quote(em ? highlight(song[1], keyword) : song[1]))
                    .append(",\"hash\":\"").append(String.format("%032X", id)).append("\",\"duration\":").append(song[3])
                    .append(",\"album_name\":").append(quote(song[2])).append(",\"album_id\":\"").append(album(song))
                    .append("\",\"filesize\":").append(song[4]).append(",\"audio_id\":").append(id).append('}');
        }
        return "{\"status\":1,\"data\":{\"total\":" + hits.size() + ",\"info\":[" + info + "]}}";
    }

    /** Kuwo: pn from 1, rn a page. */
    private String kuwo(HttpExchange exchange) {
        Map<String, String> query = query(exchange);
        int size = number(query.get("rn"), 20);
        List<Integer> hits = search(query.get("all"));
        StringBuilder list = new StringBuilder();
        for (int id : page(hits, (number(query.get("pn"), 1) - 1) * size, size)) {
            String[] song = catalogue.get(id);
            list.append(list.length() > 0 ? "," : "").append("{\"NAME\":").append(quote(song[0]))
                    .append(",\"ARTIST\":").append(quote(song[1])).append(",\"ALBUMID\":\"").append(album(song))
                    .append("\",\"DC_TARGETID\":\"").append(id).append("\"}");
        }
        return "{\"TOTAL\":\"" + hits.size() + "\",\"abslist\":[" + list + "]}";
    }

    /** Indexes of the songs whose title or singer holds the keyword, ignoring case. */
    private List<Integer> search(String keyword) {
        List<Integer> hits = new ArrayList<>();
        String wanted = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < catalogue.size() && !wanted.isEmpty(); i++) {
            String[] song = catalogue.get(i);
            if (song[0].toLowerCase(Locale.ROOT).contains(wanted) || song[1].toLowerCase(Locale.ROOT).contains(wanted)) {
                hits.add(i);
            }
        }
        return hits;
    }

    /** The matches from first on, size at the most; none past the end. */
    private static List<Integer> page(List<Integer> hits, int first, int size) {
        int from = Math.min(Math.max(0, first), hits.size());
        return hits.subList(from, Math.min(hits.size(), from + Math.max(0, size)));
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static int album(String[] song) {
        // Album ids are made up from the album name's hash, kept within 0 to 99999, so every song
        // sharing an album name gets the same id; the real services assign their own ids.
        return Math.abs(song[2].hashCode() % 100000);
    }

    private static String highlight(String text, String keyword) {
        Matcher matcher = Pattern.compile(Pattern.quote(keyword.trim()), Pattern.CASE_INSENSITIVE).matcher(text);
        return matcher.replaceAll(match -> Matcher.quoteReplacement("<em>" + match.group() + "</em>"));
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
