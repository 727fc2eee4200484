// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** A video frame. The stand-in carries no pixels. */
public class VideoFrame {
}
