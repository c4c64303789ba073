/*
 * Stand-in for the subsampling image view's saved state (see SubsamplingScaleImageView): scale
 * and centre in source coordinates.
 */
package com.davemorrissey.labs.subscaleview;

import android.graphics.PointF;

import java.io.Serializable;

public class ImageViewState implements Serializable {
    private final float mScale;
    private final float mCenterX;
    private final float mCenterY;

    public ImageViewState(float scale, PointF center) {
        mScale = scale;
        mCenterX = center.x;
        mCenterY = center.y;
    }

    public float getScale() {
        return mScale;
    }

    public PointF getCenter() {
        return new PointF(mCenterX, mCenterY);
    }
}
