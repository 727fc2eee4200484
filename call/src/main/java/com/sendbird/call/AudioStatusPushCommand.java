/*
 * Model of a COMM/audio push telling whether audio is enabled; Gson fills is_enabled, which stays
 * false when the key is absent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class AudioStatusPushCommand extends CallPushCommand {
    private static final String COMMAND = "COMM";
    static final String TYPE = "audio";

    @SerializedName("is_enabled")
    private boolean mIsEnabled;

    AudioStatusPushCommand() {
        super(COMMAND, TYPE);
    }

    boolean isEnabled() {
        return mIsEnabled;
    }
}
