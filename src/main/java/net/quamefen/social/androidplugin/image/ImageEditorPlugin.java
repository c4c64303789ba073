/*
 * Runs an image editing flow of edit, filter and, in avatar mode, avatar-crop steps as fragments
 * on a full-screen overlay view placed over the host activity's content. The host must implement
 * the delegate, call onActivityCreated before anything else, and forward back presses and
 * destruction. The original bitmap loads in the background from a Uri, and the package-private
 * step methods each push the next fragment onto the back stack. Filtered and avatar images save in
 * background tasks, and the editor closes and hands the files to the delegate once every needed
 * save has finished. A back stack listener cancels saves and recycles bitmaps of abandoned steps,
 * and removes the overlay when the stack returns to its starting depth.
 */
package net.quamefen.social.androidplugin.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.LocalizationManager;
import net.quamefen.social.androidplugin.image.async.AsyncTaskCallback;
import net.quamefen.social.androidplugin.image.async.LoadUriBitmapAsyncTask;
import net.quamefen.social.androidplugin.image.async.SaveBitmapAsyncTask;
import net.quamefen.social.androidplugin.utils.Utils;
import net.quamefen.social.androidplugin.view.CustomProgressbar;

public class ImageEditorPlugin {
    /**
     * Implemented by the host activity; onImageEdited receives the saved filtered image and, only
     * in avatar mode, the avatar file, otherwise null.
     */
    public interface ImageEditorPluginDelegate {
        ImageEditorPlugin getImageEditorPlugin();
        void onImageEdited(File filteredImageFile, File avatarFile);
    }

    /**
     * Step positions counted from the back stack depth recorded in showImageEditor; a pop from
     * depth initial+N means step N was on top.
     */
    private static final int EDIT_FRAGMENT_INDEX = 1;
    private static final int FILTER_FRAGMENT_INDEX = 2;
    private static final int AVATAR_FRAGMENT_INDEX = 3;

    private Activity mActivity;
    private LoadUriBitmapAsyncTask mLoadOriginalBitmapAsyncTask;
    private SaveBitmapAsyncTask mSaveFilteredImageAsyncTask;
    private SaveBitmapAsyncTask mSaveAvatarAsyncTask;
    private View mImageEditorPluginRootView;
    private Bitmap mOriginalBitmap;
    private Bitmap mEditedBitmap;
    private Bitmap mFilteredBitmap;
    private File mFilteredImageFile;
    private File mAvatarFile;
    /**
     * True while the overlay waits to be detached; back presses are swallowed during that delay.
     */
    private boolean mFinishing;
    /**
     * Adds the avatar step after filtering and changes the filter step's button from done to
     * forward.
     */
    private boolean mForAvatar;
    /**
     * Base arguments shared by every step; createArguments copies them, so setters only affect
     * fragments created later.
     */
    private final Bundle mArguments = new Bundle();

    /**
     * Throws IllegalArgumentException unless the activity implements the delegate; the overlay is
     * inflated once per activity and attached only when shown.
     */
    public void onActivityCreated(Activity activity) {
        if (activity instanceof ImageEditorPluginDelegate) {
            mActivity = activity;

            if (mImageEditorPluginRootView == null) {
                // We will add root view to activity's content view only when it's needed
                mImageEditorPluginRootView = Utils.createSystemUI(mActivity, R.layout.view_image_edit_root);
            }
        } else {
            throw new IllegalArgumentException(activity.getClass().getName() + " should implement ImageEditorPluginDelegate to work with image editor.");
        }
    }

    /**
     * Cancels every background task and drops activity-bound references; the original bitmap is
     * recycled through resetOriginalBitmap.
     */
    public void onActivityDestroyed() {
        cancelTasks(mLoadOriginalBitmapAsyncTask, mSaveFilteredImageAsyncTask, mSaveAvatarAsyncTask);
        mLoadOriginalBitmapAsyncTask = null;
        mSaveFilteredImageAsyncTask = null;
        mSaveAvatarAsyncTask = null;
        resetOriginalBitmap(null);
        mImageEditorPluginRootView = null;
        mActivity = null;

        mFilteredImageFile = null;
        mAvatarFile = null;
    }

    private final AsyncTaskCallback<Bitmap> mImageLoadedCallback = new AsyncTaskCallback<Bitmap>() {
        @Override
        public void onCompleted(AsyncTask task, Bitmap value) {
            mLoadOriginalBitmapAsyncTask = null;

            // A null result means the load failed, so the activity's back handling leaves the edit
            // step before the toast is shown.
            if (value == null) {
                // Error occured
                mActivity.onBackPressed();
                Toast.makeText(mActivity, LocalizationManager.get("key.image.corrupted"), Toast.LENGTH_LONG).show();
            }
            else {
                resetOriginalBitmap(value);

                // A fast load can finish before the edit step's transaction has run.
                mActivity.getFragmentManager().executePendingTransactions();
                // The edit step may have been shown before loading finished without a bitmap, so
                // it receives it here.
                EditFragment editFragment = (EditFragment)mActivity.getFragmentManager().findFragmentByTag(EditFragment.TAG);
                if (editFragment != null) {
                    editFragment.setBitmap(mOriginalBitmap);
                }

                hideProgressbar();
            }
        }

        @Override
        public void onCancelled(AsyncTask task) {
            mLoadOriginalBitmapAsyncTask = null;
        }
    };

    /**
     * Works whether setImageUri finished before or after this call: a loaded bitmap goes straight
     * to the fragment, otherwise the progress bar stays until the load callback.
     */
    @UiThread
    public void showImageEditor() {
        bringRootViewToFront();

        EditFragment editFragment = new EditFragment();
        if (mOriginalBitmap == null) {
            showProgressbar();
        }
        else {
            editFragment.setBitmap(mOriginalBitmap);
        }

        replaceFragment(editFragment, EditFragment.TAG, LocalizationManager.get("key.image.edit_image"), R.drawable.forward_icon);

        // The commit above is asynchronous, so this count still excludes the edit entry and marks
        // the depth at which the editor is closed.
        final int initialCount = mActivity.getFragmentManager().getBackStackEntryCount();
        // A one-element array lets the anonymous listener update the last seen depth.
        final int[] backStackCount = {initialCount};
        mActivity.getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int currentBackStackCount = mActivity.getFragmentManager().getBackStackEntryCount();
                // A smaller count than last time means a pop, i.e. the user stepped back.
                if (backStackCount[0] > currentBackStackCount) {
                    // Cancelling the filtered save succeeds only while it has not finished writing
                    // mFilteredBitmap.
                    final boolean filteredImageSaving = mSaveFilteredImageAsyncTask != null
                            && mSaveFilteredImageAsyncTask.cancel(true);
                    cancelTasks(mSaveAvatarAsyncTask);
                    mSaveFilteredImageAsyncTask = null;
                    mSaveAvatarAsyncTask = null;

                    // After back button press, when there were 3 initiated fragments
                    // we need to recycle active bitmaps, and hide progressbar if it's visible
                    // For example, during saving progress.
                    int fragmentIndex = backStackCount[0] - initialCount;
                    // Example: with initialCount 0 and three steps pushed, popping from 3 gives
                    // index 3 (avatar, nothing to free), from 2 gives index 2 (filtered bitmap
                    // recycled unless its save is still running), from 1 gives index 1 (edited
                    // bitmap recycled).
                    switch (fragmentIndex) {
                        case EDIT_FRAGMENT_INDEX:
                            Utils.recycleBitmaps(mEditedBitmap);
                            break;
                        case FILTER_FRAGMENT_INDEX:
                            if (!filteredImageSaving) {
                                Utils.recycleBitmaps(mFilteredBitmap);
                            }
                            break;
                        case AVATAR_FRAGMENT_INDEX:
                            // after AvatarFragment appears, saving is finished
                            break;
                    }
                    // A bitmap that a save may still be writing is left to the garbage collector.
                    if (filteredImageSaving) {
                        mFilteredBitmap = null;
                    }

                    hideProgressbar();
                }

                backStackCount[0] = currentBackStackCount;
                // Back at the starting depth every step is gone, whether by back presses or by
                // closeImageEditor's pops.
                if (backStackCount[0] == initialCount) {
                    // After back button press, we came back to initial fragment
                    // We need to recycle active bitmaps and properly hide image editor plugin
                    Utils.recycleBitmaps(mEditedBitmap, mFilteredBitmap);
                    removeRootView();
                    resetOriginalBitmap(null);

                    // After plugin fully closed, remove this listener
                    mActivity.getFragmentManager().removeOnBackStackChangedListener(this);
                }
            }
        });
    }

    /**
     * Detaches the overlay only after the platform's long animation duration, so the pop animation
     * runs first.
     */
    private void removeRootView() {
        final View view = Utils.getActivityRootView(mActivity);
        if (view != null) {
            mFinishing = true;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFinishing = false;
                    // The activity may have been destroyed during the delay, clearing the view.
                    if (mImageEditorPluginRootView != null) {
                        ViewGroup rootView = Utils.getActivityRootView(mActivity);
                        if (rootView != null) {
                            rootView.removeView(mImageEditorPluginRootView);
                        }
                    }
                }
            }, view.getResources().getInteger(android.R.integer.config_longAnimTime));
        }
    }

    /**
     * The overlay counts as shown while it has a parent; requires onActivityCreated to have run.
     */
    private boolean isVisible() {
        return mImageEditorPluginRootView.getParent() != null;
    }

    /**
     * Returns true when the press was consumed; each press pops exactly one step.
     */
    public boolean onBackPressed() {
        if (mFinishing) {
            return true;
        }

        if (isVisible()) {
            mActivity.getFragmentManager().popBackStackImmediate();
            return true;
        }

        return false;
    }

    private void bringRootViewToFront() {
        ViewGroup rootView = Utils.getActivityRootView(mActivity);
        if (rootView != null) {
            // If there was old root view from previous pop-up - remove it.
            rootView.removeView(mImageEditorPluginRootView);
            // Add new root view to be on top of anything else.
            mActivity.addContentView(mImageEditorPluginRootView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                            .MATCH_PARENT));
        }
    }

    /**
     * Recycles any previous original before starting the load; the result arrives in
     * mImageLoadedCallback.
     */
    @UiThread
    public void setImageUri(Uri imageUri) {
        resetOriginalBitmap(null);

        mLoadOriginalBitmapAsyncTask = new LoadUriBitmapAsyncTask(mActivity, mImageLoadedCallback);
        mLoadOriginalBitmapAsyncTask.execute(imageUri);
    }

    @UiThread
    void onImageEdited(Bitmap editedBitmap) {
        // Kept so the back stack listener can recycle it when the user leaves this step.
        mEditedBitmap = editedBitmap;

        hideProgressbar();

        FilterFragment filterFragment = new FilterFragment();
        filterFragment.setBitmap(editedBitmap);
        replaceFragment(filterFragment, FilterFragment.TAG, LocalizationManager.get("key.image.filter_image"), mForAvatar ? R.drawable.forward_icon : R.drawable.done_icon);
    }

    @UiThread
    void onImageFiltered(Bitmap filteredBitmap) {
        mFilteredBitmap = filteredBitmap;

        // The save starts immediately in both modes, so in avatar mode it runs while the user
        // picks the avatar.
        mFilteredImageFile = Utils.createImageFileByTime(mActivity);
        mSaveFilteredImageAsyncTask = new SaveBitmapAsyncTask(filteredBitmap, mFilteredImageFile, mFilteredImageSavedCallback);
        mSaveFilteredImageAsyncTask.execute();

        if (mForAvatar) {
            // finish saving after avatar image is selected
            AvatarFragment avatarFragment = new AvatarFragment();
            avatarFragment.setBitmap(filteredBitmap);
            replaceFragment(avatarFragment, AvatarFragment.TAG, LocalizationManager.get("key.image.select_avatar"), R.drawable.done_icon);
            hideProgressbar();
        }
        else {
            // Without an avatar step the progress bar stays until the save callback closes the
            // editor.
            showProgressbar();
        }
    }

    @UiThread
    void onAvatarSelected(Bitmap avatar) {
        // The avatar is saved to a file named avatar.png created through Utils.
        mAvatarFile = Utils.createFile(mActivity, "avatar.png");
        mSaveAvatarAsyncTask = new SaveBitmapAsyncTask(avatar, mAvatarFile, mAvatarImageSavedCallback);
        mSaveAvatarAsyncTask.execute();

        showProgressbar();
    }

    /**
     * True only for a task that ran to completion without cancellation; null or still running
     * gives false.
     */
    private static boolean isFinished(AsyncTask task) {
        return task != null && !task.isCancelled()
                && task.getStatus() == AsyncTask.Status.FINISHED;
    }

    private final AsyncTaskCallback<Void> mFilteredImageSavedCallback = new AsyncTaskCallback<Void>() {
        @Override
        public void onCompleted(AsyncTask task, Void value) {
            // Either save can finish first; whichever completes second sees the other as finished
            // and closes the editor. Example: avatar saved first, its callback sees the filtered
            // save running and waits; the filtered save then completes and closes.
            if (mForAvatar) {
                // wait until avatar saved
                if (isFinished(mSaveAvatarAsyncTask)) {
                    closeImageEditor();
                }
            }
            else {
                closeImageEditor();
            }
        }

        @Override
        public void onCancelled(AsyncTask task) {
        }
    };

    private final AsyncTaskCallback<Void> mAvatarImageSavedCallback = new AsyncTaskCallback<Void>() {
        @Override
        public void onCompleted(AsyncTask task, Void value) {
            if (isFinished(mSaveFilteredImageAsyncTask)) {
                closeImageEditor();
            }
        }

        @Override
        public void onCancelled(AsyncTask task) {
        }
    };

    @UiThread
    void showProgressbar() {
        ((CustomProgressbar) mImageEditorPluginRootView.findViewById(R.id.progressbar)).show();
    }

    @UiThread
    private void hideProgressbar() {
        ((CustomProgressbar) mImageEditorPluginRootView.findViewById(R.id.progressbar)).hide();
    }

    /**
     * Removing the steps pops their entries, which drives the back stack listener down to the
     * starting depth and removes the overlay.
     */
    private void closeImageEditor() {
        FragmentTransaction fragmentTransaction = beginTransaction();
        removeFragment(fragmentTransaction, AvatarFragment.TAG);
        removeFragment(fragmentTransaction, EditFragment.TAG);
        removeFragment(fragmentTransaction, FilterFragment.TAG);
        fragmentTransaction.commit();

        resetOriginalBitmap(null);

        ((ImageEditorPluginDelegate)mActivity).onImageEdited(mFilteredImageFile, mForAvatar ? mAvatarFile : null);

        hideProgressbar();
    }

    /**
     * Each fragment found also pops one back stack entry, keeping the depth in step with the
     * fragments removed.
     */
    private void removeFragment(FragmentTransaction fragmentTransaction, String tag) {
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);

            mActivity.getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Each step is its own back stack entry under its tag, which the listener's depth counting
     * depends on.
     */
    private void replaceFragment(final Fragment fragment, String tag, String title, int rightButtonResourceId) {
        fragment.setArguments(createArguments(title, rightButtonResourceId));

        beginTransaction().replace(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
    }

    @SuppressLint("CommitTransaction")
    private FragmentTransaction beginTransaction() {
        // The first pair animates pushing a step, the second pair animates popping back.
        return mActivity.getFragmentManager().beginTransaction().setCustomAnimations(
                R.animator.slide_in_right,
                R.animator.slide_out_left,
                R.animator.slide_in_left,
                R.animator.slide_out_right
        );
    }

    /**
     * Skips null entries and interrupts running work.
     */
    private static void cancelTasks(AsyncTask ...tasks) {
        for (AsyncTask task : tasks) {
            if (task != null) {
                task.cancel(true);
            }
        }
    }

    /**
     * Always recycles the current original before replacing it; passing null just releases it.
     */
    private void resetOriginalBitmap(Bitmap bitmap) {
        Utils.recycleBitmaps(mOriginalBitmap);
        mOriginalBitmap = bitmap;
    }

    public void setForAvatar(boolean forAvatar) {
        mForAvatar = forAvatar;
    }

    /**
     * Stored in the shared arguments, read by fragments created after this call.
     */
    public void setMaxWidth(int maxWidth) {
        mArguments.putInt("maxWidth", maxWidth);
    }

    public void setAvatarWidth(int avatarWidth) {
        mArguments.putInt("avatarWidth", avatarWidth);
    }

    private Bundle createArguments(String title, int rightButtonResourceId) {
        // Copying keeps the per-step title and button out of the shared bundle.
        Bundle arguments = new Bundle(mArguments);
        arguments.putString("title", title);
        arguments.putInt("rightButtonResourceId", rightButtonResourceId);
        return arguments;
    }
}
