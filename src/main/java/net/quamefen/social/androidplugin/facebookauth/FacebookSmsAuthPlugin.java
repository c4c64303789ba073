/*
 * Wraps Account Kit phone login: the activity hooks pass the host activity to the library,
 * startSmsVerification launches the login screen for a result, and handleActivityResult turns the
 * returned intent into a login result. onActivityCreated has to come before the other calls, since
 * the launch uses the stored activity.
 */
package net.quamefen.social.androidplugin.facebookauth;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.UiThread;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

/**
 * Facebook login via SMS
 */
public class FacebookSmsAuthPlugin {
    private Activity mActivity;
    /**
     * Request code that marks the login screen's result so that handleActivityResult can recognise
     * it.
     */
    private static final int FACEBOOK_AUTH_REQUEST_CODE = 666;

    @UiThread
    public void onActivityCreated(Activity activity) {
        mActivity = activity;
        AccountKit.onActivityCreate(mActivity, null);
    }

    @UiThread
    public void onActivityDestroyed() {
        // The library is told first, while mActivity still holds the activity.
        AccountKit.onActivityDestroy(mActivity);
        mActivity = null;
    }

    @UiThread
    public void startSmsVerification() {
        // Phone login that returns a token, with SMS reception and phone-state reading turned on,
        // Facebook notifications turned off, and the custom themed UI.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN)
                .setReadPhoneStateEnabled(true)
                .setFacebookNotificationsEnabled(false)
                .setUIManager(new SocAccountKitAdvancedUIManager())
                .setReceiveSMS(true);

        Intent intent = new Intent(mActivity, AccountKitActivity.class);
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        mActivity.startActivityForResult(intent, FACEBOOK_AUTH_REQUEST_CODE);
    }

    @UiThread
    public AccountKitLoginResult handleActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case FACEBOOK_AUTH_REQUEST_CODE:
                return AccountKit.loginResultWithIntent(data);
            default:
                // Null tells the caller that the result belongs to some other request.
                return null;
        }
    }

    @UiThread
    public void logout() {
        AccountKit.logOut();
    }
}
