/*
 * SuggestionServer: a stand-in for the outside server that receives user unit suggestions, for
 * local runs and tests. On 127.0.0.1 it takes the POST that SuggestionUploader sends to
 * /newSuggestion3.php: a flat JSON object of strings with the keys name, abbreviation, value,
 * valueToOrigin, categoryID, categoryName, origin, locale, ID and messageID, where messageID is
 * the lowercase hex SHA-1 of the UTF-8 bytes of
 *   name + abbreviation + value + valueToOrigin + categoryID + categoryName + origin + locale + ID
 * (no separators). It answers 200 with {"result":"OK"} and keeps the object (see received()),
 * or 200 with {"result":"<reason>"} to refuse (a missing field, a wrong messageID, a body that is
 * not such JSON), which SuggestionUploader counts as a failure. For tests, setRefuseAll(true)
 * refuses everything and setHttpError(status) answers that HTTP status. Other paths answer 404,
 * other methods 405.
 *
 * Start it:
 *   java stubs/SuggestionServer.java [--port N]
 * It prints the -Ducp.url.suggestions option that points the app at it. From a test:
 *   SuggestionServer s = SuggestionServer.start(0);
 *   System.setProperty("ucp.url.suggestions", s.url()); ... s.received(); s.stop();
 */
package com.syrevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each request is read in full first, then checked in a fixed order: a nonzero httpError answers
 * before the path and method are looked at, so it covers every path. Accepted POST bodies go
 * through the private Json reader, which allows only string values and keeps the last value of a
 * repeated key. The field and messageID checks come before the refuseAll flag, so a malformed
 * suggestion is still answered with its own reason while refusal is on. Only suggestions that pass
 * every check are added to the synchronized received list.
 */
public final class SuggestionServer {
    public static final String PATH = "/newSuggestion3.php";
    /** The fields hashed into messageID, in hashing order. */
    public static final List<String> FIELDS = List.of("name", "abbreviation", "value", "valueToOrigin",
            "categoryID", "categoryName", "origin", "locale", "ID");

    private final HttpServer server;
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean refuseAll = false;
    private volatile int httpError = 0;

    private SuggestionServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static SuggestionServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SuggestionServer s = new SuggestionServer(http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The URL to give the app as ucp.url.suggestions. */
    public String url() { return "http://127.0.0.1:" + port() + PATH; }

    public void stop() { server.stop(0); }

    /** The suggestions accepted so far, in order, each with all its JSON fields. */
    public List<Map<String, String>> received() { return List.copyOf(received); }

    /** Answer every suggestion with {"result":"refused"}. */
    public void setRefuseAll(boolean on) { refuseAll = on; }

    /** Answer every request with this HTTP status; 0 turns it off. */
    public void setHttpError(int status) { httpError = status; }

    /** The messageID SuggestionUploader computes for these fields. */
    public static String messageId(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : FIELDS)
            sb.append(fields.get(f));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (httpError != 0)
            reply(ex, httpError, "error " + httpError);
        else if (!ex.getRequestURI().getPath().equals(PATH))
            reply(ex, 404, "not found");
        else if (!ex.getRequestMethod().equals("POST"))
            reply(ex, 405, "POST only");
        else
            reply(ex, 200, "{\"result\":\"" + accept(body) + "\"}");
    }

    /** "OK" after keeping the suggestion, or the reason for refusing it. */
    private String accept(String body) {
        Map<String, String> json;
        try {
            json = new Json(body).object();
        } catch (RuntimeException e) {
            return "bad JSON";
        }
        for (String f : FIELDS)
            if (!json.containsKey(f))
                return "missing " + f;
        if (!json.containsKey("messageID"))
            return "missing messageID";
        if (!messageId(json).equals(json.get("messageID")))
            return "bad messageID";
        if (refuseAll)
            return "refused";
        received.add(Collections.unmodifiableMap(json));
        return "OK";
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads one flat JSON object whose values are all strings; throws on anything else. */
    private static final class Json {
        private final String s;
        private int i = 0;

        Json(String s) { this.s = s; }

        Map<String, String> object() {
            Map<String, String> m = new LinkedHashMap<>();
            expect('{');
            while (peek() != '}') {
                if (!m.isEmpty())
                    expect(',');
                String k = string();
                expect(':');
                m.put(k, string());
            }
            i++;
            if (peek() != 0)
                throw new IllegalArgumentException("trailing text");
            return m;
        }

        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private void expect(char c) {
            if (peek() != c)
                throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                        default: break; // \" \\ \/
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8081;
        for (int i = 0; i < args.length; i++)
            if (args[i].equals("--port"))
                port = Integer.parseInt(args[++i]);
        SuggestionServer s = start(port);
        System.out.println("SuggestionServer on http://127.0.0.1:" + s.port());
        System.out.println("  -Ducp.url.suggestions=" + s.url());
    }
}
