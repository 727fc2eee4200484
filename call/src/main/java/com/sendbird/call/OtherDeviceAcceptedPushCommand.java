/*
 * Has no fields of its own. The constructor only fixes the command and type for the parsed object.
 */
package com.sendbird.call;

/**
 * Sent to the callee's other clients when one of them accepts; only the call id is read.
 */
class OtherDeviceAcceptedPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "other_device_accepted";

    OtherDeviceAcceptedPushCommand() {
        super(COMMAND, TYPE);
    }
}
