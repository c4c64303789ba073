/*
 * Wraps runtime permission checks and requests for one activity. It keeps one pending callback,
 * which onRequestPermissionsResult calls once and then clears. onActivityCreated must run before
 * any check or request, because each of them uses the stored activity. Below Android M every
 * permission counts as granted, no request is made and no callback is ever called.
 */
package net.quamefen.social.androidplugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Permissions manager
 */
public class PermissionsManager {

    public static final String PERMISSION_LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_RECEIVE_SMS = android.Manifest.permission.RECEIVE_SMS;
    public static final String PERMISSION_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_CAMERA = android.Manifest.permission.CAMERA;

    public interface OnPermissionResultCallback {
        void onPermissionResult(boolean permissionGranted);
    }

    /**
     * Marks requests made by this manager, so results that carry any other request code are passed
     * over and false is returned.
     */
    private static final int REQUEST_CODE = 789;

    private Activity mActivity;

    /**
     * Only one request can be pending at a time; a second requestPermissions call replaces the
     * earlier callback before it has been called.
     */
    private OnPermissionResultCallback mOnPermissionResultCallback;

    public void onActivityCreated(Activity activity) {
        mActivity = activity;
    }

    public void onActivityDestroyed() {
        mActivity = null;
    }

    /**
     * Returns true when the result was consumed. Only the first grant result decides the outcome:
     * a request for CAMERA and STORAGE answered with [GRANTED, DENIED] gives the callback true. An
     * empty array, as when the dialog is cancelled, gives false.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mOnPermissionResultCallback != null) {
                    mOnPermissionResultCallback.onPermissionResult(true);
                    mOnPermissionResultCallback = null;
                }
            } else {
                if (mOnPermissionResultCallback != null) {
                    mOnPermissionResultCallback.onPermissionResult(false);
                    mOnPermissionResultCallback = null;
                }
            }
            return true;
        }
        return false;
    }

    public void requestPermissions(OnPermissionResultCallback callback, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mOnPermissionResultCallback = callback;
            ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE);
        }
    }

    public boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
    }


}
