/*
 * DELETE on the user's push/fcm_voip path, sent with a session token and an empty body; it is not
 * an internal API.
 */
package com.sendbird.call;

import android.net.Uri;

class UnregisterAllPushTokensRequest implements ApiRequest {
    private String mUserId;

    UnregisterAllPushTokensRequest(String userId) {
        mUserId = userId;
    }

    @Override
    public String getUrl() {
        // Uri.encode escapes the user id so that characters such as "/" or spaces cannot change
        // the path.
        return "/v1/users/" + Uri.encode(mUserId) + "/push/fcm_voip";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.DELETE;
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
        return "";
    }
}
