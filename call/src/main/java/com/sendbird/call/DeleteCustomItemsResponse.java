/*
 * The HTTP reply to deleting custom items, filled by Gson: the remaining items, the removed keys
 * and when the change took effect.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class DeleteCustomItemsResponse implements ApiResponse {
    /**
     * The items left after the deletion, not the deleted ones.
     */
    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;

    /**
     * Null when the reply has no deleted key.
     */
    @SerializedName("deleted")
    private List<String> mDeletedKeys;

    /**
     * Stays 0 when the key is missing.
     */
    @SerializedName("affected_at")
    private long mAffectedAt;

    /**
     * Returns null when custom_items is absent from the reply.
     */
    Map<String, String> getCustomItems() {
        return mCustomItems;
    }

    List<String> getDeletedKeys() {
        return mDeletedKeys;
    }

    long getAffectedAt() {
        return mAffectedAt;
    }
}
