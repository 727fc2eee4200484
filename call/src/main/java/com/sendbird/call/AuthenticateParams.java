/*
 * Builder for sign-in parameters. The user id is the only required value and comes through the
 * constructor. The access token and push token are optional, and each setter returns this so calls
 * can be chained.
 */
package com.sendbird.call;

/**
 * Who signs in: the user id, and optionally an access token and a push token to register.
 */
public class AuthenticateParams {
    String mUserId;
    String mAccessToken;
    String mPushToken;
    /**
     * Stays false until setPushToken sets it, and that method always sets it together with the
     * push token.
     */
    boolean mIsUnique;

    public AuthenticateParams(String userId) {
        mUserId = userId;
    }

    public AuthenticateParams setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    /**
     * @param unique If true, the user's other push tokens are removed on the server.
     */
    public AuthenticateParams setPushToken(String pushToken, boolean unique) {
        mPushToken = pushToken;
        mIsUnique = unique;
        return this;
    }
}
