/*
 * Shakes a view sideways between -2 dp and +2 dp, converted to pixels (±4 px at density 2). Three
 * reversed repeats of a 50 ms pass give four passes, 200 ms in all.
 */
package com.obrovan.ajt.helpers;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ShakeAnimation extends TranslateAnimation {

    public ShakeAnimation(DisplayMetrics dm) {
        this(dm, 2f);
    }

    private ShakeAnimation(DisplayMetrics dm, float deltDp) {
        super(-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deltDp, dm),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deltDp, dm),0F,0F);
        setDuration(50);
        setRepeatCount(3);
        setRepeatMode(Animation.REVERSE);
    }
}
