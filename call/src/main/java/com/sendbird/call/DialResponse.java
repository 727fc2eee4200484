/*
 * The acknowledgement of a dial, filled by Gson. Its call id is the first id the caller's
 * DirectCall can be matched by, and it also confirms both users and the call kind.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

/**
 * Acknowledgement of type dial_ack; it carries the call id the server assigned and both users.
 */
class DialResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "dial_ack";

    @SerializedName("request_id")
    private String mRequestId;

    /**
     * Null when the reply has no call_id.
     */
    @SerializedName("call_id")
    private String mCallId;

    /**
     * False when is_video_call is absent.
     */
    @SerializedName("is_video_call")
    private boolean mIsVideoCall;

    @SerializedName("caller")
    private DirectCallUser mCaller;

    @SerializedName("callee")
    private DirectCallUser mCallee;

    DialResponse() {
        super(COMMAND, TYPE);
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    String getCallId() {
        return mCallId;
    }

    boolean isVideoCall() {
        return mIsVideoCall;
    }

    DirectCallUser getCaller() {
        return mCaller;
    }

    DirectCallUser getCallee() {
        return mCallee;
    }
}
