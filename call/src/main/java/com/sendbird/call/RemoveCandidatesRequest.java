/*
 * Outgoing SGNL request of type remove_candidates that carries a call id and a list of candidates.
 * getDataObject turns them into a JSON object holding call_id and a candidates array.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonArray;
import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.util.List;

class RemoveCandidatesRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "remove_candidates";

    private String mCallId;
    private List<Candidate> mCandidates;

    RemoveCandidatesRequest(String callId, List<Candidate> candidates) {
        super(COMMAND, TYPE);
        this.mCallId = callId;
        this.mCandidates = candidates;
    }

    @Override
    boolean isAckRequired() {
        // No acknowledgement is expected for this request.
        return false;
    }

    @Override
    JsonObject getDataObject() {
        final JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        JsonArray candidatesArray = new JsonArray();
        // The list must not be null, because the loop dereferences it. Each candidate serialises
        // itself through toJson, in list order, and an empty list yields "candidates": [].
        for (Candidate candidate : mCandidates) {
            candidatesArray.add(candidate.toJson());
        }
        dataObj.add("candidates", candidatesArray);
        return dataObj;
    }
}
