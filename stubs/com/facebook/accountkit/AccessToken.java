/*
 * Stand-in for Account Kit's access token (see AccountKit).
 */
package com.facebook.accountkit;

public final class AccessToken {
    private final String mToken;

    AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
