/*
 * Horizontal row of equal-width text segments with one highlighted. setData builds one TextView
 * per label. A tap stores that index, repaints every segment through showSelectedView and then
 * notifies the listener. Colors are fixed hex strings set in initView and parsed on each repaint,
 * and generateShape builds each segment's rounded background. selectedPosition starts at 0, and
 * setSelectedPosition changes it without calling the listener.
 */
package com.obrovan.ajt.custom_view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectableView extends LinearLayout {
    /**
     * Index of the highlighted child; it is not range-checked, so a value outside the child count
     * leaves every segment unhighlighted.
     */
    int selectedPosition = 0;
    Context mContext;
    String colorSelected, colorNotSelected, colorSelectedText, colorNotSelectedText, colorStrokeDefault;

    private OnSelectedListener onSelectedListener;

    public interface OnSelectedListener {
        void onSelected(int position);
    }

    public SelectableView(Context context) {
        super(context);

        initView(context);
    }

    public SelectableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public SelectableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setData(String... names) {
        // Copies the varargs into a list and delegates to the list overload.
        setData(new ArrayList<String>(Arrays.asList(names)));
    }

    /**
     * Appends new segments after any existing children without removing them.
     */
    public void setData(ArrayList<String> items) {
        int index = 0;
        for (final String str : items) {
            // A final copy per item lets each click listener report its own index.
            final int position = index++;
            TextView textView = new TextView(mContext);
            // Zero width with weight 1 gives every segment an equal share of the row.
            textView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            textView.setText(str);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPosition = position;
                    showSelectedView();
                    if (onSelectedListener != null)
                        onSelectedListener.onSelected(position);
                }
            });
            addView(textView);
        }
        // Painting after all children are added lets the loop know which segment is last for
        // corner rounding.
        showSelectedView();
    }

    private void showSelectedView() {
        // Converts 8dp to pixels once per repaint.
        float cornerRadius = convertDpToPixel(8, mContext);
        for (int i = 0; i < getChildCount(); i++) {
            TextView textView = (TextView) getChildAt(i);
            String color;
            // Holds x and y radii for top-left, top-right, bottom-right and bottom-left; middle
            // segments keep all zeros and square corners.
            float[] cornerRadii = {0, 0, 0, 0, 0, 0, 0, 0};
            if (selectedPosition == i) {
                color = colorSelected;
                textView.setTextColor(Color.parseColor(colorSelectedText));
            } else {
                color = colorNotSelected;
                textView.setTextColor(Color.parseColor(colorNotSelectedText));
            }
            // The first segment rounds its top-left and bottom-left corners; the last rounds its
            // top-right and bottom-right.
            if (i == 0)
                cornerRadii = new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
            else if (i == getChildCount() - 1)
                cornerRadii = new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
            // Passes the same color as both gradient ends for a flat fill, with a 1 px stroke in
            // the fully transparent stroke color.
            textView.setBackgroundDrawable(generateShape(color, color, colorStrokeDefault, 1, cornerRadii));
        }
    }

    private void initView(Context context) {
        mContext = context;
        // Asks for full parent width and content height at construction time.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        colorSelected = "#B77C53";
        colorNotSelected = "#F5EFE3";
        colorSelectedText = "#FFFFFF";
        colorNotSelectedText = "#808080";
        colorStrokeDefault = "#00000000";
    }

    /**
     * Color.parseColor throws IllegalArgumentException for unrecognised strings. The gradient runs
     * from startColor at the bottom to endColor at the top, and strokeWidth is in pixels.
     */
    public static Drawable generateShape(String startColor, String endColor, String strokeColor, int strokeWidth, float... cornerRadii) {
        int colorOne = Color.parseColor(startColor);
        int colorTwo = Color.parseColor(endColor);
        int colorStroke = Color.parseColor(strokeColor);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{colorOne, colorTwo});
        gradientDrawable.setStroke(strokeWidth, colorStroke);
        // Expects eight values in GradientDrawable's corner order.
        gradientDrawable.setCornerRadii(cornerRadii);
        return gradientDrawable;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Repaints immediately but does not notify onSelectedListener.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        showSelectedView();
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160; for example, 8dp at 480 dpi gives 8 * 3 = 24 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        onSelectedListener = listener;
    }
}
