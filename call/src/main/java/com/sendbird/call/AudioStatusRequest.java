/*
 * Builds the COMM/audio message that reports a call's audio as enabled or disabled, with no
 * acknowledgement requested.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class AudioStatusRequest extends CallRequest {
    private static final String COMMAND = "COMM";
    private static final String TYPE = "audio";

    private String mCallId;
    private boolean mIsEnabled;

    AudioStatusRequest(String callId, boolean isEnabled) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mIsEnabled = isEnabled;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        // Payload is {call_id, is_enabled}, the same keys AudioStatusPushCommand reads from
        // incoming pushes.
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        dataObj.addProperty("is_enabled", mIsEnabled);

        return dataObj;
    }
}
