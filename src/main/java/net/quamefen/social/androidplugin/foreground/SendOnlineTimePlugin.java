/*
 * Measures how long the activity stays resumed and reports it. onResume stores the time, and
 * onPause sends the elapsed whole seconds through SendOnlineTimeAsyncTask using the application
 * context. onCreate must run before any send, because the send needs the stored activity.
 */
package net.quamefen.social.androidplugin.foreground;

import android.app.Activity;

import java.util.Date;

public class SendOnlineTimePlugin
{

    private Activity mActivity;
    private long mOnResumeTime;

    public void onCreate (Activity activity)
    {
        mActivity = activity;
    }

    public void onResume ()
    {
        mOnResumeTime = (new Date()).getTime();
    }

    public void onPause ()
    {
        sendOnlineTime();

    }

    public void sendOnlineTime ()
    {
        int onlineTime = (int)(((new Date()).getTime() - mOnResumeTime) / 1000L);
        new SendOnlineTimeAsyncTask(mActivity.getApplicationContext()).execute(onlineTime);
    }
}
