/*
 * Outgoing CALL request of type timeout that sends the call id and the reason the call timed out;
 * isAckRequired returns true.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.util.Locale;

class TimeoutRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "timeout";

    enum Reason {
        ANSWER_NOT_RECEIVED,
        OFFER_NOT_RECEIVED,
        WEBRTC_NOT_CONNECTED
    }

    private String mCallId;
    private Reason mReason;

    TimeoutRequest(String callId, Reason reason) {
        super(COMMAND, TYPE);
        this.mCallId = callId;
        this.mReason = reason;
    }

    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        final JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        // The enum name is lowercased with Locale.ROOT so the device locale cannot change it; for
        // example, OFFER_NOT_RECEIVED becomes offer_not_received. A null reason throws here.
        dataObj.addProperty("reason", mReason.toString().toLowerCase(Locale.ROOT));
        return dataObj;
    }
}
