/*
 * Builds the CALL/accept request for a call id, sending the chosen audio and video constraints and
 * asking for an acknowledgement.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class AcceptRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "accept";

    private String mCallId;
    private boolean mAudioConstraints;
    private boolean mVideoConstraints;

    AcceptRequest(String callId, boolean audioConstraints, boolean videoConstraints) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mAudioConstraints = audioConstraints;
        mVideoConstraints = videoConstraints;
    }

    /**
     * True: this request wants an acknowledgement, and CommandFactory maps the CALL accept_ack
     * reply to AcceptResponse.
     */
    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);

        // The flags are nested, giving a payload like {call_id, constraints:{audio:true,
        // video:false}}.
        JsonObject constraintsObj = new JsonObject();
        constraintsObj.addProperty("audio", mAudioConstraints);
        constraintsObj.addProperty("video", mVideoConstraints);
        dataObj.add("constraints", constraintsObj);

        return dataObj;
    }
}
