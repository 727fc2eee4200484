/*
 * Base for replies to call requests, fixing a command and type in each subclass constructor, which
 * Gson runs when it parses the reply.
 */
package com.sendbird.call;

abstract class CallResponse implements ApiResponse, WebSocketResponse {
    private static final int VERSION = 1;

    private String mCommand;
    private String mType;

    CallResponse(String command, String type) {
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
}
