/*
 * Base class for per-call callbacks: a subclass must implement the two abstract methods and may
 * override the empty ones, which otherwise ignore their event.
 */
package com.sendbird.call.handler;

import com.sendbird.call.AudioDevice;
import com.sendbird.call.DirectCall;

import java.util.List;
import java.util.Set;

/**
 * Events of one call, set with DirectCall.setListener. onConnected and onEnded must be handled;
 * the others do nothing unless overridden.
 */
public abstract class DirectCallListener {
    public void onEstablished(DirectCall call) {
    }

    /**
     * Abstract, so no concrete listener compiles without handling it; the same holds for onEnded.
     */
    public abstract void onConnected(DirectCall call);

    public void onReconnecting(DirectCall call) {
    }

    public void onReconnected(DirectCall call) {
    }

    public abstract void onEnded(DirectCall call);

    public void onRemoteAudioSettingsChanged(DirectCall call) {
    }

    public void onRemoteVideoSettingsChanged(DirectCall call) {
    }

    public void onCustomItemsUpdated(DirectCall call, List<String> updatedKeys) {
    }

    public void onCustomItemsDeleted(DirectCall call, List<String> deletedKeys) {
    }

    public void onAudioDeviceChanged(DirectCall call, AudioDevice currentAudioDevice,
                                     Set<AudioDevice> availableAudioDevices) {
    }
}
