/*
 * The terminal state. Its entry and exit hooks are empty, DirectCallEndingState moves every call
 * here after dispatching ENDED, and nothing moves a call out of it.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

/**
 * The last state: every event is ignored.
 */
class DirectCallEndedState extends DirectCallState {

    @Override
    @NonNull
    String getStateName() {
        return DirectCallEndedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }
}
