// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** Result of creating or setting a session description. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
