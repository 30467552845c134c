/*
 * Registers the event collector's three endpoints on the backend server. Uploads are stored as
 * numbered files, one counter shared by both folders. Remote config and project answers come from
 * fixed data files, and any failure answers 500.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the servers of the app's event collector (app.analytics.events; endpoints set in
 * res/values/webtrends.xml), part of the backend stand-in:
 * - POST /analytics/dc: an event batch (JSON, gzip or not, or one form-encoded event), kept as
 *   received/analytics/dc/NNNN.json|.txt (readable back through GET /received/...); answers 200.
 * - GET /analytics/rcs?version=...: the remote config from data/analytics-rcs.json
 *   ({"version": ..., "config": {setting: text}}).
 * - POST /analytics/optimize/control/{domainId}: the A/B-test projects from data/analytics-optimize.json;
 *   the request payload is kept as received/analytics/optimize/NNNN.json.
 */
final class AnalyticsEndpoints {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private AnalyticsEndpoints() {
    }

    static void register(HttpServer server, Path data, Path received) {
        server.createContext("/analytics/dc", exchange -> handle(exchange, () -> {
            byte[] body = body(exchange);
            boolean form = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
            store(received, "dc", form ? ".txt" : ".json", body);
            BackendServer.send(exchange, 200, "text/plain", new byte[0]);
        }));
        server.createContext("/analytics/rcs", exchange -> handle(exchange,
                () -> BackendServer.send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("analytics-rcs.json")))));
        server.createContext("/analytics/optimize/control/", exchange -> handle(exchange, () -> {
            store(received, "optimize", ".json", body(exchange));
            BackendServer.send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("analytics-optimize.json")));
        }));
    }

    private interface Action {
        void run() throws IOException;
    }

    private static void handle(HttpExchange exchange, Action action) throws IOException {
        try {
            action.run();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            BackendServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The request body, unzipped when sent with Content-Encoding gzip. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        return body;
    }

    private static void store(Path received, String folder, String suffix, byte[] body) throws IOException {
        Path file = received.resolve("analytics/" + folder + "/" + String.format("%04d", COUNT.incrementAndGet()) + suffix);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }
}
