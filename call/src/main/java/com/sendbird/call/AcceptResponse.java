/*
 * Model of the CALL accept_ack reply, whose request id and call id Gson fills from the payload.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class AcceptResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "accept_ack";

    /**
     * Filled because CommandFactory copies the top-level request_id into the payload before
     * parsing.
     */
    @SerializedName("request_id")
    private String mRequestId;

    @SerializedName("call_id")
    private String mCallId;

    AcceptResponse() {
        super(COMMAND, TYPE);
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    String getCallId() {
        return mCallId;
    }
}
