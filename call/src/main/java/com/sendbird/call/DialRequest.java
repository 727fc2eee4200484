/*
 * Builds the CALL request of type dial from the callee id, the call kind, the caller's audio and
 * video flags and optional custom items. The constraints object it writes has the same shape that
 * Constraints reads on the callee's side.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.util.Map;

class DialRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "dial";

    private String mCalleeId;
    private boolean mIsVideoCall;
    private boolean mAudioConstraints;
    private boolean mVideoConstraints;
    private Map<String, String> mCustomItems;

    /**
     * audioEnabled and videoEnabled describe the caller's own media and are sent as the audio and
     * video flags of constraints.
     */
    DialRequest(String calleeId, boolean isVideoCall, boolean audioEnabled, boolean videoEnabled,
                Map<String, String> customItems) {
        super(COMMAND, TYPE);
        mCalleeId = calleeId;
        mIsVideoCall = isVideoCall;
        mAudioConstraints = audioEnabled;
        mVideoConstraints = videoEnabled;
        // The map is kept by reference, so changes made to it before getDataObject runs appear in
        // the request.
        mCustomItems = customItems;
    }

    /**
     * The call id is not known until the acknowledgement ("dial_ack", parsed as DialResponse)
     * arrives, so dial always waits for it.
     */
    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("callee_id", mCalleeId);
        dataObj.addProperty("is_video_call", mIsVideoCall);

        // The constraints object is always present, even when both flags are false; audio on and
        // video off, for example, gives "constraints":{"audio":true,"video":false}.
        JsonObject constraintsObj = new JsonObject();
        constraintsObj.addProperty("audio", mAudioConstraints);
        constraintsObj.addProperty("video", mVideoConstraints);
        dataObj.add("constraints", constraintsObj);

        // A null or empty map leaves out custom_items entirely.
        if (mCustomItems != null && mCustomItems.size() > 0) {
            JsonObject customItemsObj = new JsonObject();
            // Entries are copied one by one, so the map's iteration order sets the JSON key order,
            // and a null value becomes JSON null.
            for (Map.Entry<String, String> entry : mCustomItems.entrySet()) {
                customItemsObj.addProperty(entry.getKey(), entry.getValue());
            }
            dataObj.add("custom_items", customItemsObj);
        }

        return dataObj;
    }
}
