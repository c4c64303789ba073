/*
 * Writes captured JPEG bytes to a new image file on a background thread and tags the file with an
 * EXIF orientation. On the UI thread it then passes the file to the activity's
 * CameraCapturePlugin. The activity is held weakly so a pending save does not keep a destroyed
 * activity in memory. If the activity is gone, the task returns null and reports nothing.
 */
package net.quamefen.social.androidplugin.camera;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.quamefen.social.androidplugin.utils.Utils;

public class SaveImageAsyncTask extends AsyncTask<byte[], Void, File> {

    private final WeakReference<Activity> mActivityReference;
    private final int mOrientation;

    public SaveImageAsyncTask(Activity activity, int orientation) {
        mActivityReference = new WeakReference<Activity>(activity);
        mOrientation = orientation;
    }

    @Override
    protected File doInBackground(byte[]... args) {
        final File outputFile;
        Activity activity = mActivityReference.get();
        if (activity == null) {
            outputFile = null;
        } else {
            FileOutputStream outputStream = null;
            try {
                outputFile = Utils.createImageFileByTime(activity);
                if (outputFile != null) {
                    outputStream = new FileOutputStream(outputFile);
                    outputStream.write(args[0]);
                    // Flushed before the EXIF edit so that ExifInterface reads the complete JPEG
                    // from disk.
                    outputStream.flush();
                    rotateImage(outputFile);
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        return outputFile;
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) {
            Activity activity = mActivityReference.get();
            if (activity != null) {
                ((CameraCapturePlugin.CameraCapturePluginDelegate) activity).getCameraCapturePlugin().onPhotoCaptured(result);
            }
        }
    }

    /**
     * Sets only the orientation tag, so that viewers rotate the image on display; the pixel data
     * stays unchanged. Errors are ignored, so an untagged file is still returned.
     */
    private void rotateImage(File photo) {
        try {
            ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(mOrientation));
            exif.saveAttributes();
        } catch (IOException e) {
            //do nothing
        }
    }
}
