/*
 * Model of an SGNL/answer push carrying an SDP string, which Gson fills from the payload's sdp
 * field.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class AnswerPushCommand extends CallPushCommand {
    private static final String COMMAND = "SGNL";
    static final String TYPE = "answer";

    @SerializedName("sdp")
    private String mSdp;

    AnswerPushCommand() {
        super(COMMAND, TYPE);
    }

    String getSdp() {
        return mSdp;
    }
}
