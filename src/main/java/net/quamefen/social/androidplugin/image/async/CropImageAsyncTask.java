/*
 * Crops a bitmap to the part currently visible in a zoomable image view, then optionally scales it
 * down to a maximum width, off the main thread. The visible corners are read from the view in
 * onPreExecute and used by doInBackground. The result goes to a weakly held callback, and a bitmap
 * no callback receives is recycled.
 */
package net.quamefen.social.androidplugin.image.async;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;

public class CropImageAsyncTask extends AsyncTask<Void, Void, Bitmap>{

    /**
     * Held weakly so a pending task keeps neither the view nor its owner alive; either may be gone
     * by the time a step runs.
     */
    private final WeakReference<SubsamplingScaleImageView> mImageViewReference;
    private final WeakReference<AsyncTaskCallback<Bitmap>> mCallbackReference;
    private final Bitmap mBitmap;
    private final int mMaxWidth;
    /**
     * Visible region in source pixel coordinates, set on the main thread before doInBackground
     * reads them; both stay null if the view was already gone.
     */
    private PointF mTopLeft;
    private PointF mBottomRight;

    public CropImageAsyncTask(SubsamplingScaleImageView imageView, Bitmap bitmap, int maxWidth, AsyncTaskCallback<Bitmap> callback) {
        mImageViewReference = new WeakReference<>(imageView);
        mCallbackReference = new WeakReference<>(callback);
        mBitmap = bitmap;
        mMaxWidth = maxWidth;
    }

    @Override
    protected void onPreExecute() {
        SubsamplingScaleImageView imageView = mImageViewReference.get();
        if (imageView == null)
            return;
        mTopLeft = new PointF();
        imageView.viewToSourceCoord(0, 0, mTopLeft);
        // When zoomed out, the view corner maps to a negative source coordinate, so it is clamped
        // to the image edge.
        if (mTopLeft.x < 0) mTopLeft.x = 0;
        if (mTopLeft.y < 0) mTopLeft.y = 0;
        mBottomRight = new PointF();
        imageView.viewToSourceCoord(imageView.getWidth(), imageView.getHeight(), mBottomRight);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        if (mTopLeft == null || mBottomRight == null)
            return null;

        // Right and bottom edges are capped at the bitmap size. Example: a 2000x1500 source with
        // top-left (100, 0) and bottom-right (2200, 1200) gives a 1900x1200 crop starting at
        // x=100.
        Bitmap bitmap = Bitmap.createBitmap(mBitmap, (int) mTopLeft.x,
                (int) mTopLeft.y, (int)Math.min(mBitmap.getWidth(), mBottomRight.x) - (int)mTopLeft.x,
                (int)Math.min(mBitmap.getHeight(), mBottomRight.y)- (int)mTopLeft.y, null, true);
        // A max width of zero or less disables scaling.
        if (mMaxWidth > 0 && bitmap.getWidth() > mMaxWidth) {
            bitmap = scale(bitmap, mMaxWidth);
        }
        return bitmap;
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        if (bitmap != null)
            bitmap.recycle();

        AsyncTaskCallback<Bitmap> bitmapCallback = mCallbackReference.get();
        if (bitmapCallback != null)
            bitmapCallback.onCancelled(this);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null)
            return;

        AsyncTaskCallback<Bitmap> bitmapCallback = mCallbackReference.get();
        if (bitmapCallback == null) {
            bitmap.recycle();
        } else
            bitmapCallback.onCompleted(this, bitmap);
    }

    /**
     * Keeps the aspect ratio, with a height of at least 1, and recycles the input unless it is the
     * source bitmap itself, which the crop returns when the whole of it is visible. Example:
     * 2000x1500 scaled to 1000 gives 1000x750.
     */
    private Bitmap scale(Bitmap bitmap, int width) {
        Bitmap scaledBitmap = Bitmap
                .createScaledBitmap(bitmap, width,
                        Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        if (bitmap != mBitmap) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }

}
