/*
 * The abstraction the rest of the SDK uses to send commands, register the session token and shut
 * the transports down.
 */
package com.sendbird.call;

/**
 * What the SDK sends requests through; CommandRouter picks the transport.
 */
interface CommandSender {
    void send(Command command, ResponseHandler handler);

    void setSessionToken(String sessionToken);

    void destroy();
}
