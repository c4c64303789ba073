/*
 * Looks up the device's advertising id off the main thread and delivers it, possibly null, to a
 * listener on the UI thread. The context and listener are held through weak references, so a
 * pending task does not keep them alive. A collected context yields a null id, and a collected
 * listener means nothing is delivered.
 */
package net.quamefen.social.androidplugin.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AdvertisingIdLoadAsyncTask extends AsyncTask<Void, Void, String> {
   /**
    * Weak, so a destroyed activity passed as the context can still be collected while the task
    * runs.
    */
   private final WeakReference<Context> mContextReference;
   private final WeakReference<OnAdvertisingIdLoadedListener> mLoadedListenerReference;

   public interface OnAdvertisingIdLoadedListener {
      void onAdvertisingIdLoaded(String id);
   }

   public AdvertisingIdLoadAsyncTask(Context context, OnAdvertisingIdLoadedListener listener) {
      this.mContextReference = new WeakReference<>(context);
      this.mLoadedListenerReference = new WeakReference<>(listener);
   }

   @Override
   protected String doInBackground(Void... params) {

      Context context = mContextReference.get();
      String id = null;

      // If the context was already collected, the task returns null without querying.
      if (context != null) {
         GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
         int result = googleAPI.isGooglePlayServicesAvailable(context);
         // The id is queried only when Play services report SUCCESS; any other status leaves the
         // id null.
         if (result == ConnectionResult.SUCCESS) {
            AdvertisingIdClient.Info adInfo = null;
            // Each of the three caught exceptions leaves adInfo null, so the result is null rather
            // than an error.
            try {
               adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException e) {
            } catch (IOException e) {
            } catch (GooglePlayServicesRepairableException e) {
            }
            if (adInfo != null) {
               id = adInfo.getId();
            }
         }
      }

      return id;
   }

   @Override
   protected void onPostExecute(String advertisingId) {
      OnAdvertisingIdLoadedListener loadedListener = mLoadedListenerReference.get();
      if (loadedListener != null) {
         loadedListener.onAdvertisingIdLoaded(advertisingId);
      }
   }
}
