/*
 * Lets one source announce audio route changes to every implementer, such as CallManager, which
 * passes them on to each call.
 */
package com.sendbird.call;

import java.util.Set;

/**
 * Told of changes that concern every call, such as the audio device.
 */
interface BroadcastListener {
    void onAudioDeviceChanged(AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices);
}
