/*
 * Acknowledgement of an EndRequest. Its request id ties it to the request that was sent, and it
 * carries the ended-call log, which is null when the reply lacks ended_call.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class EndResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "end_ack";

    /**
     * Taken from the envelope through the request_id copy made in CommandFactory.parseCallCommand.
     */
    @SerializedName("request_id")
    private String mRequestId;

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    EndResponse() {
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
