/*
 * Stand-in for the subsampling image view's image source (the served 3.10.0 lacks members the
 * project's fork had): it carries a bitmap.
 */
package com.davemorrissey.labs.subscaleview;

import android.graphics.Bitmap;

public final class ImageSource {
    private final Bitmap mBitmap;

    private ImageSource(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static ImageSource bitmap(Bitmap bitmap) {
        return new ImageSource(bitmap);
    }

    Bitmap getBitmap() {
        return mBitmap;
    }
}
