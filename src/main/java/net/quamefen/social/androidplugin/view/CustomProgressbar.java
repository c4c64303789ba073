/*
 * Fades a frame layout holding the inflated progressbar layout in and out by animating its own
 * alpha. show() starts an animation from the current alpha to 1 and makes the view visible at
 * once. hide() animates toward 0 and sets the view INVISIBLE when that animation ends. Each call
 * replaces the shared animator and cancels one that is still running, so the most recent call
 * decides the final state.
 */
package net.quamefen.social.androidplugin.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.quamefen.selfiego.plugin.R;

public class CustomProgressbar extends FrameLayout {

    private ObjectAnimator mObjectAnimator;
    /**
     * Animation length in milliseconds. It is read only when an animator is built, so a running
     * fade keeps its old length.
     */
    private int mDuration = 300;

    /**
     * Attached only to hide animators. show() builds a fresh animator, so a shown view never
     * inherits it.
     */
    private final AnimatorListenerAdapter mHideViewListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(INVISIBLE);
        }
    };

    public CustomProgressbar(@NonNull Context context) {
        super(context);
        init();
    }

    public CustomProgressbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomProgressbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomProgressbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.progressbar, this);
    }

    public void show() {
        startAlphaAnimation(getAlpha(), 1);
        // Must follow the animation start. Cancelling a running hide animation still fires its end
        // callback, which sets INVISIBLE, and this line then restores VISIBLE.
        setVisibility(VISIBLE);
    }

    public void hide() {
        startAlphaAnimation(getAlpha(), 0);
        mObjectAnimator.addListener(mHideViewListener);
    }

    /**
     * Starting from the current alpha lets a reversal pick up mid-fade. For example, hiding at
     * alpha 0.4 fades from 0.4 to 0 rather than jumping to 1 first.
     */
    private void startAlphaAnimation(float from, float to) {
        if (mObjectAnimator != null && mObjectAnimator.isRunning()) {
            mObjectAnimator.cancel();
        }

        mObjectAnimator = new ObjectAnimator();
        mObjectAnimator.setTarget(this);
        mObjectAnimator.setPropertyName("alpha");
        mObjectAnimator.setFloatValues(from, to);
        mObjectAnimator.setDuration(mDuration);
        mObjectAnimator.start();
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
