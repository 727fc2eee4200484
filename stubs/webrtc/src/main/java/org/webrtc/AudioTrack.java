// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** An audio track. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
