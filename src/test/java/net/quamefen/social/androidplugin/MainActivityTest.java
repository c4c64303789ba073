package net.quamefen.social.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class MainActivityTest {

    @Test
    public void startSetsUpPluginsAndDeepLinkReachesPageOnceLoaded() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://selfiego.example/Link/Photo/42"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = PageScripts.mainWebView(activity);
        PageScripts page = PageScripts.of(webView);

        activity.initWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", page.loaded.get(0));
        assertTrue(page.scripts().isEmpty());

        page.getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> scripts = page.scripts();
        assertTrue(scripts.get(0), scripts.get(0).startsWith("window._clientSettings = new UserClientSettingsUnityImpl("));
        assertTrue(scripts.contains("LaunchUrlController.launchFromUrl('photo', '42');"));
    }
}
