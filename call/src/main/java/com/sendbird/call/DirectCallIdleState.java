/*
 * First caller-side state: entering it builds the peer connection, starts audio and sends the dial
 * request, and the dial ack then decides between dialing and ended.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import com.sendbird.call.handler.DialHandler;

class DirectCallIdleState extends DirectCallState {
    private String mCalleeId;
    private DialHandler mDialHandler;

    DirectCallIdleState(String calleeId, DialHandler dialHandler) {
        mCalleeId = calleeId;
        mDialHandler = dialHandler;
    }

    @Override
    @NonNull
    String getStateName() {
        return DirectCallIdleState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
        // The peer connection has no TURN credential until the accept. The dial request goes out as
        // soon as this state is entered.
        directCall.createPeerConnectionClient(null);
        directCall.startAudioManager();
        directCall.sendDialRequest(mCalleeId);
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }

    // [IDLE -> DIALING] : DIAL
    // [IDLE -> ENDED] : DIAL
    @Override
    void onDialAckReceived(DirectCall directCall, SendBirdException e) {
        super.onDialAckReceived(directCall, e);

        // On failure, the call is closed and ended; on success, queued status requests go out
        // before the switch to dialing. Either way, the dial handler gets the result after the
        // state has changed, with a null call on error.
        if (e != null) {
            directCall.close();
            directCall.changeState(new DirectCallEndedState());
        } else {
            directCall.sendPendingStatusRequests();
            directCall.changeState(new DirectCallDialingState());
        }

        if (mDialHandler != null) {
            mDialHandler.onResult(e == null ? directCall : null, e);
        }
    }

    // [IDLE -> ABORTED] : END
    @Override
    void end(DirectCall directCall) {
        super.end(directCall);

        // An end before the dial ack aborts the call and passes the dial handler on to the aborted
        // state.
        directCall.abort();
        directCall.changeState(new DirectCallAbortedState(mDialHandler));
    }
}
