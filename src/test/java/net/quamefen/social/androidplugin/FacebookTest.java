/*
 * Robolectric tests for MainActivity's Facebook login overlay and its account sign-in, with
 * PageScripts installed as a shadow so tests can read and steer the WebViews. The overlay tests
 * find the login WebView as the last child of the content view. They check that back walks its
 * history before removing it, and that a new login starts without the earlier pages. The sign-in
 * tests start verification, take the activity started for result and feed results back. They then
 * check the scripts run in the main WebView, the text logged under the Unity tag and the token
 * kept in the "AccountKit" preferences.
 */
package net.quamefen.social.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginFlowState;

import net.quamefen.social.androidplugin.facebookauth.SocLogoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class FacebookTest {

    /**
     * Drains every task queued on the main looper; tests call this after activity methods whose
     * effects they then assert, so queued work has run first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when any captured log entry under the "Unity" tag equals the message exactly; the
     * sign-in test uses it to check the token callback text.
     */
    private static boolean unityGot(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call consumes the next started-for-result record, so every startSignIn pairs with
     * exactly one receiveResult for that same request.
     */
    private static Intent startSignIn(MainActivity activity) {
        activity.verifyThroughFacebook();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void loginPageCoversTheContentAndBackWalksItsHistoryThenClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        activity.loginWithFacebook("https://login.example/start");
        idle();
        // Assumes loginWithFacebook adds its WebView on top, as the last child of the content
        // view.
        WebView login = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("https://login.example/start", PageScripts.of(login).getLastLoadedUrl());
        // A MATCH_PARENT height is how the test checks that the overlay covers the content.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, login.getLayoutParams().height);

        // With history, back calls goBack once and leaves the overlay attached; without history,
        // back only detaches the overlay and the activity keeps running.
        PageScripts.of(login).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, PageScripts.of(login).getGoBackInvocations());
        assertSame(content, login.getParent());
        PageScripts.of(login).setCanGoBack(false);
        activity.onBackPressed();
        assertNull(login.getParent());
        assertFalse(activity.isFinishing());

        // Hiding straight after a new login, before the queue is drained, must still leave the
        // overlay detached once the queued work runs.
        activity.loginWithFacebook("https://login.example/again");
        activity.hideFacebookLogin();
        idle();
        assertNull(login.getParent());
    }

    @Test
    public void aNewLoginForgetsTheEarlierPagesAndBackPassesTheHiddenOverlay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        activity.loginWithFacebook("https://login.example/start");
        idle();
        WebView login = (WebView) content.getChildAt(content.getChildCount() - 1);
        // From here pages finish loading as on a device.
        PageScripts.of(login).performSuccessfulPageLoadClientCallbacks();
        login.loadUrl("https://login.example/code");
        idle();
        activity.hideFacebookLogin();
        activity.loginWithFacebook("https://login.example/again");
        idle();
        // The page loaded in the first session is forgotten when login starts again, so canGoBack
        // is false.
        assertFalse(login.canGoBack());

        login.loadUrl("https://login.example/next");
        idle();
        activity.hideFacebookLogin();
        idle();
        // Once the overlay is hidden, back is not routed to its WebView: goBack is never called
        // and the activity finishes instead.
        activity.onBackPressed();
        assertEquals(0, PageScripts.of(login).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsVerificationStartsTheSignInWithTheLogoHeader() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.verifyThroughFacebook();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in must be started with request code 666.
        assertEquals(666, started.requestCode);
        assertEquals(AccountKitActivity.class.getName(), started.intent.getComponent().getClassName());

        // Writing the intent to a Parcel and reading it back checks that the configuration extra
        // survives marshalling; the class loader is set so its parcelable extras can be rebuilt.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent parcelled = Intent.CREATOR.createFromParcel(parcel);
        parcelled.setExtrasClassLoader(getClass().getClassLoader());
        AccountKitConfiguration configuration = parcelled.getParcelableExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        // The phone-number input step must use SocLogoFragment as its header.
        assertTrue(configuration.getUIManager().getHeaderFragment(LoginFlowState.PHONE_NUMBER_INPUT) instanceof SocLogoFragment);
    }

    @Test
    public void signInResultsGoToUnityOrTheBackChainAndLogoutDropsTheToken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = PageScripts.mainWebView(activity);
        // The main page is initialised, reported as finished and shown before any result arrives;
        // the script assertions below read what ran in this WebView.
        activity.initWebView();
        idle();
        PageScripts.of(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        activity.showWebView();
        idle();

        // An OK result carrying an error leads to logError with a readable message,
        // "NETWORK_CONNECTION_ERROR" becoming 'No network connection', and does not trigger
        // backPressed.
        shadowOf(activity).receiveResult(startSignIn(activity), Activity.RESULT_OK, new Intent().putExtra(AccountKit.EXTRA_ERROR, "NETWORK_CONNECTION_ERROR"));
        idle();
        assertFalse(PageScripts.of(webView).scripts().contains("WebViewBridge.backPressed();"));
        assertTrue(PageScripts.of(webView).scripts().contains("WebViewBridge.logError('No network connection');"));

        shadowOf(activity).receiveResult(startSignIn(activity), Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(PageScripts.of(webView).scripts().contains("WebViewBridge.backPressed();"));

        // No idle here: the Unity message and the stored token must already exist when result
        // handling returns.
        shadowOf(activity).receiveResult(startSignIn(activity), Activity.RESULT_OK, new Intent().putExtra(AccountKit.EXTRA_ACCESS_TOKEN, "fb-token"));
        assertTrue(unityGot("GameContext.OnPhoneVerifiedFacebookCallback: fb-token"));
        SharedPreferences signIn = activity.getSharedPreferences("AccountKit", Context.MODE_PRIVATE);
        assertEquals("fb-token", signIn.getString("token", null));

        // Logging out removes the "token" key, not just its value.
        activity.clearFacebookAuth();
        idle();
        assertFalse(signIn.contains("token"));
    }
}
