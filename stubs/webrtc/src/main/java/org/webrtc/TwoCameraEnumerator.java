// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** The stand-in device has one front camera, "front", and one back camera, "back". */
abstract class TwoCameraEnumerator implements CameraEnumerator {
    private static final String FRONT = "front";
    private static final String BACK = "back";

    @Override
    public String[] getDeviceNames() {
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    /** Null for a name the enumerator does not list. */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!isFrontFacing(deviceName) && !isBackFacing(deviceName)) {
            return null;
        }
        return new CameraCapturer(this, deviceName, eventsHandler);
    }
}
