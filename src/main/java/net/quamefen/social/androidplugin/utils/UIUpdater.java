package net.quamefen.social.androidplugin.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread at once and then every interval, until stopUpdates.
 */
public class UIUpdater {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdater;

    public UIUpdater(final Runnable task, final int intervalMs) {
        mUpdater = new Runnable() {
            @Override
            public void run() {
                task.run();
                mHandler.postDelayed(this, intervalMs);
            }
        };
    }

    public void startUpdates() {
        mHandler.removeCallbacks(mUpdater);
        mHandler.post(mUpdater);
    }

    public void stopUpdates() {
        mHandler.removeCallbacks(mUpdater);
    }
}
