/*
 * Model of an SGNL/candidate push; Gson builds the nested Candidate from the payload's candidate
 * object.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class CandidatePushCommand extends CallPushCommand {
    private static final String COMMAND = "SGNL";
    static final String TYPE = "candidate";

    @SerializedName("candidate")
    private Candidate mCandidate;

    CandidatePushCommand() {
        super(COMMAND, TYPE);
    }

    Candidate getCandidate() {
        return mCandidate;
    }
}
