package net.quamefen.social.androidplugin.google;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks Play services at start. Only an update that Play services asks for stops the start; then
 * Play services' own dialog leads to the update.
 */
public class GooglePlayServicesManager {
    private static final int UPDATE_REQUEST_CODE = 9000;

    private boolean mNeedToUpdate;

    public void onCreate(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        mNeedToUpdate = result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        if (mNeedToUpdate) {
            Dialog dialog = googleApiAvailability.getErrorDialog(activity, result, UPDATE_REQUEST_CODE);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    public boolean isNeedToUpdate() {
        return mNeedToUpdate;
    }
}
