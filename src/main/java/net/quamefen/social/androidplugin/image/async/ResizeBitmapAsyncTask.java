/*
 * Produces one downscaled copy of a bitmap for each size passed to execute, in the same order, on
 * a background thread, and hands the array to a weakly held callback. If the callback is gone or
 * the task is cancelled, the array goes to Utils.recycleBitmaps instead.
 */
package net.quamefen.social.androidplugin.image.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.quamefen.social.androidplugin.utils.Utils;

public class ResizeBitmapAsyncTask extends AsyncTask<Integer, Void, Bitmap[]>{

    private final Bitmap mBitmap;
    private final WeakReference<AsyncTaskCallback<Bitmap[]>> mCallbackReference;

    public ResizeBitmapAsyncTask(Bitmap bitmap, AsyncTaskCallback<Bitmap[]> callback) {
        mCallbackReference = new WeakReference<>(callback);
        mBitmap = bitmap;
    }

    @Override
    protected Bitmap[] doInBackground(Integer... sizes) {
        Bitmap[] result = new Bitmap[sizes.length];
        for (int i = 0; i < sizes.length; i++)
            result[i] = createScaledBitmap(mBitmap, sizes[i]);
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap[] result) {
        AsyncTaskCallback<Bitmap[]> resultCallback = mCallbackReference.get();
        if (resultCallback == null) {
            Utils.recycleBitmaps(result);
        } else {
            resultCallback.onCompleted(this, result);
        }
    }

    @Override
    protected void onCancelled(Bitmap[] bitmaps) {
        Utils.recycleBitmaps(bitmaps);
        AsyncTaskCallback<Bitmap[]> resultCallback = mCallbackReference.get();
        if (resultCallback != null)
            resultCallback.onCancelled(this);
    }

    /**
     * Fits the longer side to size and keeps the aspect ratio. Example: 1200x800 with size 600
     * gives 600x400; a square image takes the second branch and becomes size by size. An image
     * already within size is copied, so every result is a bitmap separate from the source.
     */
    private static Bitmap createScaledBitmap(final Bitmap bitmap, final int size) {
        Bitmap result;
        if (bitmap.getWidth() <= size && bitmap.getHeight() <= size) {
            result = bitmap.copy(bitmap.getConfig(), false);
        } else {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                result = Bitmap.createScaledBitmap(bitmap, size, bitmap.getHeight() * size / bitmap.getWidth(), false);
            } else {
                result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / bitmap.getHeight(), size, false);
            }
        }
        return result;
    }

}
