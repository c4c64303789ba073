package net.quamefen.social.androidplugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.quamefen.social.androidplugin.MainActivity;
import net.quamefen.social.androidplugin.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public interface MainActivityAction {
        void perform(MainActivity activity);
    }

    private Utils() {
    }

    /**
     * Inflates a plugin's root view with the activity's content view as the parent of its layout
     * parameters, without attaching it.
     */
    public static ViewGroup createSystemUI(Activity activity, int layoutResId) {
        return (ViewGroup) activity.getLayoutInflater().inflate(layoutResId, getActivityRootView(activity), false);
    }

    public static ViewGroup getActivityRootView(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public static void putSilently(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.log("Utils", "putSilently " + key, e);
        }
    }

    public static void recycleBitmaps(Bitmap... bitmaps) {
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Pictures go to the app's own pictures folder, or to its files folder when there is no
     * external storage; both are shared by the FileProvider (res/xml/file_paths.xml).
     */
    private static File getImagesDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** A new empty file for the camera app to write its photo to. */
    public static File createImageFile(Context context) throws IOException {
        return File.createTempFile("JPEG_" + timeStamp() + "_", ".jpg", getImagesDir(context));
    }

    /** A file named by the current time, or null when the folder can't be made. */
    public static File createImageFileByTime(Context context) {
        File dir = getImagesDir(context);
        return dir.isDirectory() ? new File(dir, "IMG_" + timeStamp() + ".jpg") : null;
    }

    public static File createFile(Context context, String name) {
        return new File(getImagesDir(context), name);
    }

    /** Writes PNG for a .png file and JPEG otherwise; returns false when writing failed. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        Bitmap.CompressFormat format = file.getName().toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            Logger.log("Utils", "saveBitmap " + file, e);
            return false;
        }
    }

    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Manufacturer and model, e.g. "Google Pixel 7", without repeating the manufacturer. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) ? model : manufacturer + " " + model;
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void openSystemAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs the action on the UI thread of the live MainActivity, the activity Unity shows.
     * Returns false when there is none.
     */
    public static boolean performMainActivityAction(final MainActivityAction action) {
        final Activity activity = UnityPlayer.currentActivity;
        if (!(activity instanceof MainActivity) || activity.isFinishing()) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                action.perform((MainActivity) activity);
            }
        });
        return true;
    }

    /**
     * A portal the server hands back: MainActivity stores it and tells the page; without a live
     * MainActivity it is only stored.
     */
    public static void setPortal(Context context, final String portal) {
        boolean performed = performMainActivityAction(new MainActivityAction() {
            @Override
            public void perform(MainActivity activity) {
                activity.setPortal(portal);
            }
        });
        if (!performed) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("portal", portal).commit();
        }
    }
}
