/*
 * The builder the app passes to dial. Only the callee id is required; the other fields keep Java
 * defaults (false or null) until they are set.
 */
package com.sendbird.call;

import java.util.Map;

/**
 * What a dial asks for: the callee, voice or video, the call options and custom items.
 */
public class DialParams {
    String mCalleeId;
    boolean mIsVideoCall;
    /**
     * Stays null unless it is set; nothing here supplies a default CallOptions.
     */
    CallOptions mCallOptions;
    Map<String, String> mCustomItems;

    public DialParams(String calleeId) {
        mCalleeId = calleeId;
    }

    public DialParams setVideoCall(boolean isVideoCall) {
        mIsVideoCall = isVideoCall;
        return this;
    }

    public DialParams setCallOptions(CallOptions callOptions) {
        mCallOptions = callOptions;
        return this;
    }

    public DialParams setCustomItems(Map<String, String> customItems) {
        mCustomItems = customItems;
        return this;
    }
}
