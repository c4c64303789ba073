package net.quamefen.social.androidplugin.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.quamefen.social.androidplugin.foreground.ForegroundManager;
import net.quamefen.social.androidplugin.log.Logger;
import net.quamefen.social.androidplugin.utils.Utils;

/**
 * Collects location fixes and posts them to serverHost + "/location", both on every change and
 * from a periodic timer. Requests run one at a time on a single-thread executor, in submission
 * order.
 */
public class LocationJob {
    public static final String TAG = "SoCLocationJob";

    /**
     * Intervals between location requests, in milliseconds.
     */
    public static final int LOCATION_INTERVAL = 5000;
    /**
     * Displacement between location requests, in meters.
     */
    public static final float LOCATION_DISTANCE = 10;
    /**
     * Minimum interval between timer-driven sends to the server, in milliseconds.
     */
    public static final int LOCATION_SEND_INTERVAL = 60 * 1000;

    public static final int JOB_ID = 1000;

    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Context applicationContext;
    private LocationReceiver locationReceiver;

    private String token;
    private String sessionId;
    private volatile Location lastLocation;
    private volatile long lastSendLocationTime;
    private String serverHost;
    private String protocolVersion;
    private String svnRevision;
    private String portal;
    private boolean applicationForeground;


    public void init(Context applicationContext) {
        this.applicationContext = applicationContext;

        Logger.log(TAG, "onCreate");

        LocationConsumer locationConsumer = new LocationConsumer() {
            @Override
            public void consume(Location location) {
                LocationJob.this.sendLocationUpdate(location);
            }
        };
        // The receiver is chosen by SDK level: O and above get LocationReceiverOreoAndroid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            locationReceiver = new LocationReceiverOreoAndroid(TAG, locationConsumer);
        } else {
            locationReceiver = new LocationReceiverOldAndroid(TAG, locationConsumer);
        }
        Logger.log(TAG, "init locationReceiver class " + locationReceiver.getClass().getCanonicalName());
        locationReceiver.init(applicationContext);
    }

    public Future<Boolean> sendLocationByTimer() {
        Logger.log(TAG, "sendLocationByTimer call");
        // Read once into a local so the null check and the send use the same fix.
        Location location = lastLocation;
        if (location != null) {
            Logger.log(TAG, MessageFormat.format("sendLocationByTimer call last location lat {0}, lon {1}", location.getLatitude(), location.getLongitude()));
            // elapsedRealtime is monotonic and counts sleep, so wall-clock changes do not affect
            // the window. Example: last send at 120000, now 170000 gives 50000, which is not over
            // 60000, so nothing is sent.
            long timeDiff = SystemClock.elapsedRealtime() - lastSendLocationTime;
            Logger.log(TAG, MessageFormat.format("sendLocationByTimer timeDiff = {0}", timeDiff));
            if (timeDiff > LOCATION_SEND_INTERVAL) {
                Logger.log(TAG, "sendLocationByTimer call need send to server");
                return sendLocationToServer(location);
            }
        } else {
            Logger.log(TAG, "sendLocationByTimer location is null");
        }
        // An already completed Future yielding false, so callers treat "nothing to send" like a
        // finished send.
        return new Future<Boolean>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public Boolean get() throws InterruptedException, ExecutionException {
                return false;
            }

            @Override
            public Boolean get(long timeout, @NonNull TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
                return false;
            }
        };

    }

    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        if (locationReceiver != null) {
            locationReceiver.onDestroy();
        }
    }

    private Future<Boolean> sendLocationToServer(final Location loc) {
        return executorService.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try {
					if (!reloadFileContents()) {
						Logger.log(TAG, "sendLocationUpdate.reloadFileContents not defined");
						return false;
					}
					Logger.log(TAG, "sendLocationUpdate.run");

					// All data travels in request headers. No body is written.
					URL url = new URL(serverHost + "/location");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(10000);
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("Accept", "*/*");
					connection.setRequestProperty("TOKEN", token);
					connection.setRequestProperty("sessionId", sessionId);
					connection.setRequestProperty("latitude", String.valueOf(loc.getLatitude()));
					connection.setRequestProperty("longitude", String.valueOf(loc.getLongitude()));
					connection.setRequestProperty("applicationForeground", String.valueOf(applicationForeground));
					connection.setRequestProperty("applicationVersion",
							Utils.getApplicationVersion(applicationContext) + " (" + (svnRevision != null ? svnRevision : "") + ")");
					connection.setRequestProperty("Protocol-Version", protocolVersion);
					connection.setRequestProperty("ios", "false");
					if (portal != null) {
						connection.setRequestProperty("portal", portal);
					}
					Logger.log(TAG, "sendLocationUpdate.location = " + loc.getLatitude() + " " + loc.getLongitude() + ", url = " + serverHost + ", portal = " + (portal != null ? portal : "null"));
					connection.connect();
					// Stamped after connect and before the response code is read. Both
					// change-driven and timer sends restart the timer window.
					lastSendLocationTime = SystemClock.elapsedRealtime();
					String portalResponse = connection.getHeaderField("portal");
					// The server may hand back a different portal, which is passed to
					// Utils.setPortal. portal is reread from preferences on every send.
					if (portalResponse != null && !portalResponse.equals(portal)) {
						Utils.setPortal(applicationContext, portalResponse);
					}
					Logger.log(TAG, "sendLocationUpdate.code = " + connection.getResponseCode() + ", portal = " + (portalResponse != null ? portalResponse : "null"));
					connection.disconnect();
				} catch (IOException e) {
					Logger.log(TAG, e.getMessage(), e);
				}
				return true;
			}
		});
    }

    /**
     * token, sessionId, serverHost, protocolVersion and svnRevision are cached after their first
     * non-null read, so later preference changes to them are not seen. Returns false while token
     * or serverHost is missing. sessionId and protocolVersion may still be null.
     */
    private boolean reloadFileContents() {
        if (token == null) {
            token = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("token", null);
        }
        if (sessionId == null) {
            sessionId = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("sessionId", null);
        }
        if (serverHost == null) {
            serverHost = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("portalHost", null);
        }
        if (protocolVersion == null) {
            protocolVersion = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("protocolVersion", null);
        }
        portal = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("portal", null);
        if (svnRevision == null) {
            svnRevision = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("svnRevision", null);
        }
        applicationForeground = ForegroundManager.isApplicationForeground(applicationContext);

        // credentials are masked so they never reach the log
        Logger.log(TAG, MessageFormat.format("sendLocationUpdate.reloadFileContents token={0}, sessionId={1}, serverHost={2}, protocolVersion={3}",
                token != null ? "***" : null, sessionId != null ? "***" : null, serverHost, protocolVersion));

        if (token == null || serverHost == null) {
            return false;
        }
        return true;
    }

    private Future<Boolean> sendLocationUpdate(Location loc) {
		return sendLocationByChange(loc);
    }

	/**
	 * Change-driven fixes are sent at once. LOCATION_SEND_INTERVAL only gates timer sends.
	 */
	private Future<Boolean> sendLocationByChange(final Location location) {


		if (location != null) {
			Logger.log(TAG, MessageFormat.format("sendLocationByChange call location lat {0}, lon {1}", location.getLatitude(), location.getLongitude()));
			lastLocation = location;
		} else {
			Logger.log(TAG, "sendLocationByChange call location is null");
		}
		return sendLocationToServer(location);
	}
}
