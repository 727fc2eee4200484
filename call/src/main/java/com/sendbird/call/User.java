/*
 * Public user profile parsed by Gson from user_id, nickname, profile_url, meta_data and is_active.
 * Each getter returns its parsed value unchanged, so a missing key gives null, or false for
 * is_active.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

import java.util.Map;

public class User {
    @SerializedName("user_id")
    private String mUserId;

    @SerializedName("nickname")
    private String mNickname;

    @SerializedName("profile_url")
    private String mProfileUrl;

    @SerializedName("meta_data")
    private Map<String, String> mMetaData;

    @SerializedName("is_active")
    private boolean mIsActive;

    public String getUserId() {
        return mUserId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public Map<String, String> getMetaData() {
        return mMetaData;
    }

    public boolean isActive() {
        return mIsActive;
    }
}
