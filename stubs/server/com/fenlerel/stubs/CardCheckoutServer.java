package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the card checkout page (a payment service) on this machine, at the address the
 * string payment_url_card gives (http://localhost:8484/checkout/card). It takes no payment: the
 * checkout request (amount, currency, id, inapp, name) is redirected to its result page in the
 * page's own protocol (a fragment whose host is the action), "#//result?error=payment" (or
 * "error=client" when the request lacks the amount, currency or product), which
 * PayWithCardWebActivity reads as a failed payment. The parameters of each checkout request are
 * kept in {@link #requests}.
 */
public class CardCheckoutServer {
    public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final HttpServer server;

    public CardCheckoutServer(String pageUrl) throws IOException {
        URI uri = URI.create(pageUrl);
        final String path = uri.getPath();
        server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(path, exchange -> {
            if (exchange.getRequestURI().getPath().equals(path + "/result")) {
                send(exchange, 200, "<html><body>The payment was not taken.</body></html>");
                return;
            }
            Map<String, String> params = ActivationServer.query(exchange);
            synchronized (requests) {
                requests.add(params);
            }
            boolean complete = !isEmpty(params.get("amount")) && !isEmpty(params.get("currency"))
                    && !isEmpty(params.get("inapp"));
            exchange.getResponseHeaders().add("Location",
                    path + "/result#//result?error=" + (complete ? "payment" : "client"));
            send(exchange, 302, "");
        });
        server.start();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        RecordServer.send(exchange, status, "text/html; charset=utf-8", body.getBytes("UTF-8"));
    }

    public void stop() {
        server.stop(0);
    }
}
