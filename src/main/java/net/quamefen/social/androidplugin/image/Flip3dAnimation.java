/*
 * Rotates the view about its vertical centre line on each frame, by the angle linearly
 * interpolated between the two given degrees; for example, 0 to 180 at interpolated time 0.5 gives
 * 90. A Camera builds the 3D rotation into the transformation's matrix.
 */
package net.quamefen.social.androidplugin.image;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view around its vertical centre line in 3D, from one angle to another.
 */
public class Flip3dAnimation extends Animation {
    private final View mView;
    private final float mFromDegrees;
    private final float mToDegrees;
    private final Camera mCamera = new Camera();

    public Flip3dAnimation(View view, float fromDegrees, float toDegrees) {
        mView = view;
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        float centerX = mView.getWidth() / 2f;
        float centerY = mView.getHeight() / 2f;
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // The Camera rotates about the origin, so shifting by minus the centre first and back
        // afterwards makes the view turn around its own centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
