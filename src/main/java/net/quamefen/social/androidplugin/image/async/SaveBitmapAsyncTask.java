/*
 * Writes a bitmap to a file on a background thread through Utils.saveBitmap, then tells a weakly
 * held callback on the main thread that it finished or was cancelled.
 */
package net.quamefen.social.androidplugin.image.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

import net.quamefen.social.androidplugin.utils.Utils;

public class SaveBitmapAsyncTask extends AsyncTask<Void, Void, Void>{

    private final Bitmap mBitmap;
    private final File mFile;
    private final WeakReference<AsyncTaskCallback<Void>> mCallbackReference;

    public SaveBitmapAsyncTask(Bitmap bitmap, File file, AsyncTaskCallback<Void> callback) {
        mBitmap = bitmap;
        mFile = file;
        mCallbackReference = new WeakReference<>(callback);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The result is always null, so the object passed to onCompleted carries no data and only
        // the call itself signals completion.
        Utils.saveBitmap(mBitmap, mFile);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        AsyncTaskCallback<Void> consumer = mCallbackReference.get();
        if (consumer != null)
            consumer.onCompleted(this, aVoid);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        AsyncTaskCallback<Void> consumer = mCallbackReference.get();
        if (consumer != null)
            consumer.onCancelled(this);
    }
}
