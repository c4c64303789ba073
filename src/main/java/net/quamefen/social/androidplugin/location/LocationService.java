/*
 * Unbound background service that starts a LocationJob when created and, through a Handler, calls
 * sendLocationByTimer on it every LOCATION_SEND_INTERVAL. The first send happens one full interval
 * after onCreate. onDestroy cancels the pending runnable before destroying the job, so no timer
 * tick reaches a destroyed job.
 */
package net.quamefen.social.androidplugin.location;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import net.quamefen.social.androidplugin.log.Logger;

public class LocationService extends Service {
   private LocationJob locationJob;

   private static final String TAG = LocationService.class.getSimpleName();

   private Handler periodicHandler = null;
   private Runnable periodicSendToServer = null;


   public LocationService() {
      this.locationJob = new LocationJob();
   }


   @Override
   public IBinder onBind(Intent intent) {
      // Returning null means the service can only be started, not bound.
      return null;
   }


   @Override
   public void onCreate() {
      super.onCreate();

      Logger.log(TAG, "onCreate");
      this.locationJob.init(this.getApplicationContext());

      // A Handler created with no arguments uses the current thread's looper, which in onCreate is
      // the main thread.
      this.periodicHandler = new Handler();
      this.periodicSendToServer = new Runnable() {
         @Override
         public void run() {
            locationJob.sendLocationByTimer();

            // The runnable reschedules itself after each send, which keeps the cycle running until
            // it is removed.
            periodicHandler.postDelayed(periodicSendToServer, LocationJob.LOCATION_SEND_INTERVAL);
         }
      };
      this.periodicHandler.postDelayed(this.periodicSendToServer, LocationJob.LOCATION_SEND_INTERVAL);
   }


   @Override
   public void onDestroy() {
      Logger.log(TAG, "onDestroy");

      if (this.periodicHandler != null && this.periodicSendToServer != null) {
         this.periodicHandler.removeCallbacks(this.periodicSendToServer);
      }

      this.periodicHandler = null;
      this.periodicSendToServer = null;

      this.locationJob.onDestroy();

      super.onDestroy();
   }
}
