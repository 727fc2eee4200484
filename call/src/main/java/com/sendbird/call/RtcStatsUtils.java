/*
 * Pulls audio figures out of a WebRTC stats report keyed by stats id. Stats are found by their
 * type and audio kind, and the active candidate pair by its state and nominated flag. Other stats
 * are reached through the ids those stats hold (codecId, localCandidateId). Every reader takes a
 * null map as empty and returns a fixed fallback (0, -1, "" or an empty Bundle) instead of
 * failing. getMos turns jitter, latency and loss into a call-quality score.
 */
package com.sendbird.call;

import android.os.Bundle;

import java.util.Collections;
import java.util.Map;

import org.webrtc.RTCStats;

/**
 * Reads the audio figures of a stats report (the map of RTCStats by id) for the stats log.
 */
final class RtcStatsUtils {
    private RtcStatsUtils() {
    }

    /**
     * The engine's time of the report in microseconds since the epoch: that of the audio
     * inbound-rtp stats, else of any stats; 0 for an empty report.
     */
    static double getTimestamp(Map<String, RTCStats> stats) {
        RTCStats inbound = findAudio(stats, "inbound-rtp");
        if (inbound != null) {
            return inbound.getTimestampUs();
        }
        for (RTCStats rtcStats : nonNull(stats).values()) {
            // Returns the first entry in the map's iteration order, so with no audio inbound-rtp
            // stats the timestamp comes from whichever stats the map yields first.
            return rtcStats.getTimestampUs();
        }
        return 0;
    }

    /**
     * The round-trip time in seconds of the candidate pair in use; -1 when absent.
     */
    static double getAudioStreamRtt(Map<String, RTCStats> stats) {
        RTCStats pair = findSelectedCandidatePair(stats);
        if (pair != null) {
            // A value that is missing or not a Number falls through to -1, so a caller can't tell
            // a missing value from a missing pair.
            Object rtt = pair.getMembers().get("currentRoundTripTime");
            if (rtt instanceof Number) {
                return ((Number) rtt).doubleValue();
            }
        }
        return -1;
    }

    /**
     * The network type ("wifi", "cellular", ...) of the local candidate of the pair in use; ""
     * when absent.
     */
    static String getNetworkType(Map<String, RTCStats> stats) {
        RTCStats pair = findSelectedCandidatePair(stats);
        if (pair != null) {
            Object localCandidateId = pair.getMembers().get("localCandidateId");
            // The pair only holds the id, so the local candidate is looked up in the same report.
            // The type check below rejects an id that points at some other kind of stats.
            RTCStats local = localCandidateId != null ? nonNull(stats).get(localCandidateId.toString()) : null;
            if (local != null && "local-candidate".equals(local.getType())) {
                Object networkType = local.getMembers().get("networkType");
                if (networkType != null) {
                    return networkType.toString();
                }
            }
        }
        return "";
    }

    /**
     * From the audio inbound-rtp stats: "codec" (String, the mime type without "audio/"),
     * "jitter" (double, seconds), "packetsLost" (int) and "packetsReceived" (long); from the audio
     * outbound-rtp stats: "packetsSent" (long). A key is absent when the stats lack its value.
     */
    static Bundle getInboundAudioStreamProperties(Map<String, RTCStats> stats) {
        Bundle bundle = new Bundle();

        RTCStats inbound = findAudio(stats, "inbound-rtp");
        if (inbound != null) {
            Map<String, Object> members = inbound.getMembers();
            Object codecId = members.get("codecId");
            // The codec is separate stats reached by codecId. With no codec entry the "codec" key
            // is simply left out.
            RTCStats codec = codecId != null ? nonNull(stats).get(codecId.toString()) : null;
            Object mimeType = codec != null ? codec.getMembers().get("mimeType") : null;
            if (mimeType != null) {
                String codecName = mimeType.toString();
                // The prefix is matched without regard to case, but the name keeps its case:
                // "audio/opus" gives "opus" and "Audio/OPUS" gives "OPUS".
                if (codecName.toLowerCase().startsWith("audio/")) {
                    codecName = codecName.substring("audio/".length());
                }
                bundle.putString("codec", codecName);
            }
            if (members.get("jitter") instanceof Number) {
                bundle.putDouble("jitter", ((Number) members.get("jitter")).doubleValue());
            }
            if (members.get("packetsLost") instanceof Number) {
                // intValue truncates, so a count above Integer.MAX_VALUE wraps; the other counters
                // are kept as long.
                bundle.putInt("packetsLost", ((Number) members.get("packetsLost")).intValue());
            }
            if (members.get("packetsReceived") instanceof Number) {
                bundle.putLong("packetsReceived", ((Number) members.get("packetsReceived")).longValue());
            }
        }

        RTCStats outbound = findAudio(stats, "outbound-rtp");
        if (outbound != null && outbound.getMembers().get("packetsSent") instanceof Number) {
            bundle.putLong("packetsSent", ((Number) outbound.getMembers().get("packetsSent")).longValue());
        }

        return bundle;
    }

    /**
     * Mean opinion score, 1 to 4.5, by the usual reduction of the E-model. Example: jitter 3 ms,
     * latency 20 ms and no loss give an effective latency of 36 ms, R = 92.3 and MOS ≈ 4.39.
     */
    static double getMos(double jitterMs, double latencyMs, double lossPercent) {
        // A second example takes the other branch. Latency 184 ms and jitter 3 ms give an
        // effective latency of 200, so R = 93.2 - 8 = 85.2; 2% loss takes 5 more, giving 80.2 and
        // MOS ≈ 4.03. Both branches subtract 4 at 160, so the curve is continuous there.
        double effectiveLatency = latencyMs + jitterMs * 2 + 10;
        double r = 93.2;
        if (effectiveLatency < 160) {
            r -= effectiveLatency / 40;
        } else {
            r -= (effectiveLatency - 120) / 10;
        }
        r -= lossPercent * 2.5;

        // Heavy loss alone gets here: 40% takes 100 off R, so the score is 1 whatever the latency.
        if (r < 0) {
            return 1;
        }
        double mos = 1 + 0.035 * r + 0.000007 * r * (r - 60) * (100 - r);
        // The clamp keeps the result in 1 to 4.5 even for negative or out-of-range inputs.
        return Math.max(1, Math.min(4.5, mos));
    }

    /**
     * The nominated pair in state "succeeded", else any pair in state "succeeded"; null if none.
     */
    private static RTCStats findSelectedCandidatePair(Map<String, RTCStats> stats) {
        RTCStats succeeded = null;
        for (RTCStats rtcStats : nonNull(stats).values()) {
            if ("candidate-pair".equals(rtcStats.getType())
                && "succeeded".equals(String.valueOf(rtcStats.getMembers().get("state")))) {
                // Boolean.TRUE.equals is false for a missing or non-Boolean value, so such pairs
                // can only be the fallback.
                if (Boolean.TRUE.equals(rtcStats.getMembers().get("nominated"))) {
                    return rtcStats;
                }
                // Only the first succeeded pair is kept, so the fallback depends on the map's
                // iteration order.
                if (succeeded == null) {
                    succeeded = rtcStats;
                }
            }
        }
        return succeeded;
    }

    /** The first stats of that type whose kind (or older mediaType) is audio. */
    private static RTCStats findAudio(Map<String, RTCStats> stats, String type) {
        for (RTCStats rtcStats : nonNull(stats).values()) {
            Map<String, Object> members = rtcStats.getMembers();
            // Both member names are checked, because the stats may mark audio with either kind or
            // mediaType.
            if (type.equals(rtcStats.getType())
                && ("audio".equals(members.get("kind")) || "audio".equals(members.get("mediaType")))) {
                return rtcStats;
            }
        }
        return null;
    }

    private static Map<String, RTCStats> nonNull(Map<String, RTCStats> stats) {
        // Lets every reader iterate and look up without a null check of its own.
        return stats != null ? stats : Collections.<String, RTCStats>emptyMap();
    }
}
