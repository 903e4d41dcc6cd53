package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's activation server (voucher_verify.php) on this machine. It knows no
 * licences, so it refuses every request with the one-digit code the app reads: 5 without a
 * product, 4 without a device id or hash, else 1 (no valid licence). Each request's parameters
 * are kept in {@link #requests}.
 */
public class ActivationServer {
    public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final HttpServer server;

    public ActivationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/voucher_verify.php", exchange -> {
            Map<String, String> params = query(exchange);
            synchronized (requests) {
                requests.add(params);
            }
            String answer = !params.containsKey("PID") ? "5"
                    : !params.containsKey("hash") && !params.containsKey("imei") ? "4" : "1";
            exchange.sendResponseHeaders(200, answer.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.getBytes("UTF-8"));
            }
        });
        server.start();
    }

    /** The decoded parameters of a request's query. */
    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** The base URL to put in the "activation.server" system property. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
