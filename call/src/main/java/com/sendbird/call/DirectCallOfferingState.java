/*
 * Runs the offering phase of a direct call as one state object. Entering starts the state timer,
 * reports ESTABLISHED and makes the offer. An answer sets the remote description, and ICE
 * connection moves the call to the connected state. Every end, unknown end or timeout, local or
 * received, moves it to closing: local endings send their request first, while received ones only
 * change state. onDestroy stops the timer, so it runs only while this state is current.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

/**
 * Caller side after the accept: makes the offer, applies the answer, then waits for WebRTC to
 * connect. The state timer bounds the whole wait.
 */
class DirectCallOfferingState extends DirectCallState {
    /**
     * Set once an answer arrives and read only on timeout. Each transition builds a new state
     * object, so this starts false on every entry into offering.
     */
    private boolean mIsAnswerReceived;

    @Override
    @NonNull
    String getStateName() {
        return DirectCallOfferingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
        // The timer starts before the offer is made, so the answer and the ICE connection both
        // fall inside one timeout.
        directCall.startStateTimer(getTimerDelay());
        directCall.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED);
        directCall.createOffer();
    }

    @Override
    void onDestroy(DirectCall directCall) {
        directCall.stopStateTimer();
    }

    // [OFFERING -> OFFERING] : ANSWER
    @Override
    void onAnswerReceived(DirectCall directCall, String sdp) {
        super.onAnswerReceived(directCall, sdp);

        mIsAnswerReceived = true;
        // The start timestamp is taken when the answer arrives, before the remote description is
        // applied.
        directCall.updateStartTimestamp();
        directCall.setRemoteDescription(SessionDescription.Type.ANSWER, sdp);
    }

    // [OFFERING -> CONNECTED] : OFFER-ANSWER
    @Override
    void onIceConnected(DirectCall directCall) {
        super.onIceConnected(directCall);

        directCall.changeState(new DirectCallConnectedState());
    }

    // [OFFERING -> CLOSING] : END
    @Override
    void end(DirectCall directCall) {
        super.end(directCall);

        directCall.sendEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [OFFERING -> CLOSING] : UNKNOWN_END
    @Override
    void unknownEnd(DirectCall directCall) {
        super.unknownEnd(directCall);

        directCall.sendUnknownEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [OFFERING -> CLOSING] : TIMEOUT
    @Override
    void timeout(DirectCall directCall) {
        super.timeout(directCall);

        // The reason separates an answer that came but never connected from no answer at all.
        if (mIsAnswerReceived) {
            directCall.sendTimeoutRequest(TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED);
        } else {
            directCall.sendTimeoutRequest(TimeoutRequest.Reason.ANSWER_NOT_RECEIVED);
        }
        directCall.changeState(new DirectCallClosingState());
    }

    // [OFFERING -> CLOSING] : END received
    @Override
    void onEndReceived(DirectCall directCall) {
        super.onEndReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    // [OFFERING -> CLOSING] : UNKNOWN_END received
    @Override
    void onUnknownEndReceived(DirectCall directCall) {
        super.onUnknownEndReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    // [OFFERING -> CLOSING] : TIMEOUT received
    @Override
    void onTimeoutReceived(DirectCall directCall) {
        super.onTimeoutReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }
}
