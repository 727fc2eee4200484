/*
 * A read-only record of a finished call, filled by Gson from the ended_call object of decline and
 * connection-lost acks and pushes, and from each entry of a call log page. Public getters expose
 * the fields, and there are no setters.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

/**
 * The server's record of an ended call, filled from JSON.
 */
public class DirectCallLog {
    @SerializedName("call_id")
    private String mCallId;

    /**
     * False when is_video_call is absent.
     */
    @SerializedName("is_video_call")
    private boolean mIsVideoCall;

    /**
     * Null when caller is absent.
     */
    @SerializedName("caller")
    private DirectCallUser mCaller;

    @SerializedName("callee")
    private DirectCallUser mCallee;

    /**
     * Null when the server names no one.
     */
    @SerializedName("ended_by")
    private DirectCallUser mEndedBy;

    /**
     * In milliseconds, from acceptance to end; 0 for a call never accepted.
     */
    @SerializedName("duration")
    private long mDuration;

    @SerializedName("end_result")
    private DirectCallEndResult mEndResult;

    public String getCallId() {
        return mCallId;
    }

    public boolean isVideoCall() {
        return mIsVideoCall;
    }

    public DirectCallUser getCaller() {
        return mCaller;
    }

    public DirectCallUser getCallee() {
        return mCallee;
    }

    public DirectCallUser getEndedBy() {
        return mEndedBy;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Null when end_result is absent or not one of the known names.
     */
    public DirectCallEndResult getEndResult() {
        return mEndResult;
    }
}
