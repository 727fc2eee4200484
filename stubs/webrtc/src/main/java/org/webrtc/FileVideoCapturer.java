// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.io.File;
import java.io.IOException;

/** A capturer that would play a video file. The file must exist; no frames are read from it. */
public class FileVideoCapturer extends FramelessCapturer {
    public FileVideoCapturer(String inputFile) throws IOException {
        if (inputFile == null || !new File(inputFile).isFile()) {
            throw new IOException("Could not open video file: " + inputFile);
        }
    }
}
