// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.util.Map;

/** The stats of a peer connection at one time, by id. */
public class RTCStatsReport {
    private final long mTimestampUs;
    private final Map<String, RTCStats> mStats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        mTimestampUs = timestampUs;
        mStats = stats;
    }

    public double getTimestampUs() {
        return mTimestampUs;
    }

    public Map<String, RTCStats> getStatsMap() {
        return mStats;
    }

    @Override
    public String toString() {
        return "{ timestampUs: " + mTimestampUs + ", stats: " + mStats.values() + " }";
    }
}
