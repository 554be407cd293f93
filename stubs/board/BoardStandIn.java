// Stands in for the WiFi board, a device: its HTTP setup interface on 127.0.0.1, nothing more.
package board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers GET /board from what it was started with, keeps what GET /config gives it, and on
 * GET /status reports itself joined once it has been given a WiFi. Run it with
 * {@code java stubs/board/BoardStandIn.java [port] [board] [vendor] [templateId]}.
 */
public class BoardStandIn {

    private final HttpServer server;
    private final String board;
    private final String vendor;
    private final String templateId;
    private volatile Map<String, String> config = new HashMap<>();

    public BoardStandIn(int port, String board, String vendor, String templateId) throws IOException {
        this.board = board;
        this.vendor = vendor;
        this.templateId = templateId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/board", exchange -> answer(exchange, 200, "{\"board\": " + quote(this.board)
                + ", \"vendor\": " + quote(this.vendor) + ", \"templateId\": " + quote(this.templateId) + "}"));
        server.createContext("/config", this::configure);
        server.createContext("/status", exchange -> answer(exchange, 200,
                "{\"connected\": " + !config.getOrDefault("ssid", "").isEmpty() + "}"));
        server.start();
    }

    /**
     * What the last accepted /config call gave: ssid, password, token, host and port.
     */
    public Map<String, String> getConfig() {
        return config;
    }

    public void stop() {
        server.stop(0);
    }

    private void configure(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        if (values.getOrDefault("ssid", "").isEmpty()) {
            answer(exchange, 400, "{\"error\": \"ssid missing\"}");
            return;
        }
        config = values;
        answer(exchange, 200, "{}");
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        BoardStandIn standIn = new BoardStandIn(port,
                args.length > 1 ? args[1] : "Zenbefen-1",
                args.length > 2 ? args[2] : "Zenbefen",
                args.length > 3 ? args[3] : "TMPL1");
        System.out.println("Board stand-in on http://127.0.0.1:" + port + "; Ctrl-C stops it");
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }
}
