/*
 * Caller-side state while the dial is out and the callee has not accepted. Entering it starts the
 * state timer and the alive timer. An accept from the callee carries constraints and a TURN
 * credential and moves the call to offering. A local end, unknown end or timeout, or a remote
 * no-answer, decline or timeout, moves it to closing.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class DirectCallDialingState extends DirectCallState {

    @Override
    @NonNull
    String getStateName() {
        return DirectCallDialingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
        directCall.startStateTimer(getTimerDelay());
        directCall.startAliveTimer();
    }

    @Override
    void onDestroy(DirectCall directCall) {
        // Only the state timer is stopped; the alive timer started in onCreate keeps running after
        // this state.
        directCall.stopStateTimer();
    }

    // [DIALING -> OFFERING]
    @Override
    void onAcceptReceived(DirectCall directCall, AcceptPushCommand command) {
        super.onAcceptReceived(directCall, command);

        // Remote constraints and the peer connection's TURN servers are set up before OFFERING is
        // entered.
        directCall.setRemoteConstraints(command.getConstraints());
        directCall.setPeerConnectionClientConfiguration(command.getTurnCredential());
        directCall.changeState(new DirectCallOfferingState());
    }

    // [DIALING -> CLOSING] : END
    @Override
    void end(DirectCall directCall) {
        super.end(directCall);

        // Before the callee accepts, a local end is sent as a cancel rather than an end.
        directCall.sendCancelRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [DIALING -> CLOSING] : UNKNOWN_END
    @Override
    void unknownEnd(DirectCall directCall) {
        super.unknownEnd(directCall);

        directCall.sendUnknownEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [DIALING -> CLOSING] : TIMEOUT
    @Override
    void timeout(DirectCall directCall) {
        super.timeout(directCall);

        // The caller's own timeout is reported to the server as no answer.
        directCall.sendNoAnswerRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [DIALING -> CLOSING] : NO_ANSWER
    @Override
    void onNoAnswerReceived(DirectCall directCall) {
        super.onNoAnswerReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    @Override
    void onDeclineReceived(DirectCall directCall) {
        super.onDeclineReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    @Override
    void onTimeoutReceived(DirectCall directCall) {
        super.onTimeoutReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

}
