/*
 * The state a caller's call enters when it is ended while its dial ack is still pending. It keeps
 * the dial handler so the cancellation can be reported once the ack arrives, and it does nothing
 * on entry or exit.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import com.sendbird.call.handler.DialHandler;

/**
 * The caller ended the call before the dial ack. Once the ack comes, the call is canceled on the
 * server and the dial handler gets DIAL_CANCELED.
 */
class DirectCallAbortedState extends DirectCallState {
    private DialHandler mDialHandler;

    DirectCallAbortedState(DialHandler dialHandler) {
        mDialHandler = dialHandler;
    }

    @Override
    @NonNull
    String getStateName() {
        return DirectCallAbortedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }

    // [ABORTED -> ABORTED] : DIAL, CANCEL
    // [ABORTED -> ENDING] : DIAL, ERROR
    @Override
    void onDialAckReceived(DirectCall directCall, SendBirdException e) {
        super.onDialAckReceived(directCall, e);

        // A successful ack means the call exists on the server, so a cancel request is sent and
        // the call stays ABORTED until the cancel ack; a failed ack leaves nothing to cancel, so
        // the call moves straight to ENDING.
        if (e == null) {
            directCall.sendCancelRequest();
        } else {
            directCall.changeState(new DirectCallEndingState());
        }

        // Whether the ack succeeded or failed, the handler gets a null call and DIAL_CANCELED, so
        // the app never receives the aborted call.
        if (mDialHandler != null) {
            SendBirdCall.runOnThreadOption(() -> mDialHandler.onResult(null,
                    SendBirdException.getSendBirdException(SendBirdError.DIAL_CANCELED)));
        }
    }

    // [ABORTED -> ENDING] : CANCEL
    @Override
    void onCancelAckReceived(DirectCall directCall, SendBirdException e) {
        super.onCancelAckReceived(directCall, e);

        // The call moves to ENDING whether or not the cancel ack carried an error, so a failed
        // cancel still ends the call locally.
        directCall.changeState(new DirectCallEndingState());
    }
}
