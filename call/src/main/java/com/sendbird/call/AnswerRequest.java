/*
 * Builds the SGNL/answer signal that sends an SDP string for a call, with no acknowledgement
 * requested.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class AnswerRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "answer";

    private String mSdp;
    private String mCallId;

    AnswerRequest(String callId, String sdp) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mSdp = sdp;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        // Payload is {call_id, sdp}; addProperty stores a null value as JSON null.
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        dataObj.addProperty("sdp", mSdp);

        return dataObj;
    }
}
