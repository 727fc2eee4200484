/*
 * Builds the CALL/no_answer request for one call. Its data object carries only the call id, and
 * the command and type are fixed by the CallRequest constructor.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class NoAnswerRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "no_answer";

    private String mCallId;

    NoAnswerRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    /**
     * Expects an acknowledgement; its reply is parsed as NoAnswerResponse ("no_answer_ack").
     */
    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        // A null call id is written as a JSON null.
        dataObj.addProperty("call_id", mCallId);

        return dataObj;
    }
}
