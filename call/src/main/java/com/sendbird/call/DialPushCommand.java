/*
 * A deserialized dial push. CallManager builds a callee-side DirectCall from it unless a call with
 * the same id is already held. The call's caller, callee, media flags, custom items and TURN
 * credential all come from this object.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * An incoming call, pushed to every client of the callee.
 */
class DialPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "dial";

    /**
     * False when the key is absent, because a boolean cannot be null.
     */
    @SerializedName("is_video_call")
    private boolean mIsVideoCall;

    @SerializedName("caller")
    private DirectCallUser mCaller;

    @SerializedName("callee")
    private DirectCallUser mCallee;

    /**
     * Null when the caller sent no items, because DialRequest leaves out custom_items for a null
     * or empty map.
     */
    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;

    /**
     * What the caller sends: whether its audio and video are on.
     */
    @SerializedName("constraints")
    private Constraints mConstraints;

    /**
     * The TURN credential the callee uses once it accepts.
     */
    @SerializedName("turn_credential")
    private TurnCredential mTurnCredential;

    DialPushCommand() {
        super(COMMAND, TYPE);
    }

    boolean isVideoCall() {
        return mIsVideoCall;
    }

    DirectCallUser getCaller() {
        return mCaller;
    }

    DirectCallUser getCallee() {
        return mCallee;
    }

    Map<String, String> getCustomItems() {
        return mCustomItems;
    }

    Constraints getConstraints() {
        return mConstraints;
    }

    TurnCredential getTurnCredential() {
        return mTurnCredential;
    }
}
