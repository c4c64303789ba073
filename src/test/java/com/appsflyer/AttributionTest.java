/*
 * Robolectric tests of the callback class AppsFlyerLib$3, each built with a new AppsFlyerLib, an
 * attribution map and a weak reference to the application. Each test sets the static
 * AppsFlyerLib.attributionListener, whose calls are collected in reported. The stored result is
 * read back from the preferences named by AppsFlyerLib.PREFERENCES_NAME, under the key
 * deeplinkAttribution.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private final List<Object> reported = new ArrayList<>();
    private final AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
        @Override
        public void onAppOpenAttribution(Map<String, String> attribution) {
            // Copied so that a later change to the caller's map cannot alter what was recorded.
            reported.add(new HashMap<>(attribution));
        }

        @Override
        public void onAttributionFailure(String message) {
            reported.add(message);
        }
    };

    private SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppsFlyerLib.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private AppsFlyerLib$3 callback(Map<String, String> attribution) {
        return new AppsFlyerLib$3(new AppsFlyerLib(), attribution, new WeakReference<Context>(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void successMergesStoresAndForwardsTheAttribution() throws Exception {
        AppsFlyerLib.attributionListener = listener;
        Map<String, String> attribution = new HashMap<>(Map.of("link", "old", "source", "ad"));
        // The incoming link overwrites the old one, source survives and campaign is added; the
        // listener must receive exactly this one merged map.
        callback(attribution).onSuccess(Map.of("link", "new", "campaign", "c1"));
        Map<String, String> merged = Map.of("link", "new", "source", "ad", "campaign", "c1");
        assertEquals(List.of(merged), reported);
        JSONObject stored = new JSONObject(store().getString("deeplinkAttribution", null));
        assertEquals("new", stored.getString("link"));
        assertEquals("c1", stored.getString("campaign"));
    }

    @Test
    public void anErrorIsStoredAndReportedOnlyWithAListener() {
        // With no listener set, onError must leave nothing stored.
        AppsFlyerLib.attributionListener = null;
        callback(new HashMap<>(Map.of("link", "a"))).onError("timeout");
        assertNull(store().getString("deeplinkAttribution", null));

        AppsFlyerLib.attributionListener = listener;
        callback(new HashMap<>(Map.of("link", "a"))).onError("timeout");
        assertEquals(List.of("timeout"), reported);
        // With a listener, the error message is reported and the original map is saved as JSON.
        assertEquals("{\"link\":\"a\"}", store().getString("deeplinkAttribution", null));
    }
}
