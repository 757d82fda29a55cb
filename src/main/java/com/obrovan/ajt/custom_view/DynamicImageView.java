/*
 * Image view that adds no behaviour; only the XML inflation constructor exists, so it cannot be
 * built from a Context alone.
 */
package com.obrovan.ajt.custom_view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class DynamicImageView extends AppCompatImageView {

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
