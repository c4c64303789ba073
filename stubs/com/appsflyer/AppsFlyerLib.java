/*
 * Stand-in for the AppsFlyer SDK (an attribution service, not rebuilt here): the listener and the
 * two helpers that AppsFlyerLib$3 calls, forwarding an attribution and storing a value.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    static final String PREFERENCES_NAME = "appsflyer-data";

    static AppsFlyerConversionListener attributionListener;

    static void access$5500(Map<String, String> attribution) {
        if (attributionListener != null) {
            attributionListener.onAppOpenAttribution(attribution);
        }
    }

    static void access$6800(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
