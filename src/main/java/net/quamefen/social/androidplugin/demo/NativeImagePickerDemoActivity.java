/*
 * Demo that opens the native image picker plugin as soon as the activity starts, and forwards
 * activity results and destruction to it.
 */
package net.quamefen.social.androidplugin.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import net.quamefen.social.androidplugin.imagepicker.NativeImagePickerPlugin;

public class NativeImagePickerDemoActivity extends Activity {
    private final NativeImagePickerPlugin mPickerPlugin = new NativeImagePickerPlugin();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPickerPlugin.onCreate(this);
        // A saved state means the activity is being recreated, for example after rotation, so the
        // picker is not opened a second time.
        if (savedInstanceState == null) {
            mPickerPlugin.showPicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin sees every result first, and only results it reports as not handled reach the
        // default handling.
        if (!mPickerPlugin.onActivityResult(requestCode, resultCode, data).isHandled()) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        mPickerPlugin.onDestroy();
        super.onDestroy();
    }
}
