/*
 * Base for requests; each instance gets a random UUID string as its request id when it is
 * constructed.
 */
package com.sendbird.call;

import java.util.UUID;

abstract class WebSocketRequest implements Request {
    private String mRequestId = UUID.randomUUID().toString();

    String getRequestId() {
        return mRequestId;
    }

    abstract boolean isAckRequired();
}
