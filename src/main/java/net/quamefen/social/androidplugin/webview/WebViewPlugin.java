/*
 * Hosts two WebViews on the activity: a full-screen one with a progress overlay and a bottom one.
 * Each exposes a "Unity" JavaScript bridge. onCreate must run first: it builds and hides both,
 * then starts an updater that sizes the main WebView to the visible window frame. loadWebView
 * loads local asset pages into both. When the main page finishes, settings from preferences and
 * the device are injected as JavaScript, queued commands run and the progress bar fades. Until
 * that first load, evaluateJS and executeCommand queue their work. onDestroy stops resizing,
 * removes and destroys both views and clears every reference.
 */
package net.quamefen.social.androidplugin.webview;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.MainActivity;
import net.quamefen.social.androidplugin.log.Logger;
import net.quamefen.social.androidplugin.utils.UIUpdater;
import net.quamefen.social.androidplugin.utils.Utils;
import net.quamefen.social.androidplugin.view.CustomProgressbar;

import org.json.JSONObject;

public class WebViewPlugin {

    /**
     * Work requested before the main page first finishes. It runs once in order and is then
     * cleared, touched only from the UI thread.
     */
    private final List<Runnable> mOnInitCommandList = new ArrayList<>();

    private final UIUpdater mWebViewResizeUpdater = new UIUpdater(new Runnable() {

        // Reused on every run to avoid allocating a Rect each time.
        private final Rect mVisibleFrame = new Rect();

        @Override
        public void run() {
            // Returns early after onDestroy has cleared the fields.
            if (mWebViewRootView == null || mActivity == null) {
                return;
            }

            // The visible frame excludes areas covered by window decorations or the soft keyboard.
            // Matching the height to it keeps the page within what the user can see.
            mWebViewRootView.getWindowVisibleDisplayFrame(mVisibleFrame);

            ViewGroup.LayoutParams params = mWebView.getLayoutParams();
            params.height = mVisibleFrame.height();
            mWebView.setLayoutParams(params);
        }
    }, 100);

    private CustomProgressbar mProgressbar;
    private ViewGroup mWebViewRootView;
    private View mBottomWebViewRootView;
    private WebView mWebView;
    private WebView mBottomWebView;
    private MainActivity mActivity;

    /**
     * Becomes true on the first finished main page and is never reset. Later page loads run the
     * injection again.
     */
    private boolean mInitialized;

    @UiThread
    public void onCreate(MainActivity activity) {
        mActivity = activity;
        // The bottom view is added first, so the main view, added afterwards, stacks above it in
        // the content view.
        initBottomWebView();
        initWebView();
        mWebViewResizeUpdater.startUpdates();
    }

    private void initWebView() {
        mWebViewRootView = Utils.createSystemUI(mActivity, R.layout.webview_root);
        mWebView = (WebView) mWebViewRootView.findViewById(R.id.webview);
        mProgressbar = (CustomProgressbar) mWebViewRootView.findViewById(R.id.progressbar);

        initWebSettings(mWebView);

        WebViewPluginInterface webViewPluginInterface = new WebViewPluginInterface();
        // "Unity" is the global name page scripts use to reach the bridge.
        mWebView.addJavascriptInterface(webViewPluginInterface, "Unity");
        mWebView.setWebChromeClient(new WebViewPluginChromeClient());
        // Only the main view reacts to a finished load. The bottom view never triggers
        // initialization.
        mWebView.setWebViewClient(new WebViewPluginClient(webViewPluginInterface) {

            @Override
            public void onPageFinished(WebView view, String url) {
                onUrlLoaded(url);
            }

        });

        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies can be set per WebView from Lollipop. Older versions only have the
        // process-wide accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        // Stays hidden until showWebView.
        mWebViewRootView.setVisibility(View.GONE);
        mActivity.addContentView(mWebViewRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initBottomWebView() {
        mBottomWebViewRootView = mActivity.getLayoutInflater().inflate(R.layout.bottom_webview, Utils.getActivityRootView(mActivity), false);
        mBottomWebView = (WebView) mBottomWebViewRootView.findViewById(R.id.webview);

        initWebSettings(mBottomWebView);

        WebViewPluginInterface webViewPluginInterface = new WebViewPluginInterface();
        mBottomWebView.addJavascriptInterface(webViewPluginInterface, "Unity");
        mBottomWebView.setWebChromeClient(new WebViewPluginChromeClient());
        mBottomWebView.setWebViewClient(new WebViewPluginClient(webViewPluginInterface));

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mBottomWebView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        mBottomWebViewRootView.setVisibility(View.GONE);
        mActivity.addContentView(mBottomWebViewRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void loadWebView(String webViewUrl, String bottomWebViewUrl) {
        Logger.log("WebViewPlugin", "loadWebViewUrl: " + webViewUrl);

        // Does nothing after onDestroy. The bottom view is shown at once, while the main view
        // waits for showWebView.
        if (mActivity != null) {
            mWebView.loadUrl(webViewUrl);
            mBottomWebView.loadUrl(bottomWebViewUrl);
            mBottomWebViewRootView.setVisibility(View.VISIBLE);
        }
    }

    private void onUrlLoaded(final String url) {
        if (mActivity != null) {
            // runOnUiThread runs at once when already on the UI thread, and posts otherwise.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.log("WebViewPlugin", "onUrlLoaded " + url);

                    Point screenSize = new Point();
                    mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);

                    JSONObject toSerializeData = new JSONObject();

                    // JSON keys do not always match preference keys: translationMaps becomes
                    // transMaps and translationVersions becomes transVersionMaps.
                    Utils.putSilently(toSerializeData, "phone", mActivity.getPreferenceString("phone"));
                    Utils.putSilently(toSerializeData, "token", mActivity.getPreferenceString("token"));
                    Utils.putSilently(toSerializeData, "userId", mActivity.getPreferenceString("userId"));
                    Utils.putSilently(toSerializeData, "portalHost", mActivity.getPreferenceString("portalHost"));
                    Utils.putSilently(toSerializeData, "devTouchMoveMap", mActivity.getPreferenceString("devTouchMoveMap"));
                    Utils.putSilently(toSerializeData, "transMaps", mActivity.getPreferenceString("translationMaps"));
                    Utils.putSilently(toSerializeData, "transVersionMaps", mActivity.getPreferenceString("translationVersions"));
                    Utils.putSilently(toSerializeData, "locale", mActivity.getPreferenceString("locale"));
                    Utils.putSilently(toSerializeData, "availableLocales", mActivity.getLocales());
                    Utils.putSilently(toSerializeData, "gpsStatus", mActivity.getGpsStatus());
                    Utils.putSilently(toSerializeData, "screenDpi", mActivity.getResources().getDisplayMetrics().densityDpi);
                    Utils.putSilently(toSerializeData, "applicationVersion", Utils.getApplicationVersion(mActivity));
                    Utils.putSilently(toSerializeData, "screenWidth", screenSize.x);
                    Utils.putSilently(toSerializeData, "screenHeight", screenSize.y);
                    Utils.putSilently(toSerializeData, "phoneModel", Utils.getDeviceName());
                    Utils.putSilently(toSerializeData, "platformVersion", Build.VERSION.RELEASE);
                    Utils.putSilently(toSerializeData, "deviceUniqueIdentifier", Utils.getDeviceId(mActivity));
                    Utils.putSilently(toSerializeData, "portal", mActivity.getPreferenceString("portal"));

                    Logger.log("WebViewPlugin", "Initializing webView with client settings");

                    // Set before evaluateJS so the init script runs immediately rather than being
                    // queued behind the waiting commands.
                    mInitialized = true;
                    evaluateJS("window._clientSettings = new UserClientSettingsUnityImpl("
                            + toSerializeData + "); SocInitializer.init();");

                    // Commands run in the order they were queued. Any command they schedule runs
                    // at once, since initialization is now done.
                    for (Runnable command : mOnInitCommandList) {
                        command.run();
                    }
                    mOnInitCommandList.clear();

                    mProgressbar.hide();
                }
            });
        }
    }

    @UiThread
    public void onDestroy() {
        // onDestroy must be last: both WebViews are destroyed and every field is nulled, so later
        // calls into this object would fail.
        mWebViewResizeUpdater.stopUpdates();

        ViewGroup rootViewGroup = Utils.getActivityRootView(mActivity);
        if (rootViewGroup != null) {
            rootViewGroup.removeView(mWebViewRootView);
            rootViewGroup.removeView(mBottomWebViewRootView);
        }
        mWebView.destroy();
        mBottomWebView.destroy();

        mActivity = null;
        mProgressbar = null;
        mBottomWebViewRootView = null;
        mBottomWebView = null;
        mWebViewRootView = null;
        mWebView = null;
    }

    @UiThread
    public void loadWebView() {
        // Both pages come from the app's bundled assets.
        loadWebView("file:///android_asset/index.html", "file:///android_asset/bottom_menu.html");
    }

    @UiThread
    public void evaluateBottomWebViewJS(String js) {
        // Bypasses the init queue, so the script runs even if the bottom page has not loaded.
        mBottomWebView.loadUrl("javascript:" + js);
    }

    @UiThread
    public void evaluateJS(final String js) {
        executeCommand(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + js);
            }
        });
    }

    @UiThread
    public void executeCommand(Runnable command) {
        // After initialization a command runs synchronously. Before it, the command waits for
        // onUrlLoaded.
        if (mInitialized) {
            command.run();
        } else {
            mOnInitCommandList.add(command);
        }
    }

    @UiThread
    public void showWebView() {
        mWebViewRootView.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void hideWebView() {
        mWebViewRootView.setVisibility(View.GONE);
    }

    public boolean isWebViewVisible() {
        return mWebViewRootView.getVisibility() == View.VISIBLE;
    }

    @UiThread
    public boolean onBackPressed() {
        // Only the main WebView's history is used. False tells the caller nothing was navigated,
        // so it should handle the back press itself.
        boolean result = false;

        if (mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        }

        return result;
    }

    /**
     * Pinch zoom without on-screen controls, JavaScript on, universal access from file URLs off,
     * and DOM storage and databases on. The same settings apply to both WebViews.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void initWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

}
