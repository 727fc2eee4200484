/*
 * Callback that gets either the new DirectCall or a SendBirdException.
 */
package com.sendbird.call.handler;

import com.sendbird.call.DirectCall;
import com.sendbird.call.SendBirdException;

/**
 * Result of a dial: the call once the server has taken it, or the error.
 */
public interface DialHandler {
    void onResult(DirectCall call, SendBirdException e);
}
