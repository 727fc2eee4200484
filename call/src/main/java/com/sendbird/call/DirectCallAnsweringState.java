/*
 * State in which the callee sets up the WebRTC session: it applies the caller's offer, creates the
 * answer and waits for ICE to connect, after which the call moves to the connected state. Entering
 * it starts the state timer and dispatches ESTABLISHED; leaving it stops that timer. On its own
 * timeout, it tells the server whether the offer never arrived or the connection never came up.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import org.webrtc.SessionDescription;

class DirectCallAnsweringState extends DirectCallState {
    private String mSdp;
    /**
     * True once any offer has been applied; it picks the reason sent on timeout.
     */
    private boolean mIsOfferReceived;

    DirectCallAnsweringState(String sdp) {
        mSdp = sdp;
        mIsOfferReceived = sdp != null;
    }

    @Override
    @NonNull
    String getStateName() {
        return DirectCallAnsweringState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall directCall) {
        directCall.startStateTimer(getTimerDelay());
        directCall.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED);

        // An offer that came before this state was entered is applied now; with a null SDP, the
        // offer is awaited in onOfferReceived.
        if (mSdp != null) {
            directCall.setRemoteDescription(SessionDescription.Type.OFFER, mSdp);
            directCall.createAnswer();
        }
    }

    @Override
    void onDestroy(DirectCall directCall) {
        directCall.stopStateTimer();
    }

    // [ANSWERING -> ANSWERING] : OFFER
    @Override
    void onOfferReceived(DirectCall directCall, String sdp) {
        super.onOfferReceived(directCall, sdp);

        // Each offer, first or repeated, resets the start timestamp and is answered; the state
        // timer keeps running and is not restarted.
        mIsOfferReceived = true;
        directCall.updateStartTimestamp();
        directCall.setRemoteDescription(SessionDescription.Type.OFFER, sdp);
        directCall.createAnswer();
    }

    // [ANSWERING -> CONNECTED] : OFFER-ANSWER
    @Override
    void onIceConnected(DirectCall directCall) {
        super.onIceConnected(directCall);

        directCall.changeState(new DirectCallConnectedState());
    }

    // [ANSWERING -> CLOSING] : OFFER, END
    @Override
    void end(DirectCall directCall) {
        super.end(directCall);

        directCall.sendEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [ANSWERING -> CLOSING] : OFFER, UNKNOWN_END
    @Override
    void unknownEnd(DirectCall directCall) {
        super.unknownEnd(directCall);

        directCall.sendUnknownEndRequest();
        directCall.changeState(new DirectCallClosingState());
    }

    // [ANSWERING -> CLOSING] : OFFER, TIMEOUT
    @Override
    void timeout(DirectCall directCall) {
        super.timeout(directCall);

        // For example, an offer that arrived but never led to an ICE connection gives
        // WEBRTC_NOT_CONNECTED, while no offer at all gives OFFER_NOT_RECEIVED.
        if (mIsOfferReceived) {
            directCall.sendTimeoutRequest(TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED);
        } else {
            directCall.sendTimeoutRequest(TimeoutRequest.Reason.OFFER_NOT_RECEIVED);
        }
        directCall.changeState(new DirectCallClosingState());
    }

    // [ANSWERING -> CLOSING] : OFFER-END
    @Override
    void onEndReceived(DirectCall directCall) {
        super.onEndReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    // [ANSWERING -> CLOSING] : OFFER-CANCEL
    @Override
    void onCancelReceived(DirectCall directCall) {
        super.onCancelReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }

    // [ANSWERING -> CLOSING] : OFFER-TIMEOUT
    @Override
    void onTimeoutReceived(DirectCall directCall) {
        super.onTimeoutReceived(directCall);

        directCall.changeState(new DirectCallClosingState());
    }
}
