/*
 * Edit text that can be marked invalid. onFail swaps in the fail background and plays a shake, and
 * onReset restores the background captured at construction. The fail background comes from the
 * failBackground XML attribute or from setFailBackground. A text watcher calls onReset as soon as
 * the user edits a failed field, and setLayoutParams adds 2dp to the top and bottom margins.
 */
package com.obrovan.ajt.custom_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;

import com.obrovan.ajt.R;
import com.obrovan.ajt.helpers.ShakeAnimation;

@SuppressLint("AppCompatCustomView")
public class FailableEditText extends EditText implements IFailable {
    /**
     * Each constructor builds the animation after super and before initialize; one instance is
     * reused for every shake.
     */
    private final Animation shakeAnimation;
    private Drawable background;
    private Drawable failBackground;
    /**
     * True between onFail and onReset, so the text watcher resets only a field that has actually
     * failed.
     */
    private boolean fail;

    public FailableEditText(Context context) {
        super(context);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, null, 0);
    }

    public FailableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, attrs, 0);
    }

    public FailableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shakeAnimation = new ShakeAnimation(getResources().getDisplayMetrics());
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr) {
        // Read after the super constructor has applied XML styling, so onReset restores the styled
        // background rather than a later replacement.
        background = getBackground();

        // When built from code, attrs is null and failBackground stays null until
        // setFailBackground is called; onFail would then clear the background.
        if (attrs != null) {
            TypedArray ta = null;

            try {
                ta = context.obtainStyledAttributes(attrs, R.styleable.FailableEditText, defStyleAttr, 0);

                failBackground = ta.getDrawable(R.styleable.FailableEditText_failBackground);
            } finally {
                if (ta != null)
                    ta.recycle();
            }
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Normal typing on a valid field skips the reset, so the background is not
                // reassigned on every keystroke.
                if (fail)
                    onReset();
            }
        });
    }

    public void setFailBackground(Drawable failBackground) {
        this.failBackground = failBackground;
    }

    @Override
    public void onFail() {
        fail = true;

        setBackground(failBackground);

        // Restarts the shared shake animation from the beginning on each call.
        startAnimation(shakeAnimation);
    }

    @Override
    public void onReset() {
        fail = false;

        setBackground(background);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            // Converts 2dp to pixels and rounds up; at density 2.625 that is 5.25, so 6 px.
            int marginAdjust = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

            // The margins are incremented in place, so each call with the same params object adds
            // the adjustment again.
            margins.topMargin += marginAdjust;
            margins.bottomMargin += marginAdjust;
        }

        super.setLayoutParams(params);
    }
}
