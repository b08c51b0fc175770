/*
 * RateFeedServer: a stand-in for the three outside currency-rate servers and the counter page,
 * for local runs and tests. It serves, on 127.0.0.1, documents generated from the rates it holds,
 * in the shapes that BankOfCanadaRateTask, EcbCurrencyTask and FxExchangeCurrencyTask parse:
 *
 *   /valet/fx_rss/                        Bank of Canada RSS 1.0 (rdf:RDF), one item per currency:
 *                                         cb:statistics/cb:exchangeRate with cb:value = CAD per one
 *                                         unit of cb:targetCurrency (the task uses it as the factor
 *                                         as is), cb:baseCurrency CAD, cb:observationPeriod
 *                                         yyyy-MM-dd
 *   /stats/eurofxref/eurofxref-daily.xml  ECB daily XML: Cube/Cube time="yyyy-MM-dd"/Cube
 *                                         currency="USD" rate="1.08" (units per one EUR)
 *   /rss.xml                              USD RSS 2.0: lastBuildDate "EEE, dd MMM yyyy HH:mm:ss GMT",
 *                                         items titled "US Dollar(USD)/EUR(EUR)" and described
 *                                         "1 US Dollar = 0.92 EUR" (units per one USD)
 *   /counter.html                         a small HTML page
 *
 * Rates: one set, "units of each currency per one unit of a reference currency" (EUR unless
 * --base says otherwise; the reference itself counts as 1). Each feed is derived by cross rates:
 * units of X per one unit of the feed's base B = rate(X) / rate(B). A feed whose base is not in
 * the set comes out with no rates. The feed's own base is left out of its items. Numbers are
 * plain decimals (the shortest that reads back as the same double), no grouping; a rate of 0
 * comes out as 0.
 *
 * Failure paths (for tests): setHttpError(status) makes every path answer that status,
 * setNotXml(true) makes every path answer a plain-text body with 200, setNoRates(true) serves the
 * feeds with no rate entries. Unknown paths answer 404.
 *
 * Start it:
 *   java stubs/RateFeedServer.java [--port N] [--base CODE] [rates file | CODE=rate ...]
 * (rates file: one "CODE rate" or "CODE=rate" a line, '#' starts a comment). It prints the URLs
 * and the -Ducp.url.* options that point the app at them. From a test:
 *   RateFeedServer s = RateFeedServer.start(0, "EUR", Map.of("USD", 1.08, "CAD", 1.47));
 *   s.properties().forEach(System::setProperty); ... s.stop();
 */
package com.syrevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class RateFeedServer {
    public static final String BOC_PATH = "/valet/fx_rss/";
    public static final String ECB_PATH = "/stats/eurofxref/eurofxref-daily.xml";
    public static final String FX_PATH = "/rss.xml";
    public static final String COUNTER_PATH = "/counter.html";

    private final HttpServer server;
    private volatile Map<String, Double> rates = Map.of(); // units per one unit of the reference
    /**
     * Every feed carries this one date, whatever the day. The ECB daily file is different: over
     * weekends and holidays it keeps the last working day's date.
     */
    private volatile LocalDate date = LocalDate.now(ZoneOffset.UTC);
    private volatile int httpError = 0;
    private volatile boolean notXml = false;
    private volatile boolean noRates = false;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private RateFeedServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); rates are units per one unit of base. */
    public static RateFeedServer start(int port, String base, Map<String, Double> unitsPerBase) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        RateFeedServer s = new RateFeedServer(http);
        s.setRates(base, unitsPerBase);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url(String path) { return "http://127.0.0.1:" + port() + path; }

    public void stop() { server.stop(0); }

    /** The ucp.url.* system properties that point the app at this server. */
    public Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("ucp.url.boc", url(BOC_PATH));
        p.put("ucp.url.ecb", url(ECB_PATH));
        p.put("ucp.url.fx", url(FX_PATH));
        p.put("ucp.url.counter", url(COUNTER_PATH));
        return p;
    }

    public void setRates(String base, Map<String, Double> unitsPerBase) {
        Map<String, Double> m = new TreeMap<>(unitsPerBase);
        m.put(base, 1.0);
        rates = m;
    }

    /** The date written into the feeds (default: today, UTC). */
    public void setDate(LocalDate date) { this.date = date; }

    /** Every path answers this status; 0 turns it off. */
    public void setHttpError(int status) { httpError = status; }

    /** Every path answers 200 with a body that is not XML. */
    public void setNotXml(boolean on) { notXml = on; }

    /** The feeds are served well-formed but with no rate entries. */
    public void setNoRates(boolean on) { noRates = on; }

    /** Paths requested so far, in order. */
    public List<String> requests() { return List.copyOf(requests); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        String body;
        if (httpError != 0) {
            status = httpError;
            type = "text/plain; charset=UTF-8";
            body = "error " + httpError + "\n";
        } else if (notXml) {
            type = "text/plain; charset=UTF-8";
            body = "this is not XML\n";
        } else if (path.equals(BOC_PATH)) {
            body = boc();
        } else if (path.equals(ECB_PATH)) {
            body = ecb();
        } else if (path.equals(FX_PATH)) {
            body = fx();
        } else if (path.equals(COUNTER_PATH)) {
            type = "text/html; charset=UTF-8";
            body = "<html><body>1</body></html>\n";
        } else {
            status = 404;
            type = "text/plain; charset=UTF-8";
            body = "not found\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Units of each currency per one unit of feedBase, without feedBase; empty if unknown. */
    private Map<String, Double> ratesPer(String feedBase) {
        Map<String, Double> m = rates;
        Map<String, Double> out = new TreeMap<>();
        Double b = m.get(feedBase);
        if (b == null || noRates)
            return out;
        m.forEach((code, r) -> {
            if (!code.equals(feedBase))
                out.put(code, r / b);
        });
        return out;
    }

    private static String num(double d) {
        if (d == 0 || Double.isInfinite(d) || Double.isNaN(d))
            return "0"; // a rate of 0 (or a base at 0) comes out as 0, which the app rejects
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private String boc() {
        String day = date.toString();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"")
          .append(" xmlns=\"http://purl.org/rss/1.0/\" xmlns:cb=\"http://www.cbwiki.net/wiki/index.php/Specification_1.1\">\n")
          .append("<channel><title>Bank of Canada exchange rates (stand-in)</title></channel>\n");
        ratesPer("CAD").forEach((code, perCad) -> {
            String cadPerUnit = num(perCad == 0 ? 0 : 1 / perCad);
            sb.append("<item><title>1 ").append(code).append(" = ").append(cadPerUnit).append(" CAD ").append(day)
              .append("</title>\n<cb:statistics><cb:exchangeRate>")
              .append("<cb:value>").append(cadPerUnit).append("</cb:value>")
              .append("<cb:baseCurrency>CAD</cb:baseCurrency>")
              .append("<cb:targetCurrency>").append(code).append("</cb:targetCurrency>")
              .append("<cb:observationPeriod frequency=\"daily\">").append(day).append("</cb:observationPeriod>")
              .append("</cb:exchangeRate></cb:statistics></item>\n");
        });
        return sb.append("</rdf:RDF>\n").toString();
    }

    private String ecb() {
        StringBuilder sb = new StringBuilder();
        // The real ECB envelope also holds a gesmes:Sender element naming the bank; this one goes
        // straight from the subject to the Cube.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\"")
          .append(" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n")
          .append("<gesmes:subject>Reference rates</gesmes:subject>\n")
          .append("<Cube>\n<Cube time=\"").append(date).append("\">\n");
        ratesPer("EUR").forEach((code, perEur) ->
            sb.append("<Cube currency=\"").append(code).append("\" rate=\"").append(num(perEur)).append("\"/>\n"));
        return sb.append("</Cube>\n</Cube>\n</gesmes:Envelope>\n").toString();
    }

    private String fx() {
        String built = date.atTime(12, 0).format(
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
          .append("<title>US Dollar exchange rates (stand-in)</title>\n")
          .append("<lastBuildDate>").append(built).append("</lastBuildDate>\n");
        ratesPer("USD").forEach((code, perUsd) ->
            sb.append("<item><title>US Dollar(USD)/").append(code).append('(').append(code).append(")</title>")
              .append("<description>1 US Dollar = ").append(num(perUsd)).append(' ').append(code)
              .append("</description><pubDate>").append(built).append("</pubDate></item>\n"));
        return sb.append("</channel>\n</rss>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String base = "EUR";
        Map<String, Double> given = new TreeMap<>();
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port"))
                port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--base"))
                base = args[++i].toUpperCase(Locale.ROOT);
            else if (args[i].contains("="))
                pairs.add(args[i]);
            else
                for (String line : Files.readAllLines(Path.of(args[i])))
                    if (!line.replaceAll("#.*", "").isBlank())
                        pairs.add(line.replaceAll("#.*", "").trim());
        }
        for (String p : pairs) {
            String[] kv = p.split("[=\\s]+");
            given.put(kv[0].toUpperCase(Locale.ROOT), Double.parseDouble(kv[1]));
        }
        if (given.isEmpty()) // a few rates per one EUR, for a quick try
            given = Map.of("USD", 1.08, "CAD", 1.47, "GBP", 0.85, "JPY", 160.0, "CHF", 0.95);
        RateFeedServer s = start(port, base, given);
        System.out.println("RateFeedServer on http://127.0.0.1:" + s.port() + "  (rates per one " + base + ": " + s.rates + ")");
        s.properties().forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
    }
}
