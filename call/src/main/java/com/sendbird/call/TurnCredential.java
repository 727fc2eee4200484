/*
 * TURN server details parsed by Gson: a list of server URLs plus one username and one password,
 * each returned by its getter as parsed.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;

class TurnCredential {
    @SerializedName("turn_urls")
    private List<String> mTurnUrls;

    @SerializedName("username")
    private String mUserName;

    @SerializedName("password")
    private String mPassword;

    List<String> getTurnUrls() {
        return mTurnUrls;
    }

    String getUserName() {
        return mUserName;
    }

    String getPassword() {
        return mPassword;
    }
}
