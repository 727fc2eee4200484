/*
 * Model of a CALL/accept push; Gson fills the TURN credential and the media constraints from the
 * payload object.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class AcceptPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    /**
     * Package-visible so CommandFactory can use it as the CALL switch label that picks this class.
     */
    static final String TYPE = "accept";

    @SerializedName("turn_credential")
    private TurnCredential mTurnCredential;

    @SerializedName("constraints")
    private Constraints mConstraints;

    AcceptPushCommand() {
        super(COMMAND, TYPE);
    }

    TurnCredential getTurnCredential() {
        return mTurnCredential;
    }

    Constraints getConstraints() {
        return mConstraints;
    }
}
