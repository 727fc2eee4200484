/*
 * The shared send and set-token contract that CommandRouter chooses between for each request.
 */
package com.sendbird.call;

/**
 * One transport: ApiClient over HTTP, WebSocketClient over the socket.
 */
interface Client {
    void send(Command command, ResponseHandler handler);

    void setSessionToken(String sessionToken);
}
