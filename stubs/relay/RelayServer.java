package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the certificate relay server that CFCertTransfer talks to. It issues auth numbers,
 * keeps a PFX under one until it is fetched once, and accepts only "Bearer <token>".
 * Run: RelayServer <port> <token>
 */
public class RelayServer {
    private final HttpServer server;
    private final String token;
    /** Issued auth numbers, each with its PFX, or "" while none is kept. */
    private final Map<String, String> pfxByAuthNo = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public RelayServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange) throws Exception {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject data = new JSONObject();
        String code = "CF-00000";
        String message = "success";

        if (method.equals("GET") && path.equals("/authNo")) {
            String authNo;
            do {
                authNo = String.format("%08d", random.nextInt(100_000_000));
            } while (pfxByAuthNo.putIfAbsent(authNo, "") != null);
            data.put("authNo", authNo);
        } else if (method.equals("POST") && path.equals("/certification")) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (pfxByAuthNo.replace(body.optString("authNo"), body.getString("pfxFile")) == null) {
                code = "CF-00001";
                message = "auth number was not issued";
            } else {
                data.put("status", "1");
            }
        } else if (method.equals("GET") && path.startsWith("/certification/")) {
            String authNo = path.substring("/certification/".length());
            String pfxFile = pfxByAuthNo.get(authNo);
            if (pfxFile == null) {
                code = "CF-00001";
                message = "auth number was not issued";
            } else if (pfxFile.isEmpty() || !pfxByAuthNo.remove(authNo, pfxFile)) {
                code = "CF-00002";
                message = "no certificate kept under auth number";
            } else {
                data.put("status", "2").put("pfxFile", pfxFile);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        JSONObject result = new JSONObject().put("code", code).put("message", message);
        byte[] body = new JSONObject().put("result", result).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        RelayServer relay = new RelayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("relay listening on port " + relay.getPort());
    }
}
