/*
 * Builds a POST to /internal/sdk/logs that reports one WebRTC audio statistics sample for a call;
 * it needs a session token and is flagged as an internal API. The constructor only stores the
 * values. getPayload wraps them in a JSON document with a log_group and a log_data object, then
 * serialises it with the shared Gson in CommandFactory.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class StatsLogRequest implements ApiRequest {
    private String mAppId;
    private String mCallId;
    private DirectCallUserRole mRole;
    boolean mIsVideoCall;
    double mStatTimestamp;
    String mNetworkType;
    AudioStreamStat mAudioStreamStat;

    StatsLogRequest(String appId, String callId,
                    DirectCallUserRole role, boolean isVideoCall,
                    double statTimestamp, String networkType,
                    AudioStreamStat audioStreamStat) {
        mAppId = appId;
        mCallId = callId;
        mRole = role;
        mIsVideoCall = isVideoCall;
        mStatTimestamp = statTimestamp;
        mNetworkType = networkType;
        mAudioStreamStat = audioStreamStat;
    }

    @Override
    public String getUrl() {
        return "/internal/sdk/logs";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public boolean isInternalApi() {
        return true;
    }

    @Override
    public String getPayload() {
        final JsonObject obj = new JsonObject();
        obj.addProperty("log_group", "sdk_webrtc_statistics_v1");

        final JsonObject logData = new JsonObject();
        logData.addProperty("webrtc_timestamp", mStatTimestamp);
        // Device time is read each time getPayload runs, not when the request is constructed, so
        // two calls can give different values.
        logData.addProperty("device_timestamp", System.currentTimeMillis());
        logData.addProperty("app_id", mAppId);
        logData.addProperty("call_id", mCallId);
        // The role and the audio stat must be non-null, because toString and toJson are called on
        // them directly.
        logData.addProperty("role", mRole.toString());
        logData.addProperty("is_video_call", mIsVideoCall);
        logData.addProperty("network_type", mNetworkType);
        logData.add("audio", mAudioStreamStat.toJson());

        obj.add("log_data", logData);

        return CommandFactory.sGson.toJson(obj);
    }
}
