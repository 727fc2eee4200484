// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** Lists the cameras and makes capturers for them. */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    /**
     * The library's interface also has getSupportedFormats, which this one lacks.
     */
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
