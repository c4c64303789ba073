/*
 * Builds a horizontal seek control from an inflated layout: a touch panel, a handle, a filled line
 * and a value label. Touches on the panel map to an integer in 0..max, or in -max..max in centre
 * mode. Each change moves the handle, label and line through layout margins and notifies listeners
 * with the value, a percent of max, and whether a touch caused it. The setters follow the same
 * path but report touch as false. A layout change only repositions, using the mode, max and value
 * that XML attributes may have set.
 */
package net.quamefen.social.androidplugin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import net.quamefen.selfiego.plugin.R;

public class CustomSeekBar extends LinearLayout {

    public interface OnValueChangeListener {
        void onChange(int value, int valuePercent, boolean touch);
    }

    /**
     * Notified in insertion order. Adding the same listener twice makes it fire twice.
     */
    private final List<OnValueChangeListener> mListeners = new LinkedList<>();

    private TextView mValueTextView;
    private View mHandleView;
    private View mLineView;
    private View mSeekBar;

    private boolean mStartFromCenter;
    private int mMaxValue = 100;
    private int mValue;
    /**
     * Half the handle size in pixels. The handle's centre is kept at least this far from both
     * panel edges.
     */
    private int mHandleRadius;

    public CustomSeekBar(Context context) {
        super(context);
        init(null);
    }

    public CustomSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        inflate(getContext(), R.layout.custom_seekbar, this);

        mValueTextView = (TextView) findViewById(R.id.value_text);
        mHandleView = findViewById(R.id.seekbar_handle);
        mLineView = findViewById(R.id.seekbar_line);
        mSeekBar = findViewById(R.id.seekbar_panel);

        int handleSize = getResources().getDimensionPixelSize(R.dimen.seekbar_handle_size);
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_horizontal_padding);

        // The label is as wide as the handle plus the horizontal padding on each side, and it
        // moves with the handle.
        mValueTextView.setWidth(handleSize + 2 * horizontalPadding);
        mHandleRadius = handleSize / 2;

        mSeekBar.setOnTouchListener(createSeekBarOnTouchListener());

        if (attrs != null) {
            initAttrs(attrs);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener createSeekBarOnTouchListener() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int oldValue = mValue;
                int x = (int) motionEvent.getX();
                int width = mSeekBar.getWidth();
                // Clamps the touch to the handle's centre range. With width 200 and radius 10, x
                // stays within 10..190.
                if (x < mHandleRadius) {
                    x = mHandleRadius;
                } else if (x > (width - mHandleRadius)) {
                    x = width - mHandleRadius;
                }

                if (mStartFromCenter) {
                    int halfWidth = width / 2;
                    // Centre mode measures from the middle. With width 200, radius 10 and max 100,
                    // x=190 gives 90*100/90=100 and x=10 gives -100. Integer division truncates
                    // toward zero.
                    mValue = (x - halfWidth) * mMaxValue / (halfWidth - mHandleRadius);
                } else {
                    // From-start mode: with width 200 and radius 10, x=10 gives 0, x=100 gives
                    // 90*100/180=50 and x=190 gives max.
                    mValue = (x - mHandleRadius) * mMaxValue / (width - 2 * mHandleRadius);
                }

                // Moves within the same integer step cause no relayout and no callbacks.
                if (mValue != oldValue) {
                    relayoutSeekBar();
                    fireListeners(true);
                }

                // Returning false leaves the event unconsumed by this listener.
                return false;
            }
        };
    }

    /**
     * Only attributes present in XML override the field defaults. The TypedArray must be recycled
     * after reading.
     */
    private void initAttrs(AttributeSet attrs) {
        TypedArray typedAttr = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSeekBar);

        if (typedAttr.hasValue(R.styleable.CustomSeekBar_startFromCenter)) {
            mStartFromCenter = typedAttr.getBoolean(R.styleable.CustomSeekBar_startFromCenter, false);
        }

        if (typedAttr.hasValue(R.styleable.CustomSeekBar_maxValue)) {
            mMaxValue = typedAttr.getInt(R.styleable.CustomSeekBar_maxValue, 100);
        }

        if (typedAttr.hasValue(R.styleable.CustomSeekBar_value)) {
            mValue = typedAttr.getInt(R.styleable.CustomSeekBar_value, 0);
        }

        typedAttr.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Widths are known only after layout, so values set earlier, for example from XML, are
        // drawn here.
        if (changed) {
            relayoutSeekBar();
        }
    }

    private void relayoutSeekBar() {
        int width = mSeekBar.getWidth();
        int halfWidth = width / 2;

        if (mStartFromCenter) {
            // Offset of the handle centre from the midpoint, using half the track. With width 200,
            // radius 10 and max 100, value 50 gives 100+45=145 and value -50 gives 55.
            int margin = mSeekBar.getWidth() / 2 + mValue * (mSeekBar.getWidth() - 2 * mHandleRadius) / mMaxValue / 2;
            if (mValue < 0) {
                setHandleAndTextPos(margin - mHandleRadius);
                // For a negative value the line spans from the handle to the middle. Value -50
                // gives 55..100 in the example above.
                setLinePos(margin, halfWidth);
            } else if (mValue > 0) {
                setHandleAndTextPos(margin - mHandleRadius);
                // For a positive value the line spans from the middle to the handle. The end
                // margin is width minus margin, so value 50 gives 100..145.
                setLinePos(halfWidth, width - margin);
            } else {
                setHandleAndTextPos(halfWidth - mHandleRadius);
                setLinePos(halfWidth, halfWidth);
            }
        } else {
            // Value 50 of 100 with width 200 and radius 10 gives 10+90=100. The handle's left edge
            // is then at 90 and the line fills 0..100.
            int margin = mHandleRadius + mValue * (mSeekBar.getWidth() - 2 * mHandleRadius) / mMaxValue;
            setHandleAndTextPos(margin - mHandleRadius);
            setLinePos(0, width - margin);
        }

        // Shows the raw value, which is negative left of centre in centre mode.
        mValueTextView.setText(String.valueOf(mValue));
    }

    private void setHandleAndTextPos(int left) {
        setLeft(mHandleView, left);
        setLeft(mValueTextView, left);
    }

    /**
     * Positions through the start margin, so the layout params must be MarginLayoutParams. In
     * right-to-left layouts the start margin is measured from the right edge.
     */
    private static void setLeft(View view, int left) {
        ViewGroup.MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        params.setMarginStart(left);
        view.setLayoutParams(params);
    }

    private void setLinePos(int left, int right) {
        ViewGroup.MarginLayoutParams params = (MarginLayoutParams) mLineView.getLayoutParams();
        params.setMarginStart(left);
        params.setMarginEnd(right);
        mLineView.setLayoutParams(params);
    }

    /**
     * The current value is kept as is when the mode changes. Only the geometry and the listeners
     * are refreshed.
     */
    public void setStartFromCenter(boolean startFromCenter) {
        if (mStartFromCenter != startFromCenter) {
            mStartFromCenter = startFromCenter;
            relayoutSeekBar();
            fireListeners(false);
        }
    }

    public void addValueListener(OnValueChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeValueListener(OnValueChangeListener listener) {
        mListeners.remove(listener);
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Does not clamp: the value goes straight into the margin arithmetic.
     */
    public void setValue(int value) {
        if (mValue != value) {
            mValue = value;
            relayoutSeekBar();
            fireListeners(false);
        }
    }

    /**
     * Listeners are not notified, even though their percent would now differ.
     */
    public void setMaxValue(int maxValue) {
        if (mMaxValue != maxValue) {
            mMaxValue = maxValue;
            relayoutSeekBar();
        }
    }

    private void fireListeners(boolean touch) {
        // Max must be non-zero here. For example, value 50 with max 200 gives 25, and -30 with max
        // 100 gives -30.
        int percent = mValue * 100 / mMaxValue;
        for (OnValueChangeListener listener : mListeners) {
            listener.onChange(mValue, percent, touch);
        }
    }

    public int getMaxValue() {
        return mMaxValue;
    }
}
