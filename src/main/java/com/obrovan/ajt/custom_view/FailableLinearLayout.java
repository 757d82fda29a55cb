/*
 * Linear layout with the same fail and reset behaviour as the edit text. onFail shows the fail
 * background and shakes, and onReset restores the background captured in initialize. The fail
 * background is set from XML or from setFailBackground. No fail flag is kept and nothing resets
 * the view on its own, so callers must call onReset themselves. setLayoutParams widens the top and
 * bottom margins by 2dp, rounded up.
 */
package com.obrovan.ajt.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.obrovan.ajt.R;
import com.obrovan.ajt.helpers.ShakeAnimation;

public class FailableLinearLayout extends LinearLayout implements IFailable {
    private final Animation shakeAnimation;
    private Drawable background;
    private Drawable failBackground;

    public FailableLinearLayout(Context context) {
        super(context);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, null, 0);
    }

    public FailableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, attrs, 0);
    }

    public FailableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr) {
        // Captured after super has applied XML styling; this is what onReset puts back.
        background = getBackground();

        // The code-only constructor passes null attrs, which leaves failBackground null until
        // setFailBackground supplies one.
        if (attrs != null) {
            TypedArray ta = null;

            try {
                ta = context.obtainStyledAttributes(attrs, R.styleable.FailableLinearLayout, defStyleAttr, 0);

                failBackground = ta.getDrawable(R.styleable.FailableLinearLayout_failBackground);
            } finally {
                if (ta != null)
                    ta.recycle();
            }
        }
    }

    public void setFailBackground(Drawable failBackground) {
        this.failBackground = failBackground;
    }

    @Override
    public void onFail() {
        // ViewCompat.setBackground works across API levels; a null failBackground removes the
        // background entirely.
        ViewCompat.setBackground(this, failBackground);

        startAnimation(shakeAnimation);
    }

    @Override
    public void onReset() {
        ViewCompat.setBackground(this, background);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            // At density 1.5, 2dp becomes 3.0 px, so 3 px are added above and below.
            int marginAdjust = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

            margins.topMargin += marginAdjust;
            margins.bottomMargin += marginAdjust;
        }

        // Called after the adjustment so the parent sees the widened margins.
        super.setLayoutParams(params);
    }
}
