package com.valvitro.client;

import com.sun.net.httpserver.HttpServer;
import com.valvitro.tasks.LoadProductTask;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A product server for each test, on a free port of this machine, that knows one product and
 * serves its picture; the app is pointed at it. Tasks run their background work at once and
 * deliver their result when the main looper idles.
 */
public class TestProductServer extends ExternalResource {
    static final String UPC = "012345678905";
    /** The paths asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = null;
            if (path.equals("/products/" + UPC))
                body = ("{\"upc\":\"" + UPC + "\",\"asin\":\"B00STUB001\",\"w_id\":10450114,\"w_name\":\"Paper Towels, 6 Rolls\","
                        + "\"img_url\":\"" + url() + "/images/towels.png\"}").getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/images/towels.png"))
                body = Files.readAllBytes(Paths.get("stubs/towels.png"));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        LoadProductTask.PRODUCT_SERVER_URL = url();
    }

    @Override
    protected void after() {
        stop();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    int count(String path) {
        int n = 0;
        for (String request : requests)
            if (request.equals(path))
                n++;
        return n;
    }
}
