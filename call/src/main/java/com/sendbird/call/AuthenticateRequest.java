/*
 * Describes the login call: a POST to the user's login path without a session token, whose JSON
 * body carries the app id and access token and, when a push token is given, an fcm_voip push
 * entry.
 */
package com.sendbird.call;

import android.net.Uri;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class AuthenticateRequest implements ApiRequest {
    private String mAppId;
    private String mUserId;
    private String mAccessToken;
    private String mPushToken;
    private boolean mIsUnique;

    AuthenticateRequest(String appId, String userId, String accessToken, String pushToken, boolean isUnique) {
        mAppId = appId;
        mUserId = userId;
        mAccessToken = accessToken;
        mPushToken = pushToken;
        mIsUnique = isUnique;
    }

    @Override
    public String getUrl() {
        // Uri.encode escapes the user id so characters such as '/' or spaces stay inside one path
        // segment; for example "a b" becomes a%20b.
        return "/v1/users/" + Uri.encode(mUserId) + "/login";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return false;
    }

    @Override
    public boolean isInternalApi() {
        return false;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();
        obj.addProperty("app_id", mAppId);
        obj.addProperty("access_token", mAccessToken);

        // A null or empty push token leaves out the push_token object entirely rather than sending
        // an empty token.
        if (mPushToken != null && mPushToken.length() > 0) {
            JsonObject pushInfoObj = new JsonObject();
            pushInfoObj.addProperty("type", "fcm_voip");
            pushInfoObj.addProperty("token", mPushToken);
            pushInfoObj.addProperty("is_unique", mIsUnique);
            obj.add("push_token", pushInfoObj);
        }

        return CommandFactory.sGson.toJson(obj);
    }
}
