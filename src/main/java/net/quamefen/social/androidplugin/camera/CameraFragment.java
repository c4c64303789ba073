/*
 * Runs a live camera preview on a TextureView and captures a full-quality JPEG. The preview starts
 * once the texture surface is available and restarts when the camera is switched. Capture focuses,
 * takes the picture and hands the bytes to SaveImageAsyncTask, together with the EXIF orientation
 * worked out in startPreview. That task later reports back through the activity's
 * CameraCapturePlugin. The four fields are shared by the view callbacks and the surface callbacks.
 */
package net.quamefen.social.androidplugin.camera;

import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.log.Logger;
import net.quamefen.social.androidplugin.view.CustomProgressbar;

public class CameraFragment extends Fragment implements TextureView.SurfaceTextureListener {

    private Camera mCamera;
    /**
     * False selects the back camera and true the front one; the switch button toggles it.
     */
    private boolean mFrontCamera;
    /**
     * The EXIF orientation tag value written into the saved file; it is set only for display
     * rotations 0 and 270.
     */
    private int mExifOrientation;
    /**
     * Kept so startPreview can attach a newly opened camera to the same surface after a switch.
     */
    private SurfaceTexture mSurfaceTexture;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View cameraView = inflater.inflate(R.layout.camera_view, container, false);

        TextureView previewTextureView = (TextureView) cameraView.findViewById(R.id.camera_view);
        previewTextureView.setSurfaceTextureListener(this);

        final CustomProgressbar customProgressbar = (CustomProgressbar)cameraView.findViewById(R.id.progressbar);
        customProgressbar.hide();

        previewTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when no camera could be opened.
                if (mCamera != null) {
                    // Passing null focuses without being told whether focus succeeded.
                    mCamera.autoFocus(null);
                }
            }
        });

        cameraView.findViewById(R.id.btn_switch_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                }
                // Reopens with the other facing. If no camera of that facing opens, mCamera
                // becomes null and capture does nothing.
                mFrontCamera = !mFrontCamera;
                startPreview();
            }
        });

        cameraView.findViewById(R.id.btn_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera == null) {
                    return;
                }
                // Focus the camera, and then take a picture upon completion
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(final boolean success, final Camera camera) {
                        if (mCamera != null) {
                            // Only the JPEG callback is given; no shutter or raw callback is used.
                            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                                @Override
                                public void onPictureTaken(byte[] pictureData, Camera camera) {

                                    // Saving runs off the UI thread, and the progress bar is shown
                                    // while it does.
                                    new SaveImageAsyncTask(getActivity(), mExifOrientation).execute(pictureData);
                                    customProgressbar.show();
                                }

                            });
                        }
                    }
                });
            }
        });
        return cameraView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        /*
             If the surface changes, you can tweak the preview
             by updating the method which displays the preview
        */
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
         /*
           Make sure to stop the preview and release the camera
         */
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
        // True tells the TextureView that the surface texture may be released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Walks camera ids in order and opens the first whose facing matches mFrontCamera. An id that
     * fails to open is skipped, and null is returned when none opens or the device has no camera
     * with that facing.
     */
    private Camera openCurrentCamera() {
        for (int camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camNo, camInfo);

            if ((!mFrontCamera && camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ||
                    (mFrontCamera && camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                try {
                    return Camera.open(camNo);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    private void startPreview() {
        try {
            // The fragment must be attached, since getActivity() is used below. Any exception,
            // including one from an empty size list, is logged and leaves the preview not started.
            mCamera = openCurrentCamera();
            if (mCamera != null) {
                mCamera.setPreviewTexture(mSurfaceTexture);

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                // Natural rotation 0 needs the preview turned 90 degrees, and 270 needs 180. The
                // front camera gets a mirrored EXIF value. Rotations 90 and 180 change nothing, so
                // mExifOrientation keeps its previous value, which is 0 if it was never set.
                switch (rotation) {
                    case Surface.ROTATION_0    :
                        mCamera.setDisplayOrientation(90);
                        mExifOrientation = mFrontCamera ? ExifInterface.ORIENTATION_TRANSVERSE : ExifInterface.ORIENTATION_ROTATE_90;
                        break;
                    case Surface.ROTATION_90   :
                        break;
                    case Surface.ROTATION_180  :
                        break;
                    case Surface.ROTATION_270  :
                        mCamera.setDisplayOrientation(180);
                        mExifOrientation = mFrontCamera ? ExifInterface.ORIENTATION_FLIP_VERTICAL : ExifInterface.ORIENTATION_ROTATE_180;
                        break;
                }

                Camera.Parameters parameters = mCamera.getParameters();

                // The largest size by pixel area is picked for both preview and picture. The two
                // are chosen independently, so their aspect ratios may differ.
                Camera.Size maxSize = getMaxSize(parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(maxSize.width, maxSize.height);
                maxSize = getMaxSize(parameters.getSupportedPictureSizes());
                parameters.setPictureSize(maxSize.width, maxSize.height);
                parameters.setJpegQuality(100);

                // Auto focus is set only where it is supported, because setParameters throws on
                // values the camera rejects.
                if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            }
        }

        catch (Exception e) {
            Logger.log("CameraFragment", "Exception starting preview", e);
        }
    }

    /**
     * Needs a non-empty list. On a tie the earlier size is kept. For example, 1280x720 (921,600
     * pixels) against 1920x1080 (2,073,600) picks 1920x1080.
     */
    private static Camera.Size getMaxSize(List<Camera.Size> sizes) {
        Camera.Size maxSize = sizes.get(0);
        for (Camera.Size size: sizes) {
            if (size.width*size.height > maxSize.width*maxSize.height) {
                maxSize = size;
            }
        }
        return maxSize;
    }


}
