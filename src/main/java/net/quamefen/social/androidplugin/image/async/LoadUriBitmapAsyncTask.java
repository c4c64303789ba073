/*
 * Decodes an image from a content or web Uri on a background thread, shrinks it by a power of two
 * to fit a texture size taken from resources, and turns it upright according to its EXIF
 * orientation tag. doInBackground opens the Uri three times: once to read the bounds, once to
 * decode the pixels and once to read the orientation, since each read consumes its stream. The
 * result, or null on failure, is handed to a weakly held callback on the main thread.
 */
package net.quamefen.social.androidplugin.image.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import net.quamefen.selfiego.plugin.R;

public class LoadUriBitmapAsyncTask extends AsyncTask<Uri, Void, Bitmap> {

    /**
     * Both held weakly so a long download does not keep an activity or the caller alive.
     */
    private WeakReference<Context> mContextReference;
    private WeakReference<AsyncTaskCallback<Bitmap>> mCallbackReference;

    public LoadUriBitmapAsyncTask(Context context, AsyncTaskCallback<Bitmap> callback) {
        mContextReference = new WeakReference<>(context);
        mCallbackReference = new WeakReference<AsyncTaskCallback<Bitmap>>(callback);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        final Context context = mContextReference.get();
        if (context == null)
            return null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass that fills outWidth and outHeight without allocating pixels, so its
        // return value is ignored.
        options.inJustDecodeBounds = true;

        decode(context, params[0], options);

        // Width and height are checked against the same resource value, so the longer side decides
        // the sample size.
        int maxTextureSize = context.getResources().getInteger(R.integer.texture_size);
        options.inSampleSize = calculateInSampleSize(options, maxTextureSize, maxTextureSize);
        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = decode(context, params[0], options);
        if (bitmap == null)
            return null;

        int orientation = getOrientation(context, params[0]);

        //check orientation
        Matrix matrix;
        // Each case builds a new bitmap through a matrix; orientation 0 or normal matches no case
        // and keeps the decoded bitmap. In the 90 and 270 degree cases width and height swap.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                //flip horizontally
                matrix = new Matrix();
                matrix.setScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                //rotate 180
                matrix = new Matrix();
                matrix.setRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                //rotate 180 and flip
                matrix = new Matrix();
                matrix.setRotate(180);
                // postScale applies the mirror after the rotation, so the flip happens in the
                // already rotated frame.
                matrix.postScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                //rotate 90 and flip
                matrix = new Matrix();
                matrix.setRotate(90);
                matrix.postScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                //rotate 90
                matrix = new Matrix();
                matrix.setRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                //rotate -90 and flip;
                matrix = new Matrix();
                matrix.setRotate(-90);
                matrix.postScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                //rotate -90
                matrix = new Matrix();
                matrix.setRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
        }

        return bitmap;

    }

    /**
     * Returns null when the stream cannot be opened or read, or when only bounds were requested; a
     * stream that was opened is closed, and close failures are ignored.
     */
    private static Bitmap decode(final Context context, final Uri uri, final BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = openStream(context, uri);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
        }
        return bitmap;
    }

    /**
     * Web addresses are fetched, anything else goes through the content resolver.
     */
    private static InputStream openStream(final Context context, final Uri uri) throws IOException {
        if (uri.getScheme().startsWith("http") || uri.getScheme().startsWith("https")) {
            return new URL(uri.toString()).openStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Doubles the factor until the image divided by it fits both limits, so the result is a power
     * of two and at least 1. Example: 4000x3000 with limits of 2048 gives 2, since 2000x1500 fits.
     * Bounds left at -1 by a failed bounds pass give 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        while ((width / inSampleSize) > reqWidth || (height / inSampleSize) > reqHeight) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Runs instead of onPostExecute after cancel; any bitmap already produced is recycled since no
     * one will receive it.
     */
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
        // Unlike the crop and process tasks, a null bitmap is still passed to onCompleted, so the
        // callback must handle load failures.
        AsyncTaskCallback<Bitmap> callback = mCallbackReference.get();
        if (callback == null) {
            if (bitmap != null)
                bitmap.recycle();
            return;
        }
        Context context = mContextReference.get();
        // With the context gone the bitmap is recycled and null is delivered, signalling failure
        // rather than silence.
        if (context == null) {
            if (bitmap != null)
                bitmap.recycle();
            bitmap = null;
        }
        callback.onCompleted(this, bitmap);
    }

    /**
     * Returns 0, treated as no transform, when the Uri cannot be opened or the image has no
     * orientation tag.
     */
    private static int getOrientation(final Context context, final Uri uri) {
        InputStream stream = null;
        try {
            stream = openStream(context, uri);
            if (stream != null) {
                // Reads the EXIF block from a fresh stream, separate from the ones the decode
                // passes used.
                ExifInterface exifInterface = new ExifInterface(stream);
                return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            }
        } catch (IOException e) {

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
        }
        return 0;
    }
}
