/*
 * Stand-in for the mobile back end and its OAuth 2.0 token endpoint, which cannot be had here. A
 * JDK HTTP server on 127.0.0.1 at a free port; it keeps its client, users, tokens and stored
 * resources in memory and computes every answer from the requests. Compiled with the tests only.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer implements AutoCloseable {

    private static final String TOKEN_PATH = "/oauth2/v1/token";
    private static final String USERS = "/mobile/platform/users/";

    /** The user name that a token was granted for (null for a client token), and its expiry. */
    private static final class Grant {
        final String username;
        final long expiresAt;

        Grant(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final long tokenLifetimeSeconds;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, byte[]> resources = new ConcurrentHashMap<String, byte[]>();

    /**
     * Starts the server.
     *
     * @param clientId the one client's ID, as the library formats it: mbeName/mbeVersion/id
     * @param tokenLifetimeSeconds the lifetime of the tokens that it issues
     */
    public BackendServer(String clientId, String clientSecret, long tokenLifetimeSeconds) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenLifetimeSeconds = tokenLifetimeSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(TOKEN_PATH, this::token);
        server.createContext("/mobile/", this::mobile);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getTokenEndPoint() {
        return getUrl() + TOKEN_PATH;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * This handler takes any HTTP method, whereas an OAuth 2.0 token endpoint accepts only POST.
     */
    private void token(HttpExchange exchange) throws IOException {
        if (!isClient(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, oAuthError("invalid_client"));
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = form.get("grant_type");
        String username = null;
        if ("password".equals(grantType)) {
            JSONObject user = users.get(String.valueOf(form.get("username")));
            if (user == null || !user.optString("password").equals(form.get("password"))) {
                // An unknown user or a wrong password is answered with 401 here, whereas OAuth 2.0
                // sends invalid_grant with status 400.
                send(exchange, 401, oAuthError("invalid_grant"));
                return;
            }
            username = form.get("username");
        } else if (!"client_credentials".equals(grantType)) {
            send(exchange, 400, oAuthError("unsupported_grant_type"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Grant(username, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        // This token answer carries no Cache-Control: no-store header, which an OAuth 2.0 token
        // response must include.
        send(exchange, 200, json("access_token", token, "token_type", "Bearer", "expires_in", tokenLifetimeSeconds));
    }

    private boolean isClient(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && decode(pair[0]).equals(clientId) && decode(pair[1]).equals(clientSecret);
    }

    private void mobile(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
        if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
            send(exchange, 401, error("A valid bearer token is required"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String resource = exchange.getRequestURI().toString();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals(USERS + "register") && method.equals("POST")) {
                register(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals(USERS + "~") && (method.equals("GET") || method.equals("PUT") || method.equals("PATCH"))) {
                JSONObject user = grant.username == null ? null : users.get(grant.username);
                if (user == null) {
                    send(exchange, 404, error("The token belongs to no user"));
                    return;
                }
                if (!method.equals("GET")) {
                    JSONObject changes = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    changes.remove("id");
                    changes.remove("username");
                    changes.remove("password");
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        user.put(key, changes.get(key));
                    }
                }
                send(exchange, 200, withoutPassword(user));
            } else if (path.startsWith("/mobile/custom/") && method.equals("GET")) {
                byte[] kept = resources.get(resource);
                if (kept == null) {
                    send(exchange, 404, error("Nothing is kept at " + resource));
                } else {
                    send(exchange, 200, kept);
                }
            } else if (path.startsWith("/mobile/custom/") && (method.equals("PUT") || method.equals("POST"))) {
                resources.put(resource, body);
                send(exchange, 200, body);
            } else if (path.startsWith("/mobile/custom/") && method.equals("DELETE")) {
                send(exchange, resources.remove(resource) == null ? 404 : 204, new byte[0]);
            } else {
                send(exchange, 404, error("No such resource: " + method + " " + path));
            }
        } catch (JSONException e) {
            send(exchange, 400, error("The body is no JSON object: " + e.getMessage()));
        }
    }

    private void register(HttpExchange exchange, JSONObject user) throws IOException, JSONException {
        String username = user.optString("username");
        if (username.isEmpty() || user.optString("password").isEmpty()) {
            send(exchange, 400, error("A username and a password are required"));
        } else if (users.putIfAbsent(username, user) != null) {
            send(exchange, 409, error("The username " + username + " is taken"));
        } else {
            user.put("id", UUID.randomUUID().toString());
            send(exchange, 201, withoutPassword(user));
        }
    }

    private static byte[] withoutPassword(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String message) {
        return json("message", message, "o:ecid", UUID.randomUUID().toString());
    }

    private static byte[] oAuthError(String code) {
        return json("error", code);
    }

    private static byte[] json(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(decode(nameValue[0]), nameValue.length == 2 ? decode(nameValue[1]) : "");
        }
        return values;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
