// Stand-in for the WebRTC engine, written for this SDK's tests and example.
package org.webrtc;

import java.util.Map;

/** One stats object: its id, type ("inbound-rtp", "codec", ...), time and named values. */
public class RTCStats {
    private final long mTimestampUs;
    private final String mType;
    /**
     * The id is readable only through toString here; WebRTC's RTCStats also has getId.
     */
    private final String mId;
    private final Map<String, Object> mMembers;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        mTimestampUs = timestampUs;
        mType = type;
        mId = id;
        mMembers = members;
    }

    /** Microseconds since the epoch. */
    public double getTimestampUs() {
        return mTimestampUs;
    }

    public String getType() {
        return mType;
    }

    public Map<String, Object> getMembers() {
        return mMembers;
    }

    @Override
    public String toString() {
        return "{ timestampUs: " + mTimestampUs + ", type: " + mType + ", id: " + mId + ", " + mMembers + " }";
    }
}
