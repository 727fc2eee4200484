// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** A rendering context shared by views and capturers. The stand-in holds nothing. */
public class EglBase {
    /** The shareable part of an EglBase. */
    public interface Context {
    }

    private final Context mContext = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    /**
     * Frees nothing here; the library's release destroys its EGL context.
     */
    public void release() {
    }
}
