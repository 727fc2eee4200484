/*
 * Base for call requests that serialize to a versioned envelope {version, request_id, cmd, type,
 * payload}, each subclass supplying its payload through getDataObject. The same object also
 * describes an authenticated POST to the direct-call action endpoint.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

abstract class CallRequest extends WebSocketRequest implements ApiRequest {
    private static final int VERSION = 1;

    private String mCommand;
    private String mType;

    CallRequest(String command, String type) {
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

    /**
     * Called once per toJson; its result becomes the payload member of the envelope.
     */
    abstract JsonObject getDataObject();

    @Override
    public String getUrl() {
        return "/v1/action/direct_call";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public boolean isInternalApi() {
        return false;
    }

    /**
     * getRequestId comes from WebSocketRequest, so the id in the envelope is whatever that class
     * assigns.
     */
    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("version", getVersion());
        obj.addProperty("request_id", getRequestId());
        obj.addProperty("cmd", getCommand());
        obj.addProperty("type", getType());
        obj.add("payload", getDataObject());

        return obj;
    }

    @Override
    public String getPayload() {
        return CommandFactory.sGson.toJson(toJson());
    }
}
