package net.quamefen.social.androidplugin.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import net.quamefen.social.androidplugin.log.Logger;

/**
 * Passes the page's console messages to the log.
 */
public class WebViewPluginChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.log("WebView", consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
