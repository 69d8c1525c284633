/*
 * Stand-in for the subscription service, which is outside code and not had here. It answers
 * every request with HTTP 200 and the body "expired": an unpaid subscription, always.
 * Start: java stubs/SubscriptionServer.java [port]   (port 8123 when none is given)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SubscriptionServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "expired".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Subscription stand-in answering \"expired\" on http://localhost:" + port + "/");
    }
}
