/*
 * Shows a full-screen overlay holding CameraFragment above the host activity and reports the saved
 * photo back to that activity. The activity must implement the delegate, hand itself in through
 * onActivityCreated before showCameraPicker, and forward its back presses here. The overlay view
 * is kept across activity recreations. The fragment's save task calls onPhotoCaptured, which pops
 * the fragment and passes the file on.
 */
package net.quamefen.social.androidplugin.camera;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.utils.Utils;

public class CameraCapturePlugin {

    public interface CameraCapturePluginDelegate {
        CameraCapturePlugin getCameraCapturePlugin();
        void onCameraPhotoCaptured(File imageFile);
    }

    private Activity mActivity;
    private View mCameraCapturePluginRootView;

    public void onActivityCreated(Activity activity) {
        if (!(activity instanceof CameraCapturePluginDelegate)) {
            throw new IllegalArgumentException(activity.getClass().getName() + " should implement CameraCapturePluginDelegate to work with image picker.");
        }
        mActivity = activity;
        if (mCameraCapturePluginRootView == null) {
            // Inflated only once and without attaching it to a parent; later calls, including
            // those after a recreation, reuse the same view.
            mCameraCapturePluginRootView = mActivity.getLayoutInflater().inflate(R.layout.view_camera_capture_root, Utils.getActivityRootView(mActivity), false);
        }
    }

    public void onActivityDestroyed() {
        mActivity = null;
    }

    public void showCameraPicker() {
        bringRootViewToFront();
        final CameraFragment cameraFragment = new CameraFragment();
        // Read before the commit. Because commit is asynchronous, the listener sees the count rise
        // by one and later drop back. For example: 0 before, 1 while the camera shows, 0 again
        // after a pop. That last change removes the overlay and unregisters the listener.
        final int initialBackStackCount = mActivity.getFragmentManager().getBackStackEntryCount();
        mActivity.getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, cameraFragment, "CameraFragment")
                .addToBackStack("CameraFragment")
                .commit();
        mActivity.getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int backStackCount = mActivity.getFragmentManager().getBackStackEntryCount();
                if (initialBackStackCount == backStackCount) {
                    Utils.getActivityRootView(mActivity).removeView(mCameraCapturePluginRootView);
                    mActivity.getFragmentManager().removeOnBackStackChangedListener(this);
                }
            }
        });
    }

    void onPhotoCaptured(File imageFile) {
        // Popping first means the delegate is called while the camera fragment is already leaving.
        mActivity.onBackPressed();//remove fragment
        ((CameraCapturePluginDelegate) mActivity).onCameraPhotoCaptured(imageFile);
    }

    private boolean isVisible() {
        return mCameraCapturePluginRootView.getParent() != null;
    }

    /**
     * Pops the camera fragment and returns true only while the overlay is attached, so the
     * activity should skip its own back handling in that case.
     */
    public boolean onBackPressed() {
        if (isVisible()) {
            mActivity.getFragmentManager().popBackStackImmediate();
            return true;
        }
        return false;
    }

    /**
     * Detach and re-add so the overlay is the last child and drawn above everything. It is
     * detached from its own parent, which after a recreation is the old activity's content.
     */
    private void bringRootViewToFront() {
        ViewGroup parent = (ViewGroup) mCameraCapturePluginRootView.getParent();
        if (parent != null) {
            parent.removeView(mCameraCapturePluginRootView);
        }
        mActivity.addContentView(mCameraCapturePluginRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

}
