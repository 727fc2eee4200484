/*
 * Server push of cmd CALL, type no_answer. The no-arg constructor fixes the command and type, and
 * the ended-call log is filled from the payload when it is present.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class NoAnswerPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "no_answer";

    /**
     * Log of the ended call, read from ended_call; null when the key is absent.
     */
    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    NoAnswerPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
