/*
 * Shows a bitmap in a crop view for choosing an avatar. When the base class's forward button is
 * pressed, it crops the image asynchronously to a square and hands the result to the activity's
 * image editor plugin. The bitmap can arrive before or after the view exists, so both setBitmap
 * and onCreateView call updateImage, which draws only once both are present.
 */
package net.quamefen.social.androidplugin.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.LocalizationManager;

public class AvatarFragment extends BaseImageFragment
{
    public final static String TAG = AvatarFragment.class.getSimpleName();

    /**
     * Null until onCreateView runs, so completeImageProcessing must not be reached before the view
     * exists.
     */
    private CropImageView mImageView;

    private Bitmap mBitmap;

    @UiThread
    public void setBitmap (Bitmap bitmap)
    {
        mBitmap = bitmap;

        updateImage();
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_avatar, container, false);

        mImageView = (CropImageView)view.findViewById(R.id.image_view);

        TextView descriptionTextView = (TextView)view.findViewById(R.id.avatar_description_text);

        descriptionTextView.setText(LocalizationManager.get("key.image.select_avatar_description_text"));

        updateImage();

        return view;
    }

    private void updateImage ()
    {
        if (mImageView != null && mBitmap != null)
        {
            mImageView.setImageBitmap(mBitmap);
        }
    }

    @Override
    protected void completeImageProcessing ()
    {
        showProgressbar();

        // The callback casts the host activity to ImageEditorPlugin.ImageEditorPluginDelegate, so
        // the activity must implement it or the cast fails when cropping finishes.
        mImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener()
        {
            @Override
            public void onCropImageComplete (CropImageView view, CropImageView.CropResult result)
            {
                ((ImageEditorPlugin.ImageEditorPluginDelegate)getActivity()).getImageEditorPlugin().onAvatarSelected(result.getBitmap());
            }
        });

        // Width and height are both avatarWidth, so the requested crop is square; if that argument
        // is missing, getInt reads it as 0.
        int avatarWidth = getArguments().getInt("avatarWidth");
        mImageView.getCroppedImageAsync(avatarWidth, avatarWidth);
    }


}
