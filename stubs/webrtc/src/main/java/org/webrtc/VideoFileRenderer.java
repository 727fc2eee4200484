// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** A sink that would record frames to a file; the SDK only releases it. */
public class VideoFileRenderer {
    public void release() {
    }
}
