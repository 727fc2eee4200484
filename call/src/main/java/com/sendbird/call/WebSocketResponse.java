/*
 * Response that exposes the request id it carries.
 */
package com.sendbird.call;

interface WebSocketResponse extends Response {
    String getRequestId();
}
