/*
 * Incoming CALL push of type timeout; Gson fills the ended call's log from the "ended_call" key,
 * and the getter returns it as parsed.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class TimeoutPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "timeout";

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    TimeoutPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
