// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Where a capturer's frames go; they are passed to the tracks made from this source. */
public class VideoSource {
    private final List<VideoTrack> mTracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver mCapturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        // Frames go straight to the tracks here, without WebRTC's adapting or scaling.
        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : mTracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return mCapturerObserver;
    }

    void addTrack(VideoTrack track) {
        mTracks.add(track);
    }
}
