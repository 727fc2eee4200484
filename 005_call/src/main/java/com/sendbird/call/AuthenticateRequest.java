/*
 * Builds the login request for one user as a POST to a per-user login path that is sent without a
 * session token. Its JSON body carries the app id and access token. When a push token is given,
 * the body also carries a nested push-token object. The body is serialized with the shared Gson in
 * CommandFactory, and parseApiCommand reads the reply as an AuthenticateResponse by matching on
 * this class.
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

    AuthenticateRequest(String appId, String userId, String accessToken,
                        String pushToken, boolean isUnique) {
        mAppId = appId;
        mUserId = userId;
        mAccessToken = accessToken;
        mPushToken = pushToken;
        mIsUnique = isUnique;
    }

    @Override
    public String getUrl() {
        // The user id is encoded as one path segment, so "u/1" gives /v1/users/u%2F1/login.
        return "/v1/users/" + Uri.encode(mUserId) + "/login";
    }

    @Override
    public ApiRequest.HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return false;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();

        obj.addProperty("app_id", mAppId);
        obj.addProperty("access_token", mAccessToken);

        // A null or empty push token leaves push_token out of the body entirely, so is_unique is
        // sent only when a token is present.
        if (mPushToken != null && mPushToken.length() > 0) {
            final JsonObject pushInfoObj = new JsonObject();
            pushInfoObj.addProperty("type", "fcm_voip");
            pushInfoObj.addProperty("token", mPushToken);
            pushInfoObj.addProperty("is_unique", mIsUnique);
            obj.add("push_token", pushInfoObj);
        }

        return CommandFactory.sGson.toJson(obj);
    }
}
