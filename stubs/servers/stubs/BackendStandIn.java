// Stand-in for the backend (a plain stand-in, not the real backend), on 127.0.0.1:
// GET /av/version.json gives {"versionCode": N} (206 = no update), GET /api/lists gives
// stubs/servers/backend-lists.json with "[vpn_port]" set to the VPN server stand-in's port, and
// POST /api/server-report and /api/conn-report are printed and kept in reports.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendStandIn {
    /** One entry per report: "<path> <body>". */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    public final AtomicInteger listFetches = new AtomicInteger();
    private volatile int versionCode = 206;
    private String lists;
    private HttpServer server;

    /** Port 0 picks a free port. Reads the lists file relative to the working directory. */
    public void start(int port, int vpnPort) throws IOException {
        lists = new String(Files.readAllBytes(Paths.get("stubs/servers/backend-lists.json")), StandardCharsets.UTF_8)
                .replace("\"[vpn_port]\"", String.valueOf(vpnPort));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("backend: listening on http://127.0.0.1:" + port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String answer;
        if (method.equals("GET")) System.out.println("backend: GET " + path);
        if (method.equals("GET") && path.equals("/av/version.json")) {
            answer = "{\"versionCode\": " + versionCode + "}";
        } else if (method.equals("GET") && path.equals("/api/lists")) {
            listFetches.incrementAndGet();
            answer = lists;
        } else if (method.equals("POST") && (path.equals("/api/server-report") || path.equals("/api/conn-report"))) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("backend: " + path + " " + body);
            reports.add(path + " " + body);
            answer = "{}";
        } else {
            answer = null;
        }
        byte[] bytes = (answer != null ? answer : "{\"error\": \"not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
