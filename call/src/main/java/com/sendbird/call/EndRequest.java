/*
 * Builds the CALL/end request for one call. Its data object carries only the call id; the command
 * and type come from the CallRequest constructor.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class EndRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "end";

    private String mCallId;

    EndRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    /**
     * Expects an acknowledgement; its reply is parsed as EndResponse ("end_ack").
     */
    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        // A null call id is stored by Gson's JsonObject as a JSON null rather than being left out.
        dataObj.addProperty("call_id", mCallId);

        return dataObj;
    }
}
