// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

/** An entry of the older stats form. The stand-in makes none. */
public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;

    public StatsReport(String id, String type, double timestamp) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }
}
