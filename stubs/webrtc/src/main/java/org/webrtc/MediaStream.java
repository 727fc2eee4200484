// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** A stream id that tracks are grouped under. */
public class MediaStream {
    /**
     * Only the id is kept here, while the library's stream also lists its tracks.
     */
    private final String mId;

    MediaStream(String id) {
        mId = id;
    }
}
