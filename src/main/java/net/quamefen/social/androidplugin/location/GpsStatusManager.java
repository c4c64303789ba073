package net.quamefen.social.androidplugin.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import net.quamefen.social.androidplugin.MainActivity;
import net.quamefen.social.androidplugin.PermissionsManager;
import net.quamefen.social.androidplugin.utils.Utils;

/**
 * Reports GPS and location permission state to the web view through
 * WebViewBridge.onGpsStatusCallback. It reports again when providers change or when the user
 * returns from a settings screen.
 */
public class GpsStatusManager {

    private MainActivity mActivity;

    private boolean mLaunchedGpsSystemSettings;

	private final BroadcastReceiver mGpsStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onGpsStatusCallback();
		}
	};

	private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
			new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

		@Override
		public void onActivityStarted(Activity activity) { }

		@Override
		public void onActivityResumed(Activity activity) {
			// The flag limits re-reporting to the first resume after a settings screen was opened.
			// Ordinary resumes report nothing.
			if (activity == mActivity && mLaunchedGpsSystemSettings) {
				onGpsStatusCallback();
				mLaunchedGpsSystemSettings = false;
			}
		}

		@Override
		public void onActivityPaused(Activity activity) { }

		@Override
		public void onActivityStopped(Activity activity) { }

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Undoes exactly what onActivityCreated registered. Destruction of any other activity
			// is ignored.
			if (mActivity == activity) {
				mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
				mActivity.unregisterReceiver(mGpsStatusBroadcastReceiver);
				mActivity = null;
				mLaunchedGpsSystemSettings = false;
			}
		}
	};

    public void onActivityCreated(MainActivity activity) {
        mActivity = activity;

		// PROVIDERS_CHANGED fires whenever a location provider is toggled, for example GPS from
		// quick settings, which triggers a report.
		mActivity.registerReceiver(mGpsStatusBroadcastReceiver,
				new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

		mActivity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * Returns one of gps_disabled, permission_granted, permission_disabled or permission_denied.
     * GPS is checked first, so a granted permission still reports gps_disabled while GPS is off.
     */
    public String getGpsStatus() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        String gpsStatus;
        // если locationManager = null, подразумеваем что GPS выключен
        if (locationManager == null) {
            gpsStatus = "gps_disabled";
        } else {
            boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // если GPS не включен
            if (!isGpsProviderEnabled) {
                gpsStatus = "gps_disabled";
            } else {
                // если разрешения включены
                boolean hasLocationPermission = mActivity.getPermissionsManager().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasLocationPermission) {
                    gpsStatus = "permission_granted";

					// если разрешения не включены
                } else {
                    // Before the first request the rationale check is false too, so that also counts as not asked
                    if (!PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("gpsPermissionRequested", false)
                            || mActivity.getPermissionsManager().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // если разрешения не включены и не отмеченно "не спрашивать"
                        gpsStatus = "permission_disabled";
                    } else {
                        // если разрешения не включены и отмеченно "не спрашивать"
						// необходимо дать включить разрешения через настройки android settings
                        gpsStatus = "permission_denied";
                    }

                }
            }
        }
        return gpsStatus;
    }

	public void requestGpsPermission() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("gpsPermissionRequested", true).apply();
				mActivity.getPermissionsManager()
						.requestPermissions(new PermissionsManager.OnPermissionResultCallback() {
							@Override
							public void onPermissionResult(boolean hasPermissions) {
								// Runs whether or not the permission was granted. The status
								// string tells the web side which.
								onGpsStatusCallback();
							}
						}, Manifest.permission.ACCESS_FINE_LOCATION);
			}
		});
	}

	/**
	 * Needs mActivity set. The location service is started on every report, whatever the status.
	 */
	private void onGpsStatusCallback() {
		// Включаем location сервис
		mActivity.startLocationService();
		mActivity.evaluateJS("WebViewBridge.onGpsStatusCallback('" + getGpsStatus() + "');");
		mActivity.showWebView();
	}

	public void openAppGpsSettings() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.openSystemAppSettings(mActivity);
				// Set after launching the settings screen, so the next resume of mActivity
				// re-reports the status.
				mLaunchedGpsSystemSettings = true;
			}
		});
	}

	public void openSystemGpsSettings() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.openLocationSettings(mActivity);
				mLaunchedGpsSystemSettings = true;
			}
		});
	}
}
