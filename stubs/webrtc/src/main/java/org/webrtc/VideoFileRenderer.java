// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.io.IOException;

/** A sink that would record frames to a file. The stand-in takes frames and writes none. */
public class VideoFileRenderer implements VideoSink {
    public VideoFileRenderer(String outputFile, int outputFileWidth, int outputFileHeight,
                             EglBase.Context sharedContext) throws IOException {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    public void release() {
    }
}
