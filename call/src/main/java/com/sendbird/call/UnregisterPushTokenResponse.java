/*
 * Reply parsed by Gson with the current user and the push token; each getter returns its parsed
 * value, or null when the key is absent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class UnregisterPushTokenResponse implements ApiResponse {
    @SerializedName("user")
    private User mCurrentUser;

    @SerializedName("token")
    private String mPushToken;

    User getCurrentUser() {
        return mCurrentUser;
    }

    String getPushToken() {
        return mPushToken;
    }
}
