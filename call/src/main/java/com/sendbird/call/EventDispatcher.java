/*
 * Forwards commands to the single call manager set by listen. Commands that arrive before listen,
 * or after a null manager is set, are dropped.
 */
package com.sendbird.call;

/**
 * Hands each received command to the call manager.
 */
class EventDispatcher {
    private CallManager mCallManager;

    void listen(CallManager callManager) {
        mCallManager = callManager;
    }

    void dispatch(Command command) {
        if (mCallManager != null) {
            mCallManager.onCommandReceived(command);
        }
    }
}
