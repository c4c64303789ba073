/*
 * Checks MainActivity as a WebView host without a real browser. PageScripts records the URLs
 * loaded and the scripts evaluated, and the page load is completed by hand through the recorded
 * WebViewClient. The tests cover loading the main and bottom pages, the settings script and the
 * scripts queued until the page finishes, bottom page scripts, back and home handling, deep links,
 * and messages to Unity read from the "Unity" log tag. They also cover the main view tracking the
 * visible frame and the names index.html must define. The activity is built through an
 * ActivityController kept in a field, so a test can later pause, stop, resume, destroy or send new
 * intents.
 */
package net.quamefen.social.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.webview.WebViewPluginInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class WebViewPluginTest {
    /**
     * The first script after page load starts with this prefix, followed by the settings as JSON
     * and then "); SocInitializer.init();".
     */
    private static final String SETTINGS = "window._clientSettings = new UserClientSettingsUnityImpl(";

    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        // setup runs create, start and resume, so the activity's views exist when the test goes
        // on.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void finishLoading(WebView webView) {
        // Robolectric's WebView never loads the page, so completion is signalled by calling the
        // recorded client's onPageFinished with the index URL; the idle then runs the work it
        // posted.
        PageScripts.of(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        idle();
    }

    private static WebView bottomWebView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The main page's container holds the progress bar, so the bottom page is the content
            // child that has a web view but no progress bar.
            if (child.findViewById(R.id.progressbar) == null && child.findViewById(R.id.webview) != null) {
                return child.findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no bottom web view");
    }

    private static List<String> unityMessages() {
        // Collects the messages logged under the "Unity" tag, in log order.
        List<String> messages = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initWebViewLoadsBothPagesSendsAdvertisingIdAndWatchesSystemUi() {
        MainActivity activity = start(new Intent());
        WebView webView = PageScripts.mainWebView(activity);
        WebView bottom = bottomWebView(activity);
        activity.initWebView();
        idle();

        // Each view's first loaded URL is its bundled asset page.
        assertEquals("file:///android_asset/index.html", PageScripts.of(webView).loaded.get(0));
        assertEquals("file:///android_asset/bottom_menu.html", PageScripts.of(bottom).loaded.get(0));
        assertEquals(View.VISIBLE, ((View) bottom.getParent()).getVisibility());
        // Neither view lets file pages reach other origins.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs() || bottom.getSettings().getAllowUniversalAccessFromFileURLs());

        finishLoading(webView);
        // Without Play services the id is null.
        Background.idleUntil(() -> PageScripts.of(webView).scripts().contains("WebViewBridge.onAdvertisingIdLoaded('null');"));
        // Background.idleUntil above keeps running background work until the null id script
        // arrives; with that id, nothing is saved under advertisingId.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("advertisingId", null));

        // A flag the host set stays.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int hostFlags = activity.getWindow().getAttributes().flags;
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).dispatchSystemUiVisibilityChanged(0);
        // Dispatching a system UI change ORs further flags into the window attributes, and the
        // host's own flag must remain set.
        assertEquals(hostFlags | 67111168, activity.getWindow().getAttributes().flags);
    }

    @Test
    public void pageFinishedSendsSettingsThenQueuedScriptsInOrderThenRunsLaterOnesAtOnce() throws Exception {
        MainActivity activity = start(new Intent());
        // Preferences set before initWebView end up in the settings JSON parsed below.
        activity.setPreferenceString("token", "t1");
        activity.setPreferenceString("portalHost", "http://127.0.0.1:1");
        activity.setPreferenceString("portal", "eu");
        WebView webView = PageScripts.mainWebView(activity);
        activity.initWebView();
        activity.evaluateJS("first();");
        activity.setWebViewLoadingViewVisible(true);
        activity.log("hello");
        activity.logError("oops");
        idle();
        // Until the page finishes, every script is held back, including the loading view, log and
        // error calls.
        assertTrue(PageScripts.of(webView).scripts().isEmpty());

        finishLoading(webView);
        // After page finish, scripts are evaluated at once instead of being queued.
        activity.evaluateJS("later();");
        idle();

        List<String> scripts = PageScripts.of(webView).scripts();
        assertTrue(scripts.get(0).startsWith(SETTINGS));
        // The JSON lies between the SETTINGS prefix and the first SocInitializer call.
        JSONObject settings = new JSONObject(scripts.get(0).substring(SETTINGS.length(), scripts.get(0).indexOf("); SocInitializer.init();")));
        assertEquals("t1", settings.getString("token"));
        assertEquals("http://127.0.0.1:1", settings.getString("portalHost"));
        assertEquals("eu", settings.getString("portal"));
        assertEquals(activity.getGpsStatus(), settings.getString("gpsStatus"));
        assertEquals(activity.getLocales(), settings.getString("availableLocales"));
        assertTrue(settings.has("screenWidth") && settings.has("screenDpi") && settings.has("applicationVersion") && settings.has("phoneModel"));
        // The queued scripts follow the settings in call order.
        assertEquals(Arrays.asList("first();", "WebViewBridge.setLoadingViewVisible(true);", "WebViewBridge.log('hello');",
                "WebViewBridge.logError('oops');"), scripts.subList(1, 5));
        assertEquals("later();", scripts.get(scripts.size() - 1));
        // Advancing the clock by one second runs any delayed hide of the progress bar before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void bottomScriptsShowHideDebugAndBackAndHomeGoToThePageWhileShown() {
        MainActivity activity = start(new Intent());
        WebView webView = PageScripts.mainWebView(activity);
        View root = (View) webView.getParent();
        activity.initWebView();
        idle();
        finishLoading(webView);

        // Sent before the view is shown, and it ends up on the bottom page.
        activity.evaluateBottomWebViewJS("menu();");
        activity.setDebugMode(true);
        activity.showWebView();
        idle();
        assertEquals("menu();", PageScripts.of(bottomWebView(activity)).scripts().get(0));
        assertEquals(View.VISIBLE, root.getVisibility());

        // While the view is shown, back and leaving the foreground are reported to the page
        // instead of closing the activity.
        activity.onBackPressed();
        controller.pause().stop();
        idle();
        List<String> scripts = PageScripts.of(webView).scripts();
        assertTrue(scripts.contains("WebViewBridge.backPressed();"));
        assertTrue(scripts.contains("WebViewBridge.homePressed();"));
        assertFalse(activity.isFinishing());

        // After returning to the foreground and hiding the view, the root view is GONE.
        controller.start().resume();
        activity.hideWebView();
        idle();
        assertEquals(View.GONE, root.getVisibility());
        // With the view hidden, back finishes the activity.
        activity.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksAtStartAndOnNewIntentReachThePageLowercasedAndEscaped() {
        Intent fromHistory = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/link/a/b"));
        // Because it is launched from history, its link is not passed to the page; only one launch
        // script arrives, from the new intents below.
        fromHistory.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        MainActivity activity = start(fromHistory);
        WebView webView = PageScripts.mainWebView(activity);
        activity.initWebView();
        idle();
        finishLoading(webView);

        // The path segment is matched regardless of case, the values are lowercased and the
        // apostrophe is escaped for the script string.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/LINK/It's/Me")));
        // A path outside link, and a link with only one segment, produce no launch script.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/other/a/b")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/link/a")));
        idle();

        List<String> launches = new java.util.ArrayList<>();
        for (String script : PageScripts.of(webView).scripts()) {
            if (script.startsWith("LaunchUrlController")) {
                launches.add(script);
            }
        }
        // In Java source "it\\'s" is it\'s, which keeps the quote inside a single-quoted script
        // argument.
        assertEquals(Arrays.asList("LaunchUrlController.launchFromUrl('it\\'s', 'me');"), launches);
    }

    @Test
    public void pageCallsAndLogsReachUnity() {
        MainActivity activity = start(new Intent());
        WebView webView = PageScripts.mainWebView(activity);
        ((WebViewPluginInterface) PageScripts.of(webView).getJavascriptInterface("Unity")).call("hello");
        // Both the JavaScript interface named "Unity" and a unity: URL the page navigates to
        // forward their text to Unity as CallFromJS.
        PageScripts.of(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "unity:fromLink");
        assertTrue(unityMessages().contains("GameContext.CallFromJS: hello"));
        assertTrue(unityMessages().contains("GameContext.CallFromJS: fromLink"));
        // onCreate also logs to Unity.
        assertTrue(unityMessages().contains("GameContext.LogInfo: MainActivity: onCreate"));
    }

    @Test
    public void webViewFollowsTheVisibleFrameWhileTheActivityLives() {
        MainActivity activity = start(new Intent());
        WebView webView = PageScripts.mainWebView(activity);
        // Sets a wrong height so that only the activity's adjustment can make it match the visible
        // frame.
        webView.getLayoutParams().height = 1;
        // 100 ms of fake time lets the scheduled layout work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.graphics.Rect frame = new android.graphics.Rect();
        webView.getWindowVisibleDisplayFrame(frame);
        assertEquals(frame.height(), webView.getLayoutParams().height);

        // After destroy and a further second, nothing is left queued or scheduled on the main
        // looper, so the frame tracking ends with the activity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pageDefinesWhatTheNativeSideCalls() throws Exception {
        String page = asset("index.html");
        // Each name the native side puts into scripts must appear in the bundled page; "'log'" is
        // quoted so that logError or other words containing log do not satisfy it.
        for (String name : Arrays.asList("WebViewBridge", "SocInitializer", "UserClientSettingsUnityImpl", "LaunchUrlController",
                "launchFromUrl", "backPressed", "homePressed", "imagePickerCallback", "checkImageHash", "onAdvertisingIdLoaded",
                "setLoadingViewVisible", "onSmsReceived", "onRequestPermissionResult", "'log'", "logError", "setPortal",
                "onGpsStatusCallback", "Unity.call")) {
            // The name doubles as the failure message.
            assertTrue(name, page.contains(name));
        }
        // The bottom page only needs the Unity call.
        assertTrue(asset("bottom_menu.html").contains("Unity.call"));
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The \A delimiter makes the whole stream one token, so next returns the full text and
            // throws on an empty asset; try-with-resources closes the stream.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
