package net.quamefen.social.androidplugin.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import net.quamefen.social.androidplugin.log.Logger;

/**
 * Listens to the GPS and network providers at once with separate listeners. Both feed the same
 * consumer, and each can be removed on its own.
 */
public class LocationReceiverOldAndroid implements LocationReceiver {
	private final String TAG;


    /**
     * These initializers run before the constructor body. The listeners read TAG and
     * locationConsumer only when called, so they see the assigned values.
     */
    private final LocationListener gpsListener = createLocationListener();
    private final LocationListener networkListener = createLocationListener();

    private final LocationConsumer locationConsumer;

    private LocationManager locationManager;

    public LocationReceiverOldAndroid(String tag, LocationConsumer locationConsumer) {
        TAG = tag;

        this.locationConsumer = locationConsumer;
    }

    @Override
    public void init(Context applicationContext) {
        locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);

        // requestLocationUpdates without a Looper delivers on the calling thread's looper, so init
        // must run on a thread that has one.
        requestLocationUpdate(LocationManager.GPS_PROVIDER, gpsListener);
        requestLocationUpdate(LocationManager.NETWORK_PROVIDER, networkListener);
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdate(String provider, LocationListener locationListener) {
        try {
            // Each provider reports at most every 5000 ms and only after 10 m of movement.
            locationManager.requestLocationUpdates(provider,
                    LocationJob.LOCATION_INTERVAL, LocationJob.LOCATION_DISTANCE, locationListener);
        } catch (SecurityException ex) {
            Logger.log(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Logger.log(TAG, "provider does not exist, " + ex);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onDestroy() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
            } catch (SecurityException ex) {
                Logger.log(TAG, "fail to remove location listeners, ignore", ex);
            }
            // Cleared so that a second onDestroy does nothing.
            locationManager = null;
        }

    }

    private LocationListener createLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Logger.log(TAG, "onLocationChanged: " + location);
                locationConsumer.consume(location);
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            	Logger.log(TAG, "onStatusChanged: " + provider + ", " + status + ", " + extras);
            }
            @Override
            public void onProviderEnabled(String provider) {
            	Logger.log(TAG, "onProviderEnabled: " + provider);
            }
            @Override
            public void onProviderDisabled(String provider) {
            	Logger.log(TAG, "onProviderDisabled: " + provider);
            }
        };
    }
}
