/*
 * Models one direct call from either the caller's or the callee's side and runs it as a state
 * machine. Public actions (accept, end, mute), server push commands in onEvent, and peer
 * connection callbacks are all forwarded to mCurrentState. The state then calls back into the
 * package-private helpers here to send requests, build the peer connection, run timers and
 * dispatch listener events. Each of the three constructors picks a starting state: idle for an
 * outgoing dial, ringing for an incoming dial, and canceled for an incoming cancel. End requests
 * record a local end result first, let a matching server response overwrite it with the server's
 * call log, then report the acknowledgement to the state.
 */
package com.sendbird.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.DirectCallListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class DirectCall extends BaseCall {
    /**
     * Event kinds passed to dispatchEvent; RINGING goes to mRingingListener, the rest are matched
     * against the call listener.
     */
    enum DirectCallEventType {ESTABLISHED, CONNECTED, DISCONNECTED, RECONNECTED, ENDED, RINGING}

    /**
     * When true, connected() asks the peer connection client to start stats events after every
     * first connection or reconnection.
     */
    private static final boolean ENABLE_STATS_EVENTS = true;
    /**
     * Period in milliseconds of the alive loop in startAliveTimer: the first request goes out at
     * once, then one every 10000 ms.
     */
    private static final long ALIVE_INTERVAL = 10000;        //10sec

    private Context mContext;
    private CommandSender mCommandSender;
    private RingingListener mRingingListener;

    /**
     * Read by createPeerConnection. The caller gets it in the constructor; the callee replaces it
     * in sendAcceptRequest before the peer connection is built.
     */
    private CallOptions mCallOptions;
    private boolean mIsVideoCall;
    /**
     * Chooses which of mCaller and mCallee is local in getLocalUser and getRemoteUser, and picks
     * the log tag.
     */
    private boolean mAmICallee;
    private DirectCallUserRole mMyRole;
    /**
     * For the caller this stays null until a successful dial response; the callee constructors
     * copy it from the push command.
     */
    private String mCallId;
    private DirectCallUser mCaller;
    private DirectCallUser mCallee;
    private TurnCredential mTurnCredential;

    private PeerConnectionClient mPeerConnectionClient;

    /**
     * Wall-clock milliseconds; zero means the call has not started, which getDuration and
     * updateEndTimestamp check before computing anything.
     */
    private long mStartTimestamp = 0;
    private long mEndTimestamp = 0;
    /**
     * Stays zero until the call ends; updateEndTimestamp or a server call log in setEndedCall sets
     * it, and whichever runs last wins.
     */
    private long mDuration;

    /**
     * NONE until an end path runs; local paths set it first and a later server call log may
     * replace it.
     */
    private DirectCallEndResult mEndResult = DirectCallEndResult.NONE;
    private DirectCallUser mEndedBy;

    /**
     * All actions and events are delegated to this object; replace it only through changeState so
     * the onDestroy and onCreate hooks run.
     */
    private DirectCallState mCurrentState;

    /**
     * A java.util.Timer cannot be scheduled again once canceled, so each start method creates a
     * new Timer and the stop methods cancel whichever instance is current.
     */
    private Timer mStateTimer = new Timer();
    private Timer mAliveTimer = new Timer();

    private DirectCallListener mListener;

    /**
     * Local flags start true; setLocalVideoEnabled forces video to false on an audio-only call.
     */
    private boolean mIsLocalVideoEnabled = true;
    private boolean mIsRemoteVideoEnabled = true;
    private boolean mIsLocalAudioEnabled = true;
    private boolean mIsRemoteAudioEnabled = true;

    /**
     * Outgoing-call constructor: there is no call id yet, so the idle state holds the callee id
     * and dial handler. Its onCreate runs as the last step, after every field it could read has
     * been set.
     */
    DirectCall(Context context, CommandSender sender, String calleeId, boolean isVideoCall, @NonNull CallOptions callOptions, DialHandler dialHandler, RingingListener ringingListener) {
        Logger.d("[DirectCall] DirectCall() as caller");

        mContext = context;
        mCommandSender = sender;
        mRingingListener = ringingListener;

        mIsVideoCall = isVideoCall;
        mAmICallee = false;
        mMyRole = DirectCallUserRole.CALLER;
        mCallOptions = callOptions;

        mCurrentState = new DirectCallIdleState(calleeId, dialHandler);
        mCurrentState.onCreate(this);
    }

    /**
     * Incoming-call constructor: the TURN credential is kept now because sendAcceptRequest needs
     * it later to build the peer connection.
     */
    DirectCall(Context context, CommandSender sender, DialPushCommand command, RingingListener ringingListener) {
        Logger.d("[DirectCall] DirectCall(command: DialPushCommand) as callee");

        mContext = context;
        mCommandSender = sender;
        mRingingListener = ringingListener;

        mIsVideoCall = command.isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;
        mCallId = command.getCallId();
        mCaller = command.getCaller();
        mCallee = command.getCallee();

        // Runs before any listener can be set, so a remote audio change here updates the flag
        // without firing onRemoteAudioSettingsChanged.
        setRemoteConstraints(command.getConstraints());
        mTurnCredential = command.getTurnCredential();

        mCurrentState = new DirectCallRingingState();
        mCurrentState.onCreate(this);
    }

    /**
     * Constructor for a call that was canceled before it rang on this device; the end result and
     * call log are applied before the canceled state's onCreate runs.
     */
    DirectCall(Context context, CommandSender sender, CancelPushCommand command, RingingListener ringingListener) {
        Logger.d("[DirectCall] DirectCall(command: CancelPushCommand) as callee");

        mContext = context;
        mCommandSender = sender;
        mRingingListener = ringingListener;

        mIsVideoCall = command.getEndedCallLog().isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;
        mCallId = command.getCallId();
        mCaller = command.getEndedCallLog().getCaller();
        mCallee = command.getEndedCallLog().getCallee();

        // Also sets mEndedBy and mDuration from the log, and sets mCaller and mCallee again from
        // that same log.
        setEndedCall(DirectCallEndResult.CANCELED, command.getEndedCallLog());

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
     * On the caller side this returns null until a dial response fills mCaller.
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
     * Returns the final duration once it is set; while the call runs it returns the time since
     * start. For example, with mDuration 0 and a start 4000 ms ago it returns 4000; before the
     * start it returns 0. The value is clamped so it never goes negative if the clock moves
     * backwards.
     */
    public long getDuration() {
        long duration = mDuration;
        if (duration == 0 && mStartTimestamp > 0) {  //calling
            duration = Math.max(System.currentTimeMillis() - mStartTimestamp, 0);
        }

        Logger.d(tag() + "getDuration() => " + duration);
        return duration;
    }

    public void setListener(DirectCallListener listener) {
        Logger.d(tag() + "setListener()");

        mListener = listener;
    }

    public void accept(CallOptions callOptions) {
        Logger.d(tag() + "accept()");

        // A null argument is replaced by default options, so states and sendAcceptRequest always
        // get a non-null CallOptions.
        if (callOptions == null) {
            callOptions = new CallOptions();
        }
        // Whether accepting is allowed now is decided by the current state, not checked here.
        mCurrentState.accept(this, callOptions);
    }

    public void end() {
        Logger.d(tag() + "end()");

        // The current state picks which end request, if any, to send.
        mCurrentState.end(this);
    }

    public boolean isEnded() {
        // Counts both the ending and the ended state as ended.
        boolean isEnded = mCurrentState instanceof DirectCallEndingState || mCurrentState instanceof DirectCallEndedState;

        Logger.d(tag() + "isEnded() => " + isEnded);
        return isEnded;
    }

    public boolean isLocalAudioEnabled() {
        return mIsLocalAudioEnabled;
    }

    public boolean isRemoteAudioEnabled() {
        return mIsRemoteAudioEnabled;
    }

    /**
     * Acts only while the current state is the connected state and a peer connection exists;
     * otherwise the call does nothing, leaves the flag unchanged and sends no request.
     */
    public void muteMicrophone() {
        Logger.d(tag() + "muteMicrophone()");

        if (mPeerConnectionClient != null && isWebRtcConnected()) {
            mPeerConnectionClient.setAudioEnabled(false);
            setLocalAudioEnabled(false);

            // The status request has no callback, so a failed send is not noticed here and the
            // local flag stays muted.
            final AudioStatusRequest request = new AudioStatusRequest(mCallId, false);
            mCommandSender.send(request, null);
        }
    }

    public void unmuteMicrophone() {
        Logger.d(tag() + "unmuteMicrophone()");

        if (mPeerConnectionClient != null && isWebRtcConnected()) {
            mPeerConnectionClient.setAudioEnabled(true);
            setLocalAudioEnabled(true);

            final AudioStatusRequest request = new AudioStatusRequest(mCallId, true);
            mCommandSender.send(request, null);
        }
    }

    /**
     * States are compared by name, not by identity, so asking for a fresh instance of the current
     * state is ignored and onCreate does not run again. The old state's onDestroy always runs
     * before the new state's onCreate.
     */
    void changeState(@NonNull DirectCallState nextState) {
        Logger.d(tag() + "changeState(). " + mCurrentState.getStateName() + " => " + nextState.getStateName());

        if (mCurrentState.getStateName().equals(nextState.getStateName())) {
            return;
        }

        mCurrentState.onDestroy(this);
        mCurrentState = nextState;
        mCurrentState.onCreate(this);
    }

    void updateStartTimestamp() {
        Logger.d(tag() + "updateStartTimestamp()");

        mStartTimestamp = System.currentTimeMillis();
    }

    /**
     * mDuration is computed only when a start was recorded; otherwise it keeps its earlier value.
     * For example, a start at 5000 and an end at 65000 give 60000.
     */
    void updateEndTimestamp() {
        mEndTimestamp = System.currentTimeMillis();
        if (mStartTimestamp > 0) {
            mDuration = Math.max(mEndTimestamp - mStartTimestamp, 0);
        }
        Logger.d(tag() + "updateEndTimestamp() => mDuration: " + mDuration);

    }

    /**
     * Fires once after delayMillis on the Timer's own thread and calls timeout on whatever state
     * is current at that moment, not the state that started it.
     */
    void startStateTimer(long delayMillis) {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => startStateTimer(" + delayMillis + ")");

        mStateTimer = new Timer();
        mStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mCurrentState.timeout(DirectCall.this);
            }
        }, delayMillis);
    }

    void stopStateTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => stopStateTimer()");

        // Cancels only the current Timer instance; a task that is already running is not
        // interrupted.
        mStateTimer.cancel();
    }

    /**
     * Uses fixed-delay repetition with no initial delay. Ticks are skipped while mCallId is empty,
     * as on the caller side before the dial response arrives.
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
        }, 0, ALIVE_INTERVAL);
    }

    void stopAliveTimer() {
        Logger.d(tag() + "[" + mCurrentState.getStateName() + "] => stopAliveTimer()");

        mAliveTimer.cancel();
    }

    /**
     * On success the call identity is copied from the response and the caller's options become the
     * local flags. On an error, or on a response of another type, DIAL_FAILED is recorded with the
     * local user as endedBy. The state is told in both cases, and e may be null even when the
     * response type did not match.
     */
    void sendDialRequest(String calleeId) {
        Logger.d(tag() + "sendDialRequest(calleeId: " + calleeId + ")");

        final DialRequest request = new DialRequest(calleeId, mIsVideoCall, mCallOptions.mVideoEnabled, mCallOptions.mAudioEnabled);
        mCommandSender.send(request, (response, e) -> {
            if (e == null && response instanceof DialResponse) {

                // The server's video flag replaces the requested one, so setLocalVideoEnabled
                // below uses it, and an audio-only result forces local video off.
                mIsVideoCall = ((DialResponse) response).isVideoCall();
                mCallId = ((DialResponse) response).getCallId();
                mCaller = ((DialResponse) response).getCaller();
                mCallee = ((DialResponse) response).getCallee();

                setLocalVideoEnabled(mCallOptions.mVideoEnabled);
                setLocalAudioEnabled(mCallOptions.mAudioEnabled);

            } else {
                setLocalEndedCall(DirectCallEndResult.DIAL_FAILED);
            }

            mCurrentState.onDialAckReceived(this, e);
        });
    }

    /**
     * Options are stored first because createPeerConnection reads mCallOptions. The peer
     * connection is built before the accept request is sent, and ACCEPT_FAILED is recorded only
     * when the callback carries an error.
     */
    void sendAcceptRequest(CallOptions callOptions) {
        Logger.d(tag() + "sendAcceptRequest()");

        mCallOptions = callOptions;
        setLocalVideoEnabled(callOptions.mVideoEnabled);
        setLocalAudioEnabled(callOptions.mAudioEnabled);

        // Reads mTurnCredential, which only the dial-push constructor sets.
        createPeerConnection(mTurnCredential);

        final AcceptRequest request = new AcceptRequest(mCallId, callOptions.mVideoEnabled, callOptions.mAudioEnabled);
        mCommandSender.send(request, (response, e) -> {
            if (e != null) {
                setLocalEndedCall(DirectCallEndResult.ACCEPT_FAILED);
            }

            mCurrentState.onAcceptAckReceived(this, e);
        });
    }

    void createOffer() {
        Logger.d(tag() + "createOffer()");

        // Has no effect before createPeerConnection has run; the same holds for createAnswer.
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

    void setRemoteDescription(SessionDescription.Type type, String sdp) {
        Logger.d(tag() + "setRemoteDescription(type: " + type.canonicalForm() + ")");

        // A null or empty SDP, or a missing peer connection, drops the description without any
        // error.
        if (sdp != null && sdp.length() > 0 && mPeerConnectionClient != null) {
            final SessionDescription sessionDescription = new SessionDescription(type, sdp);
            mPeerConnectionClient.setRemoteDescription(sessionDescription);
        }
    }

    /**
     * Same pattern as the other end requests: the local end result is set at once, a response of
     * the matching type replaces it with the server's call log, and the state gets the error
     * either way.
     */
    void sendCancelRequest() {
        Logger.d(tag() + "sendCancelRequest()");

        setLocalEndedCall(DirectCallEndResult.CANCELED);

        final CancelRequest request = new CancelRequest(mCallId);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof CancelResponse) {
                setEndedCall(DirectCallEndResult.CANCELED, ((CancelResponse) response).getEndedCallLog());
            }

            mCurrentState.onCancelAckReceived(this, e);
        });
    }

    void sendDeclineRequest() {
        Logger.d(tag() + "sendDeclineRequest()");

        // endedBy becomes the local user here; a DeclineResponse later replaces it with the log's
        // endedBy.
        setLocalEndedCall(DirectCallEndResult.DECLINED);

        final DeclineRequest request = new DeclineRequest(mCallId);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof DeclineResponse) {
                setEndedCall(DirectCallEndResult.DECLINED, ((DeclineResponse) response).getEndedCallLog());
            }

            mCurrentState.onDeclineAckReceived(this, e);
        });
    }

    void sendNoAnswerRequest() {
        Logger.d(tag() + "sendNoAnswerRequest()");

        setLocalEndedCall(DirectCallEndResult.NO_ANSWER);

        final NoAnswerRequest request = new NoAnswerRequest(mCallId);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof NoAnswerResponse) {
                setEndedCall(DirectCallEndResult.NO_ANSWER, ((NoAnswerResponse) response).getEndedCallLog());
            }

            mCurrentState.onNoAnswerAckReceived(this, e);
        });
    }

    void sendEndRequest() {
        Logger.d(tag() + "sendEndRequest()");

        setLocalEndedCall(DirectCallEndResult.COMPLETED);

        final EndRequest request = new EndRequest(mCallId);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof EndResponse) {
                setEndedCall(DirectCallEndResult.COMPLETED, ((EndResponse) response).getEndedCallLog());
            }

            mCurrentState.onEndAckReceived(this, e);
        });
    }

    void sendUnknownEndRequest() {
        Logger.d(tag() + "sendUnknownEndRequest()");

        setLocalEndedCall(DirectCallEndResult.UNKNOWN);

        final UnknownEndRequest request = new UnknownEndRequest(mCallId);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof UnknownEndResponse) {
                setEndedCall(DirectCallEndResult.UNKNOWN, ((UnknownEndResponse) response).getEndedCallLog());
            }

            mCurrentState.onUnknownEndAckReceived(this, e);
        });
    }

    void sendTimeoutRequest(@NonNull TimeoutRequest.Reason reason) {
        Logger.d(tag() + "sendTimeoutRequest()");

        // The reason is passed through to the server unchanged; only the end result is fixed as
        // TIMED_OUT.
        setLocalEndedCall(DirectCallEndResult.TIMED_OUT);

        final TimeoutRequest request = new TimeoutRequest(mCallId, reason);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof TimeoutResponse) {
                setEndedCall(DirectCallEndResult.TIMED_OUT, ((TimeoutResponse) response).getEndedCallLog());
            }

            mCurrentState.onTimeoutAckReceived(this, e);
        });
    }

    /**
     * Unlike the other end requests, this one reports no acknowledgement to the state; its
     * callback only updates the end information from a matching response.
     */
    void sendConnectionLostRequest(ConnectionLostRequest.Reason reason) {
        Logger.d(tag() + "sendConnectionLostRequest()");

        setLocalEndedCall(DirectCallEndResult.CONNECTION_LOST);

        final ConnectionLostRequest request = new ConnectionLostRequest(mCallId, reason);
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof ConnectionLostResponse) {
                setEndedCall(DirectCallEndResult.CONNECTION_LOST, ((ConnectionLostResponse) response).getEndedCallLog());
            }
        });
    }

    /**
     * Records CANCELED locally and tears down the peer connection without sending any request to
     * the server.
     */
    void abort() {
        Logger.d(tag() + "abort()");

        setLocalEndedCall(DirectCallEndResult.CANCELED);

        close();
    }

    /**
     * Both paths through closePeerConnectionClient lead to the state's onClosed hook, either at
     * once or after the client reports closure.
     */
    void close() {
        Logger.d(tag() + "close()");

        closePeerConnectionClient();
    }

    void dispatchEvent(DirectCallEventType type) {
        Logger.d(tag() + "dispatchEvent(type: " + type + "), mListener = " + mListener);

        // RINGING returns early when a ringing listener exists; without one it falls through to
        // the switch, which has no RINGING case.
        if (type == DirectCallEventType.RINGING && mRingingListener != null) {
            mRingingListener.onRinging(this);
            return;
        }

        // Checked here to avoid posting work, and checked again inside each posted task because
        // the listener may be cleared before the task runs.
        if (mListener == null) return;

        switch (type) {
            case ESTABLISHED: {
                // runOnThreadOption decides which thread runs the listener callback; the same
                // wrapping is used for CONNECTED and ENDED.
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
            // DISCONNECTED and RECONNECTED leave this switch without calling the listener.
            case DISCONNECTED: {
                break;
            }
            case RECONNECTED: {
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
        }
    }

    //
    //  private
    //
    private void sendOfferRequest(@NonNull String sdp) {
        // The SDP arrives already compressed by onLocalDescription; the request has no callback.
        Logger.d(tag() + "sendOfferRequest()");

        final OfferRequest request = new OfferRequest(mCallId, sdp);
        mCommandSender.send(request, null);
    }

    private void sendAnswerRequest(@NonNull String sdp) {
        Logger.d(tag() + "sendAnswerRequest()");

        final AnswerRequest request = new AnswerRequest(mCallId, sdp);
        mCommandSender.send(request, null);
    }

    private void sendCandidateRequest(@NonNull IceCandidate candidate) {
        Logger.d(tag() + "sendCandidateRequest()");

        // Candidate takes (sdp, mLineIndex, mid), while IceCandidate's constructor takes (mid,
        // mLineIndex, sdp); onEvent converts back in that order.
        final CandidateRequest request = new CandidateRequest(mCallId, new Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid));
        mCommandSender.send(request, null);
    }

    private void sendRemoveCandidatesRequest(@NonNull IceCandidate[] removeCandidates) {
        Logger.d(tag() + "sendRemoveCandidatesRequest()");

        // All removed candidates are sent in one request, one entry per array element.
        final List<Candidate> candidates = new ArrayList<>();
        for (IceCandidate candidate : removeCandidates) {
            candidates.add(new Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid));
        }

        final RemoveCandidatesRequest request = new RemoveCandidatesRequest(mCallId, candidates);
        mCommandSender.send(request, null);
    }

    private boolean isWebRtcConnected() {
        // mute and unmute treat this state as the only time the media link is up.
        return mCurrentState instanceof DirectCallConnectedState;
    }

    /**
     * Audio is applied before video; only the audio setter can fire a listener callback.
     */
    void setRemoteConstraints(Constraints constraints) {
        setRemoteAudioEnabled(constraints.getAudioConstraints());
        setRemoteVideoEnabled(constraints.getVideoConstraints());
    }

    /**
     * turnCredential must be non-null. TURN servers are added only when username, password and at
     * least one URL exist; each URL becomes its own ICE server with the same credentials, so two
     * URLs give two servers. Otherwise an empty server list is passed.
     */
    void createPeerConnection(TurnCredential turnCredential) {
        final String userName = turnCredential.getUserName();
        final String password = turnCredential.getPassword();
        final List<String> turnUrls = turnCredential.getTurnUrls();
        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (userName != null && password != null && turnUrls != null && turnUrls.size() > 0) {
            for (String turnUrl : turnUrls) {
                final PeerConnection.IceServer turnServer = PeerConnection.IceServer.builder(turnUrl)
                        .setUsername(userName)
                        .setPassword(password)
                        .createIceServer();
                iceServers.add(turnServer);
            }
        }

        // mPeerConnectionEvents is handed over here, so every peer callback below refers to this
        // client.
        mPeerConnectionClient = PeerConnectionClientFactory.create(mContext, mIsVideoCall, mCallOptions, iceServers, mPeerConnectionEvents);
    }

    /**
     * On the caller side before a dial response, getLocalUser returns null, so endedBy is null.
     */
    private void setLocalEndedCall(@NonNull DirectCallEndResult endResult) {
        Logger.d(tag() + "setLocalEndedCall(endResult: " + endResult + ")");
        mEndResult = endResult;
        mEndedBy = getLocalUser();
    }

    /**
     * The server log replaces endedBy, duration and both users, so locally measured values are
     * overwritten.
     */
    private void setEndedCall(@NonNull DirectCallEndResult endResult, @NonNull DirectCallLog endedCallLog) {
        Logger.d(tag() + "setEndedCall(endResult: " + endResult + ", duration: " + endedCallLog.getDuration() + ")");

        mEndResult = endResult;
        mEndedBy = endedCallLog.getEndedBy();
        mDuration = endedCallLog.getDuration();
        mCaller = endedCallLog.getCaller();
        mCallee = endedCallLog.getCallee();
    }

    /**
     * With no peer connection the state's onClosed runs synchronously; otherwise the state hears
     * of it only when the client calls onPeerConnectionClosed.
     */
    private void closePeerConnectionClient() {
        if (mPeerConnectionClient != null) {
            Logger.d(tag() + "closePeerConnectionClient()");
            mPeerConnectionClient.close();
        } else {
            onClosed();
        }
    }

    private void onClosed() {
        Logger.d(tag() + "onClosed()");

        mCurrentState.onClosed(this);
    }

    private void setLocalVideoEnabled(boolean isEnabled) {
        Logger.d(tag() + "setLocalVideoEnabled(isEnabled: " + isEnabled + ")");

        // An audio-only call always forces local video to false, whatever was requested.
        if (mIsVideoCall) {
            mIsLocalVideoEnabled = isEnabled;
        } else {
            mIsLocalVideoEnabled = false;
        }
    }

    private void setLocalAudioEnabled(boolean isEnabled) {
        Logger.d(tag() + "setLocalAudioEnabled(isEnabled: " + isEnabled + ")");

        mIsLocalAudioEnabled = isEnabled;
    }

    private void setRemoteVideoEnabled(boolean isEnabled) {
    }

    /**
     * The listener fires only on a real change: going from true to false notifies once, and a
     * second false notifies nothing.
     */
    private void setRemoteAudioEnabled(boolean isEnabled) {
        Logger.d(tag() + "setRemoteAudioEnabled(isEnabled: " + isEnabled + ")");

        final boolean isToggled = mIsRemoteAudioEnabled != isEnabled;
        mIsRemoteAudioEnabled = isEnabled;

        if (isToggled && mListener != null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (mListener != null) {
                    mListener.onRemoteAudioSettingsChanged(this);
                }
            });
        }
    }

    private String tag() {
        return mAmICallee ? "[DirectCall][Callee] " : "[DirectCall][Caller] ";
    }

    //
    //  Event State
    //
    void onDialReceived() {
        // The state alone decides what a dial means in its phase.
        Logger.d(tag() + "onDialReceived()");

        mCurrentState.onDialReceived(this);
    }

    /**
     * Dispatches by push command type. End-type pushes store the server's call log before the
     * state is notified, so the state sees the final result. Offer and answer SDP are decompressed
     * asynchronously before the state gets them. Candidate pushes go straight to the peer
     * connection, skip the state, and are dropped when no client exists yet.
     */
    void onEvent(Command command) {
        Logger.d(tag() + "onEvent(command: " + command.getClass().getSimpleName() + ")");

        if (command instanceof AcceptPushCommand) {
            mCurrentState.onAcceptReceived(this, (AcceptPushCommand) command);
        } else if (command instanceof OtherDeviceAcceptedPushCommand) {
            // Another device of the same user answered, so the end is recorded with the local user
            // as endedBy.
            setLocalEndedCall(DirectCallEndResult.OTHER_DEVICE_ACCEPTED);
            mCurrentState.onOtherDeviceAccepted(this);
        } else if (command instanceof OfferPushCommand) {
            final String sdp = ((OfferPushCommand) command).getSdp();
            StringUtils.uncompress(sdp, result -> {
                mCurrentState.onOfferReceived(this, result);
            });
        } else if (command instanceof AnswerPushCommand) {
            final String sdp = ((AnswerPushCommand) command).getSdp();
            StringUtils.uncompress(sdp, result -> {
                mCurrentState.onAnswerReceived(this, result);
            });
        } else if (command instanceof CandidatePushCommand) {
            final Candidate candidate = ((CandidatePushCommand) command).getCandidate();
            if (candidate != null) {
                // IceCandidate takes (mid, mLineIndex, sdp), the reverse of the Candidate field
                // order.
                final IceCandidate iceCandidate = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMlineIndex(), candidate.getSdp());
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        } else if (command instanceof RemoveCandidatesPushCommand) {
            final List<Candidate> candidateList = ((RemoveCandidatesPushCommand) command).getCandidates();
            if (candidateList != null && candidateList.size() > 0) {
                final IceCandidate[] iceCandidates = new IceCandidate[candidateList.size()];
                for (int i = 0; i < candidateList.size(); i++) {
                    final Candidate candidate = candidateList.get(i);
                    if (candidate != null) {
                        iceCandidates[i] = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMlineIndex(), candidate.getSdp());
                    }
                }
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.removeRemoteIceCandidates(iceCandidates);
                }
            }
        } else if (command instanceof VideoStatusPushCommand) {
            // Passed to setRemoteVideoEnabled, which keeps no flag and fires no callback.
            final boolean isEnabled = ((VideoStatusPushCommand) command).isEnabled();
            setRemoteVideoEnabled(isEnabled);
        } else if (command instanceof AudioStatusPushCommand) {
            final boolean isEnabled = ((AudioStatusPushCommand) command).isEnabled();
            setRemoteAudioEnabled(isEnabled);
        } else if (command instanceof CancelPushCommand) {
            setEndedCall(DirectCallEndResult.CANCELED, ((CancelPushCommand) command).getEndedCallLog());
            mCurrentState.onCancelReceived(this);
        } else if (command instanceof DeclinePushCommand) {
            setEndedCall(DirectCallEndResult.DECLINED, ((DeclinePushCommand) command).getEndedCallLog());
            mCurrentState.onDeclineReceived(this);
        } else if (command instanceof NoAnswerPushCommand) {
            setEndedCall(DirectCallEndResult.NO_ANSWER, ((NoAnswerPushCommand) command).getEndedCallLog());
            mCurrentState.onNoAnswerReceived(this);
        } else if (command instanceof EndPushCommand) {
            setEndedCall(DirectCallEndResult.COMPLETED, ((EndPushCommand) command).getEndedCallLog());
            mCurrentState.onEndReceived(this);
        } else if (command instanceof UnknownEndPushCommand) {
            setEndedCall(DirectCallEndResult.UNKNOWN, ((UnknownEndPushCommand) command).getEndedCallLog());
            mCurrentState.onUnknownEndReceived(this);
        } else if (command instanceof TimeoutPushCommand) {
            setEndedCall(DirectCallEndResult.TIMED_OUT, ((TimeoutPushCommand) command).getEndedCallLog());
            mCurrentState.onTimeoutReceived(this);
        } else if (command instanceof ConnectionLostPushCommand) {
            setEndedCall(DirectCallEndResult.CONNECTION_LOST, ((ConnectionLostPushCommand) command).getEndedCallLog());
            mCurrentState.onConnectionLostReceived(this);
        }
    }

    //
    //  Event PEER
    //
    private _PeerConnectionClient.PeerConnectionEvents mPeerConnectionEvents = new _PeerConnectionClient.PeerConnectionEvents() {
        // These flags gate connected(): it runs only after both onIceConnected and onConnected
        // have arrived, in either order. mDisconnected records an ICE drop, so the next
        // connected() counts as a reconnection. For example, ICE drops and comes back while
        // mConnected is still true, and connected() dispatches RECONNECTED.
        private boolean mIceConnected;
        private boolean mConnected;
        private boolean mDisconnected;

        // The first connection goes to the state's onWebRtcConnected. After a disconnect,
        // RECONNECTED is dispatched instead and the state is not told. Stats are enabled on every
        // pass.
        private void connected() {
            if (mDisconnected) {
                mDisconnected = false;
                Logger.d(tag() + "reconnected(callId: " + mCallId + ")");
                dispatchEvent(DirectCallEventType.RECONNECTED);
            } else {
                Logger.d(tag() + "connected(callId: " + mCallId + ")");
                mCurrentState.onWebRtcConnected(DirectCall.this);
            }

            if (ENABLE_STATS_EVENTS && mPeerConnectionClient != null) {
                mPeerConnectionClient.enableStatsEvents();
            }
        }

        private void disconnected() {
            Logger.d(tag() + "disconnected(callId: " + mCallId + ")");

            // Set before dispatching so the next connected() takes the reconnection branch.
            mDisconnected = true;
            dispatchEvent(DirectCallEventType.DISCONNECTED);
        }

        // The SDP is compressed asynchronously. The initiator sends an offer and the other side an
        // answer; a null or empty compressed result sends nothing.
        @Override
        public void onLocalDescription(boolean isInitiator, SessionDescription sdp) {
            Logger.d(tag() + "[PCE] onLocalDescription()");

            if (sdp != null && sdp.description != null) {
                StringUtils.compress(sdp.description, result -> {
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

        // Only relay candidates, whose SDP contains "typ relay", are signalled; host and
        // server-reflexive candidates are never sent through this request.
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Logger.d(tag() + "[PCE] onIceCandidate(" + (candidate != null ? candidate.toString() : null) + ")");

            if (candidate != null && candidate.sdp != null && candidate.sdp.contains("typ relay")) {
                sendCandidateRequest(candidate);
            }
        }

        // A null array is ignored; an empty array still sends a request with no candidates.
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            Logger.d(tag() + "[PCE] onIceCandidatesRemoved(" + (candidates != null ? candidates.length : 0) + ")");

            if (candidates != null) {
                sendRemoveCandidatesRequest(candidates);
            }
        }

        @Override
        public void onIceConnected() {
            Logger.d(tag() + "[PCE] onIceConnected()");

            mIceConnected = true;
            if (mConnected) {
                connected();
            }
        }

        @Override
        public void onConnected() {
            Logger.d(tag() + "[PCE] onConnected()");

            mConnected = true;
            if (mIceConnected) {
                connected();
            }
        }

        // Clears only the ICE flag, so a later onIceConnected with mConnected still true reports a
        // reconnection right away.
        @Override
        public void onIceDisconnected() {
            Logger.d(tag() + "[PCE] onIceDisconnected()");

            mIceConnected = false;
            disconnected();
        }

        @Override
        public void onIceFailed() {
            Logger.d(tag() + "[PCE] onIceFailed()");
        }

        // Clears only its own flag and dispatches nothing; connected() then waits for onConnected
        // again.
        @Override
        public void onDisconnected() {
            Logger.d(tag() + "[PCE] onDisconnected()");

            mConnected = false;
        }

        @Override
        public void onFailed() {
            Logger.d(tag() + "[PCE] onFailed()");
        }

        // All flags are reset so the next peer connection starts from a fresh first-connection
        // state before the state's onClosed hook runs.
        @Override
        public void onPeerConnectionClosed() {
            Logger.d(tag() + "[PCE] onPeerConnectionClosed()");

            mIceConnected = false;
            mConnected = false;
            mDisconnected = false;

            DirectCall.this.onClosed();
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
        }

        // Every peer connection error, whatever its description, asks the current state to end the
        // call as unknown.
        @Override
        public void onPeerConnectionError(String description) {
            Logger.e(tag() + "[PCE] onPeerConnectionError() => " + description);

            mCurrentState.unknownEnd(DirectCall.this);
        }

        // Audio errors are only logged; the call continues.
        @Override
        public void onPeerConnectionAudioError(String description) {
            Logger.e(tag() + "[PCE] onPeerConnectionAudioError() => " + description);
        }

        @Override
        public void onPacketLost() {
            // Packet loss is passed to the current state, which decides how to react.
            Logger.d(tag() + "[PCE] onPacketLost()");

            mCurrentState.onPacketLost(DirectCall.this);
        }
    };

    /**
     * Cancels any pending state timeout and schedules a new one counted from now; for example,
     * 30000 fires timeout 30 s after this call, whatever delay was set earlier.
     */
    void setStateTimerDelay(long delayMillis) {
        stopStateTimer();
        startStateTimer(delayMillis);
    }
}
