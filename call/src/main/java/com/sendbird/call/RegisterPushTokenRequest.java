/*
 * Describes the authenticated POST that registers an FCM VoIP push token for a user. The path
 * embeds the user id, and the body is JSON holding the token and the uniqueness flag.
 */
package com.sendbird.call;

import android.net.Uri;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class RegisterPushTokenRequest implements ApiRequest {
    private String mUserId;
    private String mPushToken;
    private boolean mIsUnique;

    /**
     * With isUnique true the server drops the user's other push tokens.
     */
    RegisterPushTokenRequest(String userId, String pushToken, boolean isUnique) {
        mUserId = userId;
        mPushToken = pushToken;
        mIsUnique = isUnique;
    }

    @Override
    public String getUrl() {
        // Uri.encode percent-escapes reserved characters, so an id such as "a/b" stays one path
        // segment, "a%2Fb".
        return "/v1/users/" + Uri.encode(mUserId) + "/push/fcm_voip";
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
        return false;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();
        obj.addProperty("token", mPushToken);
        obj.addProperty("is_unique", mIsUnique);

        // Serialized with the shared Gson instance from CommandFactory.
        return CommandFactory.sGson.toJson(obj);
    }
}
