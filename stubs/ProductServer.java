// A stand-in for the product server, which is outside this app: it answers UPC lookups from
// catalogue.txt beside it and serves the pictures that the catalogue names. JDK only.
// Start it from the project's root: java stubs/ProductServer.java [port] (8080 unless given).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ProductServer {
    static final Path DIR = Paths.get("stubs");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String[]> catalogue = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("catalogue.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] fields = line.split("\\|");
                catalogue.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // GET /products/UPC: the product as JSON, or 404
        server.createContext("/products/", exchange -> {
            String[] p = catalogue.get(exchange.getRequestURI().getPath().substring("/products/".length()));
            if (p == null) {
                send(exchange, 404, "text/plain", "unknown UPC".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String img = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + p[4];
            String json = String.format("{\"upc\":%s,\"asin\":%s,\"w_id\":%s,\"w_name\":%s,\"img_url\":%s}",
                    quote(p[0]), quote(p[1]), p[2], quote(p[3]), quote(img));
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        // GET /images/FILE: a picture that the catalogue names
        server.createContext("/images/", exchange -> {
            String file = exchange.getRequestURI().getPath().substring("/images/".length());
            boolean known = catalogue.values().stream().anyMatch(p -> p[4].equals(file));
            if (known)
                send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve(file)));
            else
                send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Product server stand-in on http://localhost:" + port);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
