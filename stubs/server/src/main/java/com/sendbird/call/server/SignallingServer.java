// A stand-in of the signalling service, used by the SDK's tests and example; not the real service.
package com.sendbird.call.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The signalling service stand-in: an HTTP API (JDK server) and a socket (Java-WebSocket), both on
 * the loopback address, sharing one Hub. Each instance has its own state.
 */
public final class SignallingServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final String appId;
    private final InetAddress host = InetAddress.getLoopbackAddress();
    private final Hub hub;
    private HttpServer http;
    private ExecutorService httpExecutor;
    private SocketServer socket;

    public SignallingServer(String appId) {
        this.appId = appId;
        this.hub = new Hub(appId, host.getHostName());
    }

    /** Starts both servers (port 0 picks a free one) and returns once both are listening. */
    public synchronized void start(int apiPort, int wsPort) {
        if (http != null) throw new IllegalStateException("Already started.");
        try {
            http = HttpServer.create(new InetSocketAddress(host, apiPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "signalling-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpExecutor);
        http.createContext("/", this::handle);
        http.start();

        socket = new SocketServer(new InetSocketAddress(host, wsPort), hub, appId);
        socket.setDaemon(true);
        socket.start();
        try {
            if (!socket.started.await(10, TimeUnit.SECONDS) || socket.startError != null) {
                Exception cause = socket.startError;
                stop();
                throw new IllegalStateException("The socket server did not start.", cause);
            }
        } catch (InterruptedException e) {
            stop();
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public synchronized int getApiPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public synchronized int getWsPort() {
        return socket == null ? -1 : socket.getPort();
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.stop(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            socket = null;
        }
        if (http != null) {
            http.stop(0);
            httpExecutor.shutdownNow();
            http = null;
        }
    }

    /** The bodies of the stats logs received, in order. */
    public List<String> getStatsLogs() {
        return hub.statsLogs();
    }

    // region HTTP
    static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // Repeated keys are joined with commas, so end_results works in either form.
            map.merge(key, value, (a, b) -> a.isEmpty() ? b : b.isEmpty() ? a : a + "," + b);
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JsonObject parseBody(String body) {
        if (body.isBlank()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // falls through to the error below
        }
        throw Hub.error(400, "The body is not a JSON object.");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            reply = route(ex);
        } catch (Hub.ApiException e) {
            status = e.status;
            reply = e.body();
        } catch (RuntimeException e) {
            status = 500;
            reply = Hub.error(500, "Internal error: " + e).body();
        }
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] seg = Arrays.stream(ex.getRequestURI().getRawPath().split("/"))
                .filter(s -> !s.isEmpty()).map(s -> decode(s.replace("+", "%2B"))).toArray(String[]::new);
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = String.join("/", seg);

        if (method.equals("POST") && seg.length == 4 && path.startsWith("v1/users/") && seg[3].equals("login")) {
            return hub.login(seg[2], parseBody(body));
        }
        String user = hub.userOf(ex.getRequestHeaders().getFirst("SBCall-Session-Token"));
        if (user == null) throw Hub.error(401, "Invalid or missing session token.");

        if (seg.length >= 4 && path.startsWith("v1/users/")) {
            if (!seg[2].equals(user)) throw Hub.error(403, "The session belongs to another user.");
            String rest = String.join("/", Arrays.copyOfRange(seg, 3, seg.length));
            if (rest.equals("push/" + Hub.PUSH_TYPE) && method.equals("POST")) {
                JsonObject b = parseBody(body);
                return hub.registerPushToken(user, Hub.str(b, "token"),
                        b.has("is_unique") && b.get("is_unique").getAsBoolean());
            } else if (rest.equals("push/" + Hub.PUSH_TYPE) && method.equals("DELETE")) {
                return hub.unregisterAllPushTokens(user);
            } else if (seg.length == 6 && rest.startsWith("push/" + Hub.PUSH_TYPE + "/") && method.equals("DELETE")) {
                return hub.unregisterPushToken(user, seg[5]);
            } else if (rest.equals("direct_calls") && method.equals("GET")) {
                return callLogs(user, query(ex.getRequestURI().getRawQuery()));
            }
        } else if (seg.length == 4 && path.startsWith("v1/direct_calls/") && seg[3].equals("custom_items")) {
            if (method.equals("PUT")) return hub.updateCustomItems(user, seg[2], parseBody(body));
            if (method.equals("DELETE")) return hub.deleteCustomItems(user, seg[2], parseBody(body));
        } else if (path.equals("v1/action/direct_call") && method.equals("POST")) {
            return callAction(user, ex.getRequestHeaders().getFirst("SBCall-Client-Id"), parseBody(body));
        } else if (path.equals("internal/sdk/logs") && method.equals("POST")) {
            String line = GSON.toJson(parseBody(body));
            hub.addStatsLog(body);
            System.out.println("[stats log] " + line);
            return new JsonObject();
        }
        throw Hub.error(404, "No such API: " + method + " /" + path + ".");
    }

    private JsonObject callAction(String user, String clientId, JsonObject env) {
        try {
            JsonObject ack = hub.handleCall(user, clientId == null ? "" : clientId, env);
            if (ack != null) return ack;
            JsonElement p = env.get("payload");
            return Hub.ack(env, Hub.obj("call_id", p != null && p.isJsonObject() ? Hub.str(p.getAsJsonObject(), "call_id") : null));
        } catch (RuntimeException e) {
            Hub.ApiException error = e instanceof Hub.ApiException a ? a : Hub.error(400, "Malformed request: " + e.getMessage());
            throw error.forRequest(Hub.str(env, "request_id"));
        }
    }

    private JsonObject callLogs(String user, Map<String, String> q) {
        int limit = 10;
        String rawLimit = q.get("limit");
        if (rawLimit != null && !rawLimit.isEmpty()) {
            try {
                limit = Math.max(1, Math.min(100, Integer.parseInt(rawLimit)));
            } catch (NumberFormatException e) {
                throw Hub.error(400, "Invalid limit: " + rawLimit + ".");
            }
        }
        Set<String> endResults = new LinkedHashSet<>();
        for (String r : q.getOrDefault("end_results", "").split(",")) {
            if (!r.isBlank()) endResults.add(r.trim().toLowerCase());
        }
        String role = q.get("my_role");
        String token = q.get("token");
        return hub.callLogs(user, role == null || role.isEmpty() ? null : role, endResults, limit,
                token == null || token.isEmpty() ? null : token);
    }
    // endregion

    /** Arguments: apiPort wsPort [appId]; runs until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("Usage: SignallingServer apiPort wsPort [appId]");
            System.exit(2);
        }
        SignallingServer server = new SignallingServer(args.length > 2 ? args[2] : "APP_ID");
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Signalling stand-in for app " + server.appId + ": API http://127.0.0.1:" + server.getApiPort()
                + ", socket ws://127.0.0.1:" + server.getWsPort());
        new CountDownLatch(1).await();
    }
}
