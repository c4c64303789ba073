/*
 * Demo that shows the web view plugin from a button: the click loads the web view, runs a script
 * that passes client settings to the page, and then shows it. The plugin is attached at the end of
 * onCreate, destroyed before the activity, and gets the back key first.
 */
package net.quamefen.social.androidplugin.demo;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import net.quamefen.social.androidplugin.MainActivity;
import net.quamefen.social.androidplugin.utils.Utils;
import net.quamefen.social.androidplugin.webview.WebViewPlugin;

import org.json.JSONObject;

/**
 * A MainActivity, since WebViewPlugin works only with one.
 */
public class WebViewDemoActivity extends MainActivity {
    private final WebViewPlugin mWebViewPlugin = new WebViewPlugin();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Show web view");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebViewPlugin.loadWebView();
                // The settings are collected as JSON: screen density, device name, OS release and
                // the system locale's language code, for example "en".
                JSONObject toSerializeData = new JSONObject();
                Utils.putSilently(toSerializeData, "portalHost", "http://dev-portal.example:8080");
                Utils.putSilently(toSerializeData, "screenDpi",
                        getResources().getDisplayMetrics().densityDpi);
                Utils.putSilently(toSerializeData, "phoneModel", Utils.getDeviceName());
                Utils.putSilently(toSerializeData, "platformVersion", Build.VERSION.RELEASE);
                Utils.putSilently(toSerializeData, "availableLocales", Resources.getSystem().getConfiguration().locale.getLanguage());
                // The JSONObject's string form is pasted in as a JavaScript object literal. This
                // gives a call like new UserClientSettingsUnityImpl({"screenDpi":480,...})
                // followed by SocInitializer.init().
                mWebViewPlugin.evaluateJS("window._clientSettings = new UserClientSettingsUnityImpl(" + toSerializeData + ");" +
                        " SocInitializer.init();");
                mWebViewPlugin.showWebView();
            }
        });
        setContentView(button);
        // The plugin is attached after setContentView, so the button is already the content view
        // when the plugin starts.
        mWebViewPlugin.onCreate(this);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the plugin returns false.
        if (!mWebViewPlugin.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mWebViewPlugin.onDestroy();
        super.onDestroy();
    }
}
