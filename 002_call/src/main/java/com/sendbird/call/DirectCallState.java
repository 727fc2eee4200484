/*
 * Base of the direct-call state machine: a DirectCall holds one state object at a time and
 * forwards each local action (accept, end, timeout) and each server or WebRTC event to it. Every
 * event method here only logs the state name and call id, so an event that a subclass does not
 * override is recorded and otherwise ignored in that state. Subclasses override the events they
 * handle and call super first to keep the log line. They switch states through
 * directCall.changeState, which pairs with the onCreate and onDestroy hooks that each state must
 * supply.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

/**
 * In the subclasses here, every transition builds a new instance, so per-state fields start over
 * on each entry.
 */
abstract class DirectCallState {
    /**
     * Delay handed to startStateTimer by the states that arm the state timer in onCreate; 1 * 1000
     * * 60 gives 60,000. Because states are built anew on each transition, a value set through
     * setTimerDelay lasts only for that one instance.
     */
    private long mTimerDelay = 1 * 1000 * 60; // Default

    /**
     * Label used as the prefix of every log line below; the subclasses return their simple class
     * name.
     */
    @NonNull
    abstract String getStateName();

    /**
     * Runs when this state becomes current; states that arm timers or send requests do it here.
     */
    abstract void onCreate(DirectCall directCall);

    /**
     * Runs when this state is left; states that start the state timer in onCreate stop it here.
     */
    abstract void onDestroy(DirectCall directCall);

    void setTimerDelay(long delay) {
        mTimerDelay = delay;
    }

    long getTimerDelay() {
        return mTimerDelay;
    }

    /**
     * Ack callbacks carry the server's reply to a request this call sent; e is null on success and
     * non-null on failure, and states branch on it.
     */
    void onDialAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onDialAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    void accept(@NonNull DirectCall directCall, CallOptions callOptions) {
        Logger.d("[" + getStateName() + "] accept(callId: " + directCall.getCallId() + ")");
    }

    void onAcceptAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onAcceptAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    void end(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] end(callId: " + directCall.getCallId() + ")");
    }

    void onCancelAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onCancelAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    void onDeclineAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onDeclineAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    void onNoAnswerAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onNoAnswerAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    void onEndAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onEndAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    /**
     * Local counterpart of end for states that send an unknown-end request instead of a normal end
     * request.
     */
    void unknownEnd(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] unknownEnd(callId: " + directCall.getCallId() + ")");
    }

    void onUnknownEndAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onUnknownEndAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    void timeout(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] timeout(callId: " + directCall.getCallId() + ")");
    }

    void onTimeoutAckReceived(@NonNull DirectCall directCall, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onTimeoutAckReceived(callId: " + directCall.getCallId() + ", e: " + e + ")");
    }

    /**
     * From here down, the handlers react to messages from the remote side or to peer connection
     * events rather than to local requests.
     */
    void onDialReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onDialReceived(callId: " + directCall.getCallId() + ")");
    }

    void onAcceptReceived(@NonNull DirectCall directCall, AcceptPushCommand command) {
        Logger.d("[" + getStateName() + "] onAcceptReceived(callId: " + directCall.getCallId() + ")");
    }

    void onOtherDeviceAccepted(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onOtherDeviceAccepted(callId: " + directCall.getCallId() + ")");
    }

    void onOfferReceived(@NonNull DirectCall directCall, String sdp) {
        Logger.d("[" + getStateName() + "] onOfferReceived(callId: " + directCall.getCallId() + ")");
    }

    void onAnswerReceived(@NonNull DirectCall directCall, String sdp) {
        Logger.d("[" + getStateName() + "] onAnswerReceived(callId: " + directCall.getCallId() + ")");
    }

    void onWebRtcConnected(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onWebRtcConnected(callId: " + directCall.getCallId() + ")");
    }

    void onClosed(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onClosed(callId: " + directCall.getCallId() + ")");
    }

    void onCancelReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onCancelReceived(callId: " + directCall.getCallId() + ")");
    }

    void onDeclineReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onDeclineReceived(callId: " + directCall.getCallId() + ")");
    }

    void onNoAnswerReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onNoAnswerReceived(callId: " + directCall.getCallId() + ")");
    }

    void onEndReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onEndReceived(callId: " + directCall.getCallId() + ")");
    }

    void onUnknownEndReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onUnknownEndReceived(callId: " + directCall.getCallId() + ")");
    }

    void onTimeoutReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onTimeout(callId: " + directCall.getCallId() + ")");
    }

    void onConnectionLostReceived(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onConnectionLostReceived(callId: " + directCall.getCallId() + ")");
    }

    void onPacketLost(@NonNull DirectCall directCall) {
        Logger.d("[" + getStateName() + "] onPacketLost(callId: " + directCall.getCallId() + ")");
    }
}
