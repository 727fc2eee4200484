// A stand-in of the signalling service, used by the SDK's tests and example; not the real service.
package com.sendbird.call.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The state and rules of the service: sessions, push tokens, calls, call logs, custom items and
 * the open sockets. Both transports call in here; every public-facing method holds one lock, and
 * pushes are queued on the sockets under that lock so they keep their order.
 */
final class Hub {
    /** A refused request: HTTP status, error code and message; with a request id for a call request. */
    static final class ApiException extends RuntimeException {
        final int status;
        final int code;
        final String requestId;

        ApiException(int status, int code, String message, String requestId) {
            super(message);
            this.status = status;
            this.code = code;
            this.requestId = requestId;
        }

        /** The same error answering a call request: its body becomes the error envelope. */
        ApiException forRequest(String id) {
            return new ApiException(status, code, getMessage(), id);
        }

        JsonObject body() {
            JsonObject body = obj("message", getMessage(), "code", code);
            if (requestId != null) {
                body.addProperty("error", true);
                body.addProperty("request_id", requestId);
            }
            return body;
        }
    }

    /** Who a socket belongs to; kept as the socket's attachment. */
    record Client(String userId, String clientId) {}

    static final String PUSH_TYPE = "fcm_voip";
    private static final Map<String, String> END_RESULTS = Map.of(
            "cancel", "canceled", "decline", "declined", "end", "completed",
            "no_answer", "no_answer", "timeout", "timed_out",
            "connection_lost", "connection_lost", "unknown_end", "unknown");
    private static final Set<String> RELAYED = Set.of(
            "SGNL/offer", "SGNL/answer", "SGNL/candidate", "SGNL/remove_candidates",
            "COMM/audio", "COMM/video");

    private final String appId;
    private final String turnHost;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> pushTokens = new HashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Set<WebSocket>> sockets = new HashMap<>();
    private final List<String> statsLogs = new ArrayList<>();
    private long callSeq;
    private long lastAffectedAt;

    Hub(String appId, String turnHost) {
        this.appId = appId;
        this.turnHost = turnHost;
    }

    static ApiException error(int status, String message) {
        return new ApiException(status, status * 1000 + 100, message, null);
    }

    /** A JSON object from key/value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String str(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Every user comes back with an empty nickname and profile URL, empty meta data and is_active
     * true, whatever was set for that user; the Sendbird service returns the user's stored profile
     * instead.
     */
    JsonObject userJson(String userId) {
        return obj("user_id", userId, "nickname", "", "profile_url", "", "meta_data", new JsonObject(), "is_active", true);
    }

    // region Sessions and push tokens
    synchronized JsonObject login(String userId, JsonObject body) {
        if (!appId.equals(str(body, "app_id"))) {
            throw new ApiException(400, 400101, "Invalid app id.", null);
        }
        JsonElement push = body.get("push_token");
        if (push != null && push.isJsonObject() && str(push.getAsJsonObject(), "token") != null) {
            JsonObject p = push.getAsJsonObject();
            registerPushToken(userId, str(p, "token"), p.has("is_unique") && p.get("is_unique").getAsBoolean());
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return obj("user", userJson(userId), "sbcall_session_token", token);
    }

    synchronized String userOf(String sessionToken) {
        return sessionToken == null ? null : sessions.get(sessionToken);
    }

    synchronized JsonObject registerPushToken(String userId, String token, boolean unique) {
        if (token == null || token.isEmpty()) throw error(400, "token is required.");
        LinkedHashSet<String> tokens = pushTokens.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        if (unique) tokens.clear();
        tokens.add(token);
        return obj("user", userJson(userId), "token", token, "type", PUSH_TYPE);
    }

    synchronized JsonObject unregisterPushToken(String userId, String token) {
        // Idempotent: a token that is not registered is simply not there afterwards either.
        pushTokens.getOrDefault(userId, new LinkedHashSet<>()).remove(token);
        return obj("user", userJson(userId), "token", token);
    }

    synchronized JsonObject unregisterAllPushTokens(String userId) {
        pushTokens.remove(userId);
        return obj("user", userJson(userId), "type", PUSH_TYPE);
    }

    synchronized void addStatsLog(String body) {
        statsLogs.add(body);
    }

    synchronized List<String> statsLogs() {
        return new ArrayList<>(statsLogs);
    }
    // endregion

    // region Sockets
    synchronized void socketOpened(WebSocket conn, Client client) {
        conn.setAttachment(client);
        sockets.computeIfAbsent(client.userId(), k -> new LinkedHashSet<>()).add(conn);
    }

    synchronized void socketClosed(WebSocket conn) {
        Client client = conn.getAttachment();
        if (client == null) return;
        Set<WebSocket> set = sockets.get(client.userId());
        if (set != null && set.remove(conn) && set.isEmpty()) sockets.remove(client.userId());
    }

    /** Sends a push envelope with a fresh message_id to each socket of the user that passes. */
    private void push(String userId, String cmd, String type, JsonObject payload, Predicate<String> clientFilter) {
        for (WebSocket conn : sockets.getOrDefault(userId, Set.of())) {
            Client client = conn.getAttachment();
            if (!conn.isOpen() || !clientFilter.test(client.clientId())) continue;
            JsonObject env = obj("cmd", cmd, "type", type, "message_id", UUID.randomUUID().toString(), "payload", payload.deepCopy());
            conn.send(SignallingServer.GSON.toJson(env));
        }
    }

    private void pushAll(String userId, String cmd, String type, JsonObject payload) {
        push(userId, cmd, type, payload, c -> true);
    }

    /** To the party's client in the call when it has an open socket, else to all its sockets. */
    private void pushToParty(Call call, String userId, String cmd, String type, JsonObject payload) {
        String clientId = call.clientIdOf(userId);
        boolean reachable = clientId != null && sockets.getOrDefault(userId, Set.of()).stream()
                .anyMatch(s -> s.isOpen() && clientId.equals(((Client) s.getAttachment()).clientId()));
        push(userId, cmd, type, payload, c -> !reachable || clientId.equals(c));
    }
    // endregion

    // region Calls
    private JsonObject turnCredential() {
        // The username and password are fresh random UUIDs on each call, and the URL names this
        // process's loopback host; the Sendbird service hands out credentials for its own TURN
        // servers.
        JsonArray urls = new JsonArray();
        urls.add("turn:" + turnHost + ":3478?transport=udp");
        return obj("turn_urls", urls, "username", UUID.randomUUID().toString(), "password", UUID.randomUUID().toString());
    }

    private static JsonObject constraints(JsonObject payload, boolean video) {
        JsonElement c = payload.get("constraints");
        if (c != null && c.isJsonObject()) return c.getAsJsonObject().deepCopy();
        return obj("audio", true, "video", video);
    }

    static JsonObject ack(JsonObject request, JsonObject payload) {
        return obj("request_id", str(request, "request_id"), "cmd", str(request, "cmd"),
                "type", str(request, "type") + "_ack", "payload", payload);
    }

    /**
     * Runs one call request (the envelope of a socket frame or of POST /v1/action/direct_call).
     * Returns the ack envelope, or null for a request that gets no ack; throws ApiException when
     * the request is refused.
     */
    synchronized JsonObject handleCall(String userId, String clientId, JsonObject env) {
        String cmd = str(env, "cmd");
        String type = str(env, "type");
        JsonElement p = env.get("payload");
        JsonObject payload = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
        if ("CALL".equals(cmd) && "dial".equals(type)) {
            return ack(env, dial(userId, clientId, payload));
        }
        String callId = str(payload, "call_id");
        Call call = callId == null ? null : calls.get(callId);
        if (call == null) throw error(404, "Call not found: " + callId + ".");
        if (!call.isParty(userId)) throw error(403, "The user is not a party of the call.");
        String other = call.otherParty(userId);
        String key = cmd + "/" + type;
        if (key.equals("CALL/accept")) {
            accept(call, userId, clientId, payload);
            return ack(env, obj("call_id", call.id));
        } else if ("CALL".equals(cmd) && END_RESULTS.containsKey(type)) {
            JsonObject res = obj("call_id", call.id);
            if (call.state != Call.State.ENDED) {
                call.end(userId, END_RESULTS.get(type), System.currentTimeMillis());
                res.add("ended_call", call.toLog(this));
                pushAll(other, "CALL", type, res);
            } else {
                res.add("ended_call", call.toLog(this));
            }
            return ack(env, res);
        } else if (RELAYED.contains(key)) {
            if (call.state != Call.State.ENDED) pushToParty(call, other, cmd, type, payload);
            return null;
        } else if (key.equals("SGNL/alive")) {
            call.lastAliveAt = System.currentTimeMillis();
            return null;
        }
        throw error(400, "Unknown request: " + key + ".");
    }

    private JsonObject dial(String userId, String clientId, JsonObject payload) {
        String calleeId = str(payload, "callee_id");
        if (calleeId == null || calleeId.isEmpty()) throw error(400, "callee_id is required.");
        if (calleeId.equals(userId)) throw error(400, "A user cannot call itself.");
        boolean video = payload.has("is_video_call") && payload.get("is_video_call").getAsBoolean();
        Call call = new Call(++callSeq, UUID.randomUUID().toString(), userId, calleeId, video,
                constraints(payload, video), clientId, System.currentTimeMillis());
        JsonElement items = payload.get("custom_items");
        if (items != null && items.isJsonObject()) putItems(call, items.getAsJsonObject());
        calls.put(call.id, call);

        JsonObject res = obj("call_id", call.id, "is_video_call", video, "caller", userJson(userId), "callee", userJson(calleeId));
        JsonObject push = res.deepCopy();
        push.add("custom_items", call.itemsJson());
        push.add("constraints", call.callerConstraints.deepCopy());
        push.add("turn_credential", turnCredential());
        pushAll(calleeId, "CALL", "dial", push);
        return res;
    }

    private void accept(Call call, String userId, String clientId, JsonObject payload) {
        if (!call.calleeId.equals(userId)) throw error(403, "Only the callee can accept the call.");
        if (call.state == Call.State.ENDED) throw error(409, "The call has already ended.");
        if (call.state == Call.State.ACCEPTED) throw error(409, "The call has already been accepted.");
        call.state = Call.State.ACCEPTED;
        call.acceptedAt = System.currentTimeMillis();
        call.calleeClientId = clientId;
        call.calleeConstraints = constraints(payload, call.isVideoCall);

        JsonObject push = obj("call_id", call.id, "turn_credential", turnCredential(), "constraints", call.calleeConstraints.deepCopy());
        pushToParty(call, call.callerId, "CALL", "accept", push);
        push(userId, "CALL", "other_device_accepted", obj("call_id", call.id), c -> !clientId.equals(c));
    }
    // endregion

    // region Call logs
    /** Ended calls of the user, newest first, from the cursor on. */
    synchronized JsonObject callLogs(String userId, String myRole, Set<String> endResults, int limit, String token) {
        long before = Long.MAX_VALUE;
        if (token != null) {
            try {
                before = Long.parseLong(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).substring(4));
            } catch (RuntimeException e) {
                throw error(400, "Invalid token.");
            }
        }
        List<Call> matched = new ArrayList<>();
        for (Call c : calls.values()) {
            if (c.state != Call.State.ENDED || !c.isParty(userId) || c.seq >= before) continue;
            if ("caller".equalsIgnoreCase(myRole) && !c.callerId.equals(userId)) continue;
            if ("callee".equalsIgnoreCase(myRole) && !c.calleeId.equals(userId)) continue;
            if (!endResults.isEmpty() && !endResults.contains(c.endResult)) continue;
            matched.add(0, c);
        }
        JsonArray logs = new JsonArray();
        matched.stream().limit(limit).forEach(c -> logs.add(c.toLog(this)));
        boolean hasNext = matched.size() > limit;
        String next = hasNext ? Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("seq:" + matched.get(limit - 1).seq).getBytes(StandardCharsets.UTF_8)) : null;
        return obj("calls", logs, "next", next, "has_next", hasNext);
    }
    // endregion

    // region Custom items
    private Call partyCall(String userId, String callId) {
        Call call = calls.get(callId);
        if (call == null) throw error(404, "Call not found: " + callId + ".");
        if (!call.isParty(userId)) throw error(403, "The user is not a party of the call.");
        return call;
    }

    private static void putItems(Call call, JsonObject items) {
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            if (!e.getValue().isJsonNull()) call.customItems.put(e.getKey(), e.getValue().getAsString());
        }
    }

    private long nextAffectedAt() {
        lastAffectedAt = Math.max(System.currentTimeMillis(), lastAffectedAt + 1);
        return lastAffectedAt;
    }

    private JsonObject itemsChanged(Call call, String listKey, List<String> keys, String pushType) {
        JsonArray arr = new JsonArray();
        keys.forEach(arr::add);
        JsonObject res = obj("custom_items", call.itemsJson(), listKey, arr, "affected_at", nextAffectedAt());
        JsonObject push = res.deepCopy();
        push.addProperty("call_id", call.id);
        pushAll(call.callerId, "COMM", pushType, push);
        pushAll(call.calleeId, "COMM", pushType, push);
        return res;
    }

    synchronized JsonObject updateCustomItems(String userId, String callId, JsonObject body) {
        Call call = partyCall(userId, callId);
        String mode = str(body, "mode");
        if (mode != null && !mode.equals("upsert")) throw error(400, "Unsupported mode: " + mode + ".");
        JsonElement items = body.get("custom_items");
        List<String> updated = new ArrayList<>();
        if (items != null && items.isJsonObject()) {
            putItems(call, items.getAsJsonObject());
            items.getAsJsonObject().entrySet().stream().filter(e -> !e.getValue().isJsonNull())
                    .forEach(e -> updated.add(e.getKey()));
        }
        return itemsChanged(call, "updated", updated, "custom_items_update");
    }

    synchronized JsonObject deleteCustomItems(String userId, String callId, JsonObject body) {
        Call call = partyCall(userId, callId);
        JsonElement keys = body.get("keys");
        List<String> deleted = new ArrayList<>();
        if (keys != null && keys.isJsonArray() && keys.getAsJsonArray().size() > 0) {
            for (JsonElement k : keys.getAsJsonArray()) {
                if (call.customItems.remove(k.getAsString()) != null) deleted.add(k.getAsString());
            }
        } else {
            deleted.addAll(call.customItems.keySet());
            call.customItems.clear();
        }
        return itemsChanged(call, "deleted", deleted, "custom_items_delete");
    }
    // endregion
}
