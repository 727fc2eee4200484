/*
 * Lets a cancel that arrived before its dial still reach the app. On entry the call dispatches
 * RINGING and then moves to ENDING, which dispatches ENDED.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

/**
 * A call whose cancel arrived before its dial: the app hears of it as ringing, and it ends at once
 * as a missed call.
 */
class DirectCallCanceledState extends DirectCallState {

    @Override
    @NonNull
    String getStateName() {
        return DirectCallCanceledState.class.getSimpleName();
    }

    // [CANCELED -> ENDING]
    @Override
    void onCreate(DirectCall directCall) {
        // RINGING is dispatched before the state change, so the app sees the call before it sees
        // the call end.
        directCall.dispatchEvent(DirectCall.DirectCallEventType.RINGING);
        directCall.changeState(new DirectCallEndingState());
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }
}
