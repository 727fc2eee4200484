/*
 * Builds the CALL request of type decline, which refuses an incoming call; the call id is its only
 * data field.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class DeclineRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "decline";

    private String mCallId;

    DeclineRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    /**
     * Expects an acknowledgement; its reply is parsed as DeclineResponse ("decline_ack").
     */
    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        // A null id is written as JSON null rather than being left out.
        dataObj.addProperty("call_id", mCallId);

        return dataObj;
    }
}
