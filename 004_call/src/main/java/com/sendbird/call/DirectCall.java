/*
 * Runs one two-party audio or video call from either end. Three constructors set it up: as a
 * callee ringing from a dial push, as a callee whose call was already canceled, or as a caller
 * about to dial. Each constructor picks a starting state object. Public methods, peer-connection
 * callbacks and server push commands pass their work to the current state through a single-thread
 * executor, so state handlers run one at a time in submission order. The states call back into the
 * package-private helpers here to send requests, run timers and open or close the peer connection.
 * Acknowledgments record end results before re-entering the state. Once ENDED is dispatched the
 * executor is shut down, and later state work is dropped.
 */
package com.sendbird.call;

import android.content.Context;
import android.support.annotation.NonNull;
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
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Holds the call's data and one replaceable state reference. Fields are written from the executor,
 * from request callbacks and from onEvent, and public getters read them from whatever thread the
 * app uses.
 */
public class DirectCall extends BaseCall {
    /**
     * Checked in onConnected: while true, the peer connection client is asked for stats events
     * once it reports connected.
     */
    private static final boolean ENABLE_STATS_EVENTS = true;
    /**
     * Period in milliseconds for startAliveTimer. The first alive request goes out at once, then
     * one every 10,000 ms until stopAliveTimer cancels the timer.
     */
    private static final long ALIVE_INTERVAL = 10_000L;

    private Context mContext;
    private CommandSender mCommandSender;
    private RingingListener mRingingListener;
    private BroadcastListener mBroadcastListener;
    /**
     * Internal listener that is told about ENDED synchronously and before the app listener. It is
     * set through setEndListener.
     */
    private DirectCallEndListener mEndListener;

    /**
     * For a caller this comes from DialParams. For a callee it stays null until sendAcceptRequest
     * stores the accepted options, which must happen before createPeerConnection passes it to the
     * factory.
     */
    private CallOptions mCallOptions;

    private boolean mIsVideoCall;
    /**
     * Decides which of mCaller and mCallee is the local user in getLocalUser and getRemoteUser,
     * and which prefix tag() logs.
     */
    private boolean mAmICallee;

    private DirectCallUserRole mMyRole;
    /**
     * Known at construction for a callee. For a caller it stays null until the dial acknowledgment
     * supplies it, and the alive task skips sending while it is empty.
     */
    private String mCallId;
    private DirectCallUser mCaller;
    private DirectCallUser mCallee;
    /**
     * This class only replaces the whole map, through setCustomItems or at construction, and
     * getCustomItems hands out copies rather than this map.
     */
    private Map<String, String> mCustomItems;
    /**
     * Server timestamp of the last custom-items change applied. Starting at 0 lets the first
     * update with a non-negative timestamp through.
     */
    private long mCustomItemsLastAffectedAt = 0;
    /**
     * Read by createPeerConnection to build the ICE server list. In this class only the dial-push
     * constructor sets it.
     */
    private TurnCredential mTurnCredential;

    private PeerConnectionClient mPeerConnectionClient;

    /**
     * Wall-clock milliseconds, where 0 means media has not started. updateStartTimestamp sets it,
     * and both getDuration and updateEndTimestamp measure from it.
     */
    private long mStartTimestamp = 0L;
    private long mEndTimestamp = 0L;

    /**
     * Stays NONE until some end path runs. Local end paths set it first, and a server call log
     * arriving later overwrites it.
     */
    private DirectCallEndResult mEndResult = DirectCallEndResult.NONE;
    private DirectCallUser mEndedBy;
    /**
     * Final duration, either computed in updateEndTimestamp or copied from a server call log,
     * whichever runs last. While it is 0, getDuration computes a live value instead.
     */
    private long mDuration;

    /**
     * Every call behaviour is delegated to this object. After the constructors, only changeState
     * replaces it.
     */
    private DirectCallState mCurrentState;
    /**
     * A cancelled java.util.Timer rejects new tasks, so startStateTimer and startAliveTimer each
     * create a fresh Timer instead of reusing these.
     */
    private Timer mStateTimer = new Timer();
    private Timer mAliveTimer = new Timer();

    private DirectCallListener mListener;

    /**
     * All four flags start enabled. The local ones are reset from call options on dial
     * acknowledgment or accept. Remote audio follows the peer's constraints and audio-status
     * pushes.
     */
    private boolean mIsLocalVideoEnabled = true;
    private boolean mIsRemoteVideoEnabled = true;
    private boolean mIsLocalAudioEnabled = true;
    private boolean mIsRemoteAudioEnabled = true;

    /**
     * Serializes every state-object call in submission order. It is shut down when ENDED is
     * dispatched.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Callee's Constructor
     *
     * @param commandSender  The CommandSender
     * @param command        The DialPushCommand instance from SendBird server
     * @param broadcastListener       The BroadcastListener
     */
    DirectCall(Context context, CommandSender commandSender, DialPushCommand command,
               RingingListener ringingListener, BroadcastListener broadcastListener) {
        Logger.d("[DirectCall] DirectCall(command: DialPushCommand) as callee");

        mContext = context;
        mCommandSender = commandSender;
        mRingingListener = ringingListener;
        mBroadcastListener = broadcastListener;

        mIsVideoCall = command.isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;

        mCallId = command.getCallId();
        mCaller = command.getCaller();
        mCallee = command.getCallee();
        mCustomItems = command.getCustomItems();
        // setRemoteAudioEnabled only posts an event when mListener is set, and no listener can
        // exist during construction, so this just stores the remote audio flag.
        setRemoteConstraints(command.getConstraints());
        mTurnCredential = command.getTurnCredential();
        mCurrentState = new DirectCallRingingState();
        // Submitted last, so every field above is already written before the state's onCreate
        // reads them on the executor thread.
        runOnSingleThreadPool(() -> mCurrentState.onCreate(DirectCall.this));
    }

    /**
     * Callee Missed Call Constructor
     *
     * @param commandSender  The CommandSender
     * @param command        The CancelPushCommand instance from SendBird server
     * @param broadcastListener       The BroadcastListener
     */
    DirectCall(Context context, CommandSender commandSender, CancelPushCommand command,
               RingingListener ringingListener, BroadcastListener broadcastListener) {
        Logger.d("[DirectCall] DirectCall(command: CancelPushCommand) as callee");

        mContext = context;
        mCommandSender = commandSender;
        mRingingListener = ringingListener;
        mBroadcastListener = broadcastListener;

        mIsVideoCall = command.getEndedCallLog().isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;

        mCallId = command.getCallId();
        mCaller = command.getEndedCallLog().getCaller();
        mCallee = command.getEndedCallLog().getCallee();
        // Copies result CANCELED, ended-by, duration, caller and callee from the server's log
        // before the state's onCreate is queued.
        setEndedCall(DirectCallEndResult.CANCELED, command.getEndedCallLog());
        // This callee starts in the canceled state and never rings.
        mCurrentState = new DirectCallCanceledState();
        runOnSingleThreadPool(() -> mCurrentState.onCreate(DirectCall.this));
    }

    /**
     * Caller's Constructor
     *
     * @param commandSender  The CommandSender
     * @param params         The DialParams instance
     * @param dialHandler The DialHandler
     * @param broadcastListener       The BroadcastListener
     */
    DirectCall(Context context, CommandSender commandSender, @NonNull DialParams params,
               DialHandler dialHandler, RingingListener ringingListener, BroadcastListener broadcastListener) {
        Logger.d("[DirectCall] DirectCall() as caller");
        mContext = context;
        mCommandSender = commandSender;
        mRingingListener = ringingListener;
        mBroadcastListener = broadcastListener;

        mIsVideoCall = params.mIsVideoCall;
        mAmICallee = false;
        mMyRole = DirectCallUserRole.CALLER;

        // Options and custom items come straight from the dial parameters. Call ID, caller and
        // callee remain null until sendDialRequest's acknowledgment fills them.
        mCallOptions = params.mCallOptions;
        mCustomItems = params.mCustomItems;
        // The idle state is given the callee ID and the dial handler; the state's onCreate runs
        // later on the executor.
        mCurrentState = new DirectCallIdleState(params.mCalleeId, dialHandler);
        runOnSingleThreadPool(() -> mCurrentState.onCreate(DirectCall.this));
    }

    /**
     * Gets the unique ID of the call.
     *
     * @return The unique ID of the call
     */
    public String getCallId() {
        return mCallId;
    }

    /**
     * Retrieves the call as video call.
     *
     * @return a boolean value represent the video call
     */
    public boolean isVideoCall() {
        return mIsVideoCall;
    }

    /**
     * Gets the information of the caller.
     *
     * @return {@link DirectCallUser} instance represent the caller
     */
    public DirectCallUser getCaller() {
        return mCaller;
    }

    /**
     * Gets the information of the callee.
     *
     * @return {@link DirectCallUser} instance represent the callee
     */
    public DirectCallUser getCallee() {
        return mCallee;
    }

    /**
     * Gets the information of the local user.
     *
     * @return {@link DirectCallUser} instance represent the local user
     */
    public DirectCallUser getLocalUser() {
        // For a caller whose dial has not been acknowledged, both users are null, so this and
        // getRemoteUser return null.
        if (mAmICallee) {
            return mCallee;
        }
        else {
            return mCaller;
        }
    }

    /**
     * Gets the information of the remote user.
     *
     * @return {@link DirectCallUser} instance represent the user who opposite of local user in a two-way direct call
     */
    public DirectCallUser getRemoteUser() {
        if (mAmICallee) {
            return mCaller;
        }
        else {
            return mCallee;
        }
    }

    /**
     * Gets local user's role.
     *
     * @return {@link DirectCallUserRole} instance represent the role of local user, 'CALLER' or 'CALLEE'
     */
    public DirectCallUserRole getMyRole() {
        return mMyRole;
    }

    /**
     * Gets the last user who ends a call.
     *
     * @return {@link DirectCallUser} instance represent the user who last ends the call
     */
    public DirectCallUser getEndedBy() {
        return mEndedBy;
    }

    /**
     * Gets the state of the call.
     *
     * @return {@link DirectCallEndResult} instance represent the result of the call
     */
    public DirectCallEndResult getEndResult() {
        return mEndResult;
    }

    /**
     * Gets the duration of connected the media of the call. If the call is ongoing, the duration is between started time and local time.
     *
     * @return a long value represent the duration
     */
    public long getDuration() {
        // Example: with mDuration 0, a start at 1,000 and a current time of 4,500, the result is
        // 3,500. A nonzero mDuration is returned as is, and a call that never started returns 0.
        // Math.max keeps a clock stepped backwards from giving a negative value.
        long duration = mDuration;
        if (mDuration == 0L && mStartTimestamp > 0L) {
            duration = Math.max(System.currentTimeMillis() - mStartTimestamp, 0L);
        }
        return duration;
    }

    /**
     * Sets an instance of DirectCallListener{@link DirectCallListener}.
     *
     * @param listener an instance of DirectCallListener{@link DirectCallListener}
     */
    public void setListener(DirectCallListener listener) {
        Logger.d(tag() + "setListener()");
        // Posted listener tasks read mListener when they run, not when they were posted, so
        // replacing or clearing it here also affects events already queued.
        mListener = listener;
    }

    /**
     * Accepts an incoming call.
     *
     * @param callOptions {@link CallOptions} instance
     */
    public void accept(CallOptions callOptions) {
        accept(new AcceptParams().setCallOptions(callOptions));
    }

    /**
     * Accepts an incoming call with {@link CallOptions} instance
     *
     * @param params an instance of {@link AcceptParams} includes {@link CallOptions} instance
     */
    public void accept(AcceptParams params) {
        Logger.d(tag() + "accept()");

        // Null params and null options are both replaced with defaults, so the state and
        // sendAcceptRequest can read params.mCallOptions without checks.
        if (params == null) {
            params = new AcceptParams();
        }
        if (params.mCallOptions == null) {
            params.mCallOptions = new CallOptions();
        }
        AcceptParams finalParams = params;
        // The state is read when the task runs, not now, so the state current at that moment
        // decides whether accepting does anything.
        runOnSingleThreadPool(() -> mCurrentState.accept(DirectCall.this, finalParams));
    }

    /**
     * Ends the current ongoing call.
     */
    public void end() {
        Logger.d(tag() + "end()");
        // The current state picks which request, if any, ends the call. Each send*Request below
        // records a different end result.
        runOnSingleThreadPool(() -> mCurrentState.end(DirectCall.this));
    }

    /**
     * Retrieves the ended status of the call.
     *
     * @return boolean value represent this direct call instance is ended by any endResult
     */
    public boolean isEnded() {
        // Becomes true as soon as the ending state is entered, before the server has acknowledged
        // the end.
        return mCurrentState instanceof DirectCallEndingState ||
                mCurrentState instanceof DirectCallEndedState;
    }

    /**
     * Retrieves whether the local audio input for the call is enabled.
     *
     * @return boolean value represent whether the local audio input for the call is enabled
     */
    public boolean isLocalAudioEnabled() {
        return mIsLocalAudioEnabled;
    }

    /**
     * Retrieves whether the remote audio input for the call is enabled.
     *
     * @return boolean value represent whether the remote audio input for the call is enabled
     */
    public boolean isRemoteAudioEnabled() {
        return mIsRemoteAudioEnabled;
    }

    /**
     * Turn off local audio input for the call.
     */
    public void muteMicrophone() {
        Logger.d(tag() + "muteMicrophone()");
        // Only acts while the connected state is current. In any other state the call does
        // nothing, and neither the track nor the flag changes.
        if (mPeerConnectionClient != null && isWebRtcConnected()) {
            // The track is muted first, then the flag is set, then the server is told with no
            // callback, so the result of that request is not checked.
            mPeerConnectionClient.setAudioEnabled(false);
            setLocalAudioEnabled(false);
            AudioStatusRequest audioStatusRequest = new AudioStatusRequest(mCallId, false);
            mCommandSender.send(audioStatusRequest, null);
        }
    }

    /**
     * Turn on local audio input for the call.
     */
    public void unmuteMicrophone() {
        Logger.d(tag() + "unmuteMicrophone()");
        // Mirrors muteMicrophone, with the same connected-state condition and the same unchecked
        // status request.
        if (mPeerConnectionClient != null && isWebRtcConnected()) {
            mPeerConnectionClient.setAudioEnabled(true);
            setLocalAudioEnabled(true);
            AudioStatusRequest audioStatusRequest = new AudioStatusRequest(mCallId, true);
            mCommandSender.send(audioStatusRequest, null);
        }
    }

    /**
     * Get the currently audio device for the call.
     */
    public AudioDevice getCurrentAudioDevice() {
        AudioDevice audioDevice = null;
        // Returns null until createPeerConnection has built a client.
        if (mPeerConnectionClient != null) {
            audioDevice = mPeerConnectionClient.getCurrentAudioDevice();
        }
        Logger.d(tag() + "getCurrentAudioDevice() => " + audioDevice);
        return audioDevice;
    }

    /**
     * Get the list of available audio devices for the call.
     */
    public Set<AudioDevice> getAvailableAudioDevices() {
        // An empty set is returned before a peer connection exists. After that the client's own
        // set is returned.
        Set<AudioDevice> audioDevices = new HashSet<>();
        if (mPeerConnectionClient != null) {
            audioDevices = mPeerConnectionClient.getAvailableAudioDevices();
        }
        Logger.d(tag() + "getAvailableAudioDevices() => " + audioDevices);
        return audioDevices;
    }

    /**
     * Select audio device for the call.
     */
    public boolean selectAudioDevice(AudioDevice audioDevice) {
        // Reports false when no peer connection exists yet.
        boolean result = false;
        if (mPeerConnectionClient != null) {
            result = mPeerConnectionClient.selectAudioDevice(audioDevice);
        }
        Logger.d(tag() + "selectAudioDevice(audioDevice: " + audioDevice + ") => " + result);
        return result;
    }

    public Map<String, String> getCustomItems() {
        // Callers always get a fresh map, empty when none is stored, so their edits do not reach
        // the stored items.
        if (mCustomItems == null) {
            return new HashMap<>();
        }
        return new HashMap<>(mCustomItems);
    }

    public void updateCustomItems(Map<String, String> customItems, CustomItemsHandler handler) {
        // A null map fails at once through the handler and sends no request. An empty map is sent
        // as is.
        if (customItems == null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null, null, SendBirdException.getSendBirdException("customItems"));
                }
            });
            return;
        }

        UpdateCustomItemsRequest req = new UpdateCustomItemsRequest(mCallId, customItems);
        mCommandSender.send(req, (response, e) -> {
            // A send failure reports its error; any other response is reported with a fixed error
            // code.
            if (response instanceof UpdateCustomItemsResponse) {
                Map<String, String> result = ((UpdateCustomItemsResponse) response).getCustomItems();
                List<String> affectedKeys = ((UpdateCustomItemsResponse) response).getUpdatedKeys();
                long affectedAt = ((UpdateCustomItemsResponse) response).getAffectedAt();
                // The stored items are replaced only when there was no error and the server
                // returned a map, and setCustomItems can still drop it as older. The handler
                // receives the server's map either way.
                if (e == null) {
                    if (result != null) {
                        setCustomItems(result, affectedAt);
                    }
                }
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(result, affectedKeys, e);
                    }
                });
            }
            else {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, null, e != null ? e : SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA));
                    }
                });

            }
        });
    }

    /**
     * The key set is passed through unchecked, including null, which deleteAllCustomItems relies
     * on.
     */
    public void deleteCustomItems(Set<String> customItemKeys, CustomItemsHandler handler) {

        DeleteCustomItemsRequest req = new DeleteCustomItemsRequest(mCallId, customItemKeys);
        mCommandSender.send(req, (response, e) -> {
            // Handled like updateCustomItems. The returned map is applied only on success, and a
            // response of another type reports the send error or a malformed-data error.
            if (response instanceof DeleteCustomItemsResponse) {
                Map<String, String> result = ((DeleteCustomItemsResponse) response).getCustomItems();
                List<String> affectedKeys = ((DeleteCustomItemsResponse) response).getDeletedKeys();
                long affectedAt = ((DeleteCustomItemsResponse) response).getAffectedAt();
                if (e == null) {
                    if (result != null) {
                        setCustomItems(result, affectedAt);
                    }
                }
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(result, affectedKeys, e);
                    }
                });
            }
            else {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, null, e != null ? e : SendBirdException.getSendBirdException(SendBirdError.ERR_MALFORMED_DATA));
                    }
                });
            }
        });
    }

    public void deleteAllCustomItems(CustomItemsHandler handler) {
        // Sends a delete request whose key set is null.
        deleteCustomItems(null, handler);
    }

    /**
     * Change the state to next state
     *
     * @param nextState The nextState state to be changed to
     */
    void changeState(@NonNull DirectCallState nextState) {
        Logger.d(tag() + "changeState(). " + mCurrentState.getStateName() + " => " + nextState.getStateName());

        // States are compared by name, so switching to a new instance of the current state does
        // nothing: the old instance stays and no onCreate runs.
        if (mCurrentState.getStateName().equals(nextState.getStateName())) return;

        // The old state's onDestroy runs before the swap and the new state's onCreate after it.
        // That ordering is what lets each hook see its own state as mCurrentState.
        mCurrentState.onDestroy(DirectCall.this);
        mCurrentState = nextState;
        mCurrentState.onCreate(DirectCall.this);
    }

    void updateStartTimestamp() {
        Logger.d(tag() + "updateStartTimestamp()");
        // Setting this makes getDuration start counting live from now.
        mStartTimestamp = System.currentTimeMillis();
    }

    void updateEndTimestamp() {
        mEndTimestamp = System.currentTimeMillis();
        // If media never started, mDuration keeps its value, which is 0 unless a call log set it.
        // Example: a start at 10,000 and an end at 70,000 give 60,000 ms.
        if (mStartTimestamp > 0L) {
            mDuration = Math.max(mEndTimestamp - mStartTimestamp, 0L);
        }
        Logger.d(tag() + "updateEndTimestamp() => mDuration: " + mDuration);
    }

    void startStateTimer(long delay) {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => startStateTimer(" + delay + ")");
        // Any earlier timer is replaced here without being cancelled; setStateTimerDelay stops it
        // first.
        mStateTimer = new Timer();
        mStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread does not touch the state. It queues timeout on the executor,
                // which drops the task once the call has ended and the executor is shut down.
                runOnSingleThreadPool(() -> mCurrentState.timeout(DirectCall.this));
            }
        }, delay);
    }

    void stopStateTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => stopStateTimer()");
        // Cancelling drops a pending timeout. Cancelling a timer that already fired or was
        // cancelled has no effect.
        mStateTimer.cancel();
    }

    void startAliveTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => startAliveTimer(" + ALIVE_INTERVAL + ")");
        mAliveTimer = new Timer();
        // Runs on the timer's own thread rather than the executor, with no initial delay and then
        // every ALIVE_INTERVAL.
        mAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped while the call ID is unknown, as for a caller before the dial
                // acknowledgment.
                if (!TextUtils.isEmpty(mCallId)) {
                    AliveRequest aliveRequest = new AliveRequest(mCallId);
                    mCommandSender.send(aliveRequest, null);
                }
            }
        }, 0L, ALIVE_INTERVAL);
    }

    void stopAliveTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => stopAliveTimer()");
        mAliveTimer.cancel();
    }

    void setStateTimerDelay(long timeout) {
        // Stopping and then starting restarts the countdown from now with the new delay.
        stopStateTimer();
        startStateTimer(timeout);
    }

    void sendDialRequest(String calleeId) {
        Logger.d(tag() + "sendDialRequest(calleeId: " + calleeId + ")");
        // mCallOptions must be non-null here, since its flags are read directly. In this class it
        // comes from DialParams in the caller constructor.
        DialRequest dialRequest = new DialRequest(calleeId, mIsVideoCall, mCallOptions.mVideoEnabled, mCallOptions.mAudioEnabled, mCustomItems);
        mCommandSender.send(dialRequest, (response, e) -> {
            // On success, the server's values replace the local ones, including the video flag.
            // The media flags are set after that, so setLocalVideoEnabled sees the server's call
            // type and a voice call forces local video off.
            if (e == null && response instanceof DialResponse) {
                mIsVideoCall = ((DialResponse) response).isVideoCall();
                mCallId = ((DialResponse) response).getCallId();
                mCaller = ((DialResponse) response).getCaller();
                mCallee = ((DialResponse) response).getCallee();
                setLocalVideoEnabled(mCallOptions.mVideoEnabled);
                setLocalAudioEnabled(mCallOptions.mAudioEnabled);
            }
            else {
                // A send error or a response of another type marks the call DIAL_FAILED, ended by
                // the local user.
                setLocalEndedCall(DirectCallEndResult.DIAL_FAILED);
            }
            // The state is told either way and gets the raw error, which is null when the send
            // succeeded but the response was of another type.
            runOnSingleThreadPool(() -> mCurrentState.onDialAckReceived(DirectCall.this, e));
        });
    }

    void sendAcceptRequest(AcceptParams params) {
        Logger.d(tag() + "sendAcceptRequest()");
        // The accepted options are stored before createPeerConnection, which passes mCallOptions
        // to the factory.
        mCallOptions = params.mCallOptions;
        setLocalVideoEnabled(params.mCallOptions.mVideoEnabled);
        setLocalAudioEnabled(params.mCallOptions.mAudioEnabled);
        // The peer connection is built before the accept request goes out, using the TURN
        // credential from the dial push.
        createPeerConnection(mTurnCredential);
        AcceptRequest acceptRequest = new AcceptRequest(mCallId, params.mCallOptions.mVideoEnabled, params.mCallOptions.mAudioEnabled);
        mCommandSender.send(acceptRequest, (response, e) -> {
            // Only a send error marks ACCEPT_FAILED; the content of the response is not checked.
            if (e != null) {
                setLocalEndedCall(DirectCallEndResult.ACCEPT_FAILED);
            }
            runOnSingleThreadPool(() -> mCurrentState.onAcceptAckReceived(DirectCall.this, e));
        });
    }

    void createOffer() {
        Logger.d(tag() + "createOffer()");
        // Does nothing until createPeerConnection has built a client.
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createOffer();
        }
    }
    void createAnswer() {
        Logger.d(tag() + "createAnswer()");
        // Like createOffer, this does nothing before a client exists.
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createAnswer();
        }
    }
    void setRemoteDescription(SessionDescription.Type type, String sdp) {
        // type must be non-null because the log line reads it before any check.
        Logger.d(tag() + "setRemoteDescription(type: " + type.canonicalForm() + ")");
        // A null or empty SDP, or a missing client, makes this a no-op.
        if (sdp != null && sdp.length() > 0) {
            if (mPeerConnectionClient != null) {
                SessionDescription sessionDescription = new SessionDescription(type, sdp);
                mPeerConnectionClient.setRemoteDescription(sessionDescription);
            }
        }
    }

    void sendCancelRequest() {
        Logger.d(tag() + "sendCancelRequest()");
        // The local result is recorded before sending, so it stands even if the request fails. A
        // CancelResponse then overwrites it with the server's call log, which can change ended-by
        // and duration.
        setLocalEndedCall(DirectCallEndResult.CANCELED);

        CancelRequest cancelRequest = new CancelRequest(mCallId);
        mCommandSender.send(cancelRequest, (response, e) -> {
            if (response instanceof CancelResponse) {
                setEndedCall(DirectCallEndResult.CANCELED, ((CancelResponse) response).getEndedCallLog());
            }
            // The state hears of the acknowledgment even when the response type did not match, and
            // gets the error to decide.
            runOnSingleThreadPool(() -> mCurrentState.onCancelAckReceived(DirectCall.this, e));
        });
    }

    void sendDeclineRequest() {
        Logger.d(tag() + "sendDeclineRequest()");
        // Recorded as DECLINED by the local user first. A matching response then applies the
        // server's log, and the state is told in every case.
        setLocalEndedCall(DirectCallEndResult.DECLINED);

        DeclineRequest declineRequest = new DeclineRequest(mCallId);
        mCommandSender.send(declineRequest, (response, e) -> {
            if (response instanceof DeclineResponse) {
                setEndedCall(DirectCallEndResult.DECLINED, ((DeclineResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onDeclineAckReceived(DirectCall.this, e));
        });
    }

    void sendNoAnswerRequest() {
        Logger.d(tag() + "sendNoAnswerRequest()");
        // Same pattern with NO_ANSWER: the local result first, then the server's log if the
        // response matches, then the state.
        setLocalEndedCall(DirectCallEndResult.NO_ANSWER);

        NoAnswerRequest noAnswerRequest = new NoAnswerRequest(mCallId);
        mCommandSender.send(noAnswerRequest, (response, e) -> {
            if (response instanceof NoAnswerResponse) {
                setEndedCall(DirectCallEndResult.NO_ANSWER, ((NoAnswerResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onNoAnswerAckReceived(DirectCall.this, e));
        });
    }

    void sendEndRequest() {
        Logger.d(tag() + "sendEndRequest()");
        // COMPLETED is recorded locally before the end request is sent, and the server's log
        // overrides it on a matching response.
        setLocalEndedCall(DirectCallEndResult.COMPLETED);

        EndRequest endRequest = new EndRequest(mCallId);
        mCommandSender.send(endRequest, (response, e) -> {
            if (response instanceof EndResponse) {
                setEndedCall(DirectCallEndResult.COMPLETED, ((EndResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onEndAckReceived(DirectCall.this, e));
        });
    }

    void sendUnknownEndRequest() {
        Logger.d(tag() + "sendUnknownEndRequest()");
        // UNKNOWN is recorded locally first and is replaced by the server's log when an
        // UnknownEndResponse comes back.
        setLocalEndedCall(DirectCallEndResult.UNKNOWN);

        UnknownEndRequest unknownEndRequest = new UnknownEndRequest(mCallId);
        mCommandSender.send(unknownEndRequest, (response, e) -> {
            if (response instanceof UnknownEndResponse) {
                setEndedCall(DirectCallEndResult.UNKNOWN, ((UnknownEndResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onUnknownEndAckReceived(DirectCall.this, e));
        });
    }

    void sendTimeoutRequest(@NonNull TimeoutRequest.Reason reason) {
        Logger.d(tag() + "sendTimeoutRequest()");
        // TIMED_OUT is recorded locally first. The reason is sent with the request, and the state
        // gets the acknowledgment.
        setLocalEndedCall(DirectCallEndResult.TIMED_OUT);

        TimeoutRequest timeoutRequest = new TimeoutRequest(mCallId, reason);
        mCommandSender.send(timeoutRequest, (response, e) -> {
            if (response instanceof TimeoutResponse) {
                setEndedCall(DirectCallEndResult.TIMED_OUT, ((TimeoutResponse) response).getEndedCallLog());
            }
            runOnSingleThreadPool(() -> mCurrentState.onTimeoutAckReceived(DirectCall.this, e));
        });
    }

    void sendConnectionLostRequest() {
        Logger.d(tag() + "sendConnectionLostRequest()");
        // Unlike the other end requests, this acknowledgment only updates the recorded result and
        // is not forwarded to the state.
        setLocalEndedCall(DirectCallEndResult.CONNECTION_LOST);

        ConnectionLostRequest connectionLostRequest = new ConnectionLostRequest(mCallId);
        mCommandSender.send(connectionLostRequest, (response, e) -> {
            if (response instanceof ConnectionLostResponse) {
                setEndedCall(DirectCallEndResult.CONNECTION_LOST, ((ConnectionLostResponse) response).getEndedCallLog());
            }
        });
    }

    void abort() {
        Logger.d(tag() + "abort()");
        // Marks the call CANCELED locally without sending anything to the server, then closes the
        // peer connection.
        setLocalEndedCall(DirectCallEndResult.CANCELED);
        close();
    }

    void close() {
        // The state learns of the closure through onClosed, either right away when no client
        // exists or after the client reports closing.
        Logger.d(tag() + "close()");
        // close peerConnection
        closePeerConnectionClient();
    }

    void dispatchEvent(DirectCallEventType type) {
        dispatchEvent(type, null);
    }

    private void dispatchEvent(DirectCallEventType type, List<String> customItemKeys) {
        Logger.d(tag() + "dispatchEvent(type: " + type + "), mListener = " + mListener);

        // RINGING goes only to the ringing listener when one is set. Without one it falls through,
        // and since the switch has no RINGING case nothing else happens.
        if (type == DirectCallEventType.RINGING) {
            if (mRingingListener != null) {
                mRingingListener.onRinging(this);
                return;
            }
        }

        // The end listener is called synchronously on this thread. The executor is shut down next,
        // even when no app listener is set, and only then is onEnded posted to the app listener.
        if (type == DirectCallEventType.ENDED) {
            if (mEndListener != null) {
                mEndListener.onEnded(this);
            }
            // Tasks already queued still run; the ended call takes no new ones.
            mSingleThreadExecutor.shutdown();
        }
        // Each app-listener event is posted through runOnThreadOption and checks mListener again
        // when it runs, because the listener may be cleared in between.
        if (mListener == null) return;
        switch (type) {
            case ESTABLISHED: {
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onEstablished(this);
                    }
                });
                break;
            }
            case CONNECTED: {
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onConnected(this);
                    }
                });
                break;
            }
            case ENDED: {
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onEnded(this);
                    }
                });
                break;
            }
            case RECONNECTED: {
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onReconnected(this);
                    }
                });
                break;
            }
            case RECONNECTING: {
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null) {
                        mListener.onReconnecting(this);
                    }
                });
                break;
            }
            case UPDATE_CUSTOM_ITEMS: {
                SendBirdCall.runOnThreadOption(() -> {
                    // A custom-items event is dropped if the call has ended by the time the posted
                    // task runs.
                    if (mListener != null && !isEnded()) {
                        mListener.onCustomItemsUpdated(this, customItemKeys);
                    }
                });
                break;
            }
            case DELETE_CUSTOM_ITEMS: {
                SendBirdCall.runOnThreadOption(() -> {
                    if (mListener != null && !isEnded()) {
                        mListener.onCustomItemsDeleted(this, customItemKeys);
                    }
                });
                break;
            }
        }
    }

    void setEndListener(DirectCallEndListener listener) {
        // Called by code outside this class; dispatchEvent uses it only for ENDED.
        mEndListener = listener;
    }

    /**
     * Sends an offer.
     *
     * @param sdp The SDP
     */
    private void sendOfferRequest(@NonNull String sdp) {
        Logger.d(tag() + "sendOfferRequest()");
        // Receives SDP already compressed by onLocalDescription. No acknowledgment is awaited.
        OfferRequest offerRequest = new OfferRequest(mCallId, sdp);
        mCommandSender.send(offerRequest, null);
    }

    /**
     * Sends an answer.
     *
     * @param sdp The SDP
     */
    private void sendAnswerRequest(@NonNull String sdp) {
        Logger.d(tag() + "sendAnswerRequest()");
        AnswerRequest answerRequest = new AnswerRequest(mCallId, sdp);
        mCommandSender.send(answerRequest, null);
    }

    /**
     * Sends a candidate.
     *
     * @param candidate The IceCandidate
     */
    private void sendCandidateRequest(@NonNull IceCandidate candidate) {
        Logger.d(tag() + "sendCandidateRequest()");
        // Copies the SDP text, m-line index and mid into the protocol's Candidate type.
        CandidateRequest candidateRequest = new CandidateRequest(mCallId, new Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid));
        mCommandSender.send(candidateRequest, null);
    }

    /**
     * Sends a removeCandidate.
     *
     * @param removeCandidates The IceCandidate array
     */
    private void sendRemoveCandidatesRequest(@NonNull IceCandidate[] removeCandidates) {
        Logger.d(tag() + "sendRemoveCandidatesRequest()");

        // Builds one Candidate per removed candidate, in order. An empty array sends an empty
        // list.
        List<Candidate> candidates = new ArrayList<>();
        for (IceCandidate candidate : removeCandidates) {
            candidates.add(new Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid));
        }
        RemoveCandidatesRequest removeCandidatesRequest = new RemoveCandidatesRequest(mCallId, candidates);
        mCommandSender.send(removeCandidatesRequest, null);
    }

    /**
     * Check the PeerConnection Client is connected.
     *
     * @return boolean value represent the PeerConnection Client is connected
     */
    private boolean isWebRtcConnected() {
        // Judged by the current state alone, not by the peer connection. Any state other than the
        // connected one counts as not connected.
        return (mCurrentState instanceof DirectCallConnectedState);
    }

    /**
     * Sets the remote user's constraints.
     *
     * @param constraints The Constraints
     */
    void setRemoteConstraints(Constraints constraints) {
        // constraints must be non-null. Audio is applied before video.
        setRemoteAudioEnabled(constraints.getAudioConstraints());
        setRemoteVideoEnabled(constraints.getVideoConstraints());
    }

    /**
     * Creates a connection.
     *
     * @param turnCredential The TurnCredential instance
     */
    void createPeerConnection(TurnCredential turnCredential) {
        // turnCredential must be non-null.
        String userName = turnCredential.getUserName();
        String password = turnCredential.getPassword();
        List<String> turnUrls = turnCredential.getTurnUrls();
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // Builds one ICE server per TURN URL, all sharing the same user name and password; for
        // example, two URLs give two servers. If the user name, password or list is null, or the
        // list is empty, no servers are added here.
        if(userName != null && password != null && turnUrls != null) {
            if(turnUrls.size() > 0) {
                for(String turnUrl : turnUrls) {
                    PeerConnection.IceServer turnServer =  PeerConnection.IceServer.builder(turnUrl).setUsername(userName).setPassword(password).createIceServer();
                    iceServers.add(turnServer);
                }
            }
        }

        // The client's audio-device callback goes to the broadcast listener. onAudioDeviceChanged
        // below is the separate path that reaches this call's listener.
        mPeerConnectionClient = PeerConnectionClientFactory.create(
                mContext, mIsVideoCall, mCallOptions, iceServers, mPeerConnectionEvents, (currentAudioDevice, availableAudioDevices) -> {
                    if (mBroadcastListener != null) {
                        mBroadcastListener.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices);
                    }
                });
    }

    /**
     * Sets the result of the call.
     *
     * @param endResult The EndResult
     */
    private void setLocalEndedCall(@NonNull DirectCallEndResult endResult) {
        Logger.d(tag() + "setLocalEndedCall(endResult: " + endResult + ")");

        // Ended-by is the local user, which is null for a caller whose dial was never
        // acknowledged.
        mEndResult = endResult;
        mEndedBy = getLocalUser();
    }

    /**
     * Sets the duration, caller, and callee of the call.
     *
     * @param endResult   The EndResult
     * @param endedCallLog The DirectCallLog
     */
    private void setEndedCall(@NonNull DirectCallEndResult endResult, @NonNull DirectCallLog endedCallLog) {
        Logger.d(tag() + "setEndedCall(endResult: " + endResult + ", duration: " + endedCallLog.getDuration() + ")");
        // Overwrites result, ended-by, duration, caller and callee from the server's log, so a
        // log's zero duration also resets any locally computed one. endedCallLog must be non-null.
        mEndResult = endResult;
        mEndedBy = endedCallLog.getEndedBy();
        mDuration = endedCallLog.getDuration();
        mCaller = endedCallLog.getCaller();
        mCallee = endedCallLog.getCallee();
    }

    /**
     * Closes the connection.
     */
    private void closePeerConnectionClient() {
        // When a client exists, the state hears of the closure later through
        // onPeerConnectionClosed. With no client there is nothing to wait for, so onClosed is
        // queued at once.
        if (mPeerConnectionClient != null) {
            Logger.d(tag() + "closePeerConnectionClient()");
            mPeerConnectionClient.close();
        }
        else {
            runOnSingleThreadPool(() -> mCurrentState.onClosed(DirectCall.this));
        }
    }

    /**
     * Sets whether local video is enabled; always disabled for a voice call.
     *
     * @param isEnabled The local video option.
     */
    private void setLocalVideoEnabled(boolean isEnabled) {
        Logger.d(tag() + "setLocalVideoEnabled(isEnabled: " + isEnabled + ")");
        if (mIsVideoCall) {
            mIsLocalVideoEnabled = isEnabled;
        }
        else {
            mIsLocalVideoEnabled = false;
        }
    }


    /**
     * Sets whether local audio is enabled.
     *
     * @param isEnabled The local audio option.
     */
    private void setLocalAudioEnabled(boolean isEnabled) {
        Logger.d(tag() + "setLocalAudioEnabled(isEnabled: " + isEnabled + ")");
        mIsLocalAudioEnabled = isEnabled;
    }

    private void setRemoteVideoEnabled(boolean isEnabled) {
    }

    /**
     * Sets whether the remote audio input for the call is enabled and notifies the listener when it changes.
     */
    private void setRemoteAudioEnabled(boolean isEnabled) {
        Logger.d(tag() + "setRemoteAudioEnabled(isEnabled: " + isEnabled + ")");
        // Only an actual change posts an event; repeating the same value is stored silently. The
        // posted task checks the listener again when it runs.
        boolean isToggled = mIsRemoteAudioEnabled != isEnabled;
        mIsRemoteAudioEnabled = isEnabled;
        if (isToggled && mListener != null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (mListener != null) {
                    mListener.onRemoteAudioSettingsChanged(DirectCall.this);
                }
            });
        }
    }

    // Ignores updates older than the last applied one.
    private void setCustomItems(Map<String, String> customItems, long affectedAt) {
        // Equal timestamps are applied. With a last value of 200, an update at 200 replaces the
        // map and one at 150 is dropped. The incoming map is copied, not kept.
        if (mCustomItemsLastAffectedAt > affectedAt) return;
        mCustomItems = new HashMap<>(customItems);
        mCustomItemsLastAffectedAt = affectedAt;
    }

    /**
     * Gets the log tag.
     *
     * @return The tag
     */
    private String tag() {
        return mAmICallee ? "[DirectCall][Callee] " : "[DirectCall][Caller] ";
    }

    void onDialReceived() {
        Logger.d(tag() + "onDialReceived()");
        // Forwarded to the current state on the executor, like every state input.
        runOnSingleThreadPool(() -> mCurrentState.onDialReceived(DirectCall.this));
    }

    void onEvent(Command command) {
        // Runs on the caller's thread. Commands that change the call's course are queued to the
        // state, while candidates, media status and custom items are handled here directly.
        Logger.d(tag() + "onEvent(command: " + command.getClass().getSimpleName() + ")");
        if (command instanceof AcceptPushCommand) {
            runOnSingleThreadPool(() -> mCurrentState.onAcceptReceived(DirectCall.this, (AcceptPushCommand) command));
        }
        else if (command instanceof OtherDeviceAcceptedPushCommand) {
            // OTHER_DEVICE_ACCEPTED is recorded right away on this thread, before the state
            // handles the push.
            setLocalEndedCall(DirectCallEndResult.OTHER_DEVICE_ACCEPTED);
            runOnSingleThreadPool(() -> mCurrentState.onOtherDeviceAccepted(DirectCall.this));
        }
        else if (command instanceof OfferPushCommand) {
            String sdp = ((OfferPushCommand) command).getSdp();
            // SDP arrives compressed. The state receives the uncompressed text only from the
            // callback, queued on the executor from there.
            StringUtils.uncompress(sdp, (result) -> {
                runOnSingleThreadPool(() -> mCurrentState.onOfferReceived(DirectCall.this, result));
            });
        }
        else if (command instanceof AnswerPushCommand) {
            String sdp = ((AnswerPushCommand) command).getSdp();
            StringUtils.uncompress(sdp, (result) -> {
                runOnSingleThreadPool(() -> mCurrentState.onAnswerReceived(DirectCall.this, result));
            });
        }
        else if (command instanceof CandidatePushCommand) {
            Candidate candidate = ((CandidatePushCommand) command).getCandidate();
            if (candidate != null) {
                // IceCandidate takes its arguments as mid, m-line index, then SDP text.
                IceCandidate iceCandidate = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMlineIndex(), candidate.getSdp());
                // A candidate that arrives before the peer connection exists is ignored.
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
        else if (command instanceof RemoveCandidatesPushCommand) {
            List<Candidate> candidateList = ((RemoveCandidatesPushCommand) command).getCandidates();
            if (candidateList != null) {
                if (candidateList.size() > 0) {
                    // The array keeps the list's positions, and a null entry leaves a null slot at
                    // the same index. For example, three entries with a null in the middle give
                    // {c0, null, c2}.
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
            }
        }
        else if (command instanceof VideoStatusPushCommand) {
            boolean isEnabled = ((VideoStatusPushCommand) command).isEnabled();
            setRemoteVideoEnabled(isEnabled);
        }
        else if (command instanceof AudioStatusPushCommand) {
            boolean isEnabled = ((AudioStatusPushCommand) command).isEnabled();
            setRemoteAudioEnabled(isEnabled);
        }
        else if (command instanceof CancelPushCommand) {
            // The server's log is stored before the state is queued, so the state sees the final
            // result, duration and ended-by.
            setEndedCall(DirectCallEndResult.CANCELED, ((CancelPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onCancelReceived(DirectCall.this));
        }
        else if (command instanceof DeclinePushCommand) {
            setEndedCall(DirectCallEndResult.DECLINED, ((DeclinePushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onDeclineReceived(DirectCall.this));
        }
        else if (command instanceof NoAnswerPushCommand) {
            setEndedCall(DirectCallEndResult.NO_ANSWER, ((NoAnswerPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onNoAnswerReceived(DirectCall.this));
        }
        else if (command instanceof EndPushCommand) {
            setEndedCall(DirectCallEndResult.COMPLETED, ((EndPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onEndReceived(DirectCall.this));
        }
        else if (command instanceof UnknownEndPushCommand) {
            setEndedCall(DirectCallEndResult.UNKNOWN, ((UnknownEndPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onUnknownEndReceived(DirectCall.this));
        }
        else if (command instanceof TimeoutPushCommand) {
            setEndedCall(DirectCallEndResult.TIMED_OUT, ((TimeoutPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onTimeoutReceived(DirectCall.this));
        }
        else if (command instanceof ConnectionLostPushCommand) {
            setEndedCall(DirectCallEndResult.CONNECTION_LOST, ((ConnectionLostPushCommand) command).getEndedCallLog());
            runOnSingleThreadPool(() -> mCurrentState.onConnectionLostReceived(DirectCall.this));
        }
        else if (command instanceof UpdateCustomItemsPushCommand) {
            Map<String, String> customItems = ((UpdateCustomItemsPushCommand) command).getCustomItems();
            long affectedAt = ((UpdateCustomItemsPushCommand) command).getAffectedAt();
            // Applied only if it is not older than the last change. The event still fires with the
            // pushed keys even when the map was dropped as stale.
            setCustomItems(customItems, affectedAt);

            List<String> updatedKeys = ((UpdateCustomItemsPushCommand) command).getUpdatedKeys();
            dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, updatedKeys);

        }
        else if (command instanceof DeleteCustomItemsPushCommand) {
            Map<String, String> customItems = ((DeleteCustomItemsPushCommand) command).getCustomItems();
            long affectedAt = ((DeleteCustomItemsPushCommand) command).getAffectedAt();
            // Deletions follow the same timestamp rule as updates, and the event carries the
            // deleted keys.
            setCustomItems(customItems, affectedAt);

            List<String> deletedKeys = ((DeleteCustomItemsPushCommand) command).getDeletedKeys();
            dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, deletedKeys);

        }
    }

    private void runOnSingleThreadPool(Runnable runnable) {
        // Work submitted after shutdown is dropped without an error, so state inputs after ENDED
        // have no effect.
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.execute(runnable);
        }
    }

    /** Event Handlers from {@link PeerConnectionClient} */

    private _PeerConnectionClient.PeerConnectionEvents mPeerConnectionEvents = new _PeerConnectionClient.PeerConnectionEvents() {
        // The local SDP is compressed, then sent as an offer when this side initiated and as an
        // answer otherwise. A null or empty compressed result sends nothing.
        @Override
        public void onLocalDescription(boolean isInitiator, SessionDescription sdp) {
            Logger.d(tag() + "[PCE] onLocalDescription()");
            if (sdp != null) {
                if (sdp.description != null) {
                    StringUtils.compress(sdp.description, (result) -> {
                        if (result != null && result.length() > 0) {
                            if (isInitiator) {
                                sendOfferRequest(result);
                            }
                            else {
                                sendAnswerRequest(result);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Logger.d(tag() + "[PCE] onIceCandidate(" + ((candidate != null) ? candidate.toString() : null) + ")");
            // Null candidates and candidates without SDP text are dropped before the relay check.
            if (candidate != null && candidate.sdp != null && candidate.sdp.contains("typ relay")) {
                // Only relay candidates are sent to the remote side.
                sendCandidateRequest(candidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            Logger.d(tag() + "[PCE] onIceCandidatesRemoved(" + ((candidates != null) ? candidates.length : 0) + ")");
            // Unlike new candidates, removals are forwarded whatever their type.
            if (candidates != null) {
                sendRemoveCandidatesRequest(candidates);
            }
        }

        // ICE-level changes drive the state through the executor, while the connection-level
        // onConnected below only turns on stats.
        @Override
        public void onIceConnected() {
            Logger.d(tag() + "[PCE] onIceConnected()");
            runOnSingleThreadPool(() -> mCurrentState.onIceConnected(DirectCall.this));
        }

        @Override
        public void onConnected() {
            Logger.d(tag() + "[PCE] onConnected()");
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

        // Connection-level disconnect and failure are only logged; the ICE callbacks above are the
        // ones that reach the state.
        @Override
        public void onDisconnected() {
            Logger.d(tag() + "[PCE] onDisconnected()");
        }

        @Override
        public void onFailed() {
            Logger.d(tag() + "[PCE] onFailed()");
        }

        @Override
        public void onPeerConnectionClosed() {
            Logger.d(tag() + "[PCE] onPeerConnectionClosed()");
            // This completes close() when a client existed, letting the state learn the connection
            // is gone.
            runOnSingleThreadPool(() -> mCurrentState.onClosed(DirectCall.this));
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
        }

        @Override
        public void onPeerConnectionError(String description) {
            Logger.e(tag() + "[PCE] onPeerConnectionError() => " + description);
            // Any peer-connection error ends the call through the state's unknownEnd path. Audio
            // errors below are only logged.
            runOnSingleThreadPool(() -> mCurrentState.unknownEnd(DirectCall.this));
        }

        @Override
        public void onPeerConnectionAudioError(String description) {
            Logger.e(tag() + "[PCE] onPeerConnectionAudioError() => " + description);
        }
    };

    void onAudioDeviceChanged(AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {
        Logger.d(tag() + "onAudioDeviceChanged(currentAudioDevice: " + currentAudioDevice + ", availableAudioDevices: " + availableAudioDevices + ")");
        // Posted to the app listener, which is checked again when the task runs.
        SendBirdCall.runOnThreadOption(() -> {
            if (mListener != null) {
                mListener.onAudioDeviceChanged(DirectCall.this, currentAudioDevice, availableAudioDevices);
            }
        });
    }

    /**
     * Returns the same callback object that createPeerConnection passes to the factory.
     */
    _PeerConnectionClient.PeerConnectionEvents getPeerConnectionEvents() {
        return mPeerConnectionEvents;
    }

    /**
     * List of the name of {@link DirectCall}'s events
     */
    enum DirectCallEventType {
        /**
         * dispatchEvent routes RINGING only to the ringing listener and ENDED to the end listener
         * as well. The other values reach only the app listener.
         */
        ESTABLISHED,
        CONNECTED,
        RECONNECTING,
        RECONNECTED,
        ENDED,
        RINGING,
        UPDATE_CUSTOM_ITEMS,
        DELETE_CUSTOM_ITEMS
    }
}
