/*
 * Sends a local SDP offer under cmd SGNL, type offer. The data object holds the call id and the
 * SDP string exactly as they were given to the constructor; nothing is transformed here.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class OfferRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "offer";

    private String mSdp;
    private String mCallId;

    OfferRequest(String callId, String sdp) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mSdp = sdp;
    }

    /**
     * No acknowledgement is expected; the server relays the payload unchanged to the other party.
     */
    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        // A null SDP is written as a JSON null.
        dataObj.addProperty("sdp", mSdp);

        return dataObj;
    }
}
