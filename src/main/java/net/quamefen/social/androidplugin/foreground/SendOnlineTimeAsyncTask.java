/*
 * Reports a duration to the server on a background thread. It reads the stored token, server host
 * and portal from the default shared preferences, then POSTs to host + "/foregroundOnline" with
 * the duration and credentials sent as request headers. Nothing is sent if the context has been
 * collected or if the token or host is missing. A "portal" header in the response that differs
 * from the stored one is passed to Utils.setPortal.
 */
package net.quamefen.social.androidplugin.foreground;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import net.quamefen.social.androidplugin.log.Logger;
import net.quamefen.social.androidplugin.utils.Utils;

public class SendOnlineTimeAsyncTask extends AsyncTask<Integer, Void, Void>
{
    private static final String TAG = SendOnlineTimeAsyncTask.class.getSimpleName();

    /**
     * Held weakly so a queued task does not keep the context alive; doInBackground sends nothing
     * once it has been cleared.
     */
    private final WeakReference<Context> mContextReference;

    public SendOnlineTimeAsyncTask (Context context)
    {
        mContextReference = new WeakReference<Context>(context);

        Logger.log(TAG, "constructor.context = " + context);
    }

    @Override
    protected Void doInBackground (Integer... params)
    {
        Context context = mContextReference.get();

        Logger.log(TAG, "context = " + context);

        if (context != null)
        {
            String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", null);

            Logger.log(TAG, "token present = " + (token != null));

            if (token!= null)
            {
                String serverHost = PreferenceManager.getDefaultSharedPreferences(context).getString("portalHost", null);

                Logger.log(TAG, "serverHost = " + serverHost);

                if (serverHost!= null)
                {
                    // The portal may be null: then no portal header is sent, and any portal in the
                    // response counts as new, because equals(null) is false.
                    String portal = PreferenceManager.getDefaultSharedPreferences(context).getString("portal", null);

                    try
                    {
                        URL url = new URL(serverHost + "/foregroundOnline");
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setReadTimeout(10000 /*milliseconds*/);
                        conn.setConnectTimeout(10000 /* milliseconds */);
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Accept", "*/*");
                        conn.setRequestProperty("TOKEN", token);
                        conn.setRequestProperty("onlineTime", String.valueOf(params[0]));

                        if (portal != null)
                        {
                            conn.setRequestProperty("portal", portal);
                        }

                        // I/O failures from here to disconnect are caught below and only logged,
                        // and nothing is retried.
                        conn.connect();

                        String portalFromResponse = conn.getHeaderField("portal");

                        if (portalFromResponse != null && !portalFromResponse.equals(portal))
                        {
                            Utils.setPortal(context, portalFromResponse);
                        }

                        Logger.log(TAG, "response code = " + conn.getResponseCode() + ", portal = " + (portalFromResponse == null ? "null" : portalFromResponse));
                        conn.disconnect();
                    }
                    catch (IOException ignore)
                    {
                        Logger.log(TAG, "exception = " + ignore.getMessage(), ignore);
                    }
                }
            }
        }
        return null;
    }
}
