/*
 * Demo screen that chains three plugins: a camera button or a gallery button produces a file, that
 * file goes to the image editor, and the edited result is shown in two image views. The activity
 * is the delegate for all three plugins, returning each one through its getter and receiving
 * captured, picked and edited files through the callbacks. Each plugin is attached in onCreate and
 * detached in onDestroy, and each gets a chance at the back key.
 */
package net.quamefen.social.androidplugin.demo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.esafirm.imagepicker.features.ImagePickerPlugin;

import java.io.File;

import net.quamefen.selfiego.plugin.R;
import net.quamefen.social.androidplugin.camera.CameraCapturePlugin;
import net.quamefen.social.androidplugin.image.ImageEditorPlugin;

public class ImagePickerDemoActivity extends Activity implements CameraCapturePlugin.CameraCapturePluginDelegate,
        ImagePickerPlugin.ImagePickerDelegate, ImageEditorPlugin.ImageEditorPluginDelegate {
    /**
     * Each plugin stays unusable until onActivityCreated attaches it to this activity.
     */
    private final CameraCapturePlugin mCameraCapturePlugin = new CameraCapturePlugin();
    private final ImagePickerPlugin mImagePickerPlugin = new ImagePickerPlugin();
    private final ImageEditorPlugin mImageEditorPlugin = new ImageEditorPlugin();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_edit_image);
        mCameraCapturePlugin.onActivityCreated(this);
        mImagePickerPlugin.onActivityCreated(this);
        mImageEditorPlugin.onActivityCreated(this);
        // These are set before any button can open the editor, so every edit uses these values.
        mImageEditorPlugin.setAvatarWidth(84);
        mImageEditorPlugin.setMaxWidth(1080);
        mImageEditorPlugin.setForAvatar(true);
        findViewById(R.id.btn_camery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraCapturePlugin.showCameraPicker();
            }
        });
        findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImagePickerPlugin.showImagePicker();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mCameraCapturePlugin.onActivityDestroyed();
        mImagePickerPlugin.onActivityDestroyed();
        mImageEditorPlugin.onActivityDestroyed();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The plugins are asked in the order camera, picker, editor, and the first to return true
        // stops the chain. The default handling, which finishes the activity, runs only when all
        // three return false.
        if (!mCameraCapturePlugin.onBackPressed() && !mImagePickerPlugin.onBackPressed() && !mImageEditorPlugin.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCameraPhotoCaptured(File file) {
        // Camera and gallery results take the same path: the file becomes a file Uri for the
        // editor, and the editor is then shown.
        mImageEditorPlugin.setImageUri(Uri.fromFile(file));
        mImageEditorPlugin.showImageEditor();
    }

    @Override
    public CameraCapturePlugin getCameraCapturePlugin() {
        return mCameraCapturePlugin;
    }

    @Override
    public void onImagePicked(File file) {
        mImageEditorPlugin.setImageUri(Uri.fromFile(file));
        mImageEditorPlugin.showImageEditor();
    }

    @Override
    public ImagePickerPlugin getImagePickerPlugin() {
        return mImagePickerPlugin;
    }

    @Override
    public void onImageEdited(File imageFile, File avatarFile) {
        ((ImageView) findViewById(R.id.image_view)).setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
        // With no avatar file the avatar view is cleared, so an earlier avatar does not stay
        // beside the new image.
        if (avatarFile != null) {
            ((ImageView) findViewById(R.id.avatar_image_view)).setImageBitmap(BitmapFactory.decodeFile(avatarFile.getAbsolutePath()));
        } else {
            ((ImageView) findViewById(R.id.avatar_image_view)).setImageDrawable(null);
        }
    }

    @Override
    public ImageEditorPlugin getImageEditorPlugin() {
        return mImageEditorPlugin;
    }
}
