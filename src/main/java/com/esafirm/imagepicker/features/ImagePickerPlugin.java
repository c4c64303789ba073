/*
 * Shows an image picker fragment over an activity by attaching a full-screen root view to the
 * activity content and putting the picker in R.id.fragment_container. onActivityCreated must run
 * first: it rejects activities that do not implement ImagePickerDelegate and inflates the root
 * view once, while onActivityDestroyed drops both references. showImagePicker pushes the fragment
 * onto the back stack and detaches the root view once the stack returns to its earlier depth. Back
 * presses and onImagePicked pop that entry, and onImagePicked then hands the chosen file to the
 * delegate.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.utils.Utils;

public class ImagePickerPlugin {
    private Activity mActivity;
    private View mImagePickerPluginRootView;

    /**
     * Gives the picker fragment the first chance at a back press; returns false when no fragment
     * with that tag exists.
     */
    private boolean onBackPressedPicker() {
        ImagePickerFragment imagePickerFragment = (ImagePickerFragment)this.mActivity.getFragmentManager().findFragmentByTag("ImagePickerFragment");
        return imagePickerFragment != null && imagePickerFragment.onActivityBackPressed();
    }

    /**
     * Returns false only when the root view is detached, leaving back handling to the activity;
     * otherwise the press is consumed, popping the back stack unless the picker handled it.
     */
    public boolean onBackPressed() {
        boolean handled = true;
        if (this.isVisible()) {
            if (!this.onBackPressedPicker()) {
                this.mActivity.getFragmentManager().popBackStackImmediate();
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public void onActivityCreated(Activity activity) {
        if (!(activity instanceof ImagePickerDelegate)) {
            throw new IllegalArgumentException(activity.getClass().getName() + " should implement ImagePickerDelegate to work with image picker.");
        }
        this.mActivity = activity;
        // Inflated with the content root only for layout params and not attached; kept across
        // later calls until onActivityDestroyed clears it.
        if (this.mImagePickerPluginRootView == null) {
            this.mImagePickerPluginRootView = this.mActivity.getLayoutInflater().inflate(R.layout.view_image_picker_root, Utils.getActivityRootView(this.mActivity), false);
        }
    }

    public void onActivityDestroyed() {
        this.mActivity = null;
        this.mImagePickerPluginRootView = null;
    }

    /**
     * Needs a live activity from onActivityCreated, since mActivity is null after
     * onActivityDestroyed.
     */
    void onImagePicked(String path) {
        this.mActivity.getFragmentManager().popBackStackImmediate();
        ((ImagePickerDelegate)this.mActivity).onImagePicked(new File(path));
    }

    public void showImagePicker() {
        this.bringRootViewToFront();
        // Read before the commit so the listener knows the depth to return to, e.g. 0 before
        // showing, 1 while the picker is on the stack, back to 0 after it is popped.
        final int initialBackStackCount = this.mActivity.getFragmentManager().getBackStackEntryCount();
        ImagePickerFragment imagePickerFragment = new ImagePickerFragment();
        this.mActivity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, imagePickerFragment, "ImagePickerFragment").addToBackStack("ImagePickerFragment").commit();
        this.mActivity.getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener(){

            @Override
            public void onBackStackChanged() {
                // Once the picker has been popped off the back stack, detach the root view again
                if (initialBackStackCount == ImagePickerPlugin.this.mActivity.getFragmentManager().getBackStackEntryCount()) {
                    Utils.getActivityRootView(ImagePickerPlugin.this.mActivity).removeView(ImagePickerPlugin.this.mImagePickerPluginRootView);
                    // Unregistering keeps listeners from piling up over repeated showImagePicker
                    // calls.
                    ImagePickerPlugin.this.mActivity.getFragmentManager().removeOnBackStackChangedListener(this);
                }
            }
        });
    }

    private boolean isVisible() {
        // Visible means attached: bringRootViewToFront gives the root view a parent and the back
        // stack listener removes it.
        return this.mImagePickerPluginRootView.getParent() != null;
    }

    private void bringRootViewToFront() {
        ViewGroup viewGroup = Utils.getActivityRootView(this.mActivity);
        // Removing first avoids adding a view that still has a parent and puts it above content
        // added since.
        viewGroup.removeView(this.mImagePickerPluginRootView);
        this.mActivity.addContentView(this.mImagePickerPluginRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static interface ImagePickerDelegate {
        public ImagePickerPlugin getImagePickerPlugin();

        public void onImagePicked(File file);
    }

}
