// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** Types shared by the renderers. */
public class RendererCommon {
    /** Events of a renderer. The stand-in views draw nothing, so they send none. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
