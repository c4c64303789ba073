/*
 * Robolectric tests of the activity's location features, run against one shared GameServer. They
 * cover the GPS status strings and how they reach the page as onGpsStatusCallback scripts, the
 * jobs scheduled on start, boot and stop, and the location POST with its headers and portal
 * answer. Tests that post call signIn before start, clear server.requests so index 0 is their own
 * request, then push a location through the job's callback by reflection. Time is moved with the
 * main looper's clock. The absence of a request is checked after a short real sleep.
 */
package net.quamefen.social.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import net.quamefen.social.androidplugin.location.LocationJob;
import net.quamefen.social.androidplugin.location.LocationJobService;
import net.quamefen.social.androidplugin.location.LocationService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * PageScripts records every script the activity sends to the page, which gpsCallback and the
 * portal checks read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class LocationTest {
    /** One server for the class: a LocationJob keeps the first host it reads. */
    private static GameServer server;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void start() {
        controller = PageScripts.startWithPage();
        activity = controller.get();
        webView = PageScripts.mainWebView(activity);
    }

    /**
     * commit() writes synchronously, so the values are in place before the activity or job reads
     * them; portalHost points the posts at the local server.
     */
    private void signIn() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("token", "tok").putString("sessionId", "s1").putString("portalHost", server.url())
                .putString("protocolVersion", "3").putString("svnRevision", "r9").putString("portal", "eu").commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field by reflection: given a Class it reads a static field with a null
     * receiver, otherwise an instance field. getDeclaredField looks only at that exact class, so a
     * field inherited from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    /** Delivers a fix as Play services' fused provider does, through the job's callback. */
    private static void deliverFix(LocationJob job, double latitude, double longitude) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Two hops: the job's locationReceiver field, then that receiver's locationCallback.
        LocationCallback callback = (LocationCallback) field(field(job, "locationReceiver"), "locationCallback");
        callback.onLocationResult(LocationResult.create(List.of(location)));
    }

    /**
     * Returns null when no job with that id is pending, which the assertNull checks rely on.
     */
    private JobInfo pendingJob(int id) {
        return ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    private String gpsCallback() {
        List<String> scripts = PageScripts.of(webView).scripts();
        // Walks backwards so the latest status report wins; returns null when none was sent.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).startsWith("WebViewBridge.onGpsStatusCallback")) {
                return scripts.get(i);
            }
        }
        return null;
    }

    @Test
    public void gpsStatusIsOneOfFour() {
        start();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("gps_disabled", activity.getGpsStatus());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Never asked yet, then refused with "don't ask again".
        assertEquals("permission_disabled", activity.getGpsStatus());
        activity.requestGpsPermission();
        idle();
        // After a request that was not granted, and with no rationale to show, the status is
        // permission_denied; turning the rationale on flips it back to permission_disabled.
        assertEquals("permission_denied", activity.getGpsStatus());
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals("permission_disabled", activity.getGpsStatus());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("permission_granted", activity.getGpsStatus());
    }

    @Test
    public void permissionRequestProviderChangesAndReturnFromSettingsReportTheStatus() {
        start();
        activity.requestGpsPermission();
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(789, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("WebViewBridge.onGpsStatusCallback('permission_denied');", gpsCallback());
        assertEquals(android.view.View.VISIBLE, ((android.view.View) webView.getParent()).getVisibility());
        // Even after the refusal, the job with id 2000 is pending;
        // locationServiceSchedulesJobsAndStops calls that job wakeUp.
        assertNotNull(pendingJob(2000));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The providers-changed broadcast makes the activity report permission_granted and, now
        // that permission is held, schedule LocationJob.JOB_ID.
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertEquals("WebViewBridge.onGpsStatusCallback('permission_granted');", gpsCallback());
        assertNotNull(pendingJob(LocationJob.JOB_ID));

        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.openSystemGpsSettings();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Pausing and resuming stands for coming back from the settings screen; the resume reports
        // gps_disabled.
        controller.pause().resume();
        idle();
        assertEquals("WebViewBridge.onGpsStatusCallback('gps_disabled');", gpsCallback());

        // A second pause and resume with no settings screen opened in between must add no script,
        // so a report follows only a return from settings.
        int reports = PageScripts.of(webView).scripts().size();
        controller.pause().resume();
        idle();
        assertEquals(reports, PageScripts.of(webView).scripts().size());

        activity.openAppGpsSettings();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        idle();
        // Returning from the app's settings screen adds exactly one script.
        assertEquals(reports + 1, PageScripts.of(webView).scripts().size());
    }

    @Test
    public void locationServiceSchedulesJobsAndStops() {
        start();
        // Without location permission only the job with id 2000 is scheduled, and it is persisted
        // and periodic.
        activity.startLocationService();
        assertNull(pendingJob(LocationJob.JOB_ID));
        JobInfo wakeUp = pendingJob(2000);
        assertTrue(wakeUp.isPersisted() && wakeUp.isPeriodic());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.startLocationService();
        JobInfo location = pendingJob(LocationJob.JOB_ID);
        assertTrue(location.isPeriodic());
        // The location job is periodic and asks for any network type.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, location.getNetworkType());

        activity.stopLocationService();
        assertNull(pendingJob(LocationJob.JOB_ID));

        ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        // Permission is still granted from above, so the boot receiver reschedules both jobs after
        // cancelAll emptied the scheduler.
        new OSBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(pendingJob(LocationJob.JOB_ID));
        assertNotNull(pendingJob(2000));
    }

    @Test
    public void aFixIsPostedAtOnceAndTheJobResendsItOnlyAfterAMinute() throws Exception {
        signIn();
        start();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.startLocationService();
        LocationJob job = (LocationJob) field(LocationJobService.class, "locationJob");
        // Clearing here makes index 0 the posted location, and the server's answer will name the
        // asia portal.
        server.requests.clear();
        server.answerPortal("asia");

        deliverFix(job, 52.5, 13.4);
        // The location is posted right away, with no timer tick; the test waits until both the
        // request and the setPortal script for the answered portal have arrived.
        Background.idleUntil(() -> server.requests.size() == 1 && PageScripts.of(webView).scripts().contains("WebViewBridge.setPortal('asia');"));
        GameServer.Request request = server.requests.get(0);
        assertEquals("POST", request.method);
        assertEquals("/location", request.path);
        assertEquals("tok", request.header("TOKEN"));
        assertEquals("s1", request.header("sessionId"));
        assertEquals("52.5", request.header("latitude"));
        assertEquals("13.4", request.header("longitude"));
        assertEquals("true", request.header("applicationForeground"));
        // The version header is the app version followed by the svnRevision from signIn in
        // parentheses.
        assertEquals("1.0 (r9)", request.header("applicationVersion"));
        assertEquals("3", request.header("Protocol-Version"));
        assertEquals("false", request.header("ios"));
        // The request carries the portal stored before, eu, while the answer's asia replaces it in
        // preferences.
        assertEquals("eu", request.header("portal"));
        assertEquals("asia", activity.getPreferenceString("portal"));

        LocationJobService service = Robolectric.setupService(LocationJobService.class);
        // onStartJob returning true means the job finishes later by itself; the test waits until
        // the shadow reports it finished.
        assertTrue(service.onStartJob(null));
        Background.idleUntil(() -> shadowOf(service).getIsJobFinished());
        // Still one request: the last post was less than a minute ago, so the job sends nothing.
        assertEquals(1, server.requests.size());

        // Moving the main looper's clock 61 seconds puts the last post over a minute in the past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        LocationJobService later = Robolectric.setupService(LocationJobService.class);
        assertTrue(later.onStartJob(null));
        Background.idleUntil(() -> shadowOf(later).getIsJobFinished() && server.requests.size() == 2);
        // The resent location now carries asia, the portal stored from the first answer.
        assertEquals("asia", server.requests.get(1).header("portal"));
    }

    @Test
    public void nothingIsSentWithoutTokenOrHost() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("portalHost", server.url()).commit();
        LocationJob job = new LocationJob();
        job.init(app());
        server.requests.clear();
        deliverFix(job, 1, 2);
        // sendLocationByTimer returns a future; FALSE means it did not send.
        assertEquals(Boolean.FALSE, job.sendLocationByTimer().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A request that never comes can't be waited for with a condition, so a short real sleep
        // gives any background send time to show up.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void locationServiceSendsTheLastFixFromItsTimer() throws Exception {
        signIn();
        server.requests.clear();
        LocationService service = Robolectric.setupService(LocationService.class);
        // The service's own LocationJob receives the location here, and the service's timer
        // resends it.
        LocationJob job = (LocationJob) field(service, "locationJob");
        deliverFix(job, 10, 20);
        Background.idleUntil(() -> server.requests.size() == 1);
        // The first tick comes a minute after the send, not more, so the second one sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(200);
        // Only the first post so far; the sleep gives any send at this tick real time to arrive.
        assertEquals(1, server.requests.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Background.idleUntil(() -> server.requests.size() == 2);
        // The second post resends the stored location, with 10 formatted as a double, 10.0.
        assertEquals("10.0", server.requests.get(1).header("latitude"));
        service.onDestroy();
    }
}
