/*
 * Builds the CALL request of type connection_lost, which DirectCallConnectedState sends when ICE
 * fails. Its data holds only the call id.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class ConnectionLostRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "connection_lost";

    private String mCallId;

    ConnectionLostRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    /**
     * Expects an acknowledgement; its reply is parsed as ConnectionLostResponse ("connection_lost_ack").
     */
    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        // A null call id is written as JSON null rather than being left out.
        dataObj.addProperty("call_id", mCallId);

        return dataObj;
    }
}
