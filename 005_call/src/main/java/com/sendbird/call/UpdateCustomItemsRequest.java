/*
 * Builds the PUT request that writes custom items on one direct call and is sent with a session
 * token. The body holds the items as a flat JSON object under custom_items, together with mode set
 * to upsert.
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
    public ApiRequest.HttpRequestMethod getMethod() {
        return HttpRequestMethod.PUT;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();

        // A null or empty map leaves out custom_items but still sends mode, so the body is just
        // the mode property.
        if (mCustomItems != null && mCustomItems.size() > 0) {
            JsonObject customItemsObj = new JsonObject();

            // Each map entry becomes one string property, keyed as in the map, for example
            // {"color":"red"}.
            for (Map.Entry<String, String> entry: mCustomItems.entrySet()) {
                customItemsObj.addProperty(entry.getKey(), entry.getValue());
            }

            obj.add("custom_items", customItemsObj);
        }
        obj.addProperty("mode", "upsert");

        return CommandFactory.sGson.toJson(obj);
    }
}
