/*
 * Radio group that shows an invalid state the same way as the other fail-capable views. The fail
 * background comes from XML or setFailBackground and is shown with a shake on onFail, and onReset
 * restores the original background. RadioGroup offers only the Context and Context-with-attributes
 * constructors, so initialize takes no default style and reads attributes with style 0.
 * setLayoutParams adds 2dp to the top and bottom margins.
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
import android.widget.RadioGroup;

import com.obrovan.ajt.R;
import com.obrovan.ajt.helpers.ShakeAnimation;

public class FailableRadioGroup extends RadioGroup implements IFailable {
    private final Animation shakeAnimation;
    private Drawable background;
    private Drawable failBackground;

    public FailableRadioGroup(Context context) {
        super(context);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, null);
    }

    public FailableRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Snapshot of the styled background taken once; onReset always returns to it.
        background = getBackground();

        if (attrs != null) {
            TypedArray ta = null;

            try {
                // Passes 0 for both default style arguments, so only attributes written on the
                // element or its theme apply.
                ta = context.obtainStyledAttributes(attrs, R.styleable.FailableRadioGroup, 0, 0);

                failBackground = ta.getDrawable(R.styleable.FailableRadioGroup_failBackground);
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
        // A null failBackground, as in the code-only constructor without a setter call, clears the
        // background.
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
            // At density 1.0, 2dp is exactly 2 px, and ceil leaves it at 2.
            int marginAdjust = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

            margins.topMargin += marginAdjust;
            margins.bottomMargin += marginAdjust;
        }

        super.setLayoutParams(params);
    }
}
