// Stand-in for the app's backend (the real one is not part of this project): a small HTTP server on
// 127.0.0.1. It keeps every call posted to /calls with the token it came with, and serves on
// /assigned-numbers the numbers it was given for the requesting token.
// Alone: java backend.BackendServer PORT [TOKEN:NUMBER ...]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackendServer {
    /** One call as the app posted it. */
    public record Received(String token, String body) {
    }

    private final HttpServer server;
    private final List<Received> calls = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> assigned = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/calls", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            calls.add(new Received(token(exchange),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            reply(exchange, 200, "{}");
        });
        server.createContext("/assigned-numbers", exchange -> {
            List<String> quoted = new ArrayList<>();
            for (String number : assigned.getOrDefault(token(exchange), List.of())) {
                quoted.add('"' + number.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
            }
            reply(exchange, 200, "{\"numbers\":[" + String.join(",", quoted) + "]}");
        });
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> calls() {
        return calls;
    }

    public void assign(String token, String number) {
        assigned.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>()).add(number);
    }

    public void stop() {
        server.stop(0);
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            backend.assign(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        System.out.println("backend listening on " + backend.url());
    }
}
