/*
 * Base of pushes delivered by web socket or FCM; subclasses fix command and type, and Gson fills
 * call_id and message_id.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

abstract class CallPushCommand implements WebSocketPushCommand, FcmPushCommand {
    private static final int VERSION = 1;

    /**
     * Set through the subclass no-arg constructor, which Gson runs before filling fields, so
     * parsed pushes keep their command and type.
     */
    private String mCommand;
    private String mType;

    @SerializedName("call_id")
    private String mCallId;
    @SerializedName("message_id")
    private String mMessageId;

    CallPushCommand(String command, String type) {
        mCommand = command;
        mType = type;
    }

    int getVersion() {
        return VERSION;
    }

    String getCommand() {
        return mCommand;
    }

    String getType() {
        return mType;
    }

    String getCallId() {
        return mCallId;
    }

    @Override
    public String getMessageId() {
        return mMessageId;
    }
}
