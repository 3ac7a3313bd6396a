/*
 * Stand-in for the update server: a small HTTP server on 127.0.0.1 at a free port. It serves the
 * files of a folder (the version list, each version's info and the update files), and answers the
 * register and unregister calls of DeviceRegistrar by recording and forgetting the device's
 * registration; unregistering an id that it does not hold is refused.
 */
package com.nortavo.updater.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {
    /** Registration id -> the device's details that came with it. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    private final File root;
    private final HttpServer server;

    public UpdateServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        if (path.endsWith("/register")) {
            registrations.put(query.get("devregid"), query);
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/unregister")) {
            if (registrations.remove(query.get("devregid")) != null) {
                body = "OK".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            File file = new File(root, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
