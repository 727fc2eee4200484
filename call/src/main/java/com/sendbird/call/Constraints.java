/*
 * Gson fills both flags from the constraints object of a dial push. On the sending side,
 * DialRequest writes the same audio and video keys.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

/**
 * Whether the other party has audio and video on, e.g. {"audio":true,"video":false}; each is
 * false when its key is missing.
 */
class Constraints {
    @SerializedName("audio")
    private boolean mAudioConstraints;

    @SerializedName("video")
    private boolean mVideoConstraints;

    boolean getAudioConstraints() {
        return mAudioConstraints;
    }

    boolean getVideoConstraints() {
        return mVideoConstraints;
    }
}
