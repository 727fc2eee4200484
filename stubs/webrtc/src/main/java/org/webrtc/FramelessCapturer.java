// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import android.content.Context;

/** The common part of the stand-in capturers: they start and stop, and capture no frames. */
abstract class FramelessCapturer implements VideoCapturer {
    private CapturerObserver mObserver;
    private boolean mCapturing;

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        mObserver = capturerObserver;
    }

    /**
     * Reports success at once and sends no frames; library capturers report start when the device
     * opens, then deliver frames.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        mCapturing = true;
        if (mObserver != null) {
            mObserver.onCapturerStarted(true);
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (mCapturing) {
            mCapturing = false;
            if (mObserver != null) {
                mObserver.onCapturerStopped();
            }
        }
    }

    @Override
    public synchronized void dispose() {
        mCapturing = false;
        mObserver = null;
    }

    synchronized boolean isCapturing() {
        return mCapturing;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
