/*
 * Edit screen that shows a bitmap in a zoomable view, lets the user rotate it 90 degrees or mirror
 * it, and crops the result when the forward button is pressed. Each rotate or flip starts a view
 * animation and, in parallel, a background task that builds the transformed bitmap. The shown
 * image is swapped only after both the animation has ended and the task has delivered; whichever
 * of the two finishes last performs the swap. mProcessing and mCurrentAnimation keep a second
 * rotate, flip, reset or crop from starting while a transform is under way. recycleBitmap and
 * recycleOldBitmap skip the bitmap passed to setBitmap and recycle only the intermediate results.
 */
package net.quamefen.social.androidplugin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.LocalizationManager;
import net.quamefen.social.androidplugin.image.async.AsyncTaskCallback;
import net.quamefen.social.androidplugin.image.async.CropImageAsyncTask;
import net.quamefen.social.androidplugin.image.async.ProcessBitmapAsyncTask;
import net.quamefen.social.androidplugin.utils.Utils;

public class EditFragment extends BaseImageFragment
{
    public final static String TAG = EditFragment.class.getSimpleName();

    /**
     * The bitmap passed to setBitmap; the recycle helpers compare against it so they never recycle
     * it.
     */
    private Bitmap mOriginalBitmap;
    /**
     * The bitmap currently shown; it is the input to the next rotate, flip or crop.
     */
    private Bitmap mBitmap;
    /**
     * The bitmap replaced by the last transform; it is held until the new one is shown, then
     * recycled.
     */
    private Bitmap mOldBitmap;

    private SubsamplingScaleImageView mImageView;
    private Animation mCurrentAnimation;
    /**
     * Pan and zoom to restore when the view is recreated; rotate and flip clear it so the old
     * position is not applied to the transformed image.
     */
    private ImageViewState mImageViewState;

    /**
     * True from the start of a rotate or flip task until its callback runs.
     */
    private boolean mProcessing;
    /**
     * True while the crop task runs; like a rotate or flip task, it reads mBitmap.
     */
    private boolean mCropping;

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_edit_image, container, false);

        // A state kept by onDestroyView takes precedence over the saved bundle, because this
        // fragment instance survived.
        if (mImageViewState == null && savedInstanceState != null)
        {
            mImageViewState = (ImageViewState)savedInstanceState.getSerializable("imageState");
        }

        mImageView = (SubsamplingScaleImageView)view.findViewById(R.id.image_view);
        updateImage();

        // One side of the swap. If the task has already finished, only the animation was holding
        // back the new bitmap, so it is shown here. Clearing the fill-after animation and setting
        // the transformed bitmap in the same step keeps the image from jumping. If the task is
        // still running, mProcessedBitmapCallback performs the swap instead.
        mImageView.addOnAnimationEndRunnable(new Runnable()
        {
            @Override
            public void run ()
            {
                mCurrentAnimation = null;

                if (!mProcessing)
                {
                    mImageView.setAnimation(null);
                    updateImage();
                    mImageView.setEnabled(true);
                    recycleOldBitmap();
                }
            }
        });


        TextView rotateButton = (TextView)view.findViewById(R.id.rotate);
        rotateButton.setText(LocalizationManager.get("key.image.rotate_90"));
        rotateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Animates from the view's current rotation by 90 degrees around its centre; the
                // bitmap itself is rotated by the background task.
                RotateAnimation rotateAnimation = new RotateAnimation(mImageView.getRotation(), mImageView.getRotation() + 90,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                // startAnimation returns false while an animation or transform is already running,
                // and in that case no task is started.
                boolean result = startAnimation(rotateAnimation);

                if (result)
                {
                    rotateBitmap();
                    mImageViewState = null;
                    // Disabled so the user cannot pan or zoom until the transformed bitmap is
                    // shown.
                    mImageView.setEnabled(false);
                }
            }
        });

        TextView flipButton = (TextView)view.findViewById(R.id.flip);
        flipButton.setText(LocalizationManager.get("key.image.reflect"));

        flipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (final View view)
            {
                Flip3dAnimation flip3dAnimation = new Flip3dAnimation(mImageView, 0, 180);

                boolean result = startAnimation(flip3dAnimation);

                if (result)
                {
                    flipBitmap();
                    mImageViewState = null;
                    mImageView.setEnabled(false);
                }
            }
        });

        TextView maxButton = (TextView)view.findViewById(R.id.full_size);
        maxButton.setText(LocalizationManager.get("key.image.full_screen"));

        maxButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (final View view)
            {
                // With null, startAnimation only animates the view back to its default scale and
                // centre, and it does nothing while busy.
                startAnimation(null);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        if (mImageView != null)
        {
            outState.putSerializable("imageState", mImageView.getState());
        }
    }

    @Override
    public void onDestroyView ()
    {
        if (mImageView != null)
        {
            mImageViewState = mImageView.getState();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach ()
    {
        // A task still running reads mBitmap; its cancelled callback recycles it instead.
        if (!mProcessing && !mCropping)
        {
            recycleBitmap();
        }

        super.onDetach();
    }

    private void rotateBitmap ()
    {
        // The task reads the current mBitmap; the callback later moves that bitmap to mOldBitmap.
        startAsyncTask(new ProcessBitmapAsyncTask(getActivity(), new ProcessBitmapAsyncTask.BitmapProcessor()
        {
            @Override
            public Bitmap processBitmap (Context context, Bitmap bitmap)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // With a 90-degree matrix, createBitmap returns a new bitmap with width and height
                // swapped, for example 800x600 becomes 600x800.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }, mProcessedBitmapCallback), mBitmap);

        mProcessing = true;
    }

    private void flipBitmap ()
    {
        startAsyncTask(new ProcessBitmapAsyncTask(getActivity(), new ProcessBitmapAsyncTask.BitmapProcessor()
        {
            @Override
            public Bitmap processBitmap (Context context, Bitmap bitmap)
            {
                Matrix matrix = new Matrix();
                // Scaling x by -1 about the centre mirrors the image left to right, and the size
                // stays the same.
                matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }, mProcessedBitmapCallback), mBitmap);

        mProcessing = true;
    }

    /**
     * Shared by rotate and flip. On completion the new bitmap replaces mBitmap and the previous
     * one waits in mOldBitmap. The swap is drawn here if the animation has already ended;
     * otherwise the animation-end runnable draws it.
     */
    private final AsyncTaskCallback<Bitmap> mProcessedBitmapCallback = new AsyncTaskCallback<Bitmap>()
    {
        @Override
        public void onCompleted (AsyncTask asyncTask, Bitmap value)
        {
            removeAsyncTask(asyncTask);

            mOldBitmap = mBitmap;
            mBitmap = value;

            if (!isAnimationPlaying())
            {
                mImageView.setAnimation(null);
                updateImage();
                mImageView.setEnabled(true);
                recycleOldBitmap();
            }

            // Cleared last, so an animation-end runnable that runs later sees mProcessing as false
            // and performs the swap.
            mProcessing = false;
        }

        @Override
        public void onCancelled (AsyncTask asyncTask)
        {
            // onDetach skips recycling while a task runs, so the view and the current bitmap are
            // released here instead.
            removeAsyncTask(asyncTask);

            mImageView.recycle();
            recycleBitmap();

            mProcessing = false;
        }
    };

    @Override
    protected void completeImageProcessing ()
    {
        // Crops only when no animation is playing and no transform is pending, so mBitmap is the
        // final image.
        if (!isAnimationPlaying() && !mProcessing)
        {
            showProgressbar();

            startAsyncTask(new CropImageAsyncTask(mImageView, mBitmap, getArguments().getInt("maxWidth"), mCropBitmapCallback));
            mCropping = true;
        }
    }

    private final AsyncTaskCallback<Bitmap> mCropBitmapCallback = new AsyncTaskCallback<Bitmap>()
    {
        @Override
        public void onCompleted (AsyncTask asyncTask, Bitmap value)
        {
            removeAsyncTask(asyncTask);
            mCropping = false;

            ((ImageEditorPlugin.ImageEditorPluginDelegate)getActivity()).getImageEditorPlugin().onImageEdited(value);
        }

        @Override
        public void onCancelled (AsyncTask asyncTask)
        {
            removeAsyncTask(asyncTask);
            mCropping = false;

            mImageView.recycle();
            recycleBitmap();
        }
    };

    @UiThread
    public void setBitmap (Bitmap bitmap)
    {
        // Both fields start as the same bitmap, so the recycle helpers leave it alone until a
        // transform replaces mBitmap.
        mOriginalBitmap = bitmap;
        mBitmap = mOriginalBitmap;

        updateImage();
    }

    private void recycleBitmap ()
    {
        // Only bitmaps produced by a transform are recycled; the original is just dropped from the
        // field.
        if (mOriginalBitmap != mBitmap)
        {
            Utils.recycleBitmaps(mBitmap);
        }

        mBitmap = null;
    }

    private void recycleOldBitmap ()
    {
        if (mOriginalBitmap != mOldBitmap)
        {
            Utils.recycleBitmaps(mOldBitmap);
        }

        mOldBitmap = null;
    }

    private void updateImage ()
    {
        if (mImageView != null && mBitmap != null)
        {
            mImageView.setImage(ImageSource.bitmap(mBitmap));
            updateViewScale();
        }
    }

    private boolean isAnimationPlaying ()
    {
        // hasEnded covers an animation that has finished but whose end runnable has not yet
        // cleared the field.
        return mCurrentAnimation != null && !mCurrentAnimation.hasEnded();
    }

    private boolean startAnimation (Animation animation)
    {
        boolean result = true;

        if (!isAnimationPlaying() && !mProcessing)
        {
            int duration = getResources().getInteger(R.integer.image_animation_duration);
            mImageView.resetScaleAndCenterAnimated(duration);

            if (animation != null)
            {
                mCurrentAnimation = animation;

                // Fill-after keeps the final rotation or flip on the view until the end runnable
                // clears the animation and shows the transformed bitmap.
                mCurrentAnimation.setDuration(duration);
                mCurrentAnimation.setFillAfter(true);

                mImageView.startAnimation(mCurrentAnimation);
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    private void updateViewScale ()
    {
        // Waits for the next pre-draw so the view has its measured size; the listener removes
        // itself, so it runs once per updateImage call.
        mImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw ()
            {
                if (mBitmap != null)
                {
                    float scale;

                    // Example: a 1080x1920 view and a 1000x800 bitmap give 1,080,000 < 1,536,000,
                    // so scale = 1920 / 1000 = 1.92.
                    if (mImageView.getWidth() * mBitmap.getWidth() < mImageView.getHeight() * mBitmap.getHeight())
                    {
                        scale = mImageView.getHeight() * 1.0f / mBitmap.getWidth();
                    }
                    else
                    {
                        scale = mImageView.getWidth() * 1.0f / mBitmap.getHeight();
                    }

                    setupImageViewState(scale, scale);
                }

                mImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                return true;
            }
        });
    }

    private void setupImageViewState (float minScale, float defaultScale)
    {
        mImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
        mImageView.setMinScale(minScale);
        mImageView.setDefaultScale(defaultScale);

        // The zoom range runs from scale up to twice scale, starting centred on the bitmap.
        mImageView.setMaxScale(defaultScale * 2);
        mImageView.setScaleAndCenter(defaultScale, new PointF(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2));

        // Reapplies a saved pan and zoom over the defaults just set; after a rotate or flip,
        // mImageViewState is null.
        mImageView.restoreState(mImageViewState);

    }
}
