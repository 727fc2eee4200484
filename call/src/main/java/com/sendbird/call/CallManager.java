/*
 * Creates and tracks DirectCall objects for outgoing dials and incoming pushes, routes server
 * commands to them, and fans out ringing and audio device events. Every call it creates gets this
 * manager as its ringing, broadcast and end listener. That is how the manager hears when a call
 * rings and knows to drop the call from its set once it ends. Both collections are concurrent, so
 * iterating them while another thread adds or removes entries does not throw
 * ConcurrentModificationException.
 */
package com.sendbird.call;

import android.content.Context;

import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the calls of one signed-in instance and the app's SendBirdCallListeners. A dial push makes
 * a callee call, a cancel push for a call it does not hold makes a missed call, and every other
 * pushed command goes to the call with its call id. Ended calls are let go.
 */
class CallManager implements RingingListener, BroadcastListener, DirectCallEndListener {
    private Context mContext;
    private CommandSender mCommandSender;
    /**
     * Keyed by a string the app chooses, so the same key later removes the listener; a second put
     * with an existing key replaces the earlier listener.
     */
    private Map<String, SendBirdCallListener> mSendBirdCallListeners = new ConcurrentHashMap<>();
    /**
     * Calls that have not yet reported onEnded; endAllCalls and onAudioDeviceChanged iterate this
     * set.
     */
    private Set<DirectCall> mCalls = ConcurrentHashMap.newKeySet();

    CallManager(Context context, CommandSender commandSender) {
        mContext = context;
        mCommandSender = commandSender;
    }

    /**
     * The call is added to mCalls before it is returned, so once its dial ack gives it an id,
     * later pushes for that id can find it.
     */
    DirectCall dial(DialParams dialParams, DialHandler handler) {
        DirectCall call = new DirectCall(mContext, mCommandSender, dialParams, handler, this, this);
        call.setEndListener(this);
        mCalls.add(call);
        return call;
    }

    /**
     * A caller's call has no id until its dial ack arrives, so calls are found by their current id.
     */
    DirectCall getCall(String callId) {
        // A null id matches nothing, and returning early also avoids calling equals on null.
        if (callId == null) {
            return null;
        }

        // The scan returns the first call whose current id equals callId; a call whose id is still
        // null never matches.
        for (DirectCall call : mCalls) {
            if (callId.equals(call.getCallId())) {
                return call;
            }
        }
        return null;
    }

    void onCommandReceived(Command command) {
        if (command instanceof DialPushCommand) {
            // A second dial push with an id that is already held is dropped, so the same incoming
            // call is never created twice.
            if (getCall(((DialPushCommand) command).getCallId()) == null) {
                DirectCall call = new DirectCall(mContext, mCommandSender, (DialPushCommand) command, this, this);
                call.setEndListener(this);
                mCalls.add(call);
            }
        } else if (command instanceof CallPushCommand) {
            DirectCall call = getCall(((CallPushCommand) command).getCallId());
            if (call != null) {
                call.onEvent(command);
            } else if (command instanceof CancelPushCommand) {
                // This call is never added to mCalls, so later pushes with its id find nothing
                // here.
                new DirectCall(mContext, mCommandSender, (CancelPushCommand) command, this, this);
            }
        }
    }

    void addSendBirdCallListener(String key, SendBirdCallListener listener) {
        mSendBirdCallListeners.put(key, listener);
    }

    SendBirdCallListener removeSendBirdCallListener(String key) {
        return mSendBirdCallListeners.remove(key);
    }

    void removeAllSendBirdCallListeners() {
        mSendBirdCallListeners.clear();
    }

    /**
     * If ending a call triggers onEnded at once, the call is removed while this loop runs, which
     * the concurrent key set allows.
     */
    void endAllCalls() {
        for (DirectCall call : mCalls) {
            call.end();
        }
    }

    /**
     * Drops every reference without ending any call or notifying any listener.
     */
    void clearAllCalls() {
        mCalls.clear();
    }

    @Override
    public void onRinging(DirectCall call) {
        for (SendBirdCallListener listener : mSendBirdCallListeners.values()) {
            // Each listener call is handed to SendBirdCall.runOnThreadOption rather than made
            // directly on the current thread.
            SendBirdCall.runOnThreadOption(() -> listener.onRinging(call));
        }
    }

    @Override
    public void onAudioDeviceChanged(AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {
        // Every held call receives the new route, not just one of them.
        for (DirectCall call : mCalls) {
            call.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices);
        }
    }

    @Override
    public void onEnded(DirectCall call) {
        // Removing the call here stops later pushes from matching it and stops endAllCalls from
        // reaching it.
        mCalls.remove(call);
    }
}
