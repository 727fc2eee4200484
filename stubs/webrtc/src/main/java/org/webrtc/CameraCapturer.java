// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** The stand-in camera: it opens and closes the named camera and captures no frames. */
class CameraCapturer extends FramelessCapturer implements CameraVideoCapturer {
    private final CameraEnumerator mEnumerator;
    private final CameraEventsHandler mEventsHandler;
    private String mCameraName;

    CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        mEnumerator = enumerator;
        mCameraName = cameraName;
        mEventsHandler = eventsHandler;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (mEventsHandler != null) {
            mEventsHandler.onCameraOpening(mCameraName);
        }
        super.startCapture(width, height, framerate);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        boolean wasCapturing = isCapturing();
        super.stopCapture();
        if (wasCapturing && mEventsHandler != null) {
            mEventsHandler.onCameraClosed();
        }
    }

    /** Moves to the next camera the enumerator lists. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // The library switches on its camera thread and fails when the camera is not running; here
        // it switches on the caller's thread even when idle, and the handler hears at once.
        String next = null;
        boolean isFront;
        synchronized (this) {
            for (String name : mEnumerator.getDeviceNames()) {
                if (!name.equals(mCameraName)) {
                    next = name;
                    break;
                }
            }
            if (next != null) {
                mCameraName = next;
            }
            isFront = next != null && mEnumerator.isFrontFacing(next);
        }

        if (switchEventsHandler == null) {
            return;
        }
        if (next == null) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
        } else {
            switchEventsHandler.onCameraSwitchDone(isFront);
        }
    }
}
