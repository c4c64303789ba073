/*
 * Stand-in for the project's fork of the subsampling image view: the served 3.10.0 lacks
 * addOnAnimationEndRunnable, resetScaleAndCenterAnimated(int), setDefaultScale and a public
 * restoreState. A small working view with the members the project calls: it draws the bitmap at
 * a scale around a centre given in source coordinates, and maps view points to source points.
 */
package com.davemorrissey.labs.subscaleview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library view, this stub handles no touch input, so pan, pinch zoom and double-tap do
 * nothing; only calls from code move or scale the image.
 */
public class SubsamplingScaleImageView extends View {
    public static final int SCALE_TYPE_CUSTOM = 3;

    private final List<Runnable> mOnAnimationEndRunnables = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    private int mMinimumScaleType;
    private float mMinScale;
    private float mMaxScale = 2f;
    private float mDefaultScale = 1f;
    private float mScale = 1f;
    private PointF mCenter = new PointF();

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(ImageSource imageSource) {
        mBitmap = imageSource.getBitmap();
        mCenter = new PointF(mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
        invalidate();
    }

    public void recycle() {
        mBitmap = null;
        invalidate();
    }

    public void addOnAnimationEndRunnable(Runnable runnable) {
        mOnAnimationEndRunnables.add(runnable);
    }

    /** The runnables run when a view animation started here ends. */
    @Override
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (Runnable runnable : new ArrayList<>(mOnAnimationEndRunnables)) {
                    runnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        super.startAnimation(animation);
    }

    public void setMinimumScaleType(int scaleType) {
        mMinimumScaleType = scaleType;
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    public void setDefaultScale(float defaultScale) {
        mDefaultScale = defaultScale;
    }

    /** Custom scale type keeps the given minimum; otherwise the whole image fits the view. */
    private float minScale() {
        // Any scale type other than custom fits the whole image inside the view here, so a
        // centre-crop type also fits rather than filling the view as it does in the library.
        if (mMinimumScaleType == SCALE_TYPE_CUSTOM || mBitmap == null || getWidth() == 0) {
            return mMinScale;
        }
        return Math.min(getWidth() * 1f / mBitmap.getWidth(), getHeight() * 1f / mBitmap.getHeight());
    }

    public void setScaleAndCenter(float scale, PointF center) {
        mScale = Math.max(minScale(), Math.min(mMaxScale, scale));
        mCenter = new PointF(center.x, center.y);
        invalidate();
    }

    public void resetScaleAndCenterAnimated(int duration) {
        if (mBitmap == null) {
            return;
        }
        final float fromScale = mScale;
        final PointF from = new PointF(mCenter.x, mCenter.y);
        final PointF to = new PointF(mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                setScaleAndCenter(fromScale + (mDefaultScale - fromScale) * f,
                        new PointF(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f));
            }
        });
        animator.start();
    }

    /**
     * Unlike the library, which gives null before an image is ready, this always computes a point,
     * even with no image set.
     */
    public PointF viewToSourceCoord(float viewX, float viewY, PointF target) {
        target.set(mCenter.x + (viewX - getWidth() / 2f) / mScale,
                mCenter.y + (viewY - getHeight() / 2f) / mScale);
        return target;
    }

    /**
     * Never null here, unlike the library before an image is shown.
     */
    public ImageViewState getState() {
        return new ImageViewState(mScale, mCenter);
    }

    public void restoreState(ImageViewState state) {
        if (state != null) {
            setScaleAndCenter(state.getScale(), state.getCenter());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(mScale, mScale);
            canvas.translate(-mCenter.x, -mCenter.y);
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            canvas.restore();
        }
    }
}
