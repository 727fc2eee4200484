/*
 * End reasons that Gson maps to and from their serialized names. DirectCallLog reads end_result
 * into this type, and a name that is not listed here is read as null.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

/**
 * How a call ended. On the wire each value is its lowercase name.
 */
public enum DirectCallEndResult {
    /**
     * NONE is an explicit value, distinct from an absent end_result, which reads as null.
     */
    @SerializedName("none")
    NONE,
    @SerializedName("no_answer")
    NO_ANSWER,
    @SerializedName("canceled")
    CANCELED,
    @SerializedName("declined")
    DECLINED,
    @SerializedName("completed")
    COMPLETED,
    @SerializedName("timed_out")
    TIMED_OUT,
    @SerializedName("connection_lost")
    CONNECTION_LOST,
    @SerializedName("unknown")
    UNKNOWN,
    @SerializedName("dial_failed")
    DIAL_FAILED,
    @SerializedName("accept_failed")
    ACCEPT_FAILED,
    @SerializedName("other_device_accepted")
    OTHER_DEVICE_ACCEPTED
}
