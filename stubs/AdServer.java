/*
 * Stand-in for the outside ad server, which can't be had here: a plain JDK HTTP server on
 * 127.0.0.1. It answers the bid request that BannerAd and InterstitialAd POST, built from what the
 * request holds: no fill ({"code":1}) when imp[0].tagid is empty, else one bid whose markup is a page
 * of imp[0].banner.w by h with one market:// link to app.bundle, and an impression and a click
 * tracker back on this server carrying imp[0].id. A GET on a tracker is printed and recorded. A test
 * may set nextAnswer to have the next bid request answered with that text instead.
 * Run it alone with: java stubs/AdServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    /** The port of the pan_ads_url setting in src/main/res/values/strings.xml. */
    public static final int PORT = 18923;

    private final HttpServer server;
    private final int port;
    /** Bodies of the bid requests received, oldest first. */
    public final List<String> bidRequests = new CopyOnWriteArrayList<>();
    /** Paths and queries of the tracker hits received, oldest first. */
    public final List<String> hits = new CopyOnWriteArrayList<>();
    /** When set, answers the next bid request in place of the answer built from it. */
    public volatile String nextAnswer;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    private AdServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bid", this::bid);
        server.createContext("/imp", this::hit);
        server.createContext("/clk", this::hit);
        server.start();
        System.out.println("AdServer: listening on http://127.0.0.1:" + port + "/bid");
    }

    public void stop() {
        server.stop(0);
    }

    private void bid(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        bidRequests.add(body);
        int imp = body.indexOf("\"imp\":[");
        String tagid = imp < 0 ? null : value(body, imp, "tagid");
        String answer = nextAnswer;
        nextAnswer = null;
        if (answer != null) {
            System.out.println("AdServer: answering with the test's answer");
        } else if (tagid == null || tagid.isEmpty()) {
            answer = "{\"code\":1}";
        } else {
            String id = value(body, imp, "id");
            String tracker = "http://127.0.0.1:" + port;
            String adm = "<html><body style=\"margin:0\"><div style=\"width:" + value(body, imp, "w")
                    + "px;height:" + value(body, imp, "h") + "px\"><a href=\"market://details?id="
                    + value(body, body.indexOf("\"app\":{"), "bundle") + "\">Ad " + tagid + "</a></div></body></html>";
            answer = "{\"code\":0,\"data\":{\"seatbid\":[{\"bid\":[{\"adm\":" + quote(adm)
                    + ",\"ext\":{\"imptrackers\":[" + quote(tracker + "/imp?id=" + id)
                    + "],\"clktrakcers\":[" + quote(tracker + "/clk?id=" + id) + "]}}]}]}}";
        }
        send(exchange, "application/json", answer);
    }

    private void hit(HttpExchange exchange) throws IOException {
        String hit = exchange.getRequestURI().toString();
        System.out.println("AdServer: tracker hit " + hit);
        hits.add(hit);
        send(exchange, "text/plain", "ok");
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The first value of key at or after from in a JSON text, unquoted; null when absent. */
    private static String value(String json, int from, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\]]*)").matcher(json);
        if (from < 0 || !m.find(from)) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
