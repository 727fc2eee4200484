/*
 * Reply parsed by Gson with the custom item map, the updated keys and affected_at. The map and
 * list getters give null when their key is absent; affected_at gives 0.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class UpdateCustomItemsResponse implements ApiResponse {
    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;

    @SerializedName("updated")
    private List<String> mUpdatedKeys;

    @SerializedName("affected_at")
    private long mAffectedAt;

    Map<String, String> getCustomItems() {
        return mCustomItems;
    }

    List<String> getUpdatedKeys() {
        return mUpdatedKeys;
    }

    long getAffectedAt() {
        return mAffectedAt;
    }
}
