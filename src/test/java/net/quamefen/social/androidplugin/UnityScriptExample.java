package net.quamefen.social.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): does the Unity script's part and no more. Android (Robolectric) starts
 * MainActivity from a deep link, the script calls its public methods as Unity does, and the
 * WebView host reports the page as loaded. Prints each script that reaches the page and each
 * message sent to Unity. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class UnityScriptExample {

    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/link/Battle/7"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = PageScripts.mainWebView(activity);

        // The Unity script's calls.
        activity.initWebView();
        activity.setPreferenceString("token", "demo-token");
        idle();
        PageScripts.of(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        idle();
        activity.setPortal("europe");
        activity.evaluateJS("WebViewBridge.log('gps: " + activity.getGpsStatus() + ", locales: " + activity.getLocales() + "');");
        activity.showWebView();
        idle();

        for (String url : PageScripts.of(webView).loaded) {
            System.out.println("page <- " + url);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("unity <- " + item.msg);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
