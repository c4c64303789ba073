/*
 * Subscribes to fused location updates and passes the last location of each update to a
 * LocationConsumer. init builds the callback, requests balanced-power updates using the intervals
 * from LocationJob, and registers them on the looper of the thread that calls init. onDestroy
 * unregisters that same callback. The callback is a static nested class that holds only the tag
 * and the consumer, so it keeps no reference back to the receiver.
 */
package net.quamefen.social.androidplugin.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.MessageFormat;

import net.quamefen.social.androidplugin.log.Logger;

public class LocationReceiverOreoAndroid implements LocationReceiver {

   /**
    * Log tag supplied by the creator and passed on to the callback, so both log under the same
    * name.
    */
   private final String TAG;
   private final LocationConsumer locationConsumer;
   /**
    * Created in init and kept so that onDestroy can remove exactly the callback that was
    * registered.
    */
   private LocationCallback locationCallback;
   private FusedLocationProviderClient fusedLocationProviderClient;


   public LocationReceiverOreoAndroid(final String tag, final LocationConsumer locationConsumer) {
      this.TAG = tag;
      this.locationConsumer = locationConsumer;
   }


   @SuppressLint("MissingPermission")
   @Override
   public void init(final Context applicationContext) {
      // The callback must exist before requestLocationUpdates, which registers it.
      this.locationCallback = new LocationReceiverOreoAndroidLocationCallback(TAG, locationConsumer);

      this.fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(applicationContext);

      LocationRequest locationRequest = new LocationRequest();
      locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      // The regular interval is the send interval. The fastest interval caps how often updates may
      // arrive when other apps trigger location fixes sooner.
      locationRequest.setInterval(LocationJob.LOCATION_SEND_INTERVAL);
      locationRequest.setFastestInterval(LocationJob.LOCATION_INTERVAL);

      // Looper.myLooper() ties delivery to the calling thread's looper, so onLocationResult runs
      // on that thread.
      fusedLocationProviderClient
            .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

      Logger.log(this.TAG, "LocationReceiverOreoAndroid init");
   }


   @Override
   public void onDestroy() {
      Logger.log(this.TAG, "LocationReceiverOreoAndroid onDestroy");

      // The client is null if init never ran, in which case there is nothing to unregister.
      if (fusedLocationProviderClient != null) {
         fusedLocationProviderClient.removeLocationUpdates(this.locationCallback);
      }
   }


   private static class LocationReceiverOreoAndroidLocationCallback extends LocationCallback {
      private final String TAG;
      private final LocationConsumer locationConsumer;


      public LocationReceiverOreoAndroidLocationCallback(final String tag,
                                                         final LocationConsumer locationConsumer) {
         this.TAG = tag;
         this.locationConsumer = locationConsumer;
      }


      @Override
      public void onLocationResult(final LocationResult locationResult) {
         Logger.log(TAG, "LocationReceiverOreoAndroidLocationCallback onLocationResult");

         Location location = locationResult.getLastLocation();
         if (location != null) {
            Logger.log(TAG, MessageFormat.format("LocationReceiverOreoAndroidLocationCallback call " +
                  "last location lat {0}, lon {1}", location.getLatitude(), location.getLongitude()));
         }
         else {
            Logger.log(TAG, "LocationReceiverOreoAndroidLocationCallback call last location is null");
         }

         // The consumer is called even when the location is null, so it must accept null.
         this.locationConsumer.consume(location);
      }
   }
}
