/*
 * Server error reply to a socket request. The request id ties it to the request that failed, and
 * the code and message are read as sent, with no defaults beyond Java's.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

/**
 * Decoded from the whole error envelope ({"error":true,"code","message","request_id"}), not from
 * a payload. CommandFactory picks this class by the "error" key alone, whatever the cmd and type.
 */
class ErrorResponse implements WebSocketResponse {
    @SerializedName("request_id")
    private String mRequestId;

    /**
     * Stays 0 when the envelope has no code.
     */
    @SerializedName("code")
    private int mCode;

    /**
     * Null when the envelope has no message.
     */
    @SerializedName("message")
    private String mMessage;

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    int getCode() {
        return mCode;
    }

    String getMessage() {
        return mMessage;
    }
}
