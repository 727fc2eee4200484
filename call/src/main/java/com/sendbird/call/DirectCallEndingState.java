/*
 * A passing state that finishes a call. On entry it stops both timers, records the end time,
 * dispatches ENDED and then changes to ENDED at once, so listeners handle ENDED while the call is
 * still in this state.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

/**
 * Stops the timers, records the end time and tells the listeners that the call has ended.
 */
class DirectCallEndingState extends DirectCallState {

    @Override
    @NonNull
    String getStateName() {
        return DirectCallEndingState.class.getSimpleName();
    }

    // [ENDING -> ENDED]
    @Override
    void onCreate(DirectCall directCall) {
        directCall.stopStateTimer();
        directCall.stopAliveTimer();
        // The end time is recorded before ENDED is dispatched, so listeners already read the final
        // timestamp.
        directCall.updateEndTimestamp();
        directCall.dispatchEvent(DirectCall.DirectCallEventType.ENDED);
        directCall.changeState(new DirectCallEndedState());
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }
}
