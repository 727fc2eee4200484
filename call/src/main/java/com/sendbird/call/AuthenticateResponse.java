/*
 * Model of the login reply; Gson fills the current user from user and the session token from
 * sbcall_session_token.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class AuthenticateResponse implements ApiResponse {
    @SerializedName("user")
    private User mCurrentUser;

    @SerializedName("sbcall_session_token")
    private String mSessionToken;

    User getCurrentUser() {
        return mCurrentUser;
    }

    String getSessionToken() {
        return mSessionToken;
    }
}
