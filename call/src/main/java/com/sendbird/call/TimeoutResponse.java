/*
 * Reply of type timeout_ack. Gson fills the request_id, which is exposed through the
 * WebSocketResponse getter, and the ended call's log from "ended_call".
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class TimeoutResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "timeout_ack";

    @SerializedName("request_id")
    private String mRequestId;

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    TimeoutResponse() {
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
