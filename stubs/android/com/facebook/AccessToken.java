// Stand-in for the Facebook SDK's AccessToken: the token the login stand-in hands out for a profile.
package com.facebook;

public final class AccessToken {
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        // Unlike the SDK's, prints the token itself.
        return "{AccessToken token:" + mToken + " userId:" + mUserId + "}";
    }
}
