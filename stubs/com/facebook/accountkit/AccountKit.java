/*
 * Stand-in for the Account Kit sign-in service (a sign-in service is not rebuilt here). It keeps
 * the current access token in the app's preferences, reads the sign-in activity's result intent
 * and logs out; the sign-in activity itself (ui.AccountKitActivity) signs nobody in.
 */
package com.facebook.accountkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class AccountKit {
    /** Result intent extras: an access token, or the name of an AccountKitError.Type. */
    public static final String EXTRA_ACCESS_TOKEN = "accountkit.accessToken";
    public static final String EXTRA_ERROR = "accountkit.error";

    private static SharedPreferences sPreferences;

    private AccountKit() {
    }

    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        sPreferences = activity.getApplicationContext().getSharedPreferences("AccountKit", Context.MODE_PRIVATE);
    }

    public static void onActivityDestroy(Activity activity) {
        sPreferences = null;
    }

    /** A missing intent, or one with neither a token nor an error, is a cancelled sign-in. */
    public static AccountKitLoginResult loginResultWithIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            return new AccountKitLoginResult(null, new AccountKitError(AccountKitError.Type.valueOf(error)));
        }
        if (token == null) {
            return new AccountKitLoginResult(null, null);
        }
        if (sPreferences != null) {
            sPreferences.edit().putString("token", token).apply();
        }
        return new AccountKitLoginResult(new AccessToken(token), null);
    }

    public static void logOut() {
        if (sPreferences != null) {
            sPreferences.edit().remove("token").apply();
        }
    }
}
