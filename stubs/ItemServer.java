// Stand-in for the REST server an app of this library talks to, since none can be had here: a JSON
// store of items over HTTP on 127.0.0.1. Plain JDK, no build: java stubs/ItemServer.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * /items: GET lists the items, POST stores the JSON object sent as a new item. /items/{id}: GET,
 * PUT (replaces the item's members) and DELETE; 404 for an unknown id. The server sets "id".
 */
public class ItemServer {
    private static final Map<Integer, String> items = new TreeMap<>();
    private static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/items", ItemServer::handle);
        server.start();
        System.out.println("item server on 127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Integer id = path.length > 2 && path[2].matches("\\d{1,9}") ? Integer.valueOf(path[2]) : null;

        if (path.length == 2 && method.equals("GET")) {
            send(exchange, 200, "[" + String.join(",", items.values()) + "]");
        } else if (path.length == 2 && method.equals("POST") && body.startsWith("{")) {
            items.put(nextId, withId(nextId, body));
            send(exchange, 201, items.get(nextId++));
        } else if (path.length == 2) {
            send(exchange, 400, "{\"error\":\"GET, or POST a JSON object\"}");
        } else if (id == null || !items.containsKey(id)) {
            send(exchange, 404, "{\"error\":\"no item " + path[path.length - 1] + "\"}");
        } else if (method.equals("GET")) {
            send(exchange, 200, items.get(id));
        } else if (method.equals("PUT") && body.startsWith("{")) {
            items.put(id, withId(id, body));
            send(exchange, 200, items.get(id));
        } else if (method.equals("DELETE")) {
            send(exchange, 200, items.remove(id));
        } else {
            send(exchange, 400, "{\"error\":\"GET, DELETE, or PUT a JSON object\"}");
        }
    }

    /** The JSON object with "id" as its first member. */
    private static String withId(int id, String object) {
        String members = object.substring(1).trim();
        return "{\"id\":" + id + (members.startsWith("}") ? "" : ",") + members;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
