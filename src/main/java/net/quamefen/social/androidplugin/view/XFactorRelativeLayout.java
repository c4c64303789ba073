package net.quamefen.social.androidplugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose x can be set as a fraction of its width, for the "xFraction" animator.
 */
public class XFactorRelativeLayout extends RelativeLayout {

    public XFactorRelativeLayout(Context context) {
        super(context);
    }

    public XFactorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XFactorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getXFraction() {
        int width = getWidth();
        return width == 0 ? 0 : getX() / width;
    }

    public void setXFraction(float xFraction) {
        setX(getWidth() * xFraction);
    }
}
