/*
 * Incoming COMM push of type custom_items_update; Gson fills the custom item map, the list of
 * updated keys and the affected_at value from the keys shown.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class UpdateCustomItemsPushCommand extends CallPushCommand {
    private static final String COMMAND = "COMM";
    static final String TYPE = "custom_items_update";

    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;

    @SerializedName("updated")
    private List<String> mUpdatedKeys;

    /**
     * Stays 0 when the key is absent, because a primitive long cannot be null.
     */
    @SerializedName("affected_at")
    private long mAffectedAt;

    UpdateCustomItemsPushCommand() {
        super(COMMAND, TYPE);
    }

    Map<String, String> getCustomItems() {
        return mCustomItems;
    }

    List<String> getUpdatedKeys() {
        return mUpdatedKeys;
    }

    long getAffectedAt() {
        return this.mAffectedAt;
    }
}
