/*
 * Wraps one org.webrtc peer connection behind a single daemon thread: every public method and
 * every engine callback posts a task to mExecutor, so all state is touched on that thread in the
 * order the tasks were posted. The expected order is createPeerConnectionFactory,
 * createPeerConnection, then createOffer, or setRemoteDescription followed by createAnswer. Local
 * SDPs pass through SdpHandler and come out as onLocalDescription, and remote candidates wait in a
 * queue until the remote description is set. Engine state changes arrive through PcObserver and
 * are passed to PeerConnectionEvents. The first error stops further work, and close() releases
 * everything and shuts the thread down so that later posts are dropped.
 */
package com.sendbird.call;

import android.content.Context;

import com.sendbird.call.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Drives one org.webrtc peer connection for a call: the factory, the connection, the local audio
 * track and, for a video call with a capturer, the local video track; the remote video track goes
 * to the remote sinks. Every public method only posts its work to this client's own thread, so the
 * work runs in call order. Events are delivered from that thread.
 */
class _PeerConnectionClient {
    private static final String TAG = "[_PeerConnectionClient] ";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String STREAM_ID = "ARDAMS";
    /**
     * Used by createPeerConnection when the matching parameter is zero or negative; with
     * videoWidth 0, videoHeight 480 and videoFps 15 the capturer starts at 1280x480 and 15 fps.
     */
    private static final int DEFAULT_VIDEO_WIDTH = 1280;
    private static final int DEFAULT_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_VIDEO_FPS = 30;

    /**
     * What the peer connection reports. Called from this client's thread.
     */
    interface PeerConnectionEvents {
        /** The local offer (isInitiator) or answer is set and is ready to be sent. */
        void onLocalDescription(boolean isInitiator, SessionDescription sdp);

        /**
         * A local candidate from the engine, forwarded by PcObserver for the caller to send to the
         * remote side.
         */
        void onIceCandidate(IceCandidate candidate);

        /**
         * Local candidates the engine withdrew, forwarded as given.
         */
        void onIceCandidatesRemoved(IceCandidate[] candidates);

        /**
         * Sent for IceConnectionState CONNECTED; onIceDisconnected and onIceFailed match
         * DISCONNECTED and FAILED, and other ICE states send nothing.
         */
        void onIceConnected();

        /** The peer connection (ICE and DTLS) is connected. */
        void onConnected();

        void onIceDisconnected();

        void onIceFailed();

        /**
         * Sent for PeerConnectionState DISCONNECTED, as onFailed is for FAILED; states other than
         * these and CONNECTED send nothing.
         */
        void onDisconnected();

        void onFailed();

        /** Sent once, after close() has closed the connection and the capturer. */
        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        /** Sent at most once; the client does no more work after it. */
        void onPeerConnectionError(String description);

        void onPeerConnectionAudioError(String description);

        /** Every period given to enableStatsEvents while it is on. */
        void onRtcStatsEvent(Map<String, RTCStats> stats);
    }

    /**
     * Data channel options. No data channel is made, so callers pass null.
     */
    static class DataChannelParameters {
    }

    /**
     * Options of one peer connection. Zero width, height or fps means the default (1280x720 at
     * 30). This client reads videoCallEnabled and the video size; the rest are kept for the
     * engine options they name.
     */
    static class PeerConnectionParameters {
        /**
         * Only a request: createPeerConnection makes a video call only when this is true and a
         * capturer is passed.
         */
        final boolean videoCallEnabled;
        final boolean loopback;
        final boolean tracing;
        final int videoWidth;
        final int videoHeight;
        final int videoFps;
        final int videoMaxBitrate;
        final String videoCodec;
        final boolean videoCodecHwAcceleration;
        final boolean videoFlexfecEnabled;
        final int audioStartBitrate;
        final String audioCodec;
        final boolean noAudioProcessing;
        final boolean aecDump;
        final boolean saveInputAudioToFile;
        final boolean useOpenSLES;
        final boolean disableBuiltInAEC;
        final boolean disableBuiltInAGC;
        final boolean disableBuiltInNS;
        final boolean disableWebRtcAGCAndHPF;
        final boolean enableRtcEventLog;
        final DataChannelParameters dataChannelParameters;

        PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                 int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                 String videoCodec, boolean videoCodecHwAcceleration,
                                 boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                                 boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                 boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                 boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                                 boolean enableRtcEventLog, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    private final Context mContext;
    private final EglBase mEglBase;
    private final PeerConnectionParameters mParameters;
    private final PeerConnectionEvents mEvents;
    /**
     * One thread runs every task in post order, which is what lets the unsynchronized fields below
     * be shared by the tasks; as a daemon it does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnectionClient");
        thread.setDaemon(true);
        return thread;
    });
    private final PeerConnection.Observer mPcObserver = new PcObserver();
    /**
     * The same local observer both creates and sets local descriptions, so its onSetSuccess knows
     * a local description was set; the remote one only sees setRemoteDescription.
     */
    private final SdpObserver mLocalSdpObserver = new SdpHandler(true);
    private final SdpObserver mRemoteSdpObserver = new SdpHandler(false);

    // The fields below are used on mExecutor only, except mClosed.
    private PeerConnectionFactory mFactory;
    /**
     * Null before createPeerConnection succeeds and after close(); most tasks check it and do
     * nothing while it is null.
     */
    private PeerConnection mPeerConnection;
    private VideoCapturer mVideoCapturer;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private AudioTrack mLocalAudioTrack;
    private VideoTrack mLocalVideoTrack;
    /** The caller's list: it may be filled after createPeerConnection, so it is read when needed. */
    private List<VideoSink> mRemoteSinks = Collections.emptyList();
    /**
     * True only when the parameters ask for video and a capturer was given; it decides
     * OfferToReceiveVideo and whether remote video tracks are attached to the sinks.
     */
    private boolean mVideoCallEnabled;
    /**
     * Kept so that a setAudioEnabled or setVideoEnabled which runs before the track exists is
     * applied when the track is made.
     */
    private boolean mAudioEnabled = true;
    private boolean mVideoEnabled = true;
    /**
     * Set by createOffer or createAnswer and passed back in onLocalDescription once the local
     * description is set.
     */
    private boolean mIsInitiator;
    /**
     * Held between onCreateSuccess and onSetSuccess, since the set callback does not carry the
     * description.
     */
    private SessionDescription mLocalSdp;
    /** Remote candidates that came before the remote description; null once it is set. */
    private List<IceCandidate> mQueuedRemoteCandidates = new ArrayList<>();
    /**
     * Set once by reportError; after it the SDP, candidate and creation tasks return without doing
     * anything.
     */
    private boolean mIsError;
    /**
     * Non-null only while stats events are on; cancelled by a new enableStatsEvents call and by
     * close().
     */
    private Timer mStatsTimer;
    private volatile boolean mClosed;

    _PeerConnectionClient(Context context, EglBase eglBase, PeerConnectionParameters parameters,
                          PeerConnectionEvents events) {
        mContext = context;
        mEglBase = eglBase;
        mParameters = parameters;
        mEvents = events;
    }

    void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        post(() -> {
            // A second call is logged and ignored, so the first factory and its options stay in
            // use.
            if (mFactory != null) {
                Logger.e(TAG + "createPeerConnectionFactory() called twice.");
                return;
            }
            Logger.d(TAG + "createPeerConnectionFactory()");
            mFactory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
        });
    }

    /**
     * The capturer is used only for a video call; it is started here and stopped by close().
     */
    void createPeerConnection(VideoSink localSink, List<VideoSink> remoteSinks, VideoCapturer videoCapturer,
                              List<PeerConnection.IceServer> iceServers) {
        post(() -> {
            if (mIsError) {
                return;
            }
            // Both calls are posted, so calling createPeerConnectionFactory first is enough even
            // before either has run; the other order reports an error and stops further work.
            if (mFactory == null) {
                reportError("createPeerConnection() without a peer connection factory.");
                return;
            }
            Logger.d(TAG + "createPeerConnection(iceServers: " + iceServers + ")");
            // For example, a video call made with a null capturer becomes audio-only: no video
            // track is added and video is not offered to be received.
            mVideoCallEnabled = mParameters.videoCallEnabled && videoCapturer != null;
            mRemoteSinks = remoteSinks != null ? remoteSinks : Collections.emptyList();

            // A null iceServers list is passed as an empty one, so the engine starts with no
            // servers until setConfiguration gives some.
            mPeerConnection = mFactory.createPeerConnection(
                    new PeerConnection.RTCConfiguration(iceServers != null ? iceServers : Collections.emptyList()),
                    mPcObserver);
            // A failed creation reports the error and leaves mPeerConnection null, so later tasks
            // that check it do nothing.
            if (mPeerConnection == null) {
                reportError("Failed to create the peer connection.");
                return;
            }

            List<String> streamIds = Collections.singletonList(STREAM_ID);
            // The audio track is added to every connection, video or not, under the one stream id
            // it shares with the video track.
            AudioSource audioSource = mFactory.createAudioSource(new MediaConstraints());
            mLocalAudioTrack = mFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
            // Applies a setAudioEnabled that ran before the track existed.
            mLocalAudioTrack.setEnabled(mAudioEnabled);
            mPeerConnection.addTrack(mLocalAudioTrack, streamIds);

            if (mVideoCallEnabled) {
                mVideoCapturer = videoCapturer;
                // The capturer delivers frames through this helper's thread, which uses the shared
                // EGL context; close() disposes the helper after stopping the capturer.
                mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mEglBase.getEglBaseContext());
                VideoSource videoSource = mFactory.createVideoSource(videoCapturer.isScreencast());
                videoCapturer.initialize(mSurfaceTextureHelper, mContext, videoSource.getCapturerObserver());
                // Capture starts here, before the track is added, and runs until close().
                videoCapturer.startCapture(
                        mParameters.videoWidth > 0 ? mParameters.videoWidth : DEFAULT_VIDEO_WIDTH,
                        mParameters.videoHeight > 0 ? mParameters.videoHeight : DEFAULT_VIDEO_HEIGHT,
                        mParameters.videoFps > 0 ? mParameters.videoFps : DEFAULT_VIDEO_FPS);
                mLocalVideoTrack = mFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                mLocalVideoTrack.setEnabled(mVideoEnabled);
                // A null localSink is allowed and means no local preview.
                if (localSink != null) {
                    mLocalVideoTrack.addSink(localSink);
                }
                mPeerConnection.addTrack(mLocalVideoTrack, streamIds);
            }
        });
    }

    /** This side is the initiator: onLocalDescription(true, offer) follows. */
    void createOffer() {
        post(() -> {
            // Ignored without a connection or after an error; the offer arrives in
            // SdpHandler.onCreateSuccess, which sets it as local and then reports it.
            if (mPeerConnection != null && !mIsError) {
                Logger.d(TAG + "createOffer()");
                mIsInitiator = true;
                mPeerConnection.createOffer(mLocalSdpObserver, sdpConstraints());
            }
        });
    }

    /** Needs the remote offer; onLocalDescription(false, answer) follows. */
    void createAnswer() {
        post(() -> {
            // Takes the same path through SdpHandler as an offer; onLocalDescription then gets
            // isInitiator false.
            if (mPeerConnection != null && !mIsError) {
                Logger.d(TAG + "createAnswer()");
                mIsInitiator = false;
                mPeerConnection.createAnswer(mLocalSdpObserver, sdpConstraints());
            }
        });
    }

    void setRemoteDescription(SessionDescription sdp) {
        post(() -> {
            if (mPeerConnection != null && !mIsError) {
                Logger.d(TAG + "setRemoteDescription(" + sdp.type + ")");
                // Success is seen by mRemoteSdpObserver, which then adds the candidates queued so
                // far; failure goes to reportError.
                mPeerConnection.setRemoteDescription(mRemoteSdpObserver, sdp);
            }
        });
    }

    /** Queued until the remote description is set. */
    void addRemoteIceCandidate(IceCandidate candidate) {
        post(() -> {
            if (mPeerConnection != null && !mIsError) {
                // The queue is non-null until the remote description is set, then null for good,
                // so later candidates go straight to the connection.
                if (mQueuedRemoteCandidates != null) {
                    mQueuedRemoteCandidates.add(candidate);
                } else {
                    mPeerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    void removeRemoteIceCandidates(IceCandidate[] candidates) {
        post(() -> {
            if (mPeerConnection != null && !mIsError) {
                if (mQueuedRemoteCandidates != null) {
                    for (IceCandidate candidate : candidates) {
                        // Queued candidates are matched by their sdp string alone; with A, B and C
                        // queued, removing one whose sdp equals B's leaves A and C, and a queued
                        // candidate with a null sdp never matches.
                        mQueuedRemoteCandidates.removeIf(c -> c.sdp != null && c.sdp.equals(candidate.sdp));
                    }
                } else {
                    mPeerConnection.removeIceCandidates(candidates);
                }
            }
        });
    }

    /** Turns the local video track on or off; also applies to a track made later. */
    void setVideoEnabled(boolean enable) {
        post(() -> {
            // Not gated on mIsError or a connection, so the choice is always recorded for a later
            // track.
            mVideoEnabled = enable;
            if (mLocalVideoTrack != null) {
                mLocalVideoTrack.setEnabled(enable);
            }
        });
    }

    /** Turns the local audio track on or off; also applies to a track made later. */
    void setAudioEnabled(boolean enable) {
        post(() -> {
            mAudioEnabled = enable;
            if (mLocalAudioTrack != null) {
                mLocalAudioTrack.setEnabled(enable);
            }
        });
    }

    /** The handler gets null once the camera is switched, or the error. */
    void switchCamera(CompletionHandler handler) {
        post(() -> {
            // An audio-only call has no capturer and instanceof is false for null, so it ends
            // here; after an error it also reports failure.
            if (!(mVideoCapturer instanceof CameraVideoCapturer) || mIsError) {
                Logger.e(TAG + "switchCamera() without a camera.");
                if (handler != null) {
                    handler.onResult(new SendBirdException("No camera to switch."));
                }
                return;
            }
            Logger.d(TAG + "switchCamera()");
            ((CameraVideoCapturer) mVideoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // The handler is called straight from the capturer's switch callback, not
                    // posted to this client's thread.
                    if (handler != null) {
                        handler.onResult(null);
                    }
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    Logger.e(TAG + "switchCamera() failed: " + errorDescription);
                    if (handler != null) {
                        handler.onResult(new SendBirdException(errorDescription));
                    }
                }
            });
        });
    }

    /** With enable, sends onRtcStatsEvent every periodMs; without, stops. */
    void enableStatsEvents(boolean enable, int periodMs) {
        post(() -> {
            // Any running timer is cancelled first, so at most one runs; calling again with enable
            // true restarts it with the new period.
            if (mStatsTimer != null) {
                mStatsTimer.cancel();
                mStatsTimer = null;
            }
            if (enable) {
                // Timer.schedule rejects a period of zero or less, so periodMs must be positive
                // when enable is true; the timer thread is a daemon.
                mStatsTimer = new Timer("PeerConnectionStats", true);
                mStatsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts, so getStats runs on this client's thread
                        // like every other task; after close() the post is dropped.
                        post(() -> getStats());
                    }
                }, periodMs, periodMs);
            }
        });
    }

    /** New ICE servers, for example the TURN servers once they are known. */
    void setConfiguration(List<PeerConnection.IceServer> iceServers) {
        post(() -> {
            if (mPeerConnection != null && !mIsError) {
                Logger.d(TAG + "setConfiguration(iceServers: " + iceServers + ")");
                // The new configuration holds only these ICE servers; a false return from the
                // engine is reported as an error.
                if (!mPeerConnection.setConfiguration(new PeerConnection.RTCConfiguration(iceServers))) {
                    reportError("Failed to set the configuration.");
                }
            }
        });
    }

    /** Stops stats, closes the connection and the capturer, then sends onPeerConnectionClosed. */
    void close() {
        post(() -> {
            // A second close() returns here, so onPeerConnectionClosed is sent once.
            if (mClosed) {
                return;
            }
            Logger.d(TAG + "close()");
            // Set before anything is released, so stats results and remote tracks that arrive
            // later are ignored.
            mClosed = true;
            if (mStatsTimer != null) {
                mStatsTimer.cancel();
                mStatsTimer = null;
            }
            if (mPeerConnection != null) {
                mPeerConnection.close();
                // With the field null, tasks still queued behind this one do nothing.
                mPeerConnection = null;
            }
            if (mVideoCapturer != null) {
                try {
                    mVideoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // stopCapture can be interrupted; the flag is set again and disposal goes on
                    // anyway.
                    Thread.currentThread().interrupt();
                }
                mVideoCapturer.dispose();
                mVideoCapturer = null;
            }
            if (mSurfaceTextureHelper != null) {
                mSurfaceTextureHelper.dispose();
                mSurfaceTextureHelper = null;
            }
            mLocalAudioTrack = null;
            mLocalVideoTrack = null;
            mFactory = null;
            // Sent on this thread before shutdown; tasks already queued still run after it, but
            // every post from then on is dropped.
            mEvents.onPeerConnectionClosed();
            mExecutor.shutdown();
        });
    }

    private void getStats() {
        // Checked because a timer tick may have been posted before close() ran.
        if (mPeerConnection != null && !mClosed) {
            // The report comes on an engine thread and is posted back; mClosed is checked again
            // because close() may run in between.
            mPeerConnection.getStats(report -> post(() -> {
                if (!mClosed) {
                    mEvents.onRtcStatsEvent(report.getStatsMap());
                }
            }));
        }
    }

    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        // Audio is always requested; video only when mVideoCallEnabled, so an audio-only side
        // sends OfferToReceiveVideo false.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                Boolean.toString(mVideoCallEnabled)));
        return constraints;
    }

    private void drainCandidates() {
        // Runs on each remote-description success; the first run adds the queue in arrival order
        // and sets it to null, so later runs do nothing.
        if (mQueuedRemoteCandidates != null) {
            Logger.d(TAG + "Adding " + mQueuedRemoteCandidates.size() + " queued remote candidates.");
            for (IceCandidate candidate : mQueuedRemoteCandidates) {
                mPeerConnection.addIceCandidate(candidate);
            }
            mQueuedRemoteCandidates = null;
        }
    }

    private void reportError(String description) {
        // Posted rather than run inline, so engine callbacks can call it from their own threads;
        // only the first error before close() is reported, and it comes after the current task
        // ends.
        post(() -> {
            Logger.e(TAG + "Peer connection error: " + description);
            if (!mIsError && !mClosed) {
                mIsError = true;
                mEvents.onPeerConnectionError(description);
            }
        });
    }

    /** Runs the task on this client's thread; after close, drops it. */
    private void post(Runnable task) {
        // After close() has shut the executor down, execute throws RejectedExecutionException,
        // which is logged and dropped so callers never see it.
        try {
            mExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            Logger.d(TAG + "Dropped a task after close.");
        }
    }

    /** Creating makes the local description; setting it or the remote one goes on from here. */
    private class SdpHandler implements SdpObserver {
        private final boolean mLocal;

        SdpHandler(boolean local) {
            mLocal = local;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Only createOffer and createAnswer use the local observer, so this is always a new
            // local description; it is set with the same observer, so onSetSuccess sees mLocal
            // true.
            post(() -> {
                if (mPeerConnection != null && !mIsError) {
                    Logger.d(TAG + "Set local " + sdp.type);
                    mLocalSdp = sdp;
                    mPeerConnection.setLocalDescription(mLocalSdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            post(() -> {
                if (mPeerConnection == null || mIsError) {
                    return;
                }
                // A set local description is reported to the caller; a set remote one releases the
                // queued candidates.
                if (mLocal) {
                    mEvents.onLocalDescription(mIsInitiator, mLocalSdp);
                } else {
                    drainCandidates();
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Create and set failures, local or remote, all stop the client through reportError.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }

    /** Engine events, re-posted to this client's thread. */
    private class PcObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // These forwards do not check mIsError, so ICE and connection events still reach the
            // caller after an error until close().
            post(() -> mEvents.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            post(() -> mEvents.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            post(() -> {
                Logger.d(TAG + "IceConnectionState: " + newState);
                // Only CONNECTED, DISCONNECTED and FAILED are passed on; states such as NEW or
                // CHECKING are only logged.
                switch (newState) {
                    case CONNECTED:
                        mEvents.onIceConnected();
                        break;
                    case DISCONNECTED:
                        mEvents.onIceDisconnected();
                        break;
                    case FAILED:
                        mEvents.onIceFailed();
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            post(() -> {
                Logger.d(TAG + "PeerConnectionState: " + newState);
                switch (newState) {
                    case CONNECTED:
                        mEvents.onConnected();
                        break;
                    case DISCONNECTED:
                        mEvents.onDisconnected();
                        break;
                    case FAILED:
                        mEvents.onFailed();
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            post(() -> {
                MediaStreamTrack track = receiver.track();
                // Remote video is attached only for a video call and before close(); other track
                // kinds are left alone.
                if (mVideoCallEnabled && track instanceof VideoTrack && !mClosed) {
                    Logger.d(TAG + "Remote video track added.");
                    // Iterates a copy of the caller's list, so a sink the caller adds meanwhile
                    // does not disturb the loop; sinks added after this runs are not attached.
                    for (VideoSink sink : new ArrayList<>(mRemoteSinks)) {
                        ((VideoTrack) track).addSink(sink);
                    }
                }
            });
        }
    }
}
