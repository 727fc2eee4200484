/*
 * Server push of cmd CALL, type end. The no-arg constructor fixes the command and type, and the
 * ended-call log is filled from the payload.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class EndPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "end";

    /**
     * Log of the ended call, read from ended_call; null when the key is absent.
     */
    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    EndPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
