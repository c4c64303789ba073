/*
 * Stores and reads one boolean under the key "ApplicationForeground" in the app's default shared
 * preferences; a read returns false until something has been written, and writes go through
 * apply(), so they are not written to disk before the setter returns.
 */
package net.quamefen.social.androidplugin.foreground;

import android.content.Context;
import android.preference.PreferenceManager;

public class ForegroundManager
{
    private ForegroundManager (){}
    
    public static void setApplicationForeground (Context context, boolean isForeground)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ApplicationForeground", isForeground).apply();
    }
    
    public static boolean isApplicationForeground (Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ApplicationForeground", false);
    }
}
