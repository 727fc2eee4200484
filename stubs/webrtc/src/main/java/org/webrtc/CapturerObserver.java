// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** Where a capturer reports its start, stop and frames. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
