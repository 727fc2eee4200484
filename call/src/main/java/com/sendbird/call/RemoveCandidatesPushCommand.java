/*
 * Incoming push with command SGNL and type remove_candidates, whose candidate list Gson fills from
 * the "candidates" key; the getter returns that list as parsed, or null if it is absent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;

class RemoveCandidatesPushCommand extends CallPushCommand {
    private static final String COMMAND = "SGNL";
    static final String TYPE = "remove_candidates";

    @SerializedName("candidates")
    private List<Candidate> mCandidates;

    RemoveCandidatesPushCommand() {
        super(COMMAND, TYPE);
    }

    List<Candidate> getCandidates() {
        return mCandidates;
    }
}
