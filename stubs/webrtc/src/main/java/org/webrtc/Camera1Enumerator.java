// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** The older camera interface; lists the stand-in's front and back cameras. */
public class Camera1Enumerator extends TwoCameraEnumerator {
    /**
     * The flag is ignored here, while the library passes it on to each capturer it creates.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }
}
