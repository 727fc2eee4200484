/*
 * Callback that gets the full item map, the keys touched and any exception in one call.
 */
package com.sendbird.call.handler;

import com.sendbird.call.SendBirdException;

import java.util.List;
import java.util.Map;

/**
 * Result of a custom-items update or delete: all items of the call and the keys affected.
 */
public interface CustomItemsHandler {
    void onResult(Map<String, String> customItems, List<String> affectedKeys, SendBirdException e);
}
