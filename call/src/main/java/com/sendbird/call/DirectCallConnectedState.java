/*
 * The state of a call whose media is flowing. It dispatches CONNECTED on entry, turns ICE
 * disconnects and reconnects into RECONNECTING and RECONNECTED events, and moves to CLOSING on any
 * end, local or received. Local ends send a request to the server first; ends received from the
 * server send nothing back.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

/**
 * Media flows. A lost ICE connection is reported as reconnecting and its return as reconnected;
 * an ICE failure ends the call as connection lost.
 */
class DirectCallConnectedState extends DirectCallState {
    /**
     * Makes the reconnect events fire on change only: repeated ICE disconnects raise RECONNECTING
     * once, and an ICE connect with no prior disconnect raises nothing.
     */
    private boolean mIsReconnecting;

    @Override
    @NonNull
    String getStateName() {
        return DirectCallConnectedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
        directCall.dispatchEvent(DirectCall.DirectCallEventType.CONNECTED);
    }

    @Override
    void onDestroy(DirectCall directCall) {
    }

    // [CONNECTED -> CONNECTED] : RECONNECTING
    @Override
    void onIceDisconnected(DirectCall directCall) {
        super.onIceDisconnected(directCall);

        if (!mIsReconnecting) {
            mIsReconnecting = true;
            directCall.dispatchEvent(DirectCall.DirectCallEventType.RECONNECTING);
        }
    }

    // [CONNECTED -> CONNECTED] : RECONNECTED
    @Override
    void onIceConnected(DirectCall directCall) {
        super.onIceConnected(directCall);

        if (mIsReconnecting) {
            mIsReconnecting = false;
            directCall.dispatchEvent(DirectCall.DirectCallEventType.RECONNECTED);
        }
    }

    // [CONNECTED -> CLOSING] : CONNECTION_LOST
    @Override
    void onIceFailed(DirectCall directCall) {
        super.onIceFailed(directCall);

        // The request is sent before the move to CLOSING, whose entry closes the call.
        directCall.sendConnectionLostRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [CONNECTED -> CLOSING] : END
    @Override
    void end(DirectCall directCall) {
        super.end(directCall);

        // Each local end sends its own request first, END here and UNKNOWN_END in unknownEnd, and
        // then moves to CLOSING.
        directCall.sendEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [CONNECTED -> CLOSING] : UNKNOWN_END
    @Override
    void unknownEnd(DirectCall directCall) {
        super.unknownEnd(directCall);

        directCall.sendUnknownEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [CONNECTED -> CLOSING] : END received
    @Override
    void onEndReceived(DirectCall directCall) {
        super.onEndReceived(directCall);

        // An end received from the server sends no request and only moves the call to CLOSING.
        directCall.changeState(new DirectCallClosingState());
    }

    // [CONNECTED -> CLOSING] : UNKNOWN_END received
    @Override
    void onUnknownEndReceived(DirectCall directCall) {
        super.onUnknownEndReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    // [CONNECTED -> CLOSING] : CONNECTION_LOST received
    @Override
    void onConnectionLostReceived(DirectCall directCall) {
        super.onConnectionLostReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }
}
