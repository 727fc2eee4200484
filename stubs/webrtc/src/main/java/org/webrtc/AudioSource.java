// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** The microphone. The stand-in records nothing. */
public class AudioSource {
    /**
     * Wraps no native source, unlike the library's constructor, which takes a handle to one.
     */
    AudioSource() {
    }
}
