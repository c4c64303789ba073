/*
 * Robolectric tests of MainActivity start-up. A VIEW intent's deep link reaches the page only
 * after the page reports it loaded. When Play services needs an update, the activity shows its
 * dialog instead of building the web view, and the back key then finishes it.
 */
package net.quamefen.social.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.quamefen.selfiego.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class MainActivityTest {

    @Test
    public void startSetsUpPluginsAndDeepLinkReachesPageOnceLoaded() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/Link/Photo/42"));
        // setup() runs the lifecycle through resume with the deep-link intent, before the web view
        // is initialised.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = PageScripts.mainWebView(activity);
        PageScripts page = PageScripts.of(webView);

        activity.initWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", page.loaded.get(0));
        // Nothing has finished loading yet, so no script is sent; the deep link waits for
        // onPageFinished.
        assertTrue(page.scripts().isEmpty());

        page.getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> scripts = page.scripts();
        // The client settings script is the first one sent after load; the message argument shows
        // that script on failure.
        assertTrue(scripts.get(0), scripts.get(0).startsWith("window._clientSettings = new UserClientSettingsUnityImpl("));
        // The path Link/Photo/42 becomes a launch with the lowercased type and the id.
        assertTrue(scripts.contains("LaunchUrlController.launchFromUrl('photo', '42');"));
    }

    /** Play services on a device that asks for its update. */
    @Implements(GoogleApiAvailability.class)
    public static class UpdateRequired {
        /**
         * Every availability check answers SERVICE_VERSION_UPDATE_REQUIRED.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
    }

    @Test
    @Config(shadows = UpdateRequired.class)
    public void startWithPlayServicesUpdateShowsItsDialogAndSkipsThePlugins() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No web view is created when Play services is not ready.
        assertNull(activity.findViewById(R.id.webview));

        controller.pause().stop();
        // After pause and stop, a back key-up still finishes the activity.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        controller.destroy();
    }
}
