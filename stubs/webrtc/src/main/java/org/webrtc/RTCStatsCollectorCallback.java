// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** Takes the answer of PeerConnection.getStats. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
