// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import android.content.Context;

/** The newer camera interface; lists the stand-in's front and back cameras. */
public class Camera2Enumerator extends TwoCameraEnumerator {
    /**
     * The context is ignored here, while the library uses it to reach the system camera service.
     */
    public Camera2Enumerator(Context context) {
    }

    /** Always true in the stand-in. */
    public static boolean isSupported(Context context) {
        return true;
    }
}
