/*
 * Holds two nullable toggles and flushes them in send, which compares each one with the state
 * given by the caller. send sends at most one video request and one audio request and then clears
 * both, so a second call sends nothing.
 */
package com.sendbird.call;

/**
 * Audio and video toggles made before the call id is known. Once it is, each toggle that differs
 * from what the dial carried is sent, and all are forgotten.
 */
class PendingStatusRequests {
    /**
     * Null means there has been no toggle since the last send. A later setter call overwrites an
     * earlier one, so only the last value counts.
     */
    private Boolean mLocalVideoEnabled;
    private Boolean mLocalAudioEnabled;

    void setLocalVideoEnabled(boolean enabled) {
        mLocalVideoEnabled = enabled;
    }

    void setLocalAudioEnabled(boolean enabled) {
        mLocalAudioEnabled = enabled;
    }

    void send(CommandSender sender, String callId, boolean videoEnabled, boolean audioEnabled) {
        // The comparison unboxes, so values are compared rather than objects. Example: the dial
        // carried video on, and the user turned it off and on again; the stored true equals true,
        // so nothing is sent.
        if (mLocalVideoEnabled != null && mLocalVideoEnabled != videoEnabled) {
            sender.send(new VideoStatusRequest(callId, mLocalVideoEnabled), null);
        }
        if (mLocalAudioEnabled != null && mLocalAudioEnabled != audioEnabled) {
            sender.send(new AudioStatusRequest(callId, mLocalAudioEnabled), null);
        }
        mLocalVideoEnabled = null;
        mLocalAudioEnabled = null;
    }
}
