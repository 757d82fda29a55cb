package com.obrovan.ajt.helpers;

import com.obrovan.ajt.model.NewsModel;

/**
 * Carries a NewsModel through an intent extra as JSON.
 */
public class JsonUtil {

    public static String serialize(NewsModel news) {
        return App.GSON.toJson(news);
    }

    /**
     * Null for a null text, as when a screen is opened without the extra.
     */
    public static NewsModel deserializeToNews(String json) {
        return App.GSON.fromJson(json, NewsModel.class);
    }
}
