/*
 * Robolectric end-to-end tests of the demo activities, run with native graphics so that real
 * bitmaps decode and compress, and with the PageScripts shadow plus a camera shadow that hands
 * back a fixed JPEG. The camera tests drive CameraFragment through its surface callback and
 * buttons, then step through the editor, filter and avatar screens with runUntil. The gallery
 * tests feed ImagePickerFragment from MediaStoreProvider's static PATHS. Other tests check that
 * the demos are exported, the native chooser's request code, the online-time post to a local
 * server and the page's settings script. Private fields are read by name through field.
 */
package net.quamefen.social.androidplugin;

import static net.quamefen.social.androidplugin.PhotoFlowTest.field;
import static net.quamefen.social.androidplugin.PhotoFlowTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.camera.CameraFragment;
import net.quamefen.social.androidplugin.demo.ImagePickerDemoActivity;
import net.quamefen.social.androidplugin.demo.NativeImagePickerDemoActivity;
import net.quamefen.social.androidplugin.demo.SendOnlineTimeDemoActivity;
import net.quamefen.social.androidplugin.demo.WebViewDemoActivity;
import net.quamefen.social.androidplugin.image.AvatarFragment;
import net.quamefen.social.androidplugin.image.EditFragment;
import net.quamefen.social.androidplugin.image.FilterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageScripts.class, DemoTest.JpegCamera.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoTest {

    /** The device camera, handing over a 400x300 JPEG as its picture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Ignores the shutter and raw callbacks and answers only the jpeg one, at once on the
         * calling thread, with cornersPng re-encoded as JPEG at quality 90.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            byte[] png = PhotoFlowTest.cornersPng();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BitmapFactory.decodeByteArray(png, 0, png.length).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** The device's image store: the paths it is given. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so a test can fill it before registering the provider; it outlives a single
         * test, so every test that registers the provider clears it first.
         */
        static final List<String> PATHS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns only the DATA column, the one ImagePickerFragment reads. Selection and sort
            // order are ignored, so rows come back in PATHS order and the first added path is
            // treated as newest.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : PATHS) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes throw, so a test fails if the flow under test tries to change the store.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(Activity activity, String tag) {
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment can be found by tag before it is resumed, so both conditions are required.
        return fragment != null && fragment.isResumed();
    }

    private static void forward(Activity activity, String tag) {
        // Throws when the fragment or its view is absent, so callers first wait until the fragment
        // is shown.
        activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.actionbar_forward).performClick();
    }

    private static void editToTheEnd(Activity activity) {
        // The editor is forwarded only once its private mBitmap is loaded; after that the edit,
        // filter and avatar screens are each awaited and forwarded in turn.
        runUntil(() -> shown(activity, EditFragment.TAG) && field(activity.getFragmentManager().findFragmentByTag(EditFragment.TAG), "mBitmap") != null);
        forward(activity, EditFragment.TAG);
        runUntil(() -> shown(activity, FilterFragment.TAG));
        forward(activity, FilterFragment.TAG);
        runUntil(() -> shown(activity, AvatarFragment.TAG));
        forward(activity, AvatarFragment.TAG);
    }

    private static Bitmap shownBitmap(Activity activity, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
        // Null when the view has no drawable yet; any other drawable type fails the cast.
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void cameraCapturesThroughThePreviewAndTheEditorFillsBothImages() {
        // Camera 0 faces back and camera 1 faces front, so each switch alternates between ids 0
        // and 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ImagePickerDemoActivity activity = Robolectric.buildActivity(ImagePickerDemoActivity.class).setup().get();
        activity.findViewById(R.id.btn_camery).performClick();
        idle();
        CameraFragment camera = (CameraFragment) activity.getFragmentManager().findFragmentByTag("CameraFragment");
        // The surface callback is invoked by hand with a 320x470 size; the back camera, id 0, must
        // open and start its preview.
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf((Camera) field(camera, "mCamera")).isPreviewing());
        camera.getView().findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.getView().findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Capture must first request autofocus. The test then reports focus success by hand, after
        // which the JpegCamera picture reaches the editor and the camera overlay is gone.
        camera.getView().findViewById(R.id.btn_capture).performClick();
        Camera device = (Camera) field(camera, "mCamera");
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        shadowOf(device).invokeAutoFocusCallback(true, device);
        runUntil(() -> shown(activity, EditFragment.TAG) && field(activity.getFragmentManager().findFragmentByTag(EditFragment.TAG), "mBitmap") != null);
        assertNull(activity.getFragmentManager().findFragmentByTag("CameraFragment"));
        // Saved with the back camera's orientation, so it opens upright: 300x400.
        assertEquals(300, ((Bitmap) field(activity.getFragmentManager().findFragmentByTag(EditFragment.TAG), "mBitmap")).getWidth());

        editToTheEnd(activity);
        runUntil(() -> shownBitmap(activity, R.id.avatar_image_view) != null);
        // After the three forward steps, the avatar view holds an 84-pixel-wide bitmap and the
        // main image view is filled.
        assertEquals(84, shownBitmap(activity, R.id.avatar_image_view).getWidth());
        assertNotNull(shownBitmap(activity, R.id.image_view));
    }

    @Test
    public void withOnlyABackCameraTheSwitchOpensNoneAndTheButtonsAndClosingStillWork() {
        // A default CameraInfo faces back, so camera 0 is the only camera and the switch has no
        // front camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ImagePickerDemoActivity activity = Robolectric.buildActivity(ImagePickerDemoActivity.class).setup().get();
        activity.findViewById(R.id.btn_camery).performClick();
        idle();
        CameraFragment camera = (CameraFragment) activity.getFragmentManager().findFragmentByTag("CameraFragment");
        SurfaceTexture surface = new SurfaceTexture(0);
        camera.onSurfaceTextureAvailable(surface, 320, 470);
        View screen = camera.getView();
        // The first switch leaves mCamera null. Capture and a tap on the preview must then not
        // throw, and the next switch opens a camera and starts its preview again.
        screen.findViewById(R.id.btn_switch_camera).performClick();
        assertNull(field(camera, "mCamera"));
        screen.findViewById(R.id.btn_capture).performClick();
        screen.findViewById(R.id.camera_view).performClick();
        screen.findViewById(R.id.btn_switch_camera).performClick();
        assertTrue(shadowOf((Camera) field(camera, "mCamera")).isPreviewing());

        // With the camera switched off again, back removes the overlay, and the destroyed surface
        // callback returns true, meaning the texture may be released.
        screen.findViewById(R.id.btn_switch_camera).performClick();
        activity.onBackPressed();
        assertTrue(camera.onSurfaceTextureDestroyed(surface));
        assertNull(activity.getFragmentManager().findFragmentByTag("CameraFragment"));
    }

    @Test
    public void theSavedPhotoCarriesTheCamerasOrientation() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Portrait, then reverse landscape: the tag is the preview's turn, so the 400x300 picture opens 300 or 400 wide.
        int[][] cases = {{Surface.ROTATION_0, ExifInterface.ORIENTATION_ROTATE_90, 300}, {Surface.ROTATION_270, ExifInterface.ORIENTATION_ROTATE_180, 400}};
        // Each case uses a fresh activity, but the pictures folder is shared, so the photo is
        // deleted at the end to keep the one-file check valid for the next case.
        for (int[] rotationTagWidth : cases) {
            ImagePickerDemoActivity activity = Robolectric.buildActivity(ImagePickerDemoActivity.class).setup().get();
            // The rotation is set before the camera screen opens and captures.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotationTagWidth[0]);
            activity.findViewById(R.id.btn_camery).performClick();
            idle();
            CameraFragment camera = (CameraFragment) activity.getFragmentManager().findFragmentByTag("CameraFragment");
            camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
            camera.getView().findViewById(R.id.btn_capture).performClick();
            Camera device = (Camera) field(camera, "mCamera");
            shadowOf(device).invokeAutoFocusCallback(true, device);
            File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
            // Waits until the pictures folder holds exactly one file, the saved photo, and the
            // editor has decoded it.
            runUntil(() -> dir.listFiles() != null && dir.listFiles().length == 1 && shown(activity, EditFragment.TAG)
                    && field(activity.getFragmentManager().findFragmentByTag(EditFragment.TAG), "mBitmap") != null);
            File photo = dir.listFiles()[0];
            // The EXIF orientation read back, 0 if absent, must match the case.
            assertEquals(rotationTagWidth[1], new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            assertEquals(rotationTagWidth[2], ((Bitmap) field(activity.getFragmentManager().findFragmentByTag(EditFragment.TAG), "mBitmap")).getWidth());
            assertTrue(photo.delete());

            // Back closes the editor; the camera overlay is already gone.
            activity.onBackPressed();
            // fragment_container goes away once the editor is closed; only the second back
            // finishes the activity.
            runUntil(() -> activity.findViewById(R.id.fragment_container) == null);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void galleryShowsFoldersThenImagesSkipsCorruptOnesAndPicksOnTap() throws Exception {
        ImagePickerDemoActivity activity = Robolectric.buildActivity(ImagePickerDemoActivity.class).setup().get();
        // Two folders: DCIM with two valid PNGs added newest first, and Other with one file that
        // is not an image, so the folder level shows two covers.
        File photos = new File(activity.getFilesDir(), "DCIM");
        File other = new File(activity.getFilesDir(), "Other");
        photos.mkdirs();
        other.mkdirs();
        MediaStoreProvider.PATHS.clear();
        for (String name : new String[]{"newest.png", "older.png"}) {
            Files.write(new File(photos, name).toPath(), PhotoFlowTest.cornersPng());
            MediaStoreProvider.PATHS.add(new File(photos, name).getPath());
        }
        File corrupt = new File(other, "corrupt.png");
        Files.write(corrupt.toPath(), "not an image".getBytes());
        MediaStoreProvider.PATHS.add(corrupt.getPath());
        // Registered under the media authority so that the picker's MediaStore query is answered
        // from PATHS.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        activity.findViewById(R.id.btn_gallery).performClick();
        idle();
        android.app.Fragment picker = activity.getFragmentManager().findFragmentByTag("ImagePickerFragment");
        // One cover per folder: DCIM's newest.png first, then the corrupt file.
        runUntil(() -> picker.getView() != null && ((RecyclerView) picker.getView()).getChildCount() == 2);
        RecyclerView grid = (RecyclerView) picker.getView();
        // The corrupt cover's cell view gets the ImageCorrupted tag once decoding fails, which
        // happens asynchronously.
        runUntil(() -> "ImageCorrupted".equals(grid.getChildAt(1).getTag()));
        // Tapping the corrupt cover still opens its folder, whose single cell is also tagged
        // corrupt.
        grid.getChildAt(1).performClick();
        runUntil(() -> grid.getChildCount() == 1 && "ImageCorrupted".equals(grid.getChildAt(0).getTag()));
        // Tapping a corrupt image picks nothing, so the picker stays shown.
        grid.getChildAt(0).performClick();
        idle();
        assertTrue(shown(activity, "ImagePickerFragment"));

        // Back to the folders; the photos folder's older image then fills the cell that showed the corrupt one.
        activity.onBackPressed();
        runUntil(() -> grid.getChildCount() == 2 && "ImageCorrupted".equals(grid.getChildAt(1).getTag()));
        grid.getChildAt(0).performClick();
        // The DCIM folder's second cell, older.png, gets a drawable in the view that carried the
        // corrupt tag, which binding cleared.
        runUntil(() -> grid.getChildCount() == 2 && ((ImageView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0)).getDrawable() != null);
        activity.onBackPressed();
        runUntil(() -> "ImageCorrupted".equals(grid.getChildAt(1).getTag()));
        // Reopened, that cell is bound to the cached older image and picks it.
        grid.getChildAt(0).performClick();
        idle();
        // A stale corrupt tag would make this tap do nothing; instead the cached older image is
        // picked, the editor opens and the picker is removed.
        grid.getChildAt(1).performClick();
        runUntil(() -> shown(activity, EditFragment.TAG));
        assertNull(activity.getFragmentManager().findFragmentByTag("ImagePickerFragment"));
    }

    @Test
    public void demosCanBeStartedFromOutsideTheApp() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        for (Class<?> demo : List.of(ImagePickerDemoActivity.class, NativeImagePickerDemoActivity.class,
                SendOnlineTimeDemoActivity.class, WebViewDemoActivity.class)) {
            // Each demo must be exported so that another app can start it; the class name labels a
            // failure.
            assertTrue(demo.getSimpleName(), app.getPackageManager().getActivityInfo(new ComponentName(app, demo), 0).exported);
        }
    }

    @Test
    public void backClosesTheGalleryOverlayBeforeTheActivity() {
        // An empty store, so the gallery opens without cells.
        MediaStoreProvider.PATHS.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ImagePickerDemoActivity activity = Robolectric.buildActivity(ImagePickerDemoActivity.class).setup().get();
        activity.findViewById(R.id.btn_gallery).performClick();
        runUntil(() -> shown(activity, "ImagePickerFragment"));
        // The first back only closes the gallery overlay and leaves the activity running.
        activity.onBackPressed();
        runUntil(() -> activity.findViewById(R.id.fragment_container) == null);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativePickerDemoOpensTheChooserOnAFreshStartOnly() {
        // A gallery app that resolves ACTION_GET_CONTENT for images, so the chooser has a target.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.gallery";
        gallery.activityInfo.name = "com.gallery.Pick";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        ActivityController<NativeImagePickerDemoActivity> controller = Robolectric.buildActivity(NativeImagePickerDemoActivity.class).setup();
        // A fresh start launches the picker for a result with request code 777; after recreate, no
        // activity is started again.
        assertEquals(777, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void onlineTimeDemoPostsTheTimeBetweenResumeAndPause() throws Exception {
        try (GameServer server = new GameServer()) {
            // The token and the local server's url, as portalHost, go into the default preferences
            // before the demo starts.
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                    .putString("token", "tok").putString("portalHost", server.url()).commit();
            ActivityController<SendOnlineTimeDemoActivity> controller = Robolectric.buildActivity(SendOnlineTimeDemoActivity.class).setup();
            // Stays resumed a little over a second, so the posted onlineTime header is 1.
            Thread.sleep(1100);
            controller.pause();
            // The post happens off the main thread, so the looper is pumped until the server has
            // received one request.
            Background.idleUntil(() -> server.requests.size() == 1);
            assertEquals("/foregroundOnline", server.requests.get(0).path);
            assertEquals("1", server.requests.get(0).header("onlineTime"));
        }
    }

    @Test
    public void webViewDemoButtonShowsThePageWithItsSettings() {
        WebViewDemoActivity activity = Robolectric.buildActivity(WebViewDemoActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content's first child is the demo's button that shows the page.
        content.getChildAt(0).performClick();
        idle();
        WebView webView = PageScripts.mainWebView(activity);
        assertEquals(View.VISIBLE, ((View) webView.getParent()).getVisibility());
        // The end of the page load is fired by hand; the scripts then run in the page must include
        // the settings JSON with the escaped portalHost.
        PageScripts.of(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        idle();
        assertTrue(PageScripts.of(webView).scripts().stream().anyMatch(s -> s.contains("\"portalHost\":\"http:\\/\\/dev-portal.example:8080\"")));
    }
}
