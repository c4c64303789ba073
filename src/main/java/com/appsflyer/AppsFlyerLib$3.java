/*
 * Handles the outcome of a request started by AppsFlyerLib. On success it merges the returned
 * entries into the attribution map, saves that map as JSON under "deeplinkAttribution" and passes
 * it to AppsFlyerLib.access$5500. On error it saves the unmerged map and reports the message to
 * the static attribution listener, but only when that listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3
implements t.d {
    private AppsFlyerLib appsFlyerLib;
    private Map<String, String> attributionMap;
    private WeakReference<Context> contextReference;

    AppsFlyerLib$3(AppsFlyerLib appsFlyerLib, Map<String, String> map, WeakReference<Context> weakReference) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionMap = map;
        this.contextReference = weakReference;
    }

    @Override
    public final void onError(String message) {
        // With no listener registered the error is dropped and nothing is stored.
        if (AppsFlyerLib.attributionListener != null) {
            this.storeAttribution(this.attributionMap);
            AppsFlyerLib.attributionListener.onAttributionFailure(message);
        }
    }

    @Override
    public final void onSuccess(Map<String, String> result) {
        // Returned values overwrite existing keys, and the map given to the constructor is changed
        // in place.
        for (String key : result.keySet()) {
            this.attributionMap.put(key, result.get(key));
        }
        this.storeAttribution(this.attributionMap);
        AppsFlyerLib.access$5500(this.attributionMap);
    }

    private void storeAttribution(Map<String, String> attribution) {
        // The context is held weakly, so saving is skipped if it has been collected.
        if (this.contextReference.get() != null) {
            String json = new JSONObject(attribution).toString();
            AppsFlyerLib.access$6800(this.contextReference.get(), "deeplinkAttribution", json);
        }
    }
}
