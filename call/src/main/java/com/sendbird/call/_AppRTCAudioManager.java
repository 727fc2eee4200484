/*
 * Saves the system audio mode, speakerphone and mute state in start, switches to communication
 * mode with transient voice-call focus, and restores all of it in stop. In between,
 * updateAudioDeviceState rebuilds the device set from the speaker, an earpiece if the device has
 * telephony, and the connected outputs. It runs on start and on every headset plug broadcast and
 * picks a route. setAudioDeviceInternal applies that route through speakerphone and Bluetooth SCO
 * and reports changes to the listener. A choice made with selectAudioDevice ranks above the
 * automatic order.
 */
package com.sendbird.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio between speakerphone, earpiece, wired headset and Bluetooth on top of
 * {@link AudioManager}. start runs when the call sets up its peer connection and stop on the UI
 * thread; the getters may be read from any thread and see the state of the last update.
 */
@SuppressWarnings("deprecation")
class _AppRTCAudioManager {
    private static final String TAG = "[AppRTCAudioManager] ";

    /**
     * Reports the selected device and the full set of available devices whenever either changes.
     */
    interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Telephony support is taken as the sign that an earpiece exists; without it EARPIECE never
     * appears in the device set.
     */
    private final boolean mHasEarpiece;

    /**
     * Cleared in stop, so no events are reported after stop.
     */
    private AudioManagerEvents mEvents;
    private boolean mIsStarted;

    /** Audio state found in start, put back in stop. */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private boolean mSavedIsSpeakerPhoneOn;
    private boolean mSavedIsMicrophoneMute;

    /** Used when neither a headset nor an explicit user choice applies. */
    private AudioDevice mDefaultAudioDevice;
    /** The device asked for through selectAudioDevice, or NONE to follow the automatic choice. */
    private AudioDevice mUserSelectedAudioDevice = AudioDevice.NONE;
    /**
     * Volatile so the getters on other threads see the last route written.
     */
    private volatile AudioDevice mSelectedAudioDevice = AudioDevice.NONE;
    /** Immutable; replaced as a whole on every update. */
    private volatile Set<AudioDevice> mAudioDevices = Collections.emptySet();

    /**
     * Focus changes are only logged; losing focus doesn't change the route.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            focusChange -> Logger.d(TAG + "onAudioFocusChange(focusChange: " + focusChange + ")");

    /** Re-reads the devices when a wired headset is plugged in or out. */
    private final BroadcastReceiver mWiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG + "onReceive(ACTION_HEADSET_PLUG, state: " + intent.getIntExtra("state", -1) + ")");
            // Does nothing once stop has run, because the update checks mIsStarted first.
            updateAudioDeviceState();
        }
    };

    static _AppRTCAudioManager create(Context context, boolean isVideoCall) {
        return new _AppRTCAudioManager(context, isVideoCall);
    }

    private _AppRTCAudioManager(Context context, boolean isVideoCall) {
        // Prefers the application context and falls back to the given one when it is null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mHasEarpiece = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // A video call starts on the speaker and a voice call on the earpiece, or on the speaker
        // when there is no earpiece.
        mDefaultAudioDevice = resolveDefault(isVideoCall ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE);
        Logger.d(TAG + "create(isVideoCall: " + isVideoCall + ", hasEarpiece: " + mHasEarpiece + ")");
    }

    void start(AudioManagerEvents events) {
        Logger.d(TAG + "start()");
        // Without this guard a second start would save the call's own mode over the user's state,
        // and stop would then restore the wrong values.
        if (mIsStarted) {
            Logger.d(TAG + "start() already started");
            return;
        }
        mEvents = events;
        mIsStarted = true;

        // Saved before anything is changed, so stop can put back exactly what was there.
        mSavedAudioMode = mAudioManager.getMode();
        mSavedIsSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedIsMicrophoneMute = mAudioManager.isMicrophoneMute();

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setMicrophoneMute(false);
        // The result is only logged, and start carries on even when focus is refused.
        int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Logger.d(TAG + "requestAudioFocus() => "
                + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "granted" : "failed"));

        // Every start begins from the automatic choice. The empty set makes the first update count
        // as a change, so the listener always hears the first route.
        mUserSelectedAudioDevice = AudioDevice.NONE;
        mSelectedAudioDevice = AudioDevice.NONE;
        mAudioDevices = Collections.emptySet();
        mContext.registerReceiver(mWiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDeviceState();
    }

    void stop() {
        Logger.d(TAG + "stop()");
        if (!mIsStarted) {
            return;
        }
        // Cleared first, so a plug broadcast that arrives during teardown is ignored by
        // updateAudioDeviceState.
        mIsStarted = false;
        mEvents = null;

        try {
            mContext.unregisterReceiver(mWiredHeadsetReceiver);
        } catch (IllegalArgumentException e) {
            Logger.d(TAG + "stop() receiver was not registered");
        }
        // SCO is turned off only when Bluetooth was the route; other routes never started it.
        if (mSelectedAudioDevice == AudioDevice.BLUETOOTH) {
            setBluetoothScoOn(false);
        }

        // The saved values are put back after the receiver is gone, so no update can route audio
        // again after this.
        mAudioManager.setSpeakerphoneOn(mSavedIsSpeakerPhoneOn);
        mAudioManager.setMicrophoneMute(mSavedIsMicrophoneMute);
        mAudioManager.setMode(mSavedAudioMode);
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);

        // After stop the getters report NONE and an empty set, as they did before start.
        mSelectedAudioDevice = AudioDevice.NONE;
        mAudioDevices = Collections.emptySet();
    }

    AudioDevice getSelectedAudioDevice() {
        return mSelectedAudioDevice;
    }

    Set<AudioDevice> getAudioDevices() {
        // Gives the caller a mutable copy of its own; the stored set itself is unmodifiable.
        return new HashSet<>(mAudioDevices);
    }

    /**
     * Changes the fallback device without re-routing now; the next update uses it. Earpiece falls
     * back to speakerphone on devices without one.
     */
    void setDefaultAudioDeviceWithoutUpdate(AudioDevice device) {
        // Only speaker and earpiece can be the fallback; a headset or Bluetooth as default is
        // rejected with no change.
        if (device != AudioDevice.SPEAKER_PHONE && device != AudioDevice.EARPIECE) {
            Logger.d(TAG + "setDefaultAudioDeviceWithoutUpdate() invalid device: " + device);
            return;
        }
        mDefaultAudioDevice = resolveDefault(device);
        Logger.d(TAG + "setDefaultAudioDeviceWithoutUpdate(device: " + device + ") => " + mDefaultAudioDevice);
    }

    /**
     * Routes audio to the given device if it is available. The choice holds until it disappears
     * or a new headset is connected.
     */
    boolean selectAudioDevice(AudioDevice device) {
        // Fails when the manager isn't started, the device is null, or the device isn't in the
        // last set read, so a choice is never made for a missing device.
        if (!mIsStarted || device == null || !mAudioDevices.contains(device)) {
            Logger.d(TAG + "selectAudioDevice(device: " + device + ") => false, available: " + mAudioDevices);
            return false;
        }
        Logger.d(TAG + "selectAudioDevice(device: " + device + ")");
        mUserSelectedAudioDevice = device;
        // devicesChanged is false here, so the listener hears of it only when the route actually
        // changes.
        setAudioDeviceInternal(device, false);
        return true;
    }

    /**
     * Re-reads the available devices and picks the route: the user's choice while it is still
     * there, otherwise Bluetooth, then a wired headset, then the default.
     */
    private void updateAudioDeviceState() {
        if (!mIsStarted) {
            return;
        }
        Set<AudioDevice> newDevices = queryAudioDevices();
        Set<AudioDevice> oldDevices = mAudioDevices;
        // Set equality compares membership only. Example: {SPEAKER_PHONE, EARPIECE} read again
        // unchanged gives false, so a repeated plug broadcast reports nothing unless the route
        // moves.
        boolean devicesChanged = !newDevices.equals(oldDevices);
        Logger.d(TAG + "updateAudioDeviceState() available: " + newDevices + ", changed: " + devicesChanged);

        // Example: with SPEAKER_PHONE chosen, plugging in a headset adds WIRED_HEADSET, which
        // clears the choice, so the route moves to the headset. NONE is never in the set, so
        // clearing an empty choice changes nothing.
        if (!newDevices.contains(mUserSelectedAudioDevice)
                || isNewlyAdded(AudioDevice.BLUETOOTH, oldDevices, newDevices)
                || isNewlyAdded(AudioDevice.WIRED_HEADSET, oldDevices, newDevices)) {
            mUserSelectedAudioDevice = AudioDevice.NONE;
        }
        // The wrapped set is freshly built and referenced nowhere else, so the readers see a set
        // that can't change.
        mAudioDevices = Collections.unmodifiableSet(newDevices);

        AudioDevice target;
        if (mUserSelectedAudioDevice != AudioDevice.NONE) {
            target = mUserSelectedAudioDevice;
        } else if (newDevices.contains(AudioDevice.BLUETOOTH)) {
            target = AudioDevice.BLUETOOTH;
        } else if (newDevices.contains(AudioDevice.WIRED_HEADSET)) {
            target = AudioDevice.WIRED_HEADSET;
        } else {
            target = mDefaultAudioDevice;
        }
        // The route is applied even when it is unchanged, so a change in the device set alone
        // still reaches the listener.
        setAudioDeviceInternal(target, devicesChanged);
    }

    /** Switches the route and reports it when the selection or the device set changed. */
    private void setAudioDeviceInternal(AudioDevice device, boolean devicesChanged) {
        AudioDevice previous = mSelectedAudioDevice;
        if (device != previous) {
            Logger.d(TAG + "setAudioDeviceInternal(" + previous + " -> " + device + ")");
            // SCO is torn down before the new route is applied, so leaving Bluetooth for the
            // earpiece never leaves both active.
            if (previous == AudioDevice.BLUETOOTH) {
                setBluetoothScoOn(false);
            }
            // Speakerphone is on only for SPEAKER_PHONE; every other target turns it off, which
            // sends earpiece and headset audio to their normal output.
            mAudioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
            if (device == AudioDevice.BLUETOOTH) {
                setBluetoothScoOn(true);
            }
            mSelectedAudioDevice = device;
        }

        // Read once into a local, so the null check and the call use the same listener.
        AudioManagerEvents events = mEvents;
        if ((device != previous || devicesChanged) && events != null) {
            events.onAudioDeviceChanged(device, getAudioDevices());
        }
    }

    private void setBluetoothScoOn(boolean on) {
        if (on) {
            // SCO is started before it is marked on, and marked off before it is stopped: the
            // reverse order on the way out.
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }

    private Set<AudioDevice> queryAudioDevices() {
        // The speaker is always available, so the set is never empty and the default can always
        // fall back to it.
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (mHasEarpiece) {
            devices.add(AudioDevice.EARPIECE);
        }
        for (AudioDeviceInfo info : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                // USB headsets count as a wired headset.
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add(AudioDevice.WIRED_HEADSET);
                    break;
                // Only SCO outputs count as Bluetooth; a Bluetooth device exposed only for media
                // isn't offered as a call route.
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;
                default:
                    break;
            }
        }
        return devices;
    }

    private AudioDevice resolveDefault(AudioDevice device) {
        // Only EARPIECE is remapped; SPEAKER_PHONE passes through unchanged.
        return device == AudioDevice.EARPIECE && !mHasEarpiece ? AudioDevice.SPEAKER_PHONE : device;
    }

    private static boolean isNewlyAdded(AudioDevice device, Set<AudioDevice> oldDevices, Set<AudioDevice> newDevices) {
        // True only on the update where the device first appears. A headset that stays plugged in
        // doesn't keep clearing the user's choice.
        return newDevices.contains(device) && !oldDevices.contains(device);
    }
}
