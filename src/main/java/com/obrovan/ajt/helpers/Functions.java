package com.obrovan.ajt.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.regex.Pattern;

public class Functions {

    public static boolean checkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Error messages of a response can be null; the toast then shows an empty text.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text == null ? "" : text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The token at index after splitting on the literal separator, or "" when there is none.
     */
    public static String Split(String s, String separator, int index) {
        String[] parts = s.split(Pattern.quote(separator));
        return index < parts.length ? parts[index] : "";
    }

    public static float dipToPixels(Context context, float dipValue) {
        return dipToPixels(context.getResources().getDisplayMetrics(), dipValue);
    }

    public static float dipToPixels(DisplayMetrics metrics, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
}
