/*
 * Static UI and formatting helpers. setupUI walks a view tree and attaches touch listeners that
 * call hideSoftKeyboard. drawableToBitmap turns a drawable resource into a Bitmap.
 * getStringFromTimestamp formats Unix seconds as a day.month.year string. The display helpers read
 * the screen size through the App instance's resources.
 */
package com.obrovan.ajt.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Recurses depth-first through the whole hierarchy below view, so calling it once on a root
     * view covers every descendant.
     */
    public static void setupUI(View view, final Context context) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText || view instanceof FrameLayout)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Only an Activity can be asked for its focused view, so other contexts leave
                    // the keyboard as it is.
                    if (context instanceof Activity)
                        hideSoftKeyboard((Activity) context);
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView, context);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity
                    .INPUT_METHOD_SERVICE);
            // The focused view supplies the window token needed to hide the keyboard, so nothing
            // happens when no view has focus.
            if (activity.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
        }
    }

    public static Bitmap drawableToBitmap(Context context, int drawableResId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // A BitmapDrawable that already holds a bitmap is returned as is, without drawing a
            // copy.
            if (bitmapDrawable.getBitmap() != null)
                return bitmapDrawable.getBitmap();
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size report zero or a negative number, so a 1x1 bitmap is
        // used in that case. For example, a width of -1 gives a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        else bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the canvas size so the drawable fills the whole bitmap when drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static String getStringFromTimestamp(long timestamp) {
        String date_str = "";
        try {
            // The timestamp is in seconds and Date expects milliseconds. For example, 86400
            // becomes 86400000 ms and is formatted as 02.01.1970 in UTC.
            Date date = new Date(timestamp * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            date_str = sdf.format(date);
        } catch (Exception ex) {
            LogUtil.e("dateTag",ex.getLocalizedMessage());
        }
        // An empty string is returned if formatting throws.
        return date_str;
    }

    private static int getDisplayWidth() {
        Resources resources = App.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getDisplayHeight() {
        Resources resources = App.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Returns the shorter side of the screen whatever the orientation. For example, 1080x1920
     * gives 1080.
     */
    public static int getMinDisplayDimension() {
        return Math.min(getDisplayWidth(), getDisplayHeight());
    }
}
