/*
 * Stores login, push and registration tokens plus full-screen banner data as key-value pairs in
 * one private preferences file, looked up through the App instance on every call. Writers are
 * synchronized on the class and save with apply(), while readers are unsynchronized and return a
 * fixed default when a key is unset.
 */
package com.obrovan.ajt.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrovan.ajt.model.Banner;
import com.google.gson.Gson;

public class SharedPreferencesUtil {

    private static final String PREFERENCES_NAME               = "com.obrovan.ajt";
    private static final String SHARED_PREFERENCES_REG_TOKEN_SENT  = "com.obrovan.ajt.reg_token_sent";
    private static final String SHARED_PREFERENCES_LOGIN_TOKEN  = "com.obrovan.ajt.token";
    private static final String SHARED_PREFERENCES_PUSH_TOKEN  = "com.obrovan.ajt.push_token";
    private static final String SHARED_PREFERENCES_REG_TOKEN       = "com.obrovan.ajt.reg_token";
    private static final String SHARED_PREFERENCES_BANNER_FULL       = "com.obrovan.ajt.banner_full";
    private static final String SHARED_PREFERENCES_BANNERS_DOWNLOAD_DATE       = "com.obrovan.ajt.download_date";
    private static final String SHARED_PREFERENCES_BANNER_FULL_SHOW_DATE       = "com.obrovan.ajt.show_date";

    /**
     * Needs App.getInstance() to be set. Android caches the SharedPreferences object per name, so
     * repeated lookups stay cheap.
     */
    private static SharedPreferences sharedPreferences() {
        return App.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor sharedPreferencesEditor() {
        return sharedPreferences().edit();
    }

    public static boolean isTokenSent() {
        return sharedPreferences().getBoolean(SHARED_PREFERENCES_REG_TOKEN_SENT, false);
    }

    public static synchronized void writeTokenSent(boolean isSent) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later read sees the new value even before it is saved.
        sharedPreferencesEditor().putBoolean(SHARED_PREFERENCES_REG_TOKEN_SENT, isSent).apply();
    }

    /**
     * Both stored dates read as 0 when they were never written.
     */
    public static long readShowDate() {
        return sharedPreferences().getLong(SHARED_PREFERENCES_BANNER_FULL_SHOW_DATE, 0L);
    }
    public static synchronized void writeShowDate(long time) {
        sharedPreferencesEditor().putLong(SHARED_PREFERENCES_BANNER_FULL_SHOW_DATE, time).apply();
    }

    public static long readDownloadDate() {
        return sharedPreferences().getLong(SHARED_PREFERENCES_BANNERS_DOWNLOAD_DATE, 0L);
    }
    public static synchronized void writeDownloadDate(long time) {
        sharedPreferencesEditor().putLong(SHARED_PREFERENCES_BANNERS_DOWNLOAD_DATE, time).apply();
    }

    public static Banner readBannerFull() {
        // A missing key yields null rather than an empty banner; otherwise the stored JSON is
        // rebuilt by a fresh Gson from Banner's fields.
        String json = sharedPreferences().getString(SHARED_PREFERENCES_BANNER_FULL, null);
        if (json == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(json, Banner.class);
    }
    public static synchronized void writeBannerFull(Banner banner) {
        Gson gson = new Gson();
        // The whole banner is serialized to one JSON string, replacing any earlier one.
        sharedPreferencesEditor().putString(SHARED_PREFERENCES_BANNER_FULL, gson.toJson(banner)).apply();
    }

    public static synchronized void setToken(String token) {
        LogUtil.d("project_debug","setToken");
        sharedPreferencesEditor().putString(SHARED_PREFERENCES_LOGIN_TOKEN, token).apply();
    }

    public static String getToken() {
        // An unset token reads as an empty string rather than null.
        return sharedPreferences().getString(SHARED_PREFERENCES_LOGIN_TOKEN, "");
    }

    public static String getPushToken() {
        return sharedPreferences().getString(SHARED_PREFERENCES_PUSH_TOKEN, "");
    }

    public static synchronized void setPushToken(String pushToken) {
        sharedPreferencesEditor().putString(SHARED_PREFERENCES_PUSH_TOKEN, pushToken).apply();
    }
}
