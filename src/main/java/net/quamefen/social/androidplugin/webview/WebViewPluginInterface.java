/*
 * Exposed to page JavaScript: each non-null message goes to the Unity player's GameContext object
 * through CallFromJS.
 */
package net.quamefen.social.androidplugin.webview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

public class WebViewPluginInterface {

    @JavascriptInterface
    public void call(String message) {
        if (message != null) {
            UnityPlayer.UnitySendMessage("GameContext", "CallFromJS", message);
        }
    }

}
