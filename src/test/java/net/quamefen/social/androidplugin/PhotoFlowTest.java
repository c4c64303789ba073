/*
 * Drives MainActivity's image picker end to end under Robolectric. pickImage stores the options,
 * the permission and chooser requests are checked, and an image comes back through
 * onActivityResult from a registered content URI, a camera file or a local HTTP server. The edit,
 * filter and avatar steps run as real fragments. Tests advance them by clicking their buttons or
 * pressing back, then pump the main looper and background tasks with runUntil until a fragment
 * shows or a private field reaches a state. State is read by reflection from the fragments and the
 * image editor plugin, and results come from the scripts PageScripts records for the page.
 */
package net.quamefen.social.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.image.AvatarFragment;
import net.quamefen.social.androidplugin.image.EditFragment;
import net.quamefen.social.androidplugin.image.FilterFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode draws real pixels into bitmaps, so the colour checks on edited, flipped and
 * decoded images see actual content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFlowTest {
    /**
     * Null until start runs; each test gets its own from a fresh start, and every helper below
     * depends on them.
     */
    private MainActivity activity;
    private WebView webView;

    /** FileProvider keeps the first test's folders; each test has its own. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // sCache is a private static map, so it is reached by reflection and read with a null
        // target; once it is empty, FileProvider builds its path mapping again for the current
        // test's directories when it next makes the camera file URI.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private void start() {
        activity = PageScripts.startWithPage().get();
        webView = PageScripts.mainWebView(activity);
    }

    /** A 400x300 image: red, green, blue and yellow quarters from the top left. */
    static byte[] cornersPng() {
        // ARGB_8888 and lossless PNG keep the four colours exact, so later pixel reads can compare
        // with Color constants directly.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Column is i % 2 and row is i / 2, each quarter 200 by 150: for i = 2 (blue) that is
            // x 0 to 200 and y 150 to 300, the bottom left quarter.
            canvas.drawRect((i % 2) * 200, (i / 2) * 150, (i % 2) * 200 + 200, (i / 2) * 150 + 150, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Uri galleryImage(byte[] bytes) {
        // The path ends in the byte count, so images of different sizes in one test get different
        // URIs; the supplier builds a new stream over the same bytes on each open.
        Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Runs frames, animations and background tasks until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        Background.idleUntil(() -> {
            // Each round moves the main looper's clock on by 50 ms, so delayed posts and
            // animations make progress, and only then checks the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private Fragment step(String tag) {
        // Null before the fragment is added and after it is removed; tests use this to see that a
        // step has closed.
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private boolean shown(String tag) {
        Fragment fragment = step(tag);
        // Requires a resumed fragment with an inflated view, because click and the findViewById
        // calls reach into getView, which is null for a fragment that is not yet started or
        // already torn down.
        return fragment != null && fragment.isResumed() && fragment.getView() != null;
    }

    static Object field(Object target, String name) {
        // Walks from the runtime class up through its superclasses, because getDeclaredField on a
        // subclass does not see a private field declared in a parent.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the name, so a renamed field fails the
        // test with that name.
        throw new AssertionError("no field " + name);
    }

    private Bitmap editBitmap() {
        // Null until the edit step has decoded its image; callers wait for that before reading the
        // size or pixels.
        return (Bitmap) field(step(EditFragment.TAG), "mBitmap");
    }

    private void click(String tag, int id) {
        // Throws a NullPointerException if the fragment is not shown, so callers first wait with
        // shown.
        step(tag).getView().findViewById(id).performClick();
    }

    private String callback() {
        // Scans the scripts in the order the page received them, and the first picker callback
        // wins; null means none has been sent yet.
        for (String script : PageScripts.of(webView).scripts()) {
            if (script.startsWith("WebViewBridge.imagePickerCallback")) {
                return script;
            }
        }
        return null;
    }

    @Test
    public void editorEditsFiltersCropsTheAvatarAndHandsBothFilesToThePage() throws Exception {
        start();
        // The arguments are checkHash, forAvatar, maxWidth and avatarWidth, as the preference
        // checks in the next test show: here there is no hash, the avatar is 64 wide and the saved
        // image is at most 120 wide.
        activity.pickImage(false, true, 120, 64);
        // Delivers the gallery result directly with 777, the code the chooser is started with,
        // which skips the permission and chooser steps.
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(galleryImage(cornersPng())));
        runUntil(() -> shown(EditFragment.TAG) && editBitmapLoaded());
        // The editor keeps the full 400 pixel width; the 120 limit applies only to the saved
        // filtered file.
        assertEquals(400, editBitmap().getWidth());

        SubsamplingScaleImageView view = step(EditFragment.TAG).getView().findViewById(R.id.image_view);
        // Waits until the view has fitted the image, which moves its scale off 1; that fitted
        // scale is what the full size button must restore.
        runUntil(() -> view.getState().getScale() != 1f);
        float fullSize = view.getState().getScale();
        // Zooms 1.5 times around (10, 10) so that both the scale and the centre differ from the
        // fitted state; the button must bring the centre back to (200, 150), the middle of the 400
        // by 300 image.
        view.setScaleAndCenter(fullSize * 1.5f, new PointF(10, 10));
        click(EditFragment.TAG, R.id.full_size);
        runUntil(() -> view.getState().getScale() == fullSize && view.getState().getCenter().equals(200, 150));

        click(EditFragment.TAG, R.id.flip);
        // Green starts in the top right quarter, so green at (10, 10) shows a left-to-right
        // mirror.
        runUntil(() -> editBitmapReady() && editBitmap().getPixel(10, 10) == Color.GREEN);
        click(EditFragment.TAG, R.id.rotate);
        // A quarter turn swaps 400 by 300 to 300 by 400.
        runUntil(() -> editBitmapReady() && editBitmap().getWidth() == 300);
        assertEquals(400, editBitmap().getHeight());

        click(EditFragment.TAG, R.id.actionbar_forward);
        runUntil(() -> shown(FilterFragment.TAG));
        click(FilterFragment.TAG, R.id.actionbar_forward);
        runUntil(() -> shown(AvatarFragment.TAG));
        // The filtered image is saved while the avatar step shows; the editor waits for both.
        Object plugin = activity.getImageEditorPlugin();
        // The task is read by reflection from the plugin. Once its status is FINISHED, the absent
        // callback and the still shown avatar step prove that the save alone does not end the
        // flow.
        runUntil(() -> ((android.os.AsyncTask<?, ?, ?>) field(plugin, "mSaveFilteredImageAsyncTask")).getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(callback());
        assertTrue(shown(AvatarFragment.TAG));
        click(AvatarFragment.TAG, R.id.actionbar_forward);
        runUntil(() -> callback() != null);

        File filtered = new File(activity.getFilteredImage());
        File avatar = new File(activity.getAvatarImage());
        // The callback carries the filtered file and the avatar file as file URLs, followed by an
        // empty third argument.
        assertEquals("WebViewBridge.imagePickerCallback('file://" + filtered + "', 'file://" + avatar + "', '');", callback());
        assertEquals("avatar.png", avatar.getName());
        // Scaled from 400 down to maxWidth 120 when saved.
        assertEquals(120, BitmapFactory.decodeFile(filtered.getPath()).getWidth());
        Bitmap avatarBitmap = BitmapFactory.decodeFile(avatar.getPath());
        // A square avatar at avatarWidth, 64 by 64.
        assertEquals(64, avatarBitmap.getWidth());
        assertEquals(64, avatarBitmap.getHeight());
        // Closing the editor removes its container and the edit fragment.
        runUntil(() -> activity.findViewById(R.id.fragment_container) == null);
        assertNull(step(EditFragment.TAG));
    }

    private boolean editBitmapLoaded() {
        return editBitmap() != null;
    }

    private boolean editBitmapReady() {
        // Flip and rotate run with a processing flag and an animation, so the pixels and size are
        // final only when both are clear.
        return !(Boolean) field(step(EditFragment.TAG), "mProcessing") && field(step(EditFragment.TAG), "mCurrentAnimation") == null;
    }

    private void allowPicking() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    private static ResolveInfo app(String packageName) {
        // A minimal ResolveInfo with a package and activity name, enough for the shadow package
        // manager to report an app that handles the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    private void installCameraAndGallery() {
        // Registers one camera app for image capture and one gallery app for image get-content, so
        // both intents resolve when the chooser is built.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.camera"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), app("com.gallery"));
    }

    private void grant(String... permissions) {
        // Granted on the application shadow, so the activity's permission checks report them as
        // held.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void pickImageStoresItsOptionsAsksForPermissionsThenOpensCameraAndGallery() {
        // The camera feature is set on the application's package manager before the activity is
        // created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        start();
        installCameraAndGallery();
        // checkHash and forAvatar are on, maxWidth is 640 and avatarWidth is 96, each stored under
        // the preference keys read below.
        activity.pickImage(true, true, 640, 96);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean("checkHash", false) && preferences.getBoolean("forAvatar", false));
        assertEquals(640, preferences.getInt("maxWidth", 0));
        assertEquals(96, preferences.getInt("avatarWidth", 0));
        // Nothing is granted yet, so both permissions are asked for in one request, storage first.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Robolectric records the permission request as an activity started for result, carrying
        // code 789.
        assertEquals(789, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Answers with the same code 789 and both permissions granted; the activity then starts
        // the chooser for result with 777.
        activity.onRequestPermissionsResult(789, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(777, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The gallery get-content intent is the chooser's main intent, and the camera intent is
        // its first initial intent.
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is a content URI under this provider authority rather than a plain file
        // path.
        assertEquals("net.quamefen.selfiego.fileprovider", output.getAuthority());
        // The camera file path is kept in preferences, and the file exists before any photo is
        // taken.
        assertTrue(new File(preferences.getString("cameraFile", null)).exists());
    }

    @Test
    public void aPermissionDeniedBeforeLeadsToTheAppSettings() {
        start();
        // With a rationale due for storage, the activity shows a dialog instead of requesting, as
        // the null last request shows.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.pickImage(false, false, 1080, 128);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aGalleryImageWithCheckHashSendsItsMd5WithLeadingZerosBetweenTheLoadingViews() throws Exception {
        start();
        // Bytes whose digest starts with a zero byte, so the hex needs its leading zeros.
        byte[] bytes = null;
        // Tries "image 0", "image 1" and so on until an MD5 digest begins with a zero byte, which
        // happens for about one candidate in 256.
        for (int i = 0; bytes == null; i++) {
            byte[] candidate = ("image " + i).getBytes("UTF-8");
            if (MessageDigest.getInstance("MD5").digest(candidate)[0] == 0) {
                bytes = candidate;
            }
        }
        // BigInteger with signum 1 reads the digest as positive but drops leading zero bytes, and
        // %032x pads it back to 32 hex digits, so a first byte of 0x00 shows as "00".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        assertTrue(md5.startsWith("00"));
        // With checkHash on and no avatar, the image is hashed rather than edited.
        activity.pickImage(true, false, 1080, 128);
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(galleryImage(bytes)));
        runUntil(() -> PageScripts.of(webView).scripts().contains("WebViewBridge.checkImageHash('" + md5 + "');"));
        List<String> scripts = PageScripts.of(webView).scripts();
        int hash = scripts.indexOf("WebViewBridge.checkImageHash('" + md5 + "');");
        // The loading view is shown and then hidden by the two scripts just before the hash
        // script.
        assertEquals("WebViewBridge.setLoadingViewVisible(true);", scripts.get(hash - 2));
        assertEquals("WebViewBridge.setLoadingViewVisible(false);", scripts.get(hash - 1));
        // A hashed image never opens the editor.
        assertNull(step(EditFragment.TAG));
    }

    @Test
    public void aCameraPhotoOpensTheEditorWithoutHashAndACancelDeletesTheCameraFile() throws Exception {
        start();
        installCameraAndGallery();
        // Granted up front, so pickImage needs no permission step and the camera file exists right
        // after it.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.pickImage(true, false, 100, 128);
        shadowOf(Looper.getMainLooper()).idle();
        File photo = new File(PreferenceManager.getDefaultSharedPreferences(activity).getString("cameraFile", null));
        // A JPEG taken turned by 90 degrees: it loads upright, the blue bottom left now top left.
        BitmapFactory.decodeByteArray(cornersPng(), 0, cornersPng().length).compress(Bitmap.CompressFormat.JPEG, 100, new java.io.FileOutputStream(photo));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF rotate 90 means turning clockwise for display, so the blue bottom left quarter
        // lands at the top left and the width becomes 300.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The rotated JPEG bytes are kept to serve over HTTP later.
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // A null intent with RESULT_OK makes the activity take the photo from the camera file.
        activity.onActivityResult(777, Activity.RESULT_OK, null);
        runUntil(() -> shown(EditFragment.TAG) && editBitmap() != null);
        assertEquals(300, editBitmap().getWidth());
        int topLeft = editBitmap().getPixel(10, 10);
        // JPEG is lossy, so the colour is checked with tolerances rather than equality.
        assertTrue(Color.blue(topLeft) > 200 && Color.red(topLeft) < 60 && Color.green(topLeft) < 60);
        click(EditFragment.TAG, R.id.actionbar_forward);
        runUntil(() -> shown(FilterFragment.TAG));
        click(FilterFragment.TAG, R.id.actionbar_forward);
        runUntil(() -> callback() != null);
        // There is no avatar, so the second argument is empty; the filtered width is maxWidth,
        // 100.
        assertEquals("WebViewBridge.imagePickerCallback('file://" + activity.getFilteredImage() + "', '', '');", callback());
        assertEquals(100, BitmapFactory.decodeFile(activity.getFilteredImage()).getWidth());
        assertNull(activity.getAvatarImage());

        activity.pickImage(false, false, 100, 128);
        shadowOf(Looper.getMainLooper()).idle();
        File next = new File(PreferenceManager.getDefaultSharedPreferences(activity).getString("cameraFile", null));
        // A new pick makes a new camera file before any result arrives.
        assertTrue(next.exists());
        activity.onActivityResult(777, Activity.RESULT_CANCELED, null);
        // Cancelling deletes that unused file.
        assertTrue(!next.exists());

        // The same photo from a web address opens upright too.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.length);
            exchange.getResponseBody().write(jpeg);
            exchange.close();
        });
        server.start();
        try {
            // An http URI is loaded over the network instead of through the content resolver, and
            // the 300 width shows that the EXIF rotation applies there too.
            activity.onImagePicked(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg"));
            runUntil(() -> shown(EditFragment.TAG) && editBitmap() != null);
            assertEquals(300, editBitmap().getWidth());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h432dp")
    public void anImageCroppedWholeStaysUsableWhenBackReturnsToTheEditStep() {
        start();
        // On this screen the edit view is square, so a square image shows whole.
        ByteArrayOutputStream square = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, square);
        // Wider than maxWidth, so scaled; then within maxWidth and the filter preview size.
        for (int maxWidth : new int[]{120, 1080}) {
            // Each round is a fresh pick on the same activity, closed by two back presses.
            activity.pickImage(false, false, maxWidth, 128);
            activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(galleryImage(square.toByteArray())));
            runUntil(() -> shown(EditFragment.TAG) && editBitmap() != null);
            Bitmap original = editBitmap();
            click(EditFragment.TAG, R.id.actionbar_forward);
            // Waits until the filter step has built its GPU image.
            runUntil(() -> shown(FilterFragment.TAG) && field(step(FilterFragment.TAG), "mGpuImage") != null);
            activity.onBackPressed();
            runUntil(() -> shown(EditFragment.TAG));
            // The edit step's bitmap survives going forward to the filter and back.
            assertFalse(original.isRecycled());
            activity.onBackPressed();
            // The second back leaves the editor, so the next round starts from no fragments.
            runUntil(() -> activity.findViewById(R.id.fragment_container) == null);
        }
    }

    @Test
    public void backBeforeTheFilteredImageIsSavedLeavesThatImageToTheSave() {
        start();
        activity.pickImage(false, false, 1080, 128);
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(galleryImage(cornersPng())));
        runUntil(() -> shown(EditFragment.TAG) && editBitmap() != null);
        click(EditFragment.TAG, R.id.actionbar_forward);
        runUntil(() -> shown(FilterFragment.TAG) && field(step(FilterFragment.TAG), "mGpuImage") != null);
        // Background tasks now wait until the test runs them: the filter runs, the save waits.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask executions are collected into held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            click(FilterFragment.TAG, R.id.actionbar_forward);
            // Runs only the first queued task; anything queued after it stays held.
            held.remove(0).run();
            // Waits until the plugin holds the filtered bitmap before going back.
            runUntil(() -> field(activity.getImageEditorPlugin(), "mFilteredBitmap") != null);
            Bitmap filtered = (Bitmap) field(activity.getImageEditorPlugin(), "mFilteredBitmap");
            activity.onBackPressed();
            runUntil(() -> shown(EditFragment.TAG));
            // Going back with the save still pending must not recycle the bitmap the save will
            // write.
            assertFalse(filtered.isRecycled());
        } finally {
            // Restores the default executor so that later tests run background tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void backStepsOutOfTheEditorOneStepAtATimeAndACorruptImageStepsBack() {
        // Maps the corrupted image key to known text so that the toast can be matched.
        LocalizationManager.init("{\"key.image.corrupted\":\"Broken image\"}", RuntimeEnvironment.getApplication());
        start();
        View root = null;
        activity.pickImage(false, true, 1080, 128);
        // Larger than the texture size (2048): decoded at a quarter.
        ByteArrayOutputStream wide = new ByteArrayOutputStream();
        Bitmap.createBitmap(4200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, wide);
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(galleryImage(wide.toByteArray())));
        runUntil(() -> shown(EditFragment.TAG) && editBitmap() != null);
        // At half size, 4200 is 2100, still above 2048; at a quarter it is 1050.
        assertEquals(1050, editBitmap().getWidth());
        // Kept so that, after leaving, the test can check that the container's parent is detached.
        root = activity.findViewById(R.id.fragment_container);
        click(EditFragment.TAG, R.id.actionbar_forward);
        runUntil(() -> shown(FilterFragment.TAG));
        activity.onBackPressed();
        runUntil(() -> shown(EditFragment.TAG));
        // Back from the filter step removes the filter fragment rather than hiding it.
        assertNull(step(FilterFragment.TAG));
        activity.onBackPressed();
        runUntil(() -> activity.findViewById(R.id.fragment_container) == null);
        // The container's parent has been removed from the view tree.
        assertNull(root.getParent().getParent());

        // Delivered without a new pickImage call; bytes that do not decode end in a toast and no
        // editor.
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(galleryImage("not an image".getBytes())));
        runUntil(() -> "Broken image".equals(ShadowToast.getTextOfLatestToast()));
        runUntil(() -> activity.findViewById(R.id.fragment_container) == null);
        assertNull(step(EditFragment.TAG));
        // Puts back empty translations for the tests that follow.
        LocalizationManager.init("{}", RuntimeEnvironment.getApplication());
    }
}
