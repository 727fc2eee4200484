// A stand-in of the signalling service, used by the SDK's tests and example; not the real service.
package com.sendbird.call.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The socket side: a handshake needs the app id and a valid session token in its query; each text
 * frame is a call envelope, answered with its ack or an error envelope.
 */
final class SocketServer extends WebSocketServer {
    private final Hub hub;
    private final String appId;
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception startError;

    SocketServer(InetSocketAddress address, Hub hub, String appId) {
        super(address);
        this.hub = hub;
        this.appId = appId;
        setReuseAddr(true);
        setTcpNoDelay(true);
    }

    private Hub.Client clientOf(ClientHandshake handshake) {
        Map<String, String> q = SignallingServer.query(URI.create(handshake.getResourceDescriptor()).getRawQuery());
        String userId = hub.userOf(q.get("sbcall_session_token"));
        if (userId == null || !appId.equals(q.get("sendbird_app_id"))) return null;
        return new Hub.Client(userId, q.getOrDefault("sbcall_client_id", ""));
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        if (clientOf(request) == null) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Invalid app id or session token.");
        }
        return builder;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Hub.Client client = clientOf(handshake);
        if (client == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "Invalid app id or session token.");
        } else {
            hub.socketOpened(conn, client);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        hub.socketClosed(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Hub.Client client = conn.getAttachment();
        if (client == null) return;
        JsonObject env;
        try {
            env = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String requestId = Hub.str(env, "request_id");
        // The ack goes out under the hub's lock too, so it is queued before any later push.
        synchronized (hub) {
            JsonObject reply;
            try {
                reply = hub.handleCall(client.userId(), client.clientId(), env);
            } catch (RuntimeException e) {
                Hub.ApiException error = e instanceof Hub.ApiException a ? a : Hub.error(400, "Malformed request: " + e.getMessage());
                reply = requestId == null || requestId.isEmpty() ? null : error.forRequest(requestId).body();
            }
            if (reply != null && conn.isOpen()) conn.send(SignallingServer.GSON.toJson(reply));
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
