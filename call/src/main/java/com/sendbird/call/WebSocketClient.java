/*
 * Keeps one OkHttp WebSocket to the call server open, sends commands over it as newline-terminated
 * text, and routes incoming text either to the handler waiting for that request id or to the event
 * receiver. setSessionToken must be called first, because connect builds the URL from the host,
 * application id, session token and client id. Listener callbacks set CONNECTED on open. When the
 * current socket closes or fails and disconnect was not called, they tear it down and connect
 * again after a one-second pause. Requests that need an ack wait in a map keyed by request id,
 * each with a 30-second timer. A matching response, the timer, or an explicit disconnect takes
 * them out.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import com.sendbird.call.shadow.okhttp3.OkHttpClient;
import com.sendbird.call.shadow.okhttp3.Request;
import com.sendbird.call.shadow.okhttp3.Response;
import com.sendbird.call.shadow.okhttp3.WebSocket;
import com.sendbird.call.shadow.okhttp3.WebSocketListener;
import com.sendbird.call.shadow.okio.ByteString;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class WebSocketClient implements Client {
    /**
     * Time an ack-requiring request waits for its response before its handler gets
     * ERR_NO_RESPONSE_DUE_TO_TIMEOUT.
     */
    private static final int ACK_TIMEOUT_IN_MILLIS = 30000;
    private static final long RECONNECTION_BACK_OFF_PERIOD = 1000L;

    /**
     * State is CLOSED at start and after quit, and CONNECTING from connect until onOpen sets
     * CONNECTED. CLOSING is set only by onClosing for the current socket.
     */
    enum ConnectionState {
        CLOSED,
        CLOSING,
        CONNECTING,
        CONNECTED
    }

    /**
     * Written from the caller's thread in connect and quit and from OkHttp callback threads in
     * onOpen and onClosing.
     */
    private ConnectionState mConnectionState = ConnectionState.CLOSED;

    /**
     * A concurrent map, since the sending thread, the receive executor and every ack timer thread
     * add or remove entries.
     */
    private Map<String, AckHandler> mAckMap;

    private OkHttpClient mOkHttpClient;
    private Request mRequest;
    private volatile WebSocket mWebSocket;
    private EventReceiver mEventReceiver;
    private String mWebSocketHost;
    private String mSessionToken;
    private String mClientId;

    /**
     * Single-threaded, so writes reach the socket in the order send queued them. quit nulls it and
     * connect recreates it.
     */
    private ExecutorService mWriteExecutor;
    /**
     * Parses received text in arrival order, and on explicit disconnect also delivers the
     * pending-ack failures after any messages already queued.
     */
    private ExecutorService mReceiveExecutor;

    /**
     * Set only by disconnect and cleared by connect. While set, listener callbacks skip
     * reconnecting, and quit waits for queued writes and fails pending acks.
     */
    private boolean mExplicitDisconnect;

    WebSocketClient(@NonNull EventReceiver eventReceiver, @NonNull String webSocketHost, String clientId) {
        mAckMap = new ConcurrentHashMap<>();
        mWriteExecutor = Executors.newSingleThreadExecutor();
        mReceiveExecutor = Executors.newSingleThreadExecutor();

        mEventReceiver = eventReceiver;
        mExplicitDisconnect = false;
        mWebSocketHost = webSocketHost;
        mClientId = clientId;
    }

    @Override
    public void send(Command command, ResponseHandler handler) {
        // Only WebSocketRequest commands can go over the socket. Anything else is answered at once
        // with an error and nothing is sent.
        if (!(command instanceof WebSocketRequest)) {
            if (handler != null) {
                handler.onResponse(null, SendBirdException.getSendBirdException("WebSocketRequest"));
            }
            return;
        }

        final WebSocketRequest request = (WebSocketRequest) command;

        // There is no queueing while CONNECTING or CLOSED. The handler fails immediately with
        // ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST.
        if (getConnectionState() == ConnectionState.CONNECTED) {
            // The ack entry is stored before the write is queued, so a fast response already finds
            // it. A handler on a request without isAckRequired is never called on success.
            if (handler != null && request.isAckRequired()) {
                mAckMap.put(request.getRequestId(), new AckHandler(request.getRequestId(), handler));
            }

            if (!mWriteExecutor.isShutdown()) {
                // The write goes to the socket that is open now, even if a reconnect replaces it
                // before the write runs.
                final WebSocket webSocket = mWebSocket;
                mWriteExecutor.execute(() -> {
                    Logger.d("[WebSocketClient] Send message: " + request.getClass().getSimpleName() + " " + request.getPayload());
                    // Every payload is framed with a trailing newline.
                    webSocket.send(request.getPayload() + "\n");
                });
            }
        } else {
            if (handler != null) {
                handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST, "Connection closed."));
            }
        }
    }

    @Override
    public void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    void connect() {
        Logger.d("[WebSocketClient] connect(). currentState = " + getConnectionState());
        // Repeated calls while connecting or connected do nothing, so only one socket is opened at
        // a time.
        if (getConnectionState() == ConnectionState.CONNECTED || getConnectionState() == ConnectionState.CONNECTING) {
            return;
        }

        // Without a token the state stays unchanged and no socket is created.
        if (mSessionToken == null) {
            Logger.e("[WebSocketClient] connect(). mSessionToken is null.");
            return;
        }

        mExplicitDisconnect = false;

        StringBuilder builder = new StringBuilder(mWebSocketHost);
        builder.append("/")
                .append("?sendbird_app_id=").append(SendBirdCall.getApplicationId())
                .append("&sbcall_session_token=").append(mSessionToken)
                .append("&sbcall_client_id=").append(mClientId);

        mRequest = new Request.Builder()
                .header("User-Agent", "v2oip-android/" + SendBirdCall.getSdkVersion())
                .header("Request-Sent-Timestamp", String.valueOf(System.currentTimeMillis()))
                .url(builder.toString())
                .build();
        Logger.d("[WebSocketClient] WS request: " + mWebSocketHost);

        // A read timeout of zero disables it, so an idle connection waiting for server pushes is
        // not dropped by the client.
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();

        // quit leaves this null, so a connect after any teardown needs a fresh executor.
        if (mWriteExecutor == null) {
            mWriteExecutor = Executors.newSingleThreadExecutor();
        }

        // Set before the socket is created, so a concurrent connect returns early instead of
        // opening a second socket.
        mConnectionState = ConnectionState.CONNECTING;
        mWebSocket = mOkHttpClient.newWebSocket(mRequest, mWebSocketListener);

        // Each connect builds a new OkHttpClient. Shutting down its dispatcher pool lets the
        // already-submitted connection finish while refusing new tasks, so the pool's threads can
        // end.
        if (mOkHttpClient.dispatcher() != null) {
            mOkHttpClient.dispatcher().executorService().shutdown();
        }
    }

    void disconnect() {
        mExplicitDisconnect = true;
        quit();
    }

    ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Shared teardown for disconnect and reconnect. It ends with all connection fields cleared and
     * the state CLOSED.
     */
    private void quit() {
        Logger.d("[WebSocketClient] quit() mExplicitDisconnect: " + mExplicitDisconnect);

        if (mWriteExecutor != null) {
            try {
                mWriteExecutor.shutdown();
                if (mExplicitDisconnect) {
                    // Only an explicit disconnect waits, up to 10 seconds, for queued writes to
                    // drain before the socket is closed.
                    mWriteExecutor.awaitTermination(10, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mWriteExecutor = null;
            }
        }

        // On the reconnect path the old socket is cancelled outright, dropping anything still
        // queued on it. An explicit disconnect only attempts the normal close with code 1000.
        if (!mExplicitDisconnect && mWebSocket != null) {
            mWebSocket.cancel();
        }

        try {
            if (mWebSocket != null) {
                boolean isClosedGracefully = mWebSocket.close(1000, "");
                Logger.d("[WebSocketClient] isClosedGracefully: " + isClosedGracefully);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mConnectionState = ConnectionState.CLOSED;
        // With the socket field null, later callbacks from the old socket fail the identity check
        // in the listener and are ignored.
        mWebSocket = null;
        mOkHttpClient = null;
        mRequest = null;

        // Pending acks are failed, and their timers cancelled, only on explicit disconnect. Across a
        // reconnect they stay in the map until a response with their id arrives or their 30 s
        // timer fires.
        if (mExplicitDisconnect) {
            for (Map.Entry<String, AckHandler> entry : mAckMap.entrySet()) {
                final AckHandler handler = entry.getValue();
                if (handler != null && handler.mResponseHandler != null) {
                    handler.cancelAckTimer();
                    // The handler is called on the receive executor rather than here, so failures
                    // follow any responses already being processed.
                    mReceiveExecutor.execute(() -> handler.mResponseHandler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST,
                            "WebSocket connection was closed.")));
                }
            }
            mAckMap.clear();
        }
    }

    /**
     * Fixed 1000 ms pause between teardown and the next attempt, with no growth on repeated
     * failures. Synchronized, so that of two callbacks of one lost socket only the first reconnects:
     * the second finds the new socket in place and leaves it alone.
     */
    private synchronized void reconnect(WebSocket webSocket) {
        if (webSocket != mWebSocket) {
            return;
        }
        quit();
        try {
            // The pause runs on the callback thread while the lock is held, so a second callback
            // waits and then sees the new socket.
            Thread.sleep(RECONNECTION_BACK_OFF_PERIOD);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        connect();
    }

    /**
     * Runs on the receive executor. A response resolves the pending ack with its id, and a push
     * command goes to the event receiver.
     */
    private void onMessageReceived(String message) {
        final Command command = CommandFactory.parseCallCommand(message);

        if (command == null) {
            Logger.e("[WebSocketClient] Failed to parse received text into Command");
            return;
        }
        if (command instanceof WebSocketResponse) {
            Logger.d("[WebSocketClient] received response: " + command.getClass().getSimpleName());
            final WebSocketResponse wsResponse = (WebSocketResponse) command;
            // Removing rather than reading means a second response with the same id finds nothing
            // and is dropped.
            final AckHandler ackHandler = mAckMap.remove(wsResponse.getRequestId());

            if (ackHandler != null) {
                ackHandler.cancelAckTimer();
                if (ackHandler.mResponseHandler != null) {
                    // An ErrorResponse gives the handler both the response and an exception built
                    // from its code and message.
                    if (wsResponse instanceof ErrorResponse) {
                        ackHandler.mResponseHandler.onResponse(wsResponse, SendBirdException.getSendBirdExceptionWithMessage(
                                ((ErrorResponse) wsResponse).getCode(), ((ErrorResponse) wsResponse).getMessage()));
                    } else {
                        ackHandler.mResponseHandler.onResponse(command, null);
                    }
                }
            }
        } else if (command instanceof WebSocketPushCommand) {
            Logger.d("[WebSocketClient] received event command: " + command.getClass().getSimpleName());
            final WebSocketPushCommand pushCommand = (WebSocketPushCommand) command;
            mEventReceiver.onWebSocketCommandReceived(pushCommand);
        }
    }

    private WebSocketListener mWebSocketListener = new WebSocketListener() {
        private StringBuffer mRecvBuffer = new StringBuffer();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Logger.d("[WebSocketClient] onOpen().");
            // onOpen does not compare sockets. Every open, including those after a reconnect, sets
            // CONNECTED and notifies the open listener.
            mConnectionState = ConnectionState.CONNECTED;
            if (mWebSocketOpenListener != null) {
                mWebSocketOpenListener.onConnected();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Logger.d("[WebSocketClient] onMessage(). Received text: " + text);
            // Parsing is moved off OkHttp's reader thread so slow handlers don't hold up reading
            // from the socket.
            mReceiveExecutor.execute(() -> onMessageReceived(text));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged and never parsed.
            Logger.d("[WebSocketClient] onMessage(). bytes = " + bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.d("[WebSocketClient] onClosing(code: " + code + ", reason: " + reason + ")");
            // Callbacks from a socket that a reconnect has already replaced are ignored, here and
            // in onClosed and onFailure.
            if (webSocket != mWebSocket) {
                return;
            }
            mConnectionState = ConnectionState.CLOSING;
            // A server-initiated close on the current socket starts a reconnect unless disconnect
            // was called.
            if (!mExplicitDisconnect) {
                reconnect(webSocket);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.d("[WebSocketClient] onClosed(code: " + code + ", reason: " + reason + ")");
            if (webSocket != mWebSocket) {
                return;
            }
            if (!mExplicitDisconnect) {
                reconnect(webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logger.d("[WebSocketClient] onFailure(t: " + t.getMessage() + ")");
            if (webSocket != mWebSocket) {
                return;
            }
            if (!mExplicitDisconnect) {
                reconnect(webSocket);
            }
        }
    };

    /**
     * Pairs a pending request's handler with its own Timer thread, which fails the request when
     * the timeout passes.
     */
    private class AckHandler {
        String mRequestId;
        Timer mTimer;
        ResponseHandler mResponseHandler;

        AckHandler(String requestId, ResponseHandler responseHandler) {
            mTimer = new Timer();
            mRequestId = requestId;
            mResponseHandler = responseHandler;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer stops its own thread and drops the map entry, so a response
                    // arriving later finds nothing and is dropped.
                    mTimer.cancel();
                    mAckMap.remove(mRequestId);
                    if (mResponseHandler != null) {
                        mResponseHandler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_NO_RESPONSE_DUE_TO_TIMEOUT, "Ack Timeout. requestId: " + requestId));
                    }
                }
            }, ACK_TIMEOUT_IN_MILLIS);
        }

        void cancelAckTimer() {
            mTimer.cancel();
        }
    }

    /**
     * Told each time a socket opens, so callers can react to both first connections and
     * reconnections.
     */
    interface WebSocketOpenListener {
        void onConnected();
    }

    private WebSocketOpenListener mWebSocketOpenListener;

    void setWebSocketOpenListener(WebSocketOpenListener openListener) {
        mWebSocketOpenListener = openListener;
    }
}
