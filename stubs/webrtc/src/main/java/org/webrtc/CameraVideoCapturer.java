// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** A camera capturer, which can switch between cameras. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; may be null where a capturer is created. */
    interface CameraEventsHandler {
        /**
         * The library's handler also reports errors, disconnects, freezes and first frames.
         */
        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }

    /** Result of switchCamera. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
