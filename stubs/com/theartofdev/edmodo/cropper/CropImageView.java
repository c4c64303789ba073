/*
 * Stand-in for the image cropper view (android-image-cropper is not served): it shows a bitmap
 * and, in getCroppedImageAsync, crops the centred square and scales it to the asked size in the
 * background, then hands it to the listener on the main thread.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap mBitmap;

        CropResult(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    private Bitmap mBitmap;
    private OnCropImageCompleteListener mListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mListener = listener;
    }

    public void getCroppedImageAsync(final int reqWidth, final int reqHeight) {
        final Bitmap source = mBitmap;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                int side = Math.min(source.getWidth(), source.getHeight());
                Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                        (source.getHeight() - side) / 2, side, side);
                return Bitmap.createScaledBitmap(square, reqWidth, reqHeight, true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (mListener != null) {
                    mListener.onCropImageComplete(CropImageView.this, new CropResult(bitmap));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
