// Stand-in for the app maker's statistics server, which can't be had: it records each request's
// app and version, prints it, and answers with the number of requests it has had from that app.
// A program of its own: java stubs/stat/StatServer.java [port] (18765, as in stat_url, by default).
package stat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StatServer {

    private final Map<String, Integer> counts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stat", new StatServer()::handle);
        server.start();
        System.out.println("statistics server on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String app = query.get("app");
        int count;
        synchronized (counts) {
            count = counts.merge(String.valueOf(app), 1, Integer::sum);
        }
        System.out.println("app " + app + ", version " + query.get("version") + ": request " + count);
        byte[] body = String.valueOf(count).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
