/*
 * Keeps a Unity activity laid out under a transparent status bar. onCreate stores the activity and
 * player and sets a white task colour. init installs a listener that reapplies the window settings
 * whenever system UI visibility changes, and onDestroy removes that listener. onCreate must run
 * before init and onDestroy, since both use the stored player. The settings are applied only on
 * visibility changes; init itself does not apply them.
 */
package net.quamefen.social.androidplugin.systemui;

import android.app.ActivityManager;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class SystemUIPlugin {

   private UnityPlayerActivity mActivity;
   private UnityPlayer mUnityPlayer;

   /**
    * TaskDescription and setTaskDescription require API 21, hence the annotation.
    */
   @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
   public void onCreate(UnityPlayerActivity activity, UnityPlayer unityPlayer) {
      mActivity = activity;

      mUnityPlayer = unityPlayer;

      // A null label and icon keep the defaults; only the task colour is set, to white.
      mActivity.setTaskDescription(new ActivityManager.TaskDescription(null, null, Color.WHITE));
   }


   public void init() {
      // Registering on the Unity player view means each visibility change, such as bars
      // reappearing, triggers updateUI again.
      mUnityPlayer.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
               @Override
               public void onSystemUiVisibilityChange(int visibility) {
                  updateUI();
               }
            });
   }


   public void onDestroy() {
      mUnityPlayer.setOnSystemUiVisibilityChangeListener(null);
   }


   private void updateUI() {
      // Applied under their own mask so other window flags stay.
      final int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
      mActivity.getWindow().setFlags(flags, flags);
      // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw behind the status bar while keeping
      // the layout insets steady as the bars show or hide.
      mActivity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      );
      // Making the bar transparent shows the content drawn underneath it.
      mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
   }

}
