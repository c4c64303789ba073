package net.quamefen.social.androidplugin.webview;

import android.webkit.WebChromeClient;

/**
 * The game page's chrome client, with WebChromeClient's default handling.
 */
public class WebViewPluginChromeClient extends WebChromeClient {
}
