/*
 * On entry it calls close on the call and then waits. Only the onClosed callback moves the call to
 * ENDING, so a close that never reports back leaves the call in this state.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

/**
 * Every end passes here: the peer connection is closed, and its close moves the call on to ENDING.
 */
class DirectCallClosingState extends DirectCallState {

    @Override
    @NonNull
    String getStateName() {
        return DirectCallClosingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
        directCall.close();
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }

    // [CLOSING -> ENDING] : CLOSED
    @Override
    void onClosed(DirectCall directCall) {
        super.onClosed(directCall);

        directCall.changeState(new DirectCallEndingState());
    }
}
