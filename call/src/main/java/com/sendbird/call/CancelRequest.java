/*
 * Builds the CALL/cancel request for a call id, asking for an acknowledgement that CommandFactory
 * parses from cancel_ack into CancelResponse.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class CancelRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "cancel";

    private String mCallId;

    CancelRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);

        return dataObj;
    }
}
