/*
 * Model of a CALL/cancel push; Gson fills the ended call's log from ended_call, leaving it null
 * when the key is absent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class CancelPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "cancel";

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    CancelPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
