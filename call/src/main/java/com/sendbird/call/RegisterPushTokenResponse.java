/*
 * Gson fills these three fields from an API response body by the keys in the annotations, and each
 * getter returns the parsed value, or null when the key is absent.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class RegisterPushTokenResponse implements ApiResponse {
    @SerializedName("user")
    private User mCurrentUser;

    @SerializedName("token")
    private String mPushToken;

    @SerializedName("type")
    private String mPushType;

    User getCurrentUser() {
        return mCurrentUser;
    }

    String getPushToken() {
        return mPushToken;
    }

    String getPushType() {
        return mPushType;
    }
}
