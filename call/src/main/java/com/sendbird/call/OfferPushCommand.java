/*
 * Incoming SDP offer as a push command. The SDP string is kept exactly as it appears in the
 * payload, and the constructor fixes the command and type.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

/**
 * Parsed from cmd "SGNL", type "offer"; mSdp stays null when the payload has no "sdp" key.
 */
class OfferPushCommand extends CallPushCommand {
    private static final String COMMAND = "SGNL";
    static final String TYPE = "offer";

    @SerializedName("sdp")
    private String mSdp;

    OfferPushCommand() {
        super(COMMAND, TYPE);
    }

    String getSdp() {
        return mSdp;
    }
}
