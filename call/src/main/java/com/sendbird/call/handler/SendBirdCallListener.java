/*
 * Single-method callback that receives each new incoming DirectCall.
 */
package com.sendbird.call.handler;

import com.sendbird.call.DirectCall;

/**
 * Told of every incoming call; registered with SendBirdCall.addListener.
 */
public interface SendBirdCallListener {
    void onRinging(DirectCall call);
}
