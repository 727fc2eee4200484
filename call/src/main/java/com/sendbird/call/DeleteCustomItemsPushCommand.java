/*
 * A push sent under the COMM command when custom items are deleted. It carries the remaining
 * items, the removed keys and a timestamp. CallManager routes it by call id like the other call
 * pushes, and drops it when no held call matches.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class DeleteCustomItemsPushCommand extends CallPushCommand {
    private static final String COMMAND = "COMM";
    static final String TYPE = "custom_items_delete";

    /**
     * The items left after the deletion; mDeletedKeys lists the keys that were removed.
     */
    @SerializedName("custom_items")
    private Map<String, String> mCustomItems;

    /**
     * Null when the push has no deleted key.
     */
    @SerializedName("deleted")
    private List<String> mDeletedKeys;

    /**
     * Stays 0 when affected_at is absent, because a long cannot be null.
     */
    @SerializedName("affected_at")
    private long mAffectedAt;

    DeleteCustomItemsPushCommand() {
        super(COMMAND, TYPE);
    }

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
