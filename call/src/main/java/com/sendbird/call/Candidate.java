/*
 * Holds one candidate (SDP line, m-line index and media id) for JSON both ways: Gson fills it from
 * incoming pushes and toJson writes the same keys for outgoing requests.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class Candidate {
    @SerializedName("sdp")
    private String mSdp;

    @SerializedName("sdp_mline_index")
    private int mSdpMlineIndex;

    @SerializedName("sdp_mid")
    private String mSdpMid;

    /**
     * Defaults of empty strings and index -1; Gson runs this constructor and overwrites only keys
     * present in the JSON.
     */
    Candidate() {
        this("", -1, "");
    }

    Candidate(String sdp, int sdpMlineIndex, String sdpMid) {
        mSdp = sdp;
        mSdpMlineIndex = sdpMlineIndex;
        mSdpMid = sdpMid;
    }

    String getSdp() {
        return mSdp;
    }

    int getSdpMlineIndex() {
        return mSdpMlineIndex;
    }

    String getSdpMid() {
        return mSdpMid;
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("sdp", mSdp);
        obj.addProperty("sdp_mline_index", mSdpMlineIndex);
        obj.addProperty("sdp_mid", mSdpMid);

        return obj;
    }
}
