/*
 * Writes each message to the Android debug log and forwards the same text, prefixed with the tag,
 * to the Unity object "GameContext" through its "LogInfo" method. The Throwable overload appends
 * the stack trace.
 */
package net.quamefen.social.androidplugin.log;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.quamefen.social.androidplugin.utils.Utils;

public class Logger {

   /**
    * Private so the class is used only through its static methods.
    */
   private Logger() {
   }


   public static void log(final String tag, final String msg) {
      Log.d(tag, msg);
      UnityPlayer.UnitySendMessage("GameContext", "LogInfo", tag + ": " + msg);
   }


   public static void log(final String tag, final String msg, final Throwable tr) {
      Log.d(tag, msg, tr);
      UnityPlayer.UnitySendMessage("GameContext", "LogInfo",
            tag + ": " + msg + "\n" + Utils.getStackTrace(tr));
   }
}
