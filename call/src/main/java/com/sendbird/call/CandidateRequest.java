/*
 * Builds the SGNL/candidate signal that sends one candidate for a call, with no acknowledgement
 * requested.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class CandidateRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "candidate";

    private String mCallId;
    private Candidate mCandidate;

    CandidateRequest(String callId, Candidate candidate) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mCandidate = candidate;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        // The candidate must be non-null, since its toJson output is nested here under candidate.
        dataObj.add("candidate", mCandidate.toJson());

        return dataObj;
    }
}
