// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/** A capturer of the screen. It captures no frames. */
public class ScreenCapturerAndroid extends FramelessCapturer {
    /**
     * Ignores both arguments, which WebRTC uses for projection.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
