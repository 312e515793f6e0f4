// Stand-in for the app server (a server, not to be had here): a small HTTP server on a loopback
// port that issues message chat tokens.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves only the token path, on a loopback port picked when it starts rather than on a remote
 * host, and host() gives the address to point the caller at. Every reply carries the same two
 * fixed strings as its app id and sign.
 */
public final class AppServer {
    public static final String TOKEN_PATH = "/api/v1/aiagent/generateMessageChatToken";
    private static final String APP_ID = "standin-app";
    private static final String APP_SIGN = "standin-sign";

    private final HttpServer server;

    private AppServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port. */
    public static AppServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(TOKEN_PATH, AppServer::handleToken);
        server.start();
        return new AppServer(server);
    }

    /** The address to put in ARTCAICallBase.appServerHost. */
    public String host() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handleToken(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, new JSONObject().put("message", "POST only"));
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String agentId = request.optString("ai_agent_id");
            String userId = request.optString("user_id");
            if (agentId.isEmpty() || userId.isEmpty()) {
                answer(exchange, 400, new JSONObject().put("message", "ai_agent_id and user_id are required"));
                return;
            }
            long timestamp = System.currentTimeMillis() / 1000 + request.optLong("expire", 3600);
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String role = "user";
            String token = sha256(APP_ID + APP_SIGN + agentId + userId + nonce + role + timestamp);
            answer(exchange, 200, new JSONObject().put("app_id", APP_ID).put("app_sign", APP_SIGN).put("token", token)
                    .put("timestamp", timestamp).put("role", role).put("nonce", nonce));
        } catch (JSONException e) {
            answer(exchange, 400, "{\"message\":\"the body is not JSON\"}");
        }
    }

    /** The token an app server of this stand-in's kind signs: SHA-256 of its fields, in hex. */
    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
