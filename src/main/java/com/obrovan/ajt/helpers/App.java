package com.obrovan.ajt.helpers;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Build;

import com.obrovan.ajt.R;
import com.obrovan.ajt.model.Banner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * The application: a process-wide singleton holding the shared Gson and the horizontal banners.
 */
public class App extends Application {

    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Uri.class, new UriGsonTypeAdapter())
            .create();

    /**
     * Set once the full-screen banner has been shown in this process.
     */
    public static boolean isBannerShowed = false;

    private static App instance;

    private ArrayList<Banner> bannersNews;
    private ArrayList<Banner> bannersEvents;
    private int bannersPeriod;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("com.obrovan.ajt",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Null until the horizontal banners have been fetched.
     */
    public ArrayList<Banner> getBannersNews() {
        return bannersNews;
    }

    public ArrayList<Banner> getBannersEvents() {
        return bannersEvents;
    }

    public int getBannersPeriod() {
        return bannersPeriod;
    }

    /**
     * One fetch serves both feeds, so each gets its own copy of the list.
     */
    public void setBanners(ArrayList<Banner> banners, int bannerPos) {
        bannersNews = new ArrayList<>(banners);
        bannersEvents = new ArrayList<>(banners);
        bannersPeriod = bannerPos;
    }
}
