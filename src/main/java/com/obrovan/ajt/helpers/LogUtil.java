package com.obrovan.ajt.helpers;

import android.util.Log;

/**
 * Logging facade; a null message is logged as "null" instead of throwing.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
