/*
 * Loads image files into grid thumbnails through an LRU memory cache held by a lazily created
 * single instance. loadBitmap shows a cached bitmap at once or starts an ImageLoadAsyncTask on the
 * thread pool. The task tags the ImageView with its path before starting and rechecks that tag
 * before decoding and before showing, so a recycled holder now bound to another path ignores stale
 * loads. Bitmaps are downsampled to a size based on screen width and column count, then cached; a
 * failed decode shows a corrupted-image drawable and marks the item view.
 */
package com.esafirm.imagepicker.features.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.esafirm.imagepicker.adapter.AbstractViewHolder;

import java.lang.ref.WeakReference;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.view.CustomProgressbar;

public class ImageCacheManager {
    private static ImageCacheManager sInstance;
    private final Object mBitmapCacheMonitor = new Object();
    /**
     * Keyed by file path, with sizes counted in kilobytes to match the limit set in the
     * constructor.
     */
    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCacheManager() {
        // The limit is an eighth of the maximum heap in KB, e.g. a 256 MB heap gives 262144 KB and
        // a 32768 KB cache.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        this.mMemoryCache = new LruCache<String, Bitmap>(cacheSize){

            // Integer division counts bitmaps under 1 KB as 0.
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * One column's width times the grid_thumbnail_scale_factor resource, e.g. a 1080 px display
     * with 3 columns and a factor of 0.5 gives 360 * 0.5 = 180. Returns 0 without a window
     * manager, and a columnsCount of 0 throws ArithmeticException.
     */
    private static int calculateThumbnailSize(Context context, int columnsCount) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int columnWidth = point.x / columnsCount;
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(R.dimen.grid_thumbnail_scale_factor, typedValue, true);
        return (int)(columnWidth * typedValue.getFloat());
    }

    /**
     * Creates the cache on the first call and returns that same instance afterwards.
     */
    public static ImageCacheManager get() {
        if (sInstance == null) {
            sInstance = new ImageCacheManager();
        }
        return sInstance;
    }

    private Bitmap getBitmapFromMemCache(String key) {
        synchronized (this.mBitmapCacheMonitor) {
            return this.mMemoryCache.get(key);
        }
    }

    /**
     * An existing entry is kept rather than replaced, so when two tasks decode the same path the
     * first bitmap stays cached.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        synchronized (this.mBitmapCacheMonitor) {
            if (this.mMemoryCache.get(key) == null) {
                this.mMemoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * A hit is shown synchronously; each miss starts its own task, even when one is already
     * running for the same path.
     */
    public void loadBitmap(AbstractViewHolder abstractViewHolder, String path, int columnsCount) {
        Bitmap bitmap = this.getBitmapFromMemCache(path);
        if (bitmap != null) {
            abstractViewHolder.imageView.setImageBitmap(bitmap);
            abstractViewHolder.progressbar.hide();
        } else {
            new ImageLoadAsyncTask(abstractViewHolder, path, columnsCount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class ImageLoadAsyncTask
    extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Shared by all tasks to guard ImageView tag reads and writes between the main and
         * background threads.
         */
        private static final Object sTagMonitor = new Object();
        private boolean mImageCorrupted;
        /**
         * Views are held weakly so a pending task does not keep them alive; each callback does
         * nothing if any has been collected.
         */
        private final WeakReference<ImageView> mImageReference;
        private final WeakReference<View> mItemViewReference;
        private final String mPath;
        private final WeakReference<CustomProgressbar> mProgressbarReference;
        private final int mThumbnailSize;

        private ImageLoadAsyncTask(AbstractViewHolder abstractViewHolder, String path, int columnsCount) {
            this.mPath = path;
            this.mImageReference = new WeakReference<ImageView>(abstractViewHolder.imageView);
            this.mProgressbarReference = new WeakReference<CustomProgressbar>(abstractViewHolder.progressbar);
            this.mItemViewReference = new WeakReference<View>(abstractViewHolder.itemView);
            // Computed here on the calling thread because it needs the context and display.
            this.mThumbnailSize = ImageCacheManager.calculateThumbnailSize(abstractViewHolder.itemView.getContext(), columnsCount);
        }

        /**
         * Largest power of two that keeps the decoded image at or above the request, e.g.
         * 4000x3000 for 180x180: halves are 2000x1500, and the size doubles 1, 2, 4, 8, 16 until
         * 2000/16 = 125 drops below 180, returning 16 for a 250x187 decode.
         */
        private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            if (height > reqHeight || width > reqWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }

        private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and has no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The first decode only fills outWidth and outHeight without allocating pixels; the
            // second uses the computed sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = ImageLoadAsyncTask.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // Returns null when the file cannot be decoded.
            return BitmapFactory.decodeFile(path, options);
        }

        protected Bitmap doInBackground(Void ... voids) {
            ImageView imageView = this.mImageReference.get();
            Bitmap bitmap = null;
            if (imageView != null) {
                // Skip the load if the view has since been rebound to another path
                synchronized (sTagMonitor) {
                    if (!this.mPath.equals(imageView.getTag())) {
                        return null;
                    }
                }
                // The decode runs outside the lock so other tasks can check tags meanwhile.
                bitmap = ImageLoadAsyncTask.decodeSampledBitmapFromFile(this.mPath, this.mThumbnailSize, this.mThumbnailSize);
                if (bitmap != null) {
                    ImageCacheManager.get().addBitmapToMemoryCache(this.mPath, bitmap);
                } else {
                    // The failure is recorded for onPostExecute, which runs on the main thread.
                    this.mImageCorrupted = true;
                }
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = this.mImageReference.get();
            CustomProgressbar customProgressbar = this.mProgressbarReference.get();
            View view = this.mItemViewReference.get();
            // Nothing is shown if any view was collected or the image view now belongs to another
            // path.
            if (imageView != null && customProgressbar != null && view != null) {
                synchronized (sTagMonitor) {
                    if (!this.mPath.equals(imageView.getTag())) {
                        return;
                    }
                }
                if (this.mImageCorrupted) {
                    imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.corrupted_image));
                    // The item view's tag marks a corrupted entry and is cleared on success and in
                    // onPreExecute.
                    view.setTag("ImageCorrupted");
                } else {
                    imageView.setImageBitmap(bitmap);
                    view.setTag(null);
                }
                customProgressbar.hide();
            }
        }

        /**
         * Runs on the main thread before doInBackground; tagging the image view with this path
         * makes earlier tasks for the same view fail their tag checks.
         */
        protected void onPreExecute() {
            ImageView imageView = this.mImageReference.get();
            CustomProgressbar customProgressbar = this.mProgressbarReference.get();
            View view = this.mItemViewReference.get();
            if (imageView != null && customProgressbar != null && view != null) {
                synchronized (sTagMonitor) {
                    imageView.setTag(this.mPath);
                }
                // Clears the previous image so a recycled view does not show an old thumbnail
                // while loading.
                imageView.setImageBitmap(null);
                customProgressbar.show();
                view.setTag(null);
            }
        }
    }

}
