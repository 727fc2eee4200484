/*
 * Describes an authenticated DELETE call that removes a single push token registered for a user
 * and sends no body; the user id and token are set at construction and read back through the
 * ApiRequest methods.
 */
package com.sendbird.call;

import android.net.Uri;

class UnregisterPushTokenRequest implements ApiRequest {
    private String mUserId;
    private String mPushToken;

    /**
     * Both values are stored as given; the user id is percent-encoded only later, when getUrl
     * builds the path.
     */
    UnregisterPushTokenRequest(String userId, String pushToken) {
        mUserId = userId;
        mPushToken = pushToken;
    }

    @Override
    public String getUrl() {
        // Example: user u1 with token t1 gives /v1/users/u1/push/fcm_voip/t1.
        return "/v1/users/" + Uri.encode(mUserId) + "/push/fcm_voip/" + mPushToken;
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
        // A DELETE here carries no body.
        return "";
    }
}
