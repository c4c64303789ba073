/*
 * Runs a caller-supplied bitmap transformation on a background thread and delivers its result to a
 * weakly held callback on the main thread. The processor is given the context, so the task does
 * nothing if the context was collected, and a result no callback can receive is recycled.
 */
package net.quamefen.social.androidplugin.image.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class ProcessBitmapAsyncTask extends AsyncTask<Bitmap, Void, Bitmap>{

    private final BitmapProcessor mBitmapProcessor;
    private final WeakReference<Context> mContextReference;
    private final WeakReference<AsyncTaskCallback<Bitmap>> mCallbackReference;

    public ProcessBitmapAsyncTask(Context context, BitmapProcessor bitmapProcessor, AsyncTaskCallback<Bitmap> callback) {
        mBitmapProcessor = bitmapProcessor;
        mContextReference = new WeakReference<>(context);
        mCallbackReference = new WeakReference<>(callback);
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        Context context = mContextReference.get();
        if (context == null)
            return null;
        // Only the first bitmap passed to execute is processed.
        return mBitmapProcessor.processBitmap(context, params[0]);
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        if (bitmap != null)
            bitmap.recycle();
        AsyncTaskCallback<Bitmap> callback = mCallbackReference.get();
        if (callback != null)
            callback.onCancelled(this);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result, from the processor or a lost context, notifies no callback.
        if (bitmap == null) {
            return;
        }
        Context context = mContextReference.get();
        if (context == null) {
            bitmap.recycle();
            return;
        }
        AsyncTaskCallback<Bitmap> callback = mCallbackReference.get();
        if (callback == null)
            bitmap.recycle();
        else
            callback.onCompleted(this, bitmap);

    }

    /**
     * Called on the background thread; the task recycles the returned bitmap if it cannot be
     * delivered.
     */
    public interface BitmapProcessor {
        Bitmap processBitmap(Context context, Bitmap bitmap);
    }

}
