/*
 * Builds the DELETE request that removes custom items from one direct call by key, sent with a
 * session token. The body lists the keys to delete in a JSON array under keys.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonArray;
import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Set;

class DeleteCustomItemsRequest implements ApiRequest {
    private Set<String> mCustomItemKeys;
    private String mCallId;

    public DeleteCustomItemsRequest(String callId, Set<String> customItemKeys) {
        mCustomItemKeys = customItemKeys;
        mCallId = callId;
    }

    @Override
    public String getUrl() {
        return "/v1/direct_calls/" + mCallId + "/custom_items";
    }

    @Override
    public ApiRequest.HttpRequestMethod getMethod() {
        return HttpRequestMethod.DELETE;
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
        JsonObject obj = new JsonObject();

        // A null or empty set gives the body {} with no keys field. Otherwise the keys appear in
        // the set's iteration order, for example {"keys":["a","b"]}.
        if (mCustomItemKeys != null && mCustomItemKeys.size() > 0) {
            JsonArray customItemsKeysArray = new JsonArray();
            Iterator<String> iter = mCustomItemKeys.iterator();
            while (iter.hasNext()) {
                customItemsKeysArray.add(iter.next());
            }
            obj.add("keys", customItemsKeysArray);
        }

        return CommandFactory.sGson.toJson(obj);
    }
}
