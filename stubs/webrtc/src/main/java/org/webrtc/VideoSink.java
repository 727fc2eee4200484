// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** Takes video frames. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
