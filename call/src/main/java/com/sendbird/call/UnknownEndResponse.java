/*
 * Reply of type unknown_end_ack. Gson fills request_id, which is returned through the
 * WebSocketResponse getter, and the ended call's log from the "ended_call" key.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class UnknownEndResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "unknown_end_ack";

    @SerializedName("request_id")
    private String mRequestId;

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    UnknownEndResponse() {
        super(COMMAND, TYPE);
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
