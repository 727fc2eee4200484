/*
 * Incoming COMM push of type video; Gson sets is_enabled, which defaults to false when the key is
 * absent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class VideoStatusPushCommand extends CallPushCommand {
    private static final String COMMAND = "COMM";
    static final String TYPE = "video";

    @SerializedName("is_enabled")
    private boolean mIsEnabled;

    VideoStatusPushCommand() {
        super(COMMAND, TYPE);
    }

    boolean isEnabled() {
        return mIsEnabled;
    }
}
