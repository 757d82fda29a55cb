/*
 * A clickable text view used as a button. Each constructor passes its arguments to initialize,
 * which makes the view clickable. It then adds centered gravity and a clickable background only
 * where the XML attributes or the default style did not already set them.
 */
package com.obrovan.ajt.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.obrovan.ajt.R;

public class CustomButton extends AppCompatTextView {
    public CustomButton(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr) {
        setClickable(true);

        // Index 0 of the result is gravity and index 1 is background, matching the order of the
        // requested array, so hasValue(0) and hasValue(1) test those two.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.gravity, android.R.attr.background}, defStyleAttr, 0);

        try {
            if (!ta.hasValue(0))
                setGravity(Gravity.CENTER);
            if (!ta.hasValue(1))
                setBackgroundResource(R.drawable.clickable_background);
        } finally {
            // Recycling in finally returns the TypedArray even if a setter throws.
            ta.recycle();
        }
    }
}
