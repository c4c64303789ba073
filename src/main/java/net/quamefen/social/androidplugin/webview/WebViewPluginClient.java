package net.quamefen.social.androidplugin.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands "unity:<message>" links to the same bridge that the page reaches as Unity.call, and
 * loads every other link in the view.
 */
public class WebViewPluginClient extends WebViewClient {
    private static final String UNITY_SCHEME = "unity:";

    private final WebViewPluginInterface mWebViewPluginInterface;

    public WebViewPluginClient(WebViewPluginInterface webViewPluginInterface) {
        mWebViewPluginInterface = webViewPluginInterface;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(UNITY_SCHEME)) {
            mWebViewPluginInterface.call(url.substring(UNITY_SCHEME.length()));
            return true;
        }
        return false;
    }
}
