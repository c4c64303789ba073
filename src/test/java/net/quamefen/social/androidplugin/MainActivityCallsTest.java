/*
 * Robolectric tests of the activity methods the page engine calls. They cover SMS code capture
 * with and without permission, routing of permission results to the waiting callback, stored
 * translations, preferences and the portal, small device queries, share and settings intents, and
 * the online-time POST sent on pause. Each test starts the activity through PageScripts, so the
 * page counts as loaded and every script it is sent is recorded.
 */
package net.quamefen.social.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import net.quamefen.social.androidplugin.foreground.ForegroundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class MainActivityCallsTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** Starts MainActivity with its page loaded, so scripts reach the page at once. */
    private void start() {
        controller = PageScripts.startWithPage();
        activity = controller.get();
        webView = PageScripts.mainWebView(activity);
    }

    @After
    public void resetTranslations() {
        // LocalizationManager keeps translations in static state, so resetting it to empty JSON
        // stops one test's strings from reaching the next.
        LocalizationManager.init("{}", RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> scripts() {
        return PageScripts.of(webView).scripts();
    }

    /** A GSM SMS-DELIVER PDU in the 7-bit alphabet (ASCII letters, digits and spaces). */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed header bytes, ending with the body's length in characters.
        int[] header = {0x00, 0x04, 0x04, 0x81, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x71, 0x00, 0x00, 0x00, 0x00, body.length()};
        for (int b : header) {
            out.write(b);
        }
        // Packs each character's 7 bits straight after the previous ones, least significant first,
        // and writes a byte whenever 8 bits are pending; 8 characters make 56 bits, exactly 7
        // bytes.
        int bits = 0;
        int acc = 0;
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Flushes the leftover bits: "Your code is 123456" has 19 characters, 133 bits, so 16 full
        // bytes plus this 17th, which holds the last 5 bits.
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }

    /**
     * All parts go into one broadcast as the pdus extra, the way a multi-part message arrives,
     * with format naming the 3GPP encoding; idle lets the receiver run.
     */
    private void receiveSms(String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(parts[i]);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        activity.sendBroadcast(intent);
        idle();
    }

    @Test
    public void receiveSmsWithPermissionSendsTheLastPartsSixDigitCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        start();
        activity.initReceiveSms();
        // Both parts hold six digits, yet only the later part's code is sent; the second message
        // has just five digits and sends nothing.
        receiveSms("Your code is 123456", "or rather 654321 now");
        receiveSms("no code here 12345");
        List<String> sms = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith("WebViewBridge.onSmsReceived")) {
                sms.add(script);
            }
        }
        assertEquals(List.of("WebViewBridge.onSmsReceived('654321');"), sms);
        controller.pause().stop().destroy();
        // Destroying the activity leaves no receiver registered for SMS_RECEIVED.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty());
    }

    @Test
    public void receiveSmsWithoutPermissionAsksInADialogFirst() throws Exception {
        LocalizationManager.init("{\"key.registration.receive_sms_permission\":\"Allow SMS?\"}", RuntimeEnvironment.getApplication());
        start();
        // The engine calls from its own thread.
        Thread engine = new Thread(activity::initReceiveSms);
        engine.start();
        engine.join();
        // Idling the main looper lets the dialog appear, since the call came from another thread.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog text is the translation of key.registration.receive_sms_permission set above.
        assertEquals("Allow SMS?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining asks for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.initReceiveSms();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // After the grant the page gets onRequestPermissionResult with the permission name and
        // true, and later messages are read.
        activity.onRequestPermissionsResult(789, new String[]{Manifest.permission.RECEIVE_SMS}, new int[]{GRANTED});
        idle();
        assertTrue(scripts().contains("WebViewBridge.onRequestPermissionResult('android.permission.RECEIVE_SMS', true);"));
        receiveSms("code 111222");
        assertTrue(scripts().contains("WebViewBridge.onSmsReceived('111222');"));
    }

    @Test
    public void permissionResultsFollowTheFirstResultOnceAndOnlyForTheirCode() {
        start();
        final List<Boolean> results = new ArrayList<>();
        activity.getPermissionsManager().requestPermissions(results::add, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        // A result with request code 1 is ignored; only code 789 reaches the callback.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED});
        assertTrue(results.isEmpty());
        // The callback gets one boolean, taken from the first result: true here although
        // READ_CONTACTS was denied. The repeated 789 result then adds nothing, since the callback
        // is called once.
        activity.onRequestPermissionsResult(789, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS}, new int[]{GRANTED, DENIED});
        activity.onRequestPermissionsResult(789, new String[]{Manifest.permission.CAMERA}, new int[]{DENIED});
        assertEquals(List.of(true), results);

        activity.getPermissionsManager().requestPermissions(results::add, Manifest.permission.CAMERA);
        // Empty arrays, as Android sends when a request is interrupted, give false.
        activity.onRequestPermissionsResult(789, new String[0], new int[0]);
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void translationsAreStoredRestoredAndFallBackToTheKey() {
        start();
        activity.initTranslations("{\"key.ok\":\"Fine\"}");
        assertEquals("Fine", LocalizationManager.get("key.ok"));
        // The raw JSON is stored in the LocalizationManager preferences under translations.
        assertEquals("{\"key.ok\":\"Fine\"}", activity.getSharedPreferences("LocalizationManager", 0).getString("translations", null));
        activity.initTranslations("{broken");
        // Invalid JSON leaves no translation for key.ok, so the key itself is returned.
        assertEquals("key.ok", LocalizationManager.get("key.ok"));

        // What an earlier run stored is loaded at start.
        activity.getSharedPreferences("LocalizationManager", 0).edit().putString("translations", "{\"key.ok\":\"Gut\"}").commit();
        controller.pause().stop().destroy();
        // A fresh start loads the translations stored by the earlier run, and a key with no
        // translation still comes back as itself.
        start();
        assertEquals("Gut", LocalizationManager.get("key.ok"));
        assertEquals("key.missing", LocalizationManager.get("key.missing"));
    }

    @Test
    public void preferencesPortalAndSmallCalls() {
        start();
        activity.setPreferenceString("userId", "42");
        assertEquals("42", activity.getPreferenceString("userId"));
        assertNull(activity.getPreferenceString("never"));

        activity.setPortal("eu");
        activity.setPortal("eu");
        // Setting the same portal twice and then null sends setPortal only once, and null does not
        // replace the stored eu.
        activity.setPortal(null);
        idle();
        assertEquals(1, scripts().stream().filter(s -> s.startsWith("WebViewBridge.setPortal")).count());
        assertEquals("eu", activity.getPreferenceString("portal"));

        Resources.getSystem().getConfiguration().setLocales(LocaleList.forLanguageTags("de-DE,en-US,fr"));
        // Locales are listed by language only, in order and joined with commas: de-DE,en-US,fr
        // gives de,en,fr.
        assertEquals("de,en,fr", activity.getLocales());
        assertEquals(activity.getFilesDir().getAbsolutePath(), activity.getInternalStoragePath());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertFalse(activity.deviceHasCamera());

        activity.shareUrl("Share", "https://x.example/p/1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // shareUrl wraps a text/plain send intent holding the URL in a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("https://x.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.openAppSettings();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // App settings open for this package through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void onlineTimeIsPostedOnPauseWithTheServersPortal() throws Exception {
        try (GameServer server = new GameServer()) {
            start();
            activity.setPreferenceString("token", "tok");
            activity.setPreferenceString("portalHost", server.url());
            activity.setPortal("eu");
            server.answerPortal("asia");
            assertTrue(ForegroundManager.isApplicationForeground(activity));
            // Just over a second in the foreground, so the onlineTime header reads 1 whole second.
            Thread.sleep(1100);

            controller.pause();
            assertFalse(ForegroundManager.isApplicationForeground(activity));
            // Waits until the server's asia portal is stored, by which time the POST has been
            // answered.
            Background.idleUntil(() -> "asia".equals(activity.getPreferenceString("portal")));
            GameServer.Request request = server.requests.get(0);
            assertEquals("POST", request.method);
            assertEquals("/foregroundOnline", request.path);
            assertEquals("tok", request.header("TOKEN"));
            // The post carries the portal set before, eu.
            assertEquals("eu", request.header("portal"));
            assertEquals("1", request.header("onlineTime"));
            assertTrue(scripts().contains("WebViewBridge.setPortal('asia');"));

            activity.setPreferenceString("token", null);
            controller.resume().pause();
            // With no token the next pause posts nothing; the sleep and idle give any such post
            // time to arrive before the count is checked.
            Thread.sleep(300);
            idle();
            assertEquals(1, server.requests.size());
        }
    }
}
