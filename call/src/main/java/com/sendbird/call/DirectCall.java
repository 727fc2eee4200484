/*
 * Runs one direct call as a state machine, whether this device dialed it or received it as a push.
 * The current DirectCallState receives every user action, server push, request acknowledgement,
 * timer firing and peer-connection event. It calls back into the package-private helpers here to
 * send requests, drive the WebRTC peer connection, start or stop timers and switch to the next
 * state. Most of these inputs go through one single-thread executor, so states handle them one at
 * a time in arrival order; that executor is shut down when ENDED is dispatched. End results are
 * first recorded from the local side and are overwritten by the server's ended-call log when one
 * arrives.
 */
package com.sendbird.call;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sendbird.call.handler.CustomItemsHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.DirectCallListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Each constructor sets the fields known at that point and then creates its starting state: idle
 * for an outgoing dial, ringing for an incoming dial push, and canceled for a call that was
 * already canceled before this object existed.
 */
public class DirectCall extends BaseCall {
    /**
     * Gates both enabling stats events in onConnected and building a StatsLogRequest in
     * onRtcStatsEvent; being a constant true, both paths run whenever they are reached.
     */
    private static final boolean ENABLE_STATS_EVENTS = true;
    /**
     * Period in milliseconds between alive requests, so one request every 10 seconds after the
     * first, which is sent with no delay.
     */
    private static final long ALIVE_INTERVAL = 10_000L;

    private Context mContext;
    private CommandSender mCommandSender;
    /**
     * Receives RINGING instead of mListener when set; dispatchEvent returns right after calling
     * it.
     */
    private RingingListener mRingingListener;
    /**
     * Receives audio device changes reported by the peer connection client's audio manager,
     * started in startAudioManager.
     */
    private BroadcastListener mBroadcastListener;
    /**
     * Notified of ENDED synchronously on the dispatching thread, before the executor is shut down
     * and before mListener is called.
     */
    private DirectCallEndListener mEndListener;
    /**
     * Comes from the dial params for a caller and is replaced by the accept params for a callee;
     * read when dialing, accepting, creating the peer connection and flushing pending status
     * requests.
     */
    private CallOptions mCallOptions;
    private boolean mIsVideoCall;
    private boolean mAmICallee;
    /**
     * Fixed by the constructor; both callee constructors set CALLEE and the dial constructor sets
     * CALLER, and it is sent with each stats log.
     */
    private DirectCallUserRole mMyRole;

    /**
     * Null for a caller until the dial response arrives, which is why the video and audio toggles
     * queue their status instead of sending it while this is null.
     */
    private String mCallId;
    private DirectCallUser mCaller;
    private DirectCallUser mCallee;
    /**
     * Replaced only through setCustomItems with a copy, or set from the dial params or dial push
     * in a constructor; getCustomItems hands out copies.
     */
    private Map<String, String> mCustomItems;
    /**
     * Timestamp of the snapshot currently held; starting at 0 means the first snapshot with
     * affectedAt of 0 or more is accepted.
     */
    private long mCustomItemsLastAffectedAt = 0L;

    private PeerConnectionClient mPeerConnectionClient;
    /**
     * Zero means the call has not started, and both getDuration and updateEndTimestamp test for a
     * positive value before computing a duration.
     */
    private long mStartTimestamp = 0;
    private long mEndTimestamp = 0;
    private DirectCallEndResult mEndResult = DirectCallEndResult.NONE;
    private DirectCallUser mEndedBy;
    /**
     * Set from a server call log or by updateEndTimestamp; while it is 0, getDuration computes a
     * running duration instead.
     */
    private long mDuration;

    private DirectCallState mCurrentState;
    /**
     * Both timers are replaced by a new Timer on each start because a cancelled java.util.Timer
     * cannot schedule again; the initial instances only make a stop before any start harmless.
     */
    private Timer mStateTimer = new Timer();
    private Timer mAliveTimer = new Timer();
    private DirectCallListener mListener;

    /**
     * The four media flags start as enabled; the local ones are reset from call options, and the
     * remote ones change through pushes or constraints.
     */
    private boolean mIsLocalVideoEnabled = true;
    private boolean mIsRemoteVideoEnabled = true;
    private boolean mIsLocalAudioEnabled = true;
    private boolean mIsRemoteAudioEnabled = true;

    /**
     * Serialises state callbacks; once shut down, runOnSingleThreadPool drops new tasks.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds local video and audio changes made before a call id exists, so they can be sent once
     * it does.
     */
    private PendingStatusRequests mPendingStatusRequests = new PendingStatusRequests();

    /**
     * ENDED, RINGING and the custom-item types have special handling in dispatchEvent; the other
     * types map straight to one listener callback each.
     */
    enum DirectCallEventType {
        ESTABLISHED, CONNECTED, RECONNECTING, RECONNECTED, ENDED, RINGING,
        UPDATE_CUSTOM_ITEMS, DELETE_CUSTOM_ITEMS,
    }

    /*
     * Caller
     */

    DirectCall(Context context,
               CommandSender commandSender,
               @NonNull DialParams dialParams,
               DialHandler dialHandler,
               RingingListener ringingListener,
               BroadcastListener broadcastListener) {
        // Outgoing call: no call id, caller or callee is known yet; all of them arrive with the
        // dial response in sendDialRequest.
        Logger.d("[DirectCall] DirectCall() as caller");
        mContext = context;
        mCommandSender = commandSender;
        mRingingListener = ringingListener;
        mBroadcastListener = broadcastListener;
        mIsVideoCall = dialParams.mIsVideoCall;
        mAmICallee = false;
        mMyRole = DirectCallUserRole.CALLER;
        mCallOptions = dialParams.mCallOptions;
        mCustomItems = dialParams.mCustomItems;
        // mIsVideoCall must be assigned before this call, because setLocalVideoEnabled forces the
        // flag to false on audio-only calls; its default false would disable local video on a
        // video call.
        setLocalVideoEnabled(dialParams.mCallOptions.mVideoEnabled);
        setLocalAudioEnabled(dialParams.mCallOptions.mAudioEnabled);

        // The idle state is given the callee id and the dial handler, and onCreate runs only after
        // every field above is set, so the state sees a complete call.
        mCurrentState = new DirectCallIdleState(dialParams.mCalleeId, dialHandler);
        mCurrentState.onCreate(this);
    }

    /*
     * Callee
     */

    DirectCall(Context context,
               CommandSender commandSender,
               DialPushCommand dialPushCommand,
               RingingListener ringingListener,
               BroadcastListener broadcastListener) {
        // Incoming call: the dial push already carries the call id, both users, the custom items
        // and the remote side's media constraints.
        Logger.d("[DirectCall] DirectCall(command: DialPushCommand) as callee");
        mContext = context;
        mCommandSender = commandSender;
        mRingingListener = ringingListener;
        mBroadcastListener = broadcastListener;
        mIsVideoCall = dialPushCommand.isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;
        mCallId = dialPushCommand.getCallId();
        mCaller = dialPushCommand.getCaller();
        mCallee = dialPushCommand.getCallee();
        mCustomItems = dialPushCommand.getCustomItems();
        // At construction mListener is still null, so a change in the remote flags records the new
        // value without any listener callback.
        setRemoteConstraints(dialPushCommand.getConstraints());

        // The TURN credential from the push is handed to the ringing state, which can later pass
        // it to createPeerConnectionClient.
        mCurrentState = new DirectCallRingingState(dialPushCommand.getTurnCredential());
        mCurrentState.onCreate(this);
    }

    DirectCall(Context context,
               CommandSender commandSender,
               CancelPushCommand cancelPushCommand,
               RingingListener ringingListener,
               BroadcastListener broadcastListener) {
        // A call that ended before this device handled it; everything, including the end result,
        // comes from the server's ended-call log.
        Logger.d("[DirectCall] DirectCall(command: CancelPushCommand) as callee");
        mContext = context;
        mCommandSender = commandSender;
        mRingingListener = ringingListener;
        mBroadcastListener = broadcastListener;
        mIsVideoCall = cancelPushCommand.getEndedCallLog().isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;
        mCallId = cancelPushCommand.getCallId();
        mCaller = cancelPushCommand.getEndedCallLog().getCaller();
        mCallee = cancelPushCommand.getEndedCallLog().getCallee();
        // Records CANCELED along with the log's endedBy, duration and users, so getters return
        // final values as soon as the canceled state starts.
        setEndedCall(DirectCallEndResult.CANCELED, cancelPushCommand.getEndedCallLog());

        mCurrentState = new DirectCallCanceledState();
        mCurrentState.onCreate(this);
    }

    public String getCallId() {
        return mCallId;
    }

    public boolean isVideoCall() {
        return mIsVideoCall;
    }

    public DirectCallUser getCaller() {
        return mCaller;
    }

    public DirectCallUser getCallee() {
        return mCallee;
    }

    /**
     * Chooses between caller and callee by role; for a caller both are null until the dial
     * response arrives.
     */
    public DirectCallUser getLocalUser() {
        return mAmICallee ? mCallee : mCaller;
    }

    public DirectCallUser getRemoteUser() {
        return mAmICallee ? mCaller : mCallee;
    }

    public DirectCallUserRole getMyRole() {
        return mMyRole;
    }

    public DirectCallUser getEndedBy() {
        return mEndedBy;
    }

    public DirectCallEndResult getEndResult() {
        return mEndResult;
    }

    /**
     * A fixed mDuration wins; otherwise a started call reports elapsed time, for example start
     * 1000 and now 4500 give 3500 ms, and a call that never started reports 0.
     */
    public long getDuration() {
        long duration = mDuration;
        if (duration == 0 && mStartTimestamp > 0) {
            duration = Math.max(System.currentTimeMillis() - mStartTimestamp, 0L);
        }
        return duration;
    }

    public void setListener(DirectCallListener listener) {
        Logger.d(tag() + "setListener()");
        mListener = listener;
    }

    /**
     * Wraps the options in AcceptParams and takes the same path as the full overload.
     */
    public void accept(CallOptions callOptions) {
        accept(new AcceptParams().setCallOptions(callOptions));
    }

    /**
     * A null params object or null options are replaced with defaults, so the accept state and
     * sendAcceptRequest never see nulls; whether accepting applies is decided by the current
     * state.
     */
    public void accept(AcceptParams acceptParams) {
        Logger.d(tag() + "accept()");
        if (acceptParams == null) {
            acceptParams = new AcceptParams();
        }
        if (acceptParams.mCallOptions == null) {
            acceptParams.mCallOptions = new CallOptions();
        }
        // An effectively final copy is needed because acceptParams is reassigned above and the
        // lambda must capture a value that does not change.
        AcceptParams finalAcceptParams = acceptParams;
        runOnSingleThreadPool(() -> mCurrentState.accept(this, finalAcceptParams));
    }

    /**
     * Queued like every other user action, so the state that is current when the task runs decides
     * what ending means, such as cancel, decline or end.
     */
    public void end() {
        Logger.d(tag() + "end()");
        runOnSingleThreadPool(() -> mCurrentState.end(this));
    }

    /**
     * Ending counts as ended too, so custom-item events are suppressed as soon as an end has
     * begun.
     */
    public boolean isEnded() {
        return mCurrentState instanceof DirectCallEndingState
            || mCurrentState instanceof DirectCallEndedState;
    }

    public boolean isLocalVideoEnabled() {
        return mIsLocalVideoEnabled;
    }

    public boolean isRemoteVideoEnabled() {
        return mIsRemoteVideoEnabled;
    }

    public boolean isLocalAudioEnabled() {
        return mIsLocalAudioEnabled;
    }

    public boolean isRemoteAudioEnabled() {
        return mIsRemoteAudioEnabled;
    }

    /**
     * Uses the current call options as the baseline values alongside any queued changes; meant to
     * run once mCallId is set.
     */
    void sendPendingStatusRequests() {
        mPendingStatusRequests.send(mCommandSender,
            mCallId, mCallOptions.mVideoEnabled, mCallOptions.mAudioEnabled);
    }

    /**
     * Does nothing before the peer connection exists or on an audio-only call; otherwise the track
     * is changed first, then the flag, then the server is told, or the change is queued while no
     * call id exists.
     */
    public void stopVideo() {
        Logger.d(tag() + "stopVideo()");
        if (mPeerConnectionClient != null && mIsVideoCall) {
            mPeerConnectionClient.setVideoEnabled(false);
            setLocalVideoEnabled(false);
            if (mCallId != null) {
                mCommandSender.send(new VideoStatusRequest(mCallId, false), null);
            } else {
                mPendingStatusRequests.setLocalVideoEnabled(false);
            }
        }
    }

    /**
     * Same order as stopVideo; on an audio-only call nothing happens, and setLocalVideoEnabled
     * would keep the flag false anyway.
     */
    public void startVideo() {
        Logger.d(tag() + "startVideo()");
        if (mPeerConnectionClient != null && mIsVideoCall) {
            mPeerConnectionClient.setVideoEnabled(true);
            setLocalVideoEnabled(true);
            if (mCallId != null) {
                mCommandSender.send(new VideoStatusRequest(mCallId, true), null);
            } else {
                mPendingStatusRequests.setLocalVideoEnabled(true);
            }
        }
    }

    /**
     * Unlike video there is no call-type check, so muting works on both audio-only and video calls
     * once a peer connection exists.
     */
    public void muteMicrophone() {
        Logger.d(tag() + "muteMicrophone()");
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setAudioEnabled(false);
            setLocalAudioEnabled(false);
            if (mCallId != null) {
                mCommandSender.send(new AudioStatusRequest(mCallId, false), null);
            } else {
                mPendingStatusRequests.setLocalAudioEnabled(false);
            }
        }
    }

    /**
     * Mirrors muteMicrophone: the track is enabled, the flag set, and the status sent or queued
     * depending on mCallId.
     */
    public void unmuteMicrophone() {
        Logger.d(tag() + "unmuteMicrophone()");
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setAudioEnabled(true);
            setLocalAudioEnabled(true);
            if (mCallId != null) {
                mCommandSender.send(new AudioStatusRequest(mCallId, true), null);
            } else {
                mPendingStatusRequests.setLocalAudioEnabled(true);
            }
        }
    }

    /**
     * Returns null while no peer connection client exists.
     */
    public AudioDevice getCurrentAudioDevice() {
        AudioDevice currentAudioDevice = null;
        if (mPeerConnectionClient != null) {
            currentAudioDevice = mPeerConnectionClient.getCurrentAudioDevice();
        }
        Logger.d(tag() + "getCurrentAudioDevice() => " + currentAudioDevice);
        return currentAudioDevice;
    }

    /**
     * Returns an empty set while no peer connection client exists; otherwise the client's set is
     * returned as is.
     */
    public Set<AudioDevice> getAvailableAudioDevices() {
        Set<AudioDevice> availableAudioDevices = new HashSet<>();
        if (mPeerConnectionClient != null) {
            availableAudioDevices = mPeerConnectionClient.getAvailableAudioDevices();
        }
        Logger.d(tag() + "getAvailableAudioDevices() => " + availableAudioDevices);
        return availableAudioDevices;
    }

    /**
     * Returns false while no peer connection client exists; otherwise the client's result.
     */
    public boolean selectAudioDevice(AudioDevice audioDevice) {
        boolean result = false;
        if (mPeerConnectionClient != null) {
            result = mPeerConnectionClient.selectAudioDevice(audioDevice);
        }
        Logger.d(tag() + "selectAudioDevice(audioDevice: " + audioDevice + ") => " + result);
        return result;
    }

    /**
     * A view set before the client exists is not stored, so it has to be set again once the peer
     * connection is created.
     */
    public void setLocalVideoView(SendBirdVideoView sendBirdVideoView) {
        Logger.d(tag() + "setLocalVideoView()");
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setLocalVideoView(sendBirdVideoView);
        }
    }

    public void setRemoteVideoView(SendBirdVideoView sendBirdVideoView) {
        Logger.d(tag() + "setRemoteVideoView()");
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setRemoteVideoView(sendBirdVideoView);
        }
    }

    /**
     * Never returns null, and edits to the returned map do not change the call's items.
     */
    public Map<String, String> getCustomItems() {
        if (mCustomItems == null) {
            return new HashMap<>();
        }
        return new HashMap<>(mCustomItems);
    }

    /**
     * A null map is rejected through the handler without a request. The local copy changes only
     * when the server answers without error with a newer snapshot. A failed request reports its
     * error, and a response of any other type is reported to the handler as an error.
     */
    public void updateCustomItems(Map<String, String> customItems, CustomItemsHandler handler) {
        if (customItems == null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null, null, SendBirdException.getSendBirdException("customItems"));
                }
            });
            return;
        }
        // The request carries mCallId as it is at this moment, which for a caller is null before
        // the dial response.
        final UpdateCustomItemsRequest request =
            new UpdateCustomItemsRequest(mCallId, customItems);
        mCommandSender.send(request, (response, e) -> {
            // A response of the right type reaches the handler with its items, keys and error
            // together; the local copy changes only when there is no error, and then only if the
            // snapshot is not older than the one held.
            if (response instanceof UpdateCustomItemsResponse) {
                Map<String, String> result = ((UpdateCustomItemsResponse) response).getCustomItems();
                List<String> affectedKeys = ((UpdateCustomItemsResponse) response).getUpdatedKeys();
                long affectedAt = ((UpdateCustomItemsResponse) response).getAffectedAt();
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt);
                }
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(result, affectedKeys, e);
                    }
                });
            } else {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, null, e != null ? e : SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA));
                    }
                });
            }
        });
    }

    /**
     * A null key set is passed to the request unchanged; deleteAllCustomItems relies on this. The
     * response handling is the same as in updateCustomItems.
     */
    public void deleteCustomItems(Set<String> customItemKeys, CustomItemsHandler handler) {
        final DeleteCustomItemsRequest request =
            new DeleteCustomItemsRequest(mCallId, customItemKeys);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof DeleteCustomItemsResponse) {
                Map<String, String> result = ((DeleteCustomItemsResponse) response).getCustomItems();
                List<String> affectedKeys = ((DeleteCustomItemsResponse) response).getDeletedKeys();
                long affectedAt = ((DeleteCustomItemsResponse) response).getAffectedAt();
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt);
                }
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(result, affectedKeys, e);
                    }
                });
            } else {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, null, e != null ? e : SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA));
                    }
                });
            }
        });
    }

    /**
     * Deletes everything by sending a null key set.
     */
    public void deleteAllCustomItems(CustomItemsHandler handler) {
        deleteCustomItems(null, handler);
    }

    // DirectCallStates Interface

    void changeState(@NonNull DirectCallState nextState) {
        // States are compared by name, not identity, so a new instance of the current state is
        // ignored and its onCreate never runs. The old state's onDestroy runs before the swap and
        // the new state's onCreate after it, so callbacks inside onCreate see the new state as
        // current.
        Logger.d(tag() + "changeState(). "
            + this.mCurrentState.getStateName() + " => " + nextState.getStateName());
        if (this.mCurrentState.getStateName().equals(nextState.getStateName())) {
            return;
        }

        this.mCurrentState.onDestroy(this);
        this.mCurrentState = nextState;
        this.mCurrentState.onCreate(this);
    }

    /**
     * Sets the base for both getDuration's running value and the duration computed in
     * updateEndTimestamp.
     */
    void updateStartTimestamp() {
        Logger.d(tag() + "updateStartTimestamp()");
        mStartTimestamp = System.currentTimeMillis();
    }

    /**
     * For example, a start of 1000 and an end of 61000 give mDuration 60000; a call that never
     * started keeps its current mDuration.
     */
    void updateEndTimestamp() {
        mEndTimestamp = System.currentTimeMillis();
        if (mStartTimestamp > 0) {
            mDuration = Math.max(mEndTimestamp - mStartTimestamp, 0);
        }
        Logger.d(tag() + "updateEndTimestamp() => mDuration: " + mDuration);
    }

    /**
     * On firing, timeout is queued to the executor and goes to whichever state is current when it
     * runs, not necessarily the one that started the timer.
     */
    void startStateTimer(long delay) {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => startStateTimer(" + delay + ")");
        mStateTimer = new Timer();
        mStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnSingleThreadPool(() -> mCurrentState.timeout(DirectCall.this));
            }
        }, delay);
    }

    void stopStateTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => stopStateTimer()");
        mStateTimer.cancel();
    }

    /**
     * The first alive request goes out immediately and then every ALIVE_INTERVAL; ticks are
     * skipped while the call id is null or empty, and replies are ignored.
     */
    void startAliveTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => startAliveTimer(" + ALIVE_INTERVAL + ")");
        mAliveTimer = new Timer();
        mAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mCallId)) {
                    final AliveRequest aliveRequest = new AliveRequest(mCallId);
                    mCommandSender.send(aliveRequest, null);
                }
            }
        }, 0L, ALIVE_INTERVAL);
    }

    void stopAliveTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => stopAliveTimer()");
        mAliveTimer.cancel();
    }

    /**
     * On success the server's video flag, call id and users are adopted, and the local flags are
     * recomputed because the video flag may have changed. On failure DIAL_FAILED is recorded
     * locally. Either way the current state receives onDialAckReceived with the error, which is
     * null on success.
     */
    void sendDialRequest(String calleeId) {
        Logger.d(tag() + "sendDialRequest(calleeId: " + calleeId + ")");
        DialRequest dialRequest = new DialRequest(calleeId, mIsVideoCall,
            mCallOptions.mAudioEnabled, mCallOptions.mVideoEnabled, mCustomItems);
        // A response of another type with no error still takes the failure branch and records
        // DIAL_FAILED, but the state is given a null error.
        mCommandSender.send(dialRequest, (response, e) -> {
            if (e == null && response instanceof DialResponse) {
                mIsVideoCall = ((DialResponse) response).isVideoCall();
                mCallId = ((DialResponse) response).getCallId();
                mCaller = ((DialResponse) response).getCaller();
                mCallee = ((DialResponse) response).getCallee();
                setLocalVideoEnabled(mCallOptions.mVideoEnabled);
                setLocalAudioEnabled(mCallOptions.mAudioEnabled);
            } else {
                setLocalEndedCall(DirectCallEndResult.DIAL_FAILED);
            }
            runOnSingleThreadPool(() -> mCurrentState.onDialAckReceived(this, e));
        });
    }

    /**
     * The accept options become the call's options before sending, so createPeerConnectionClient
     * and sendPendingStatusRequests read them afterwards.
     */
    void sendAcceptRequest(AcceptParams acceptParams) {
        Logger.d(tag() + "sendAcceptRequest()");
        mCallOptions = acceptParams.mCallOptions;
        setLocalVideoEnabled(acceptParams.mCallOptions.mVideoEnabled);
        setLocalAudioEnabled(acceptParams.mCallOptions.mAudioEnabled);
        final AcceptRequest acceptRequest = new AcceptRequest(mCallId,
            acceptParams.mCallOptions.mAudioEnabled,
            acceptParams.mCallOptions.mVideoEnabled);
        // Only a non-null error records ACCEPT_FAILED; the response body is not inspected, and the
        // state is told of the outcome either way.
        mCommandSender.send(acceptRequest, (response, e) -> {
            if (e != null) {
                setLocalEndedCall(DirectCallEndResult.ACCEPT_FAILED);
            }
            runOnSingleThreadPool(() -> mCurrentState.onAcceptAckReceived(this, e));
        });
    }

    void createOffer() {
        Logger.d(tag() + "createOffer()");
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createOffer();
        }
    }

    void createAnswer() {
        Logger.d(tag() + "createAnswer()");
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createAnswer();
        }
    }

    /**
     * A null or empty SDP is ignored, as is any SDP that arrives before the peer connection client
     * exists.
     */
    void setRemoteDescription(SessionDescription.Type type, String remoteSdp) {
        Logger.d(tag() + "setRemoteDescription(type: " + type.canonicalForm() + ")");
        if (remoteSdp != null && remoteSdp.length() > 0 && mPeerConnectionClient != null) {
            SessionDescription sdp = new SessionDescription(type, remoteSdp);
            mPeerConnectionClient.setRemoteDescription(sdp);
        }
    }

    /**
     * The local result is recorded before sending, so CANCELED holds even if no valid response
     * comes back; a matching response then overwrites the result, endedBy, duration and users from
     * the server log. Decline, no answer, end, unknown end and timeout below follow the same
     * pattern.
     */
    void sendCancelRequest() {
        Logger.d(tag() + "sendCancelRequest()");
        setLocalEndedCall(DirectCallEndResult.CANCELED);
        final CancelRequest cancelRequest = new CancelRequest(mCallId);
        mCommandSender.send(cancelRequest, (response, e) -> {
            if (response instanceof CancelResponse) {
                setEndedCall(DirectCallEndResult.CANCELED, ((CancelResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onCancelAckReceived(this, e));
        });
    }

    void sendDeclineRequest() {
        Logger.d(tag() + "sendDeclineRequest()");
        setLocalEndedCall(DirectCallEndResult.DECLINED);
        final DeclineRequest declineRequest = new DeclineRequest(mCallId);
        mCommandSender.send(declineRequest, (response, e) -> {
            if (response instanceof DeclineResponse) {
                setEndedCall(DirectCallEndResult.DECLINED, ((DeclineResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onDeclineAckReceived(this, e));
        });
    }

    void sendNoAnswerRequest() {
        Logger.d(tag() + "sendNoAnswerRequest()");
        setLocalEndedCall(DirectCallEndResult.NO_ANSWER);
        final NoAnswerRequest noAnswerRequest = new NoAnswerRequest(mCallId);
        mCommandSender.send(noAnswerRequest, (response, e) -> {
            if (response instanceof NoAnswerResponse) {
                setEndedCall(DirectCallEndResult.NO_ANSWER, ((NoAnswerResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onNoAnswerAckReceived(this, e));
        });
    }

    void sendEndRequest() {
        Logger.d(tag() + "sendEndRequest()");
        setLocalEndedCall(DirectCallEndResult.COMPLETED);
        final EndRequest endRequest = new EndRequest(mCallId);
        mCommandSender.send(endRequest, (response, e) -> {
            if (response instanceof EndResponse) {
                setEndedCall(DirectCallEndResult.COMPLETED, ((EndResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onEndAckReceived(this, e));
        });
    }

    void sendUnknownEndRequest() {
        Logger.d(tag() + "sendUnknownEndRequest()");
        setLocalEndedCall(DirectCallEndResult.UNKNOWN);
        final UnknownEndRequest unknownEndRequest = new UnknownEndRequest(mCallId);
        mCommandSender.send(unknownEndRequest, (response, e) -> {
            if (response instanceof UnknownEndResponse) {
                setEndedCall(DirectCallEndResult.UNKNOWN, ((UnknownEndResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onUnknownEndAckReceived(this, e));
        });
    }

    void sendTimeoutRequest(@NonNull TimeoutRequest.Reason reason) {
        Logger.d(tag() + "sendTimeoutRequest()");
        setLocalEndedCall(DirectCallEndResult.TIMED_OUT);
        final TimeoutRequest timeoutRequest = new TimeoutRequest(mCallId, reason);
        mCommandSender.send(timeoutRequest, (response, e) -> {
            if (response instanceof TimeoutResponse) {
                setEndedCall(DirectCallEndResult.TIMED_OUT, ((TimeoutResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onTimeoutAckReceived(this, e));
        });
    }

    /**
     * Unlike the other ending requests, this one queues no state callback; only the recorded
     * result changes.
     */
    void sendConnectionLostRequest() {
        Logger.d(tag() + "sendConnectionLostRequest()");
        setLocalEndedCall(DirectCallEndResult.CONNECTION_LOST);
        final ConnectionLostRequest connectionLostRequest = new ConnectionLostRequest(mCallId);
        mCommandSender.send(connectionLostRequest, (response, e) -> {
            if (response instanceof ConnectionLostResponse) {
                setEndedCall(DirectCallEndResult.CONNECTION_LOST, ((ConnectionLostResponse) response).getEndedCallLog());
            }
        });
    }

    /**
     * Marks the call as canceled by the local user and then closes the peer connection.
     */
    void abort() {
        Logger.d(tag() + "abort()");
        setLocalEndedCall(DirectCallEndResult.CANCELED);
        close();
    }

    /**
     * Closing leads the state to onClosed, directly when there is no peer connection client and
     * through onPeerConnectionClosed otherwise.
     */
    void close() {
        Logger.d(tag() + "close()");
        closePeerConnectionClient();
    }

    void dispatchEvent(DirectCallEventType eventType) {
        dispatchEvent(eventType, null);
    }

    /**
     * RINGING goes only to the ringing listener and returns; with no ringing listener it reaches
     * the switch, which has no RINGING case, so nothing happens. The user listener is called
     * through runOnThreadOption and is re-read when the task runs, so a listener set in the
     * meantime is the one used.
     */
    private void dispatchEvent(DirectCallEventType eventType, List<String> affectedKeys) {
        Logger.d(tag() + "dispatchEvent(type: " + eventType + "), mListener = " + mListener);
        if (eventType == DirectCallEventType.RINGING && mRingingListener != null) {
            mRingingListener.onRinging(this);
            return;
        }

        // The end listener is called on the current thread before the user listener and before the
        // executor stops.
        if (eventType == DirectCallEventType.ENDED && mEndListener != null) {
            mEndListener.onEnded(this);
        }

        switch (eventType) {
            case ESTABLISHED:
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onEstablished(this);
                    }
                });
                break;
            case CONNECTED:
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onConnected(this);
                    }
                });
                break;
            case ENDED:
                // Tasks already queued still run; the ended call takes no new ones.
                mSingleThreadExecutor.shutdown();
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onEnded(this);
                    }
                });
                break;
            case RECONNECTED:
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onReconnected(this);
                    }
                });
                break;
            case RECONNECTING:
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onReconnecting(this);
                    }
                });
                break;
            case UPDATE_CUSTOM_ITEMS:
                SendBirdCall.runOnThreadOption(() -> {
                    // isEnded is checked when the task runs, so an update that arrives as the call
                    // ends is dropped.
                    if (mListener != null && !isEnded()) {
                        mListener.onCustomItemsUpdated(this, affectedKeys);
                    }
                });
                break;
            case DELETE_CUSTOM_ITEMS:
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null && !isEnded()) {
                        mListener.onCustomItemsDeleted(this, affectedKeys);
                    }
                });
                break;
        }
    }

    /**
     * Package-private; read only when ENDED is dispatched.
     */
    void setEndListener(DirectCallEndListener listener) {
        mEndListener = listener;
    }

    /**
     * The SDP arrives already compressed by onLocalDescription; no reply is awaited.
     */
    private void sendOfferRequest(@NonNull String localSdp) {
        Logger.d(tag() + "sendOfferRequest()");
        final OfferRequest offerRequest = new OfferRequest(mCallId, localSdp);
        mCommandSender.send(offerRequest, null);
    }

    private void sendAnswerRequest(@NonNull String localSdp) {
        Logger.d(tag() + "sendAnswerRequest()");
        final AnswerRequest answerRequest = new AnswerRequest(mCallId, localSdp);
        mCommandSender.send(answerRequest, null);
    }

    /**
     * Copies the WebRTC candidate's sdp, line index and mid into the wire form.
     */
    private void sendCandidateRequest(@NonNull IceCandidate iceCandidate) {
        Logger.d(tag() + "sendCandidateRequest()");
        final CandidateRequest candidateRequest = new CandidateRequest(mCallId,
            new Candidate(iceCandidate.sdp, iceCandidate.sdpMLineIndex, iceCandidate.sdpMid));
        mCommandSender.send(candidateRequest, null);
    }

    /**
     * Sends every removed candidate in one request, in the order they were given.
     */
    private void sendRemoveCandidatesRequest(@NonNull IceCandidate[] iceCandidates) {
        Logger.d(tag() + "sendRemoveCandidatesRequest()");
        final List<Candidate> candidateList = new ArrayList<>();
        for (IceCandidate iceCandidate : iceCandidates) {
            candidateList.add(new Candidate(iceCandidate.sdp, iceCandidate.sdpMLineIndex, iceCandidate.sdpMid));
        }

        final RemoveCandidatesRequest removeCandidatesRequest = new RemoveCandidatesRequest(mCallId, candidateList);
        mCommandSender.send(removeCandidatesRequest, null);
    }

    /**
     * Audio is applied before video, so a push that changes both fires the audio callback first.
     */
    void setRemoteConstraints(Constraints constraints) {
        setRemoteAudioEnabled(constraints.getAudioConstraints());
        setRemoteVideoEnabled(constraints.getVideoConstraints());
    }

    void setCallOptions(CallOptions callOptions) {
        mCallOptions = callOptions;
    }

    /**
     * Reads mIsVideoCall and mCallOptions at call time, so both must be final by then; a missing
     * or incomplete credential yields an empty ICE server list.
     */
    void createPeerConnectionClient(@Nullable TurnCredential turnCredential) {
        mPeerConnectionClient = PeerConnectionClientFactory.create(mContext, mIsVideoCall,
            mCallOptions, createIceServers(turnCredential), mPeerConnectionEvents);
    }

    /**
     * Device changes from the audio manager go to the broadcast listener, not to mListener;
     * onAudioDeviceChanged is the separate path to mListener.
     */
    void startAudioManager() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.startAudioManager(mContext, mIsVideoCall, (currentAudioDevice, availableAudioDevices) -> {
                if (mBroadcastListener != null) {
                    mBroadcastListener.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices);
                }
            });
        }
    }

    /**
     * Builds one server per TURN URL, all sharing the same username and password; for example, two
     * URLs give two servers. A missing username, password or URL list, or an empty list, gives no
     * servers.
     */
    private List<PeerConnection.IceServer> createIceServers(@Nullable TurnCredential turnCredential) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (turnCredential != null) {
            String userName = turnCredential.getUserName();
            String password = turnCredential.getPassword();
            List<String> turnUrls = turnCredential.getTurnUrls();
            if (userName != null && password != null && turnUrls != null && turnUrls.size() > 0) {
                for (String url : turnUrls) {
                    PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(url)
                        .setUsername(userName)
                        .setPassword(password)
                        .createIceServer();
                    iceServers.add(iceServer);
                }
            }
        }
        return iceServers;
    }

    /**
     * Replaces the ICE servers of an existing client; nothing happens before the client is
     * created.
     */
    void setPeerConnectionClientConfiguration(@Nullable TurnCredential turnCredential) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setConfiguration(createIceServers(turnCredential));
        }
    }

    /**
     * Sets endedBy to the local user and leaves the duration alone; a later server log can
     * overwrite both.
     */
    private void setLocalEndedCall(@NonNull DirectCallEndResult endResult) {
        Logger.d(tag() + "setLocalEndedCall(endResult: " + endResult + ")");
        mEndResult = endResult;
        mEndedBy = getLocalUser();
    }

    /**
     * Server data replaces the local guess: result, endedBy, duration and both users all come from
     * the log.
     */
    private void setEndedCall(@NonNull DirectCallEndResult endResult, @NonNull DirectCallLog endedCallLog) {
        Logger.d(tag() + "setEndedCall(endResult: " + endResult + ", duration: " + endedCallLog.getDuration() + ")");
        mEndResult = endResult;
        mEndedBy = endedCallLog.getEndedBy();
        mDuration = endedCallLog.getDuration();
        mCaller = endedCallLog.getCaller();
        mCallee = endedCallLog.getCallee();
    }

    private void closePeerConnectionClient() {
        if (mPeerConnectionClient != null) {
            Logger.d(tag() + "closePeerConnectionClient()");
            mPeerConnectionClient.close();
        } else {
            runOnSingleThreadPool(() -> mCurrentState.onClosed(this));
        }
    }

    /**
     * On an audio-only call local video is forced off whatever is asked; for example, enabled true
     * with mIsVideoCall false stores false.
     */
    private void setLocalVideoEnabled(boolean enabled) {
        Logger.d(tag() + "setLocalVideoEnabled(isEnabled: " + enabled + ")");
        if (mIsVideoCall) {
            mIsLocalVideoEnabled = enabled;
        } else {
            mIsLocalVideoEnabled = false;
        }
    }

    private void setLocalAudioEnabled(boolean enabled) {
        Logger.d(tag() + "setLocalAudioEnabled(isEnabled: " + enabled + ")");
        mIsLocalAudioEnabled = enabled;
    }

    /**
     * The listener is told only when the value changes; because the flag starts true, a first push
     * of true produces no callback.
     */
    private void setRemoteVideoEnabled(boolean enabled) {
        Logger.d(tag() + "setRemoteVideoEnabled(isEnabled: " + enabled + ")");
        boolean isToggled = (mIsRemoteVideoEnabled != enabled);
        mIsRemoteVideoEnabled = enabled;

        // mListener is checked twice: here to avoid posting a task, and again when the posted task
        // runs.
        if (isToggled && mListener != null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (mListener != null) {
                    mListener.onRemoteVideoSettingsChanged(this);
                }
            });
        }
    }

    private void setRemoteAudioEnabled(boolean enabled) {
        Logger.d(tag() + "setRemoteAudioEnabled(isEnabled: " + enabled + ")");
        boolean isToggled = (mIsRemoteAudioEnabled != enabled);
        mIsRemoteAudioEnabled = enabled;

        if (isToggled && mListener != null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (mListener != null) {
                    mListener.onRemoteAudioSettingsChanged(this);
                }
            });
        }
    }

    /**
     * A snapshot older than the one held is dropped, while an equal timestamp is accepted. For
     * example, with 200 held, a snapshot at 150 is ignored and one at 200 replaces the items. The
     * map is copied so later changes to the source do not leak in.
     */
    private void setCustomItems(Map<String, String> customItems, long affectedAt) {
        if (mCustomItemsLastAffectedAt > affectedAt) {
            return;
        }

        mCustomItems = new HashMap<>(customItems);
        mCustomItemsLastAffectedAt = affectedAt;
    }

    /**
     * Log prefix that tells the caller and callee roles apart.
     */
    private String tag() {
        return mAmICallee ? "[DirectCall][Callee] " : "[DirectCall][Caller] ";
    }

    /**
     * Queued so the current state handles the dial notice in order with other events.
     */
    void onDialReceived() {
        Logger.d(tag() + "onDialReceived()");
        runOnSingleThreadPool(() -> mCurrentState.onDialReceived(this));
    }

    /**
     * Routes a server push. Ending pushes record the server log before queuing the state callback,
     * so the state already sees the final result. Offers and answers are uncompressed
     * asynchronously before being queued. Candidates, media status and custom items are handled on
     * the calling thread without involving the state.
     */
    void onEvent(Command command) {
        Logger.d(tag() + "onEvent(command: " + command.getClass().getSimpleName() + ")");
        if (command instanceof AcceptPushCommand) {
            runOnSingleThreadPool(() -> mCurrentState.onAcceptReceived(this, (AcceptPushCommand) command));

        } else if (command instanceof OtherDeviceAcceptedPushCommand) {
            // Recorded as ended by the local user, since another device of the same user took the
            // call.
            setLocalEndedCall(DirectCallEndResult.OTHER_DEVICE_ACCEPTED);
            runOnSingleThreadPool(() -> mCurrentState.onOtherDeviceAccepted(this));

        } else if (command instanceof OfferPushCommand) {
            String compressed = ((OfferPushCommand) command).getSdp();
            StringUtils.uncompress(compressed, result -> runOnSingleThreadPool(() -> mCurrentState.onOfferReceived(this, result)));

        } else if (command instanceof AnswerPushCommand) {
            String compressed = ((AnswerPushCommand) command).getSdp();
            StringUtils.uncompress(compressed, result -> runOnSingleThreadPool(() -> mCurrentState.onAnswerReceived(this, result)));

        } else if (command instanceof CandidatePushCommand) {
            Candidate candidate = ((CandidatePushCommand) command).getCandidate();
            if (candidate != null) {
                // WebRTC's IceCandidate constructor takes the mid first, then the line index, then
                // the SDP.
                IceCandidate iceCandidate = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMlineIndex(), candidate.getSdp());
                // A candidate that arrives before the peer connection client exists is dropped.
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }

        } else if (command instanceof RemoveCandidatesPushCommand) {
            List<Candidate> candidateList = ((RemoveCandidatesPushCommand) command).getCandidates();
            if (candidateList != null && candidateList.size() > 0) {
                // The array is sized to the list; a null list entry leaves its slot null.
                IceCandidate[] iceCandidates = new IceCandidate[candidateList.size()];
                for (int i = 0; i < candidateList.size(); i++) {
                    Candidate candidate = candidateList.get(i);
                    if (candidate != null) {
                        iceCandidates[i] = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMlineIndex(), candidate.getSdp());
                    }
                }

                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.removeRemoteIceCandidates(iceCandidates);
                }
            }

        } else if (command instanceof VideoStatusPushCommand) {
            boolean isEnabled = ((VideoStatusPushCommand) command).isEnabled();
            setRemoteVideoEnabled(isEnabled);

        } else if (command instanceof AudioStatusPushCommand) {
            boolean isEnabled = ((AudioStatusPushCommand) command).isEnabled();
            setRemoteAudioEnabled(isEnabled);

        } else if (command instanceof CancelPushCommand) {
            setEndedCall(DirectCallEndResult.CANCELED, ((CancelPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onCancelReceived(this));

        } else if (command instanceof DeclinePushCommand) {
            setEndedCall(DirectCallEndResult.DECLINED, ((DeclinePushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onDeclineReceived(this));

        } else if (command instanceof NoAnswerPushCommand) {
            setEndedCall(DirectCallEndResult.NO_ANSWER, ((NoAnswerPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onNoAnswerReceived(this));

        } else if (command instanceof EndPushCommand) {
            setEndedCall(DirectCallEndResult.COMPLETED, ((EndPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onEndReceived(this));

        } else if (command instanceof UnknownEndPushCommand) {
            setEndedCall(DirectCallEndResult.UNKNOWN, ((UnknownEndPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onUnknownEndReceived(this));

        } else if (command instanceof TimeoutPushCommand) {
            setEndedCall(DirectCallEndResult.TIMED_OUT, ((TimeoutPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onTimeoutReceived(this));

        } else if (command instanceof ConnectionLostPushCommand) {
            setEndedCall(DirectCallEndResult.CONNECTION_LOST, ((ConnectionLostPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onConnectionLostReceived(this));

        } else if (command instanceof UpdateCustomItemsPushCommand) {
            Map<String, String> customItems = ((UpdateCustomItemsPushCommand) command).getCustomItems();
            long affectedAt = ((UpdateCustomItemsPushCommand) command).getAffectedAt();
            // The items may be ignored as older than the ones held, but the event below is
            // dispatched with the pushed keys either way.
            setCustomItems(customItems, affectedAt);
            List<String> updatedKeys = ((UpdateCustomItemsPushCommand) command).getUpdatedKeys();
            dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, updatedKeys);

        } else if (command instanceof DeleteCustomItemsPushCommand) {
            Map<String, String> customItems = ((DeleteCustomItemsPushCommand) command).getCustomItems();
            long affectedAt = ((DeleteCustomItemsPushCommand) command).getAffectedAt();
            setCustomItems(customItems, affectedAt);
            List<String> deletedKeys = ((DeleteCustomItemsPushCommand) command).getDeletedKeys();
            dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, deletedKeys);
        }
    }

    /**
     * Once ENDED has shut the executor down, tasks are dropped silently, so later peer-connection
     * events and timer firings never reach a state.
     */
    private void runOnSingleThreadPool(Runnable runnable) {
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.execute(runnable);
        }
    }

    /**
     * Bridges peer-connection callbacks into signaling requests and state callbacks; the two
     * counters below are the only state it keeps.
     */
    private _PeerConnectionClient.PeerConnectionEvents mPeerConnectionEvents = new _PeerConnectionClient.PeerConnectionEvents() {
        // Cumulative totals from the previous stats event, used to compute per-interval loss; they
        // start at 0, so the first interval covers everything so far.
        private int mPrevTotalPacketsLost = 0;
        private long mPrevTotalPacketsReceived = 0;

        @Override
        public void onLocalDescription(boolean isInitiator, SessionDescription localSdp) {
            Logger.d(tag() + "[PCE] onLocalDescription()");
            if (localSdp != null && localSdp.description != null) {
                // The offer or answer is compressed before sending; an empty or null result sends
                // nothing. isInitiator picks an offer over an answer.
                StringUtils.compress(localSdp.description, result -> {
                    if (result != null && result.length() > 0) {
                        if (isInitiator) {
                            sendOfferRequest(result);
                        } else {
                            sendAnswerRequest(result);
                        }
                    }
                });
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Logger.d(tag() + "[PCE] onIceCandidate(" + (iceCandidate != null ? iceCandidate.toString() : null) + ")");
            // Only relay candidates, whose SDP contains "typ relay", are sent to the server; all
            // other candidate types are not signaled.
            if (iceCandidate != null
                && iceCandidate.sdp != null
                && iceCandidate.sdp.contains("typ relay")) {
                sendCandidateRequest(iceCandidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Logger.d(tag() + "[PCE] onIceCandidatesRemoved(" + (iceCandidates != null ? iceCandidates.length : 0) + ")");
            if (iceCandidates != null) {
                // Sends every removed candidate, whatever its type.
                sendRemoveCandidatesRequest(iceCandidates);
            }
        }

        @Override
        public void onIceConnected() {
            Logger.d(tag() + "[PCE] onIceConnected()");
            runOnSingleThreadPool(() -> mCurrentState.onIceConnected(DirectCall.this));
        }

        @Override
        public void onConnected() {
            Logger.d(tag() + "[PCE] onConnected()");
            // Stats events are turned on once the connection is up, which is what starts
            // onRtcStatsEvent calls.
            if (ENABLE_STATS_EVENTS && mPeerConnectionClient != null) {
                mPeerConnectionClient.enableStatsEvents();
            }
        }

        @Override
        public void onIceDisconnected() {
            Logger.d(tag() + "[PCE] onIceDisconnected()");
            runOnSingleThreadPool(() -> mCurrentState.onIceDisconnected(DirectCall.this));
        }

        @Override
        public void onIceFailed() {
            Logger.d(tag() + "[PCE] onIceFailed()");
            runOnSingleThreadPool(() -> mCurrentState.onIceFailed(DirectCall.this));
        }

        @Override
        public void onDisconnected() {
            Logger.d(tag() + "[PCE] onDisconnected()");
            // Do nothing.
        }

        @Override
        public void onFailed() {
            Logger.d(tag() + "[PCE] onFailed()");
            // Do nothing.
        }

        @Override
        public void onPeerConnectionClosed() {
            Logger.d(tag() + "[PCE] onPeerConnectionClosed()");
            // Reached after close() when a client exists, giving the state its onClosed.
            runOnSingleThreadPool(() -> mCurrentState.onClosed(DirectCall.this));
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
        }

        @Override
        public void onPeerConnectionError(String error) {
            Logger.e(tag() + "[PCE] onPeerConnectionError() => " + error);
            // Any peer connection error hands the state an unknown end.
            runOnSingleThreadPool(() -> mCurrentState.unknownEnd(DirectCall.this));
        }

        @Override
        public void onPeerConnectionAudioError(String error) {
            Logger.e(tag() + "[PCE] onPeerConnectionAudioError() => " + error);
        }

        @Override
        public void onRtcStatsEvent(Map<String, RTCStats> stats) {
            if (ENABLE_STATS_EVENTS) {
                // Common
                double timestamp = RtcStatsUtils.getTimestamp(stats);
                // The audio round-trip time is converted from seconds to milliseconds and
                // truncated, so 0.0456 becomes 45.
                int rtt = (int) (RtcStatsUtils.getAudioStreamRtt(stats) * 1_000);
                String networkType = RtcStatsUtils.getNetworkType(stats);

                // Inbound Audio Streams
                Bundle bundle = RtcStatsUtils.getInboundAudioStreamProperties(stats);
                String codec = bundle.getString("codec", "");
                // Jitter is converted from seconds the same way; a missing value of -1 becomes
                // -1000, which the stat below reports as null.
                int jitter = (int) (bundle.getDouble("jitter", -1) * 1_000);
                int totalPacketsLost = bundle.getInt("packetsLost", -1);
                long totalPacketsReceived = bundle.getLong("packetsReceived", -1);
                long packetsSent = bundle.getLong("packetsSent", -1);

                // Losses and receipts for this interval are differences of totals. For example,
                // previous totals of 10 lost and 990 received with current totals of 12 and 1490
                // give 2 and 500, for a loss rate of 2 / 502 × 100 ≈ 0.40%.
                int packetsLost = totalPacketsLost - mPrevTotalPacketsLost;
                long packetsReceived = totalPacketsReceived - mPrevTotalPacketsReceived;
                double packetsLostRate = (double) packetsLost / (packetsLost + packetsReceived) * 100;
                // When no packets were counted, 0 / 0 gives NaN, which is reported as a 0% rate.
                packetsLostRate = Double.isNaN(packetsLostRate) ? 0 : packetsLostRate;
                double totalPacketsLostRate = (double) totalPacketsLost / (totalPacketsLost + totalPacketsReceived) * 100;
                totalPacketsLostRate = Double.isNaN(totalPacketsLostRate) ? 0 : totalPacketsLostRate;
                // The score is computed from jitter, half the round-trip time and this interval's
                // loss rate.
                double mos = RtcStatsUtils.getMos(jitter, rtt / 2, packetsLostRate);

                // save as prev values
                mPrevTotalPacketsReceived = totalPacketsReceived;
                mPrevTotalPacketsLost = totalPacketsLost;

                // Send Stat logs
                final AudioStreamStat stat = new AudioStreamStat(
                    codec, rtt >= 0 ? rtt : null, jitter >= 0 ? jitter : null,
                    packetsLost, totalPacketsLost, totalPacketsReceived, packetsSent,
                    packetsLostRate, totalPacketsLostRate, mos);
                final StatsLogRequest statsLogRequest =
                    new StatsLogRequest(SendBirdCall.getApplicationId(), mCallId, mMyRole,
                        mIsVideoCall, timestamp, networkType, stat);
                mCommandSender.send(statsLogRequest, null);
            }
        }
    };

    /**
     * Goes to the user listener through runOnThreadOption, separately from the broadcast listener
     * used by startAudioManager.
     */
    void onAudioDeviceChanged(AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {
        Logger.d(tag() + "onAudioDeviceChanged(currentAudioDevice: " + currentAudioDevice + ", availableAudioDevices: " + availableAudioDevices + ")");
        SendBirdCall.runOnThreadOption(() -> {
            if (mListener != null) {
                mListener.onAudioDeviceChanged(this, currentAudioDevice, availableAudioDevices);
            }
        });
    }

    /**
     * Restarts the state timer with a new delay; the old timer is cancelled first, so only the new
     * one fires.
     */
    void setStateTimerDelay(long delay) {
        stopStateTimer();
        startStateTimer(delay);
    }

    /**
     * Exposes the same events object that was given to the peer connection client at creation.
     */
    _PeerConnectionClient.PeerConnectionEvents getPeerConnectionEvents() {
        return mPeerConnectionEvents;
    }
}
