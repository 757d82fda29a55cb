/*
 * Holds app-wide constants: a log tag, three shared Typeface slots that are filled elsewhere,
 * millisecond durations and request URL templates.
 */
package com.obrovan.ajt.constants;

import android.graphics.Typeface;

public class Constants {
    public static final String LOG_TAG = "project_debug";

    public static Typeface PFSquareSansPro_Regular;
    public static Typeface PFSquareSansPro_Bold;
    public static Typeface PFSquareSansPro_Light;

    /**
     * Checks only the Bold slot, so it treats the three fonts as loaded together.
     */
    public static boolean isFontAlreadyLoaded() {
        return PFSquareSansPro_Bold != null;
    }

    /**
     * Durations are in milliseconds; DAY works out to 1000 * 60 * 60 * 24 = 86,400,000, which fits
     * in an int.
     */
    public static final int SECOND = 1000;
    public static final int MINUTE = SECOND * 60;
    public static final int HOUR = MINUTE * 60;
    public static final int DAY = HOUR * 24;

    public class request_url{
        public static final String server_current_url = "http://server.example";
        public static final String server_test_url = "http://server.example";

        public static final String TOGGLE_SOURCE_SUBSCRIPTION = server_current_url + "/api/api.php?func=toggle_source_subscription&id=@id&token=@token";
        public static final String TOGGLE_TAG_SUBSCRIPTION = server_current_url + "/api/api.php?func=toggle_tag_subscription&id=@id&token=@token";
    }
}
