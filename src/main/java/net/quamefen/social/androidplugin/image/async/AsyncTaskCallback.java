/*
 * Lets a background task report its result or cancellation to a caller.
 */
package net.quamefen.social.androidplugin.image.async;

import android.os.AsyncTask;

public interface AsyncTaskCallback<T> {

    void onCompleted(AsyncTask task, T object);
    void onCancelled(AsyncTask task);

}
