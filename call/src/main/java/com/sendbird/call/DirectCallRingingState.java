/*
 * Runs a direct call while it rings. Entering the state starts a state timer with the inherited
 * delay and an alive timer, and dispatches a RINGING event. Leaving it stops only the state timer.
 * Accepting builds the peer connection and moves on to an accepting state. Each local end, unknown
 * end or timeout sends the matching request and moves to a closing state. A received no-answer,
 * cancel, decline, other-device accept or timeout moves to closing without sending anything. Every
 * override calls the base method first, which writes the debug log line.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class DirectCallRingingState extends DirectCallState {
    /**
     * Kept from construction and read only by accept; every other way out of this state leaves it
     * unused.
     */
    private TurnCredential mTurnCredential;

    DirectCallRingingState(TurnCredential turnCredential) {
        mTurnCredential = turnCredential;
    }

    @NonNull
    @Override
    String getStateName() {
        return DirectCallRingingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        // The delay is this instance's base-class value, 60000 ms unless setTimerDelay changed it
        // before this state was created.
        call.startStateTimer(getTimerDelay());
        call.startAliveTimer();
        call.dispatchEvent(DirectCall.DirectCallEventType.RINGING);
    }

    @Override
    void onDestroy(DirectCall call) {
        // The alive timer started in onCreate is not stopped here.
        call.stopStateTimer();
    }

    @Override
    void accept(DirectCall call, AcceptParams params) {
        super.accept(call, params);

        // The peer connection is built from the accept's options and the dial's TURN credential
        // before the accept goes out. The request goes out before the state changes, so it is sent
        // while this state is still current.
        call.setCallOptions(params.mCallOptions);
        call.createPeerConnectionClient(mTurnCredential);
        call.startAudioManager();
        call.sendAcceptRequest(params);
        call.changeState(new DirectCallAcceptingState());
    }

    @Override
    void end(DirectCall call) {
        super.end(call);

        // A local end while still ringing goes out as a decline, because the call has not been
        // accepted yet.
        call.sendDeclineRequest();
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void unknownEnd(DirectCall call) {
        super.unknownEnd(call);

        call.sendUnknownEndRequest();
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void timeout(DirectCall call) {
        super.timeout(call);

        // When the local ring timer expires, the server is told there was no answer.
        call.sendNoAnswerRequest();
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onNoAnswerReceived(DirectCall call) {
        super.onNoAnswerReceived(call);

        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onCancelReceived(DirectCall call) {
        super.onCancelReceived(call);

        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onDeclineReceived(DirectCall call) {
        super.onDeclineReceived(call);

        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onOtherDeviceAccepted(DirectCall call) {
        super.onOtherDeviceAccepted(call);

        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onTimeoutReceived(DirectCall call) {
        super.onTimeoutReceived(call);

        call.changeState(new DirectCallClosingState());
    }
}
