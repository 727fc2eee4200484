// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** An audio or video track. */
public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String mId;
    private volatile boolean mEnabled = true;

    MediaStreamTrack(String id) {
        mId = id;
    }

    public String id() {
        return mId;
    }

    public abstract String kind();

    public boolean enabled() {
        return mEnabled;
    }

    /**
     * Always reports success here; the library returns what the native track says.
     */
    public boolean setEnabled(boolean enable) {
        mEnabled = enable;
        return true;
    }
}
