/*
 * Builds the SGNL/alive signal for a call id, with only call_id in its payload.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class AliveRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "alive";

    private String mCallId;

    AliveRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    /**
     * False: the alive signal wants no acknowledgement, and CommandFactory has no SGNL reply type
     * for it.
     */
    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);

        return dataObj;
    }
}
