// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A video track; while enabled it passes its source's frames to its sinks. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> mSinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        // A null sink is ignored here, whereas WebRTC's addSink throws IllegalArgumentException.
        if (sink != null && !mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        mSinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (enabled()) {
            for (VideoSink sink : mSinks) {
                sink.onFrame(frame);
            }
        }
    }
}
