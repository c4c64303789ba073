/*
 * Stand-in for the GPU renderer (not part of the project; the served gpuimage has another API).
 * It runs the Java side of the filter for real (init, the queued tasks that load its map
 * drawables, the uniforms) and hands back a copy of the image, since no shader runs here.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import jp.co.cyberagent.android.gpuimage.filter.BaseFilter;

public class GPUImage {

    public interface OnFilterAppliedListener {
        void onFilterApplied(Bitmap bitmap);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Bitmap mImage;
    private BaseFilter mFilter = new BaseFilter();

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    public void setFilter(BaseFilter filter) {
        mFilter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        mFilter.init();
        mFilter.onDraw(OpenGlUtils.loadTexture(mImage, OpenGlUtils.NO_TEXTURE, false));
        Bitmap result = mImage.copy(Bitmap.Config.ARGB_8888, true);
        mFilter.destroy();
        return result;
    }

    /** Renders now and answers later on the main thread, never inside this call. */
    public void getBitmapWithFilterApplied(final OnFilterAppliedListener listener) {
        final Bitmap result = getBitmapWithFilterApplied();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFilterApplied(result);
            }
        });
    }

    public void deleteImage() {
        mImage = null;
    }
}
