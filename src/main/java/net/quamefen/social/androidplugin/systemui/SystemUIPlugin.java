package net.quamefen.social.androidplugin.systemui;

import android.app.ActivityManager;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class SystemUIPlugin {

   private UnityPlayerActivity mActivity;
   private UnityPlayer mUnityPlayer;

   /**
    * Must run before init and onDestroy, which use mUnityPlayer without a null check.
    * setTaskDescription and setStatusBarColor need API 21.
    */
   @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
   public void onCreate(UnityPlayerActivity activity, UnityPlayer unityPlayer) {
      mActivity = activity;

      mUnityPlayer = unityPlayer;

      ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(
            null, null, 0xFFFFFFFF);
      mActivity.setTaskDescription(td);
   }


   public void init() {
      mUnityPlayer.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
               @Override
               public void onSystemUiVisibilityChange(int visibility) {
                  // The flags are reapplied on every system UI visibility change.
                  updateUI();
               }
            });
   }


   public void onDestroy() {
      mUnityPlayer.setOnSystemUiVisibilityChangeListener(null);
   }


   private void updateUI() {
      // window flags 0x04000900, applied under their own mask so other window flags stay
      mActivity.getWindow().setFlags(
            67111168,
            67111168
      );
      // Content is laid out behind the status bar, which is then made transparent.
      mActivity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      );
      mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
   }

}
