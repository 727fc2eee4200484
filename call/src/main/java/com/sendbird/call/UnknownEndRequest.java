/*
 * Outgoing CALL request of type unknown_end whose data holds only the call id. isAckRequired
 * returns true, so an acknowledgement is expected for each one sent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class UnknownEndRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "unknown_end";

    private String mCallId;

    UnknownEndRequest(String callId) {
        super(COMMAND, TYPE);
        this.mCallId = callId;
    }

    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        final JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        return dataObj;
    }
}
