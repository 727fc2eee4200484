/*
 * Lists the audio outputs a call can be routed to, plus NONE.
 */
package com.sendbird.call;

/**
 * The audio routes a call can use.
 */
public enum AudioDevice {
    SPEAKER_PHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH,
    NONE
}
