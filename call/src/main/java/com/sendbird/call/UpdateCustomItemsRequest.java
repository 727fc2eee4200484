/*
 * PUT to the call's custom_items endpoint, sent with a session token, whose body carries the given
 * items in upsert mode.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.util.Map;

class UpdateCustomItemsRequest implements ApiRequest {
    private Map<String, String> mCustomItems;
    private String mCallId;

    public UpdateCustomItemsRequest(String callId, Map<String, String> customItems) {
        mCustomItems = customItems;
        mCallId = callId;
    }

    @Override
    public String getUrl() {
        return "/v1/direct_calls/" + mCallId + "/custom_items";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.PUT;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public boolean isInternalApi() {
        return false;
    }

    @Override
    public String getPayload() {
        final JsonObject obj = new JsonObject();
        // A null or empty map leaves out custom_items entirely, so the body is just
        // {"mode":"upsert"}. Otherwise each entry becomes a string property; for example,
        // color=red gives {"custom_items":{"color":"red"},"mode":"upsert"}.
        if (mCustomItems != null && mCustomItems.size() > 0) {
            final JsonObject customItemsObj = new JsonObject();
            for (Map.Entry<String, String> entry : mCustomItems.entrySet()) {
                customItemsObj.addProperty(entry.getKey(), entry.getValue());
            }
            obj.add("custom_items", customItemsObj);
        }
        // mode is added on every path, after any custom_items.
        obj.addProperty("mode", "upsert");
        return CommandFactory.sGson.toJson(obj);
    }
}
