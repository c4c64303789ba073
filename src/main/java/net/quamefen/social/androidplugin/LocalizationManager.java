/*
 * Keeps one process-wide string map of translations, filled from a flat JSON object that is also
 * saved in private preferences. One init overload saves new JSON and then loads it; the other
 * reloads the saved copy. Lookups through get fall back to the key itself, so text still shows
 * before init or for missing entries.
 */
package net.quamefen.social.androidplugin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides app translated strings.
 */
public class LocalizationManager {

    /**
     * Static and unsynchronized, shared by every caller and replaced as a whole on each load.
     */
    private static final Map<String, String> sTranslationsMap = new HashMap<>();

    private LocalizationManager() {

    }

    public static void init(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("LocalizationManager", Context.MODE_PRIVATE);
        // With nothing saved the string is null, which leaves the map empty.
        loadFromJson(prefs.getString("translations", null));
    }

    public static void init(final String json, final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("LocalizationManager", Context.MODE_PRIVATE);
        // Saving uses apply, which writes asynchronously, while the map is loaded at once from the
        // argument.
        prefs.edit().putString("translations", json).apply();
        loadFromJson(json);
    }

    private static void loadFromJson(final String json) {
        // Clearing first means unparsable JSON leaves an empty map rather than the old
        // translations.
        sTranslationsMap.clear();
        if (json != null) {
            final JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
            } catch (final JSONException e) {
                return;
            }
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                try {
                    // A key whose getString call throws is skipped, and the remaining keys still
                    // load.
                    final String value = jsonObject.getString(key);
                    sTranslationsMap.put(key, value);
                } catch (final JSONException ignore) {

                }
            }
        }
    }

    public static String get(final String key) {
        final String translation = sTranslationsMap.get(key);
        // Returning the key means get("ok") with no entry yields "ok".
        return translation != null ? translation : key;
    }
}
