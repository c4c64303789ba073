/*
 * Stand-in for Unity's player view. Unity is the host engine that loads this plug-in and is not
 * part of the project: this view only fills the activity, and UnitySendMessage logs (tag "Unity")
 * what the Unity script would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    /** The activity that shows the player, where a Unity plug-in finds its activity. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
