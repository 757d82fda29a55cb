package com.obrovan.ajt.helpers;

import android.graphics.Bitmap;

import com.obrovan.ajt.model.NewsModel;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;

/**
 * Carries a NewsModel through an intent extra as JSON. Its bitmap is never set and does not
 * travel.
 */
public class JsonUtil {

    private static final Gson GSON = App.GSON.newBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return field.getDeclaredClass() == Bitmap.class;
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            })
            .create();

    public static String serialize(NewsModel news) {
        return GSON.toJson(news);
    }

    /**
     * Null for a null text, as when a screen is opened without the extra.
     */
    public static NewsModel deserializeToNews(String json) {
        return GSON.fromJson(json, NewsModel.class);
    }
}
