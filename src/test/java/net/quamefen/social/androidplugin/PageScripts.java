package net.quamefen.social.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import net.quamefen.selfiego.plugin.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a WebView shadow that keeps every URL and script a view was asked to load, in
 * order, and a page's history as a device does. Use with @Config(shadows = PageScripts.class).
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    public final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        if (!url.startsWith("javascript:")) {
            pushEntryToHistory(url);
        }
        super.loadUrl(url);
    }

    /** As on a device, clearing the history keeps the page now shown. */
    @Implementation
    @Override
    protected void clearHistory() {
        WebHistoryItem current = copyBackForwardList().getCurrentItem();
        super.clearHistory();
        if (current != null) {
            pushEntryToHistory(current.getUrl());
        }
    }

    /** Starts MainActivity as Unity does, calls initWebView and has the page report it loaded. */
    public static ActivityController<MainActivity> startWithPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = mainWebView(controller.get());
        controller.get().initWebView();
        shadowOf(Looper.getMainLooper()).idle();
        of(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static PageScripts of(WebView webView) {
        return Shadow.extract(webView);
    }

    /** The game page's view: the WebView whose root also holds the loading view. */
    public static WebView mainWebView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.findViewById(R.id.progressbar) != null && child.findViewById(R.id.webview) != null) {
                return child.findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no web view root in the content view");
    }

    /** Scripts the view was asked to run, without the "javascript:" prefix. */
    public List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (String url : loaded) {
            if (url.startsWith("javascript:")) {
                scripts.add(url.substring("javascript:".length()));
            }
        }
        return scripts;
    }
}
