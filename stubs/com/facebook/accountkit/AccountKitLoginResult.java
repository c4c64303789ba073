/*
 * Stand-in for Account Kit's sign-in result (see AccountKit): a token, an error, or neither for a
 * cancelled sign-in.
 */
package com.facebook.accountkit;

public final class AccountKitLoginResult {
    private final AccessToken mAccessToken;
    private final AccountKitError mError;

    AccountKitLoginResult(AccessToken accessToken, AccountKitError error) {
        mAccessToken = accessToken;
        mError = error;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public AccountKitError getError() {
        return mError;
    }

    public boolean wasCancelled() {
        return mAccessToken == null && mError == null;
    }
}
