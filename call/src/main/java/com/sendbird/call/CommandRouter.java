/*
 * Implements CommandSender by picking an HTTP client or a socket client for each request. It also
 * starts, stops and tears down the socket connection, and its API-only flag forces every request
 * onto HTTP.
 */
package com.sendbird.call;

/**
 * Sends a WebSocketRequest over the socket while it is connected and API-only mode is off, and
 * every other request (call requests too while the socket is down) over HTTP.
 */
class CommandRouter implements CommandSender {
    private ApiClient mApiClient;
    private WebSocketClient mWebSocketClient;
    private boolean mIsApiOnlyMode;

    CommandRouter(ApiClient apiClient, WebSocketClient webSocketClient) {
        mApiClient = apiClient;
        mWebSocketClient = webSocketClient;
    }

    @Override
    public void send(Command command, ResponseHandler handler) {
        // For example, a WebSocketRequest sent while the socket is in any state other than
        // CONNECTED goes over HTTP, while the same request sent after the socket connects goes
        // over the socket; any other command always goes over HTTP.
        if (command instanceof WebSocketRequest && !mIsApiOnlyMode
                && mWebSocketClient.getConnectionState() == WebSocketClient.ConnectionState.CONNECTED) {
            mWebSocketClient.send(command, handler);
        } else {
            mApiClient.send(command, handler);
        }
    }

    /**
     * Both clients get the token, and the socket connects with it so that the user receives calls.
     */
    @Override
    public void setSessionToken(String sessionToken) {
        mApiClient.setSessionToken(sessionToken);
        mWebSocketClient.setSessionToken(sessionToken);
        mWebSocketClient.connect();
    }

    @Override
    public void destroy() {
        Logger.d("[CommandRouter] destroy()");
        // Stops the socket, cancels pending HTTP requests and evicts pooled connections; the
        // client fields are kept, so any later send still reaches these same clients.
        mWebSocketClient.disconnect();
        mApiClient.cancelAllRequests();
        mApiClient.evictAllConnections();
    }

    void connectWebSocket(WebSocketClient.WebSocketOpenListener listener) {
        // The listener is set before connect is called, so the open event cannot fire before it is
        // registered.
        mWebSocketClient.setWebSocketOpenListener(listener);
        mWebSocketClient.connect();
    }

    void disconnectWebSocket() {
        mWebSocketClient.disconnect();
    }

    void setApiOnlyMode(boolean isApiOnlyMode) {
        // Read on every send, so a change applies from the next request on.
        mIsApiOnlyMode = isApiOnlyMode;
    }
}
