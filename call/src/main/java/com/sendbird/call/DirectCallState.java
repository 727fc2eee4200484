/*
 * Base of the direct call state machine: one state object receives each local action (accept, end,
 * unknown end, timeout), each server acknowledgement of a request, and each received command or
 * peer connection event, with the DirectCall passed in so the state can act on it. Every concrete
 * handler here only writes a debug line tagged with getStateName and the call id. Acknowledgement
 * handlers also log the exception. An event that a subclass does not override is therefore logged
 * and otherwise ignored. Subclasses supply a name and entry and exit hooks, and a per-instance
 * timer delay is kept here.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

abstract class DirectCallState {
    /**
     * In milliseconds, so 60000 is one minute. Each state instance holds its own value, so
     * setTimerDelay changes only that instance.
     */
    private long mTimerDelay = 60000;    // DEFAULT

    /**
     * The name prefixes every log line written by the handlers below.
     */
    @NonNull
    abstract String getStateName();

    /**
     * Entry and exit hooks. Subclasses start and stop their work here, as the ringing state does
     * with its timers.
     */
    abstract void onCreate(DirectCall call);
    abstract void onDestroy(DirectCall call);

    /**
     * This only affects a timer if it runs before the code that reads getTimerDelay, such as the
     * ringing state's onCreate. A later call only changes the stored value.
     */
    void setTimerDelay(long milliSeconds) {
        mTimerDelay = milliSeconds;
    }

    long getTimerDelay() {
        return mTimerDelay;
    }

    /**
     * The exception is joined into the log text by string concatenation, so a null e appears as
     * the word null.
     */
    void onDialAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onDialAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    /**
     * Local actions start here. Subclasses call super first for the log line and then send
     * requests or change state.
     */
    void accept(DirectCall call, AcceptParams params) {
        Logger.d("[" + getStateName() + "] accept(callId: " + call.getCallId() + ")");
    }

    void onAcceptAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onAcceptAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    void end(DirectCall call) {
        Logger.d("[" + getStateName() + "] end(callId: " + call.getCallId() + ")");
    }

    void onCancelAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onCancelAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    void onDeclineAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onDeclineAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    void onNoAnswerAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onNoAnswerAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    void onEndAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onEndAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    void unknownEnd(DirectCall call) {
        Logger.d("[" + getStateName() + "] unknownEnd(callId: " + call.getCallId() + ")");
    }

    void onUnknownEndAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onUnknownEndAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    void timeout(DirectCall call) {
        Logger.d("[" + getStateName() + "] timeout(callId: " + call.getCallId() + ")");
    }

    void onTimeoutAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onTimeoutAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }

    /**
     * Handlers for commands received from the server. A subclass overrides those that matter in
     * its phase, for example cancel or decline while ringing.
     */
    void onDialReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onDialReceived(callId: " + call.getCallId() + ")");
    }

    void onAcceptReceived(DirectCall call, AcceptPushCommand command) {
        Logger.d("[" + getStateName() + "] onAcceptReceived(callId: " + call.getCallId() + ")");
    }

    void onOtherDeviceAccepted(DirectCall call) {
        Logger.d("[" + getStateName() + "] onOtherDeviceAccepted(callId: " + call.getCallId() + ")");
    }

    /**
     * Only the call id is logged; the session description text is left out of the log.
     */
    void onOfferReceived(DirectCall call, String description) {
        Logger.d("[" + getStateName() + "] onOfferReceived(callId: " + call.getCallId() + ")");
    }

    void onAnswerReceived(DirectCall call, String description) {
        Logger.d("[" + getStateName() + "] onAnswerReceived(callId: " + call.getCallId() + ")");
    }

    /**
     * Peer connection ICE callbacks, logged in the same way as the rest.
     */
    void onIceConnected(DirectCall call) {
        Logger.d("[" + getStateName() + "] onIceConnected(callId: " + call.getCallId() + ")");
    }

    void onIceDisconnected(DirectCall call) {
        Logger.d("[" + getStateName() + "] onIceDisconnected(callId: " + call.getCallId() + ")");
    }

    void onIceFailed(DirectCall call) {
        Logger.d("[" + getStateName() + "] onIceFailed(callId: " + call.getCallId() + ")");
    }

    void onClosed(DirectCall call) {
        Logger.d("[" + getStateName() + "] onClosed(callId: " + call.getCallId() + ")");
    }

    void onCancelReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onCancelReceived(callId: " + call.getCallId() + ")");
    }

    void onDeclineReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onDeclineReceived(callId: " + call.getCallId() + ")");
    }

    void onNoAnswerReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onNoAnswerReceived(callId: " + call.getCallId() + ")");
    }

    void onEndReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onEndReceived(callId: " + call.getCallId() + ")");
    }

    void onUnknownEndReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onUnknownEndReceived(callId: " + call.getCallId() + ")");
    }

    void onTimeoutReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onTimeout(callId: " + call.getCallId() + ")");
    }

    void onConnectionLostReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onConnectionLostReceived(callId: " + call.getCallId() + ")");
    }
}
