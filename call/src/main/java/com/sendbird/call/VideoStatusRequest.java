/*
 * Outgoing COMM request of type video that reports whether video is enabled for a call.
 * getDataObject emits call_id and is_enabled, and isAckRequired returns false, so no
 * acknowledgement is expected.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class VideoStatusRequest extends CallRequest {
    private static final String COMMAND = "COMM";
    private static final String TYPE = "video";

    private String mCallId;
    private boolean mIsEnabled;

    VideoStatusRequest(String callId, boolean isEnabled) {
        super(COMMAND, TYPE);
        this.mCallId = callId;
        this.mIsEnabled = isEnabled;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        final JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        dataObj.addProperty("is_enabled", mIsEnabled);
        return dataObj;
    }
}
