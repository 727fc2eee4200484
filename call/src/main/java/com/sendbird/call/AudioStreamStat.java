/*
 * Holds one snapshot of audio stream statistics and turns it into a JSON object. Every value is
 * nullable, and toJson writes only the fields that are present and in range, so the receiver sees
 * absent keys rather than nulls or negative timings.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class AudioStreamStat {
    private String mCodec;
    private Integer mRtt;
    private Integer mJitter;
    private Integer mPacketsLost;
    private Integer mTotalPacketsLost;
    private Long mTotalPacketsReceived;
    private Long mTotalPacketsSent;
    private Double mPacketsLostRate;
    private Double mTotalPacketsLostRate;
    private Double mMos;

    AudioStreamStat(String codec,
                    Integer rtt,
                    Integer jitter,
                    Integer packetsLost,
                    Integer totalPacketsLost,
                    Long totalPacketsReceived,
                    Long totalPacketsSent,
                    Double packetsLostRate,
                    Double totalPacketsLostRate,
                    Double mos) {
        mCodec = codec;
        mRtt = rtt;
        mJitter = jitter;
        mPacketsLost = packetsLost;
        mTotalPacketsLost = totalPacketsLost;
        mTotalPacketsReceived = totalPacketsReceived;
        mTotalPacketsSent = totalPacketsSent;
        mPacketsLostRate = packetsLostRate;
        mTotalPacketsLostRate = totalPacketsLostRate;
        mMos = mos;
    }

    /**
     * Builds a fresh object on each call; key order follows the checks below, not the constructor
     * order.
     */
    JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        // An empty codec string is skipped as well as null.
        if (mCodec != null && !mCodec.isEmpty()) {
            jsonObject.addProperty("codec", mCodec);
        }

        // Negative rtt or jitter is dropped while 0 is kept; for example rtt 120 gives "rtt":120,
        // and rtt -1 gives no rtt key at all.
        if (mRtt != null && mRtt >= 0) {
            jsonObject.addProperty("rtt", mRtt);
        }

        if (mJitter != null && mJitter >= 0) {
            jsonObject.addProperty("jitter", mJitter);
        }

        // Loss counts and rates are written whenever non-null, including negative values, unlike
        // rtt and jitter.
        if (mPacketsLost != null) {
            jsonObject.addProperty("packets_lost", mPacketsLost);
        }

        if (mPacketsLostRate != null) {
            jsonObject.addProperty("packets_lost_rate", mPacketsLostRate);
        }

        if (mTotalPacketsLost != null) {
            jsonObject.addProperty("total_packets_lost", mTotalPacketsLost);
        }

        if (mTotalPacketsLostRate != null) {
            jsonObject.addProperty("total_packets_lost_rate", mTotalPacketsLostRate);
        }

        if (mTotalPacketsReceived != null) {
            jsonObject.addProperty("total_packets_received", mTotalPacketsReceived);
        }

        if (mTotalPacketsSent != null) {
            jsonObject.addProperty("total_packets_sent", mTotalPacketsSent);
        }

        if (mMos != null) {
            jsonObject.addProperty("mos", mMos);
        }

        return jsonObject;
    }
}
