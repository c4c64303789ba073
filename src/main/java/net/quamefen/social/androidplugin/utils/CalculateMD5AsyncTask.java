/*
 * Computes the MD5 of the content behind a URI in the background and hands the 32-character hex
 * digest to a listener on the UI thread. The context and listener are held weakly. A missing
 * context, a missing MD5 provider or an unopenable URI each give null, and a null result
 * suppresses the callback. A read failure is rethrown as a RuntimeException instead.
 */
package net.quamefen.social.androidplugin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.quamefen.social.androidplugin.log.Logger;

public class CalculateMD5AsyncTask extends AsyncTask<Uri, Void, String> {
   public interface OnMD5CalculatedListener {
      void onMD5Calculated(String md5);
   }

   private static final String TAG = "MD5";

   private final WeakReference<Context> mContextReference;
   private final WeakReference<OnMD5CalculatedListener> mListenerReference;

   public CalculateMD5AsyncTask(Context context, OnMD5CalculatedListener listener) {
      this.mContextReference = new WeakReference<>(context);
      this.mListenerReference = new WeakReference<>(listener);
   }

   @Override
   protected String doInBackground(Uri... params) {

      String md5 = null;

      Context context = this.mContextReference.get();
      if (context != null) {
         ContentResolver contentResolver = context.getContentResolver();
         // Only the first URI passed to execute is used; calling execute with no URI would fail on
         // params[0].
         md5 = calculateMD5(contentResolver, params[0]);
      }

      return md5;
   }

   @Override
   protected void onPostExecute(String md5) {
      // A null result produces no callback at all, so the listener never sees null.
      if (md5 != null) {
         OnMD5CalculatedListener listener = this.mListenerReference.get();
         if (listener != null) {
            listener.onMD5Calculated(md5);
         }
      }
   }

   private static String calculateMD5(ContentResolver contentResolver, Uri uri) {

      MessageDigest digest;
      try {
         digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         Logger.log(TAG, "Exception while getting digest", e);
         return null;
      }

      InputStream is;
      try {
         is = contentResolver.openInputStream(uri);
      } catch (FileNotFoundException e) {
         Logger.log(TAG, "Exception while getting FileInputStream", e);
         return null;
      }

      // Reading in 8 KB chunks keeps memory use fixed regardless of file size.
      byte[] buffer = new byte[8192];
      int read;
      try {
         // The loop ends when read returns -1 at end of stream.
         while ((read = is.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
         }
         byte[] md5sum = digest.digest();
         // Signum 1 treats the 16 digest bytes as a positive number, so no minus sign appears in
         // the hex.
         BigInteger bigInt = new BigInteger(1, md5sum);
         // toString(16) drops leading zeros, so a digest starting with byte 0x0a gives only 31
         // characters.
         String output = bigInt.toString(16);
         // Left-pads to 32 characters with zeros, e.g. turning that 31-character string into
         // "0a…".
         output = String.format("%32s", output).replace(' ', '0');
         return output;
      } catch (IOException e) {
         // Thrown from doInBackground, this propagates out of the task instead of reaching the
         // listener.
         throw new RuntimeException("Unable to process file for MD5", e);
      } finally {
         // Runs after both success and failure, so the stream is always closed; a failure while
         // closing is only logged.
         try {
            if (is != null) {
               is.close();
            }
         } catch (IOException e) {
            Logger.log(TAG, "Exception on closing MD5 input stream", e);
         }
      }
   }
}
