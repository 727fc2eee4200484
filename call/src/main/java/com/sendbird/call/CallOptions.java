/*
 * Builder for the media settings of one side of a call, held by DialParams and AcceptParams. Each
 * setter returns this so settings can be chained, and the fields are package-private so the SDK
 * reads them directly.
 */
package com.sendbird.call;

/**
 * Media options of one side of a call: audio and video on and the front camera by default.
 */
public class CallOptions {
    boolean mAudioEnabled = true;
    boolean mVideoEnabled = true;
    boolean mFrontCamera = true;
    /**
     * The default capture is 1280 by 720 at 30 frames per second; none of the setters check their
     * range, so zero or negative values are stored as given.
     */
    int mVideoWidth = 1280;
    int mVideoHeight = 720;
    int mVideoFps = 30;
    /**
     * Both views stay null until they are set.
     */
    SendBirdVideoView mLocalVideoView;
    SendBirdVideoView mRemoteVideoView;

    public CallOptions setAudioEnabled(boolean audioEnabled) {
        mAudioEnabled = audioEnabled;
        return this;
    }

    public CallOptions setVideoEnabled(boolean videoEnabled) {
        mVideoEnabled = videoEnabled;
        return this;
    }

    public CallOptions setFrontCamera(boolean frontCamera) {
        mFrontCamera = frontCamera;
        return this;
    }

    public CallOptions setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
        return this;
    }

    public CallOptions setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
        return this;
    }

    public CallOptions setVideoFps(int videoFps) {
        mVideoFps = videoFps;
        return this;
    }

    public CallOptions setLocalVideoView(SendBirdVideoView localVideoView) {
        mLocalVideoView = localVideoView;
        return this;
    }

    public CallOptions setRemoteVideoView(SendBirdVideoView remoteVideoView) {
        mRemoteVideoView = remoteVideoView;
        return this;
    }
}
