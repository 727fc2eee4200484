/*
 * Model of a CALL/connection_lost push carrying the ended call's log; TYPE doubles as
 * CommandFactory's switch label for it.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class ConnectionLostPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "connection_lost";

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    ConnectionLostPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
