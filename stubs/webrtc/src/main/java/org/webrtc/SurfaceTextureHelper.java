// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** The texture a capturer draws into. The stand-in holds nothing. */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /**
     * Starts no thread here, unlike WebRTC's.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
