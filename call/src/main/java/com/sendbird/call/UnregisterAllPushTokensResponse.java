/*
 * Reply parsed by Gson with the current user and the push type; each getter returns its parsed
 * value, or null when the key is absent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class UnregisterAllPushTokensResponse implements ApiResponse {
    @SerializedName("user")
    private User mCurrentUser;

    @SerializedName("type")
    private String mPushType;

    User getCurrentUser() {
        return mCurrentUser;
    }

    String getPushType() {
        return mPushType;
    }
}
