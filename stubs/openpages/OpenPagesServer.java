// Stand-in for the OpenPages server, which can't be had here: a plain login server on
// localhost that answers AuthenticationUtil.login for the accounts given at its start.
// Started as: OpenPagesServer <port> <user>:<password>[:expired] ...
package openpages;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers POST /openpages/opLogin with 0|login string, -5004|message for an expired
 * account, or another number and a message for a refused login; any other path gets 404.
 */
public class OpenPagesServer {

    /**
     * Starts the server.
     * @param port the port, 0 for a free one.
     * @param accounts the accounts, each user:password or user:password:expired.
     * @return the running server.
     * @throws IOException if the server cannot be bound.
     */
    public static HttpServer start(int port, String... accounts) throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String account : accounts) {
            String[] parts = account.split(":", 3);
            users.put(parts[0], parts);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod()) && "/openpages/opLogin".equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 200, login(users, form(exchange)));
            } else {
                answer(exchange, 404, "Not found");
            }
        });
        server.start();
        return server;
    }

    private static String login(Map<String, String[]> users, Map<String, String> form) {
        String[] account = users.get(form.get("username"));
        String password = form.get("password");
        if (account == null || password == null || password.isEmpty() || !account[1].equals(password)) {
            return "-5001|Invalid user name or password";
        }
        if (account.length > 2 && "expired".equals(account[2])) {
            return "-5004|The password has expired";
        }
        return "0|" + account[0] + ":" + UUID.randomUUID();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * @param args the port, then the accounts: user:password or user:password:expired.
     * @throws IOException if the server cannot be bound.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("OpenPages stand-in at http://localhost:" + server.getAddress().getPort() + "/openpages");
    }
}
