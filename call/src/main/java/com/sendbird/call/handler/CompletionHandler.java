/*
 * Callback for requests where only success or failure matters, such as switchCamera.
 */
package com.sendbird.call.handler;

import com.sendbird.call.SendBirdException;

/**
 * Result of a request that returns nothing: e is null on success.
 */
public interface CompletionHandler {
    void onResult(SendBirdException e);
}
