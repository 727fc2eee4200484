// A stand-in of the signalling service, used by the SDK's tests and example; not the real service.
package com.sendbird.call.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** One call between a caller and a callee; guarded by the Hub's lock. */
final class Call {
    enum State { DIALING, ACCEPTED, ENDED }

    final long seq;
    final String id;
    final String callerId;
    final String calleeId;
    final boolean isVideoCall;
    final JsonObject callerConstraints;
    final long startedAt;
    final Map<String, String> customItems = new LinkedHashMap<>();

    State state = State.DIALING;
    String callerClientId;
    String calleeClientId;
    JsonObject calleeConstraints;
    long acceptedAt;
    long endedAt;
    long lastAliveAt;
    String endedBy;
    String endResult;

    Call(long seq, String id, String callerId, String calleeId, boolean isVideoCall,
         JsonObject callerConstraints, String callerClientId, long startedAt) {
        this.seq = seq;
        this.id = id;
        this.callerId = callerId;
        this.calleeId = calleeId;
        this.isVideoCall = isVideoCall;
        this.callerConstraints = callerConstraints;
        this.callerClientId = callerClientId;
        this.startedAt = startedAt;
        this.lastAliveAt = startedAt;
    }

    boolean isParty(String userId) {
        return callerId.equals(userId) || calleeId.equals(userId);
    }

    String otherParty(String userId) {
        return callerId.equals(userId) ? calleeId : callerId;
    }

    /** The client of this party that takes part in the call, or null when not known yet. */
    String clientIdOf(String userId) {
        return callerId.equals(userId) ? callerClientId : calleeClientId;
    }

    void end(String byUserId, String result, long now) {
        state = State.ENDED;
        endedBy = byUserId;
        endResult = result;
        endedAt = now;
    }

    long duration() {
        return acceptedAt > 0 && endedAt >= acceptedAt ? endedAt - acceptedAt : 0;
    }

    JsonObject itemsJson() {
        JsonObject items = new JsonObject();
        customItems.forEach(items::addProperty);
        return items;
    }

    /** The call log (DirectCallLog on the wire); users are built by the Hub. */
    JsonObject toLog(Hub hub) {
        return Hub.obj("call_id", id, "is_video_call", isVideoCall, "caller", hub.userJson(callerId),
                "callee", hub.userJson(calleeId), "ended_by", endedBy == null ? null : hub.userJson(endedBy),
                "duration", duration(), "end_result", endResult == null ? "none" : endResult,
                "started_at", startedAt, "ended_at", endedAt, "custom_items", itemsJson());
    }
}
