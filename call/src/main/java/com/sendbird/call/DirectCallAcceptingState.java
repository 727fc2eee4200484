/*
 * State after the callee accepts and before the call is answered. It waits for either the accept
 * ack or the caller's offer, and leaves for closing on an error, a local end or unknown end, a
 * remote cancel, or a timeout. It sets no timer of its own.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class DirectCallAcceptingState extends DirectCallState {

    @Override
    @NonNull
    String getStateName() {
        return DirectCallAcceptingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }

    // [ACCEPTING -> ANSWERING] : ACCEPT
    // [ACCEPTING -> CLOSING] : ACCEPT, ERROR
    @Override
    void onAcceptAckReceived(DirectCall directCall, SendBirdException e) {
        super.onAcceptAckReceived(directCall, e);

        // Success moves on with no SDP, so the answering state waits for the offer. If an offer
        // arrives before the ack, the call moves on through onOfferReceived instead, and the
        // answering state then only logs the later ack.
        if (e != null) {
            directCall.changeState(new DirectCallClosingState());
        } else {
            directCall.changeState(new DirectCallAnsweringState(null));
        }
    }

    // [ACCEPTING -> ANSWERING] : OFFER
    @Override
    void onOfferReceived(DirectCall directCall, String sdp) {
        super.onOfferReceived(directCall, sdp);

        directCall.changeState(new DirectCallAnsweringState(sdp));
    }

    // [ACCEPTING -> CLOSING] : ACCEPT, END
    @Override
    void end(DirectCall directCall) {
        super.end(directCall);

        directCall.sendEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [ACCEPTING -> CLOSING] : ACCEPT, UNKNOWN_END
    @Override
    void unknownEnd(DirectCall directCall) {
        super.unknownEnd(directCall);

        directCall.sendUnknownEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [ACCEPTING -> CLOSING] : CANCEL
    @Override
    void onCancelReceived(DirectCall directCall) {
        super.onCancelReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    // [ACCEPTING -> CLOSING] : TIMEOUT
    @Override
    void onTimeoutReceived(DirectCall directCall) {
        super.onTimeoutReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }
}
