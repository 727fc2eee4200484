/*
 * Wraps a WebRTC peer connection for one call together with its video views and audio routing.
 * Construction creates an EglBase, builds the inner _PeerConnectionClient with a camera capturer
 * and fixed codec settings, and then applies the starting audio and video flags. Local and remote
 * frames pass through two ProxyVideoSink objects whose targets are the views. Views can therefore
 * be set, swapped or cleared without rebuilding the connection, and mIsSwappedFeeds records which
 * view each proxy feeds. Signalling and media calls forward to the inner client and do nothing
 * while it is null. The audio manager exists only after startAudioManager, and close detaches the
 * proxies and releases the views and audio.
 */
package com.sendbird.call;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.support.annotation.Nullable;

import com.sendbird.call.handler.CompletionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Holds the _PeerConnectionClient, video views, proxy sinks and _AppRTCAudioManager for one call.
 * View setup is posted to the UI thread, so those fields can still be null right after construction.
 */
class PeerConnectionClient {
    // Peer connection statistics callback period in milliseconds.
    private static final int STAT_CALLBACK_PERIOD_MS = 1000;

    /**
     * Assigned inside createPeerConnectionClient during construction and then again from ready's
     * return value; both assignments hold the same object.
     */
    @Nullable private _PeerConnectionClient mPeerConnectionClient;
    /**
     * When false, the local proxy feeds the local view and the remote proxy feeds the remote view.
     * When true, both targets and the mirroring are swapped.
     */
    private boolean mIsSwappedFeeds;
    /**
     * Both proxies are built by field initialisers, which run before the constructor body. So
     * createPeerConnection receives non-null sinks even though the views are bound later.
     */
    @Nullable private ProxyVideoSink mRemoteProxyVideoSink = new ProxyVideoSink();
    @Nullable private ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();
    /**
     * The list of remote sinks handed to the connection. initViewRenderers refills it so that it
     * holds only the remote proxy.
     */
    @Nullable private List<VideoSink> mRemoteSinks = new ArrayList<VideoSink>();
    @Nullable private VideoFileRenderer mRemoteVideoFileRenderer;
    /**
     * Null until startAudioManager runs, and set back to null by close on the UI thread.
     */
    @Nullable private _AppRTCAudioManager mAudioManager;
    @Nullable private SendBirdVideoView mLocalVideoView;
    @Nullable private SendBirdVideoView mRemoteVideoView;
    /**
     * The GL context shared by both views. It is kept so that views set later through the setters
     * are initialised with the same context.
     */
    private EglBase mEglBase;

    // Implements the {@link VideoSink} interface. It forwards frames to a
    // "target" given by {@link #setTarget}.
    private static class ProxyVideoSink implements VideoSink {
        @Nullable private VideoSink mTarget;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // Frames that arrive with no target, such as before the views are bound or after
            // close, are dropped.
            if (mTarget == null) {
                return;
            }

            // Both methods are synchronized, so once setTarget returns, no later frame is
            // delivered to the old target.
            mTarget.onFrame(frame);
        }

        synchronized void setTarget(@Nullable VideoSink target) {
            mTarget = target;
        }
    }

    /**
     * All the work is delegated to ready.
     */
    PeerConnectionClient(Context context,
                         boolean enableVideo,
                         CallOptions callOptions,
                         List<PeerConnection.IceServer> iceServers,
                         _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        mPeerConnectionClient = ready(
                context,
                enableVideo,
                callOptions,
                iceServers,
                peerConnectionEvents
        );
    }

    /**
     * setStartOptions must come after createPeerConnectionClient. That call assigns
     * mPeerConnectionClient, and the enable setters do nothing while it is null. View init runs
     * later on the UI thread. The connection and the start options are set up on the calling
     * thread.
     */
    private _PeerConnectionClient ready(Context context,
                                        boolean enableVideo,
                                        CallOptions callOptions,
                                        List<PeerConnection.IceServer> iceServers,
                                        _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        // One EglBase per client, shared by the views and by the inner connection.
        final EglBase eglBase = EglBase.create();
        mEglBase = eglBase;

        // Create video renderers.
        SendBirdCall.runOnUIThread(() -> initViewRenderers(callOptions, eglBase));

        // Create peer connection client.
        _PeerConnectionClient peerConnectionClient = createPeerConnectionClient(
                context,
                enableVideo,
                callOptions,
                eglBase,
                iceServers,
                peerConnectionEvents
        );

        // set enable/disable startOptions
        setStartOptions(callOptions);

        return peerConnectionClient;
    }

    /**
     * Runs on the UI thread. Either view from the options may be null; a null view is not
     * initialised, and its proxy gets a null target, so its frames are dropped.
     */
    private void initViewRenderers(CallOptions callOptions, EglBase eglBase) {
        Logger.d("[PeerConnectionClient] initViewRenderers()");

        // Create video renderers.
        mLocalVideoView = callOptions.mLocalVideoView;
        mRemoteVideoView = callOptions.mRemoteVideoView;

        if (mLocalVideoView != null) {
            mLocalVideoView.init(eglBase.getEglBaseContext(), null);
        }

        if (mRemoteVideoView != null) {
            mRemoteVideoView.init(eglBase.getEglBaseContext(), null);
        }

        mRemoteSinks.clear();
        mRemoteSinks.add(mRemoteProxyVideoSink);

        // Resets to the unswapped layout, which also binds the proxies to the newly set views.
        setSwappedFeeds(false /* isSwappedFeeds */);
    }

    /**
     * Worked example. With false, the local proxy draws into the local view, which is mirrored,
     * and the remote proxy into the remote view, which is not. With true, the local camera appears
     * in the remote view, still mirrored, and the remote stream appears unmirrored in the local
     * view.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        mIsSwappedFeeds = isSwappedFeeds;
        mLocalProxyVideoSink.setTarget(isSwappedFeeds ? mRemoteVideoView : mLocalVideoView);
        mRemoteProxyVideoSink.setTarget(isSwappedFeeds ? mLocalVideoView : mRemoteVideoView);

        if (mLocalVideoView != null) {
            mLocalVideoView.setMirror(!isSwappedFeeds);
        }

        if (mRemoteVideoView != null) {
            mRemoteVideoView.setMirror(isSwappedFeeds);
        }
    }

    private _PeerConnectionClient createPeerConnectionClient(Context context,
                                                             boolean enableVideo,
                                                             CallOptions callOptions,
                                                             EglBase eglBase,
                                                             List<PeerConnection.IceServer> iceServers,
                                                             _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClient] createPeerConnectionClient()");

        // Only video on or off, resolution and frame rate come from the caller. VP8 and Opus are
        // fixed, hardware video coding is on, and loopback, tracing, FlexFEC, audio dumps and the
        // built-in audio effect overrides are all off.
        final boolean videoCallEnabled = enableVideo;
        final boolean loopback = false;
        final boolean tracing = false;
        final boolean videoCodecHwAcceleration = true;
        final boolean flexfecEnabled = false;
        final boolean noAudioProcessing = false;
        final boolean aecDump = false;
        final boolean saveInputAudioToFile = false;
        final boolean useOpenSLES = false;
        final boolean disableBuiltInAEC = false;
        final boolean disableBuiltInAGC = false;
        final boolean disableBuiltInNS = false;
        final boolean disableWebRtcAGCAndHPF = false;
        final boolean enableRtcEventLog = false;

        final String videoCodec = "VP8";
        final String audioCodec = "OPUS";

        // After the parameters come, in order: the inner client, a capturer (null if no camera
        // qualifies), the factory, and then the connection. The connection is given the local
        // proxy for local frames and mRemoteSinks for remote frames.
        _PeerConnectionClient.PeerConnectionParameters peerConnectionParameters = new _PeerConnectionClient.PeerConnectionParameters(
                videoCallEnabled,
                loopback,
                tracing,
                callOptions.mVideoWidth,
                callOptions.mVideoHeight,
                callOptions.mVideoFps,
                0,
                videoCodec,
                videoCodecHwAcceleration,
                flexfecEnabled,
                0,
                audioCodec,
                noAudioProcessing,
                aecDump,
                saveInputAudioToFile,
                useOpenSLES,
                disableBuiltInAEC,
                disableBuiltInAGC,
                disableBuiltInNS,
                disableWebRtcAGCAndHPF,
                enableRtcEventLog,
                null
        );

        // Create peer connection client.
        mPeerConnectionClient = new _PeerConnectionClient(
                context,
                eglBase,
                peerConnectionParameters,
                peerConnectionEvents
        );

        // Create video capturer.
        VideoCapturer videoCapturer = createVideoCapturer(context, callOptions.mFrontCamera, null /* videoFileAsCamera */);

        // Create PeerConnectionFactory class.
        mPeerConnectionClient.createPeerConnectionFactory(new PeerConnectionFactory.Options());

        // Create peer connection with args: mLocalProxyVideoSink, mRemoteSinks, videoCapturer, iceServers
        mPeerConnectionClient.createPeerConnection(mLocalProxyVideoSink, mRemoteSinks, videoCapturer, iceServers);

        return mPeerConnectionClient;
    }

    @TargetApi(21)
    private VideoCapturer createScreenCapturer(Intent screenCaptureIntent) {
        return new ScreenCapturerAndroid(screenCaptureIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logger.d("[PeerConnectionClient] User revoked permission to capture the screen.");
            }
        });
    }

    /**
     * The one call in this class passes no file, so a camera capturer is chosen: Camera2 when the
     * device supports it, otherwise Camera1 capturing to textures. A file that cannot be opened
     * yields null instead of an exception.
     */
    private VideoCapturer createVideoCapturer(Context context, boolean useFrontCamera, File videoFileAsCamera) {
        VideoCapturer videoCapturer = null;

        if (videoFileAsCamera != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoFileAsCamera.getPath());
            } catch (IOException e) {
                return null;
            }
        } else if (Camera2Enumerator.isSupported(context)) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context), useFrontCamera);
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true /* captureToTexture */), useFrontCamera);
        }

        return videoCapturer;
    }

    /**
     * Returns the first camera whose facing matches the preference and whose capturer can be
     * created. Otherwise it falls back to cameras with any other facing, including cameras that
     * are neither front nor back. For example, with useFrontCamera false and one front and one
     * back camera, the back camera is tried first and the front one second. The result is null
     * when there are no devices or none yields a capturer.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, boolean useFrontCamera) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // Try the preferred facing first, then fall back to any other camera
        if (useFrontCamera) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            for (String deviceName : deviceNames) {
                if (!enumerator.isBackFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }

        // No usable camera found
        return null;
    }

    /**
     * Runs on the constructing thread straight after the inner client is assigned, so both flags
     * reach a non-null client.
     */
    private void setStartOptions(CallOptions callOptions) {
        // Set video/audio enabled
        setVideoEnabled(callOptions.mVideoEnabled);
        setAudioEnabled(callOptions.mAudioEnabled);
    }

    /**
     * Each call creates and starts a new manager with the given listener; enableVideo is passed to
     * create.
     */
    void startAudioManager(Context context, boolean enableVideo, _AppRTCAudioManager.AudioManagerEvents audioManagerEvents) {
        Logger.d("[PeerConnectionClient] startAudioManager()");
        // Until it runs, getCurrentAudioDevice returns null, getAvailableAudioDevices returns an
        // empty set and selectAudioDevice returns false.
        mAudioManager = _AppRTCAudioManager.create(context, enableVideo);
        mAudioManager.start(audioManagerEvents);
    }

    AudioDevice getCurrentAudioDevice() {
        AudioDevice audioDevice = null;
        if (mAudioManager != null) {
            audioDevice = mAudioManager.getSelectedAudioDevice();
        }

        return audioDevice;
    }

    Set<AudioDevice> getAvailableAudioDevices() {
        Set<AudioDevice> audioDevices = new HashSet<>();
        if (mAudioManager != null) {
            audioDevices = mAudioManager.getAudioDevices();
        }

        return audioDevices;
    }

    /**
     * Before selecting, the default device is set without an update: speakerphone when that is the
     * choice, earpiece for any other device. For example, choosing a wired headset sets earpiece
     * as the default and then requests the headset. The result is what the manager's
     * selectAudioDevice returns, or false when no manager exists.
     */
    boolean selectAudioDevice(AudioDevice audioDevice) {
        boolean result = false;

        if (mAudioManager != null) {
            if (audioDevice == AudioDevice.SPEAKER_PHONE) {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.SPEAKER_PHONE);
            } else {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.EARPIECE);
            }

            result = mAudioManager.selectAudioDevice(audioDevice);
        }

        return result;
    }

    /**
     * Requests statistics every STAT_CALLBACK_PERIOD_MS, which is 1000 ms.
     */
    void enableStatsEvents() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD_MS);
        }
    }

    /**
     * This method and the signalling methods below forward to the inner client and quietly do
     * nothing while it is null.
     */
    void createOffer() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createOffer();
        }
    }

    void createAnswer() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createAnswer();
        }
    }

    void setRemoteDescription(SessionDescription sessionDescription) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setRemoteDescription(sessionDescription);
        }
    }

    void addRemoteIceCandidate(final IceCandidate candidate) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.addRemoteIceCandidate(candidate);
        }
    }

    void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.removeRemoteIceCandidates(candidates);
        }
    }

    void setVideoEnabled(boolean enable) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setVideoEnabled(enable);
        }
    }

    void setAudioEnabled(boolean enable) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setAudioEnabled(enable);
        }
    }

    /**
     * The handler is optional. When it is given, it receives the inner client's error through
     * runOnThreadOption.
     */
    void switchCamera(CompletionHandler completionHandler) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.switchCamera(
                    e -> {
                        if (completionHandler != null) {
                            SendBirdCall.runOnThreadOption(() -> {
                                completionHandler.onResult(e);
                            });
                        }
                    }
            );
        }
    }

    /**
     * A view set during the call is initialised with the shared EglBase, and the proxies are
     * retargeted to it.
     */
    void setLocalVideoView(SendBirdVideoView localVideoView) {
        // Runs on the UI thread, as initViewRenderers does, so the view fields are written only
        // there. Reapplying the current swap state rebinds the proxies and mirroring without
        // changing the layout, and a null view clears that proxy's target.
        SendBirdCall.runOnUIThread(() -> {
            mLocalVideoView = localVideoView;
            if (mLocalVideoView != null) {
                mLocalVideoView.init(mEglBase.getEglBaseContext(), null);
            }
            setSwappedFeeds(mIsSwappedFeeds);
        });
    }

    void setRemoteVideoView(SendBirdVideoView remoteVideoView) {
        SendBirdCall.runOnUIThread(() -> {
            mRemoteVideoView = remoteVideoView;
            if (mRemoteVideoView != null) {
                mRemoteVideoView.init(mEglBase.getEglBaseContext(), null);
            }
            setSwappedFeeds(mIsSwappedFeeds);
        });
    }

    /**
     * Replaces the ICE server list on the existing connection.
     */
    void setConfiguration(List<PeerConnection.IceServer> iceServers) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setConfiguration(iceServers);
        }
    }

    // Swap the respective video streams between the local and remote views.
    void toggleSwappedFeeds() {
        // Also works before the views are bound; the proxies then get null targets and frames are
        // dropped.
        setSwappedFeeds(!mIsSwappedFeeds);
    }

    void close() {
        // The proxies are detached first, so no frame reaches a view after that view is released.
        mIsSwappedFeeds = false;

        if (mRemoteProxyVideoSink != null) {
            mRemoteProxyVideoSink.setTarget(null);
        }

        if (mLocalProxyVideoSink != null) {
            mLocalProxyVideoSink.setTarget(null);
        }

        if (mLocalVideoView != null) {
            mLocalVideoView.release();
            mLocalVideoView = null;
        }

        if (mRemoteVideoView != null) {
            mRemoteVideoView.release();
            mRemoteVideoView = null;
        }

        if (mRemoteVideoFileRenderer != null) {
            mRemoteVideoFileRenderer.release();
            mRemoteVideoFileRenderer = null;
        }

        if (mAudioManager != null) {
            // The audio manager is stopped later on the UI thread, so it can still be non-null
            // right after close returns. The lambda reads the field when it runs.
            SendBirdCall.runOnUIThread(() -> {
                mAudioManager.stop();
                mAudioManager = null;
            });
        }

        mPeerConnectionClient.close();
    }
}
