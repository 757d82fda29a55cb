/*
 * Turns a server response into models: each item in the array under AlefQuery.AQ_DATA becomes a
 * NewsModel in getNewsAndEvents or a string map in getPOI. Both return an empty list when the
 * array is missing and skip entries that are not objects. Both read scalar fields through text, so
 * a null or absent value becomes an empty string. timestamp fills in seconds since the epoch from
 * an ISO date when an item has no timestamp. getInstance shares one lazily created parser that
 * holds the application context.
 */
package com.obrovan.ajt.parse;

import android.content.Context;

import com.obrovan.ajt.R;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.model.NewsModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the items of a whole server response (the array under "data") into the app's models.
 */
public class JSONParser {

    /**
     * Every point-of-interest map gets each of these keys, with an empty value when the item lacks
     * that field.
     */
    private static final String[] POI_KEYS = {"name", "address", "source", "keywords", "lat", "lng", "link"};

    private static JSONParser instance;

    private final Context context;

    public JSONParser(Context context) {
        // The application context is kept, so the shared instance does not hold on to the activity
        // that created it.
        this.context = context.getApplicationContext();
    }

    public static JSONParser getInstance(Context context) {
        // Created on the first call; later calls return the same instance whatever context they
        // pass.
        if (instance == null) {
            instance = new JSONParser(context);
        }
        return instance;
    }

    /**
     * Never null, and open to the banners the feeds insert. An empty title becomes
     * R.string.without_title; a missing dateTS / eventDateTS is taken from dt / event_dt.
     */
    public List<NewsModel> getNewsAndEvents(JSONObject response) {
        List<NewsModel> list = new ArrayList<>();
        JSONArray items = response.optJSONArray(AlefQuery.AQ_DATA);
        // The null check in the loop condition turns a missing or non-array data field into an
        // empty list.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // optJSONObject gives null for an entry that is not an object, so that entry is
            // dropped while the rest of the response is still read.
            if (item == null) {
                continue;
            }
            NewsModel news = new NewsModel();
            news.setId(text(item, "id"));
            news.setDt(text(item, "dt"));
            String title = text(item, "title");
            // trim is used only to test for a blank title; a title with text keeps its surrounding
            // spaces.
            news.setTitle(title.trim().isEmpty() ? context.getString(R.string.without_title) : title);
            news.setTxt(text(item, "txt"));
            news.setImg(text(item, "img"));
            news.setIsEvent(text(item, "isEvent"));
            news.setEvent_lat(text(item, "event_lat"));
            news.setEvent_lng(text(item, "event_lng"));
            news.setEvent_address(text(item, "event_address"));
            news.setEvent_dt(text(item, "event_dt"));
            news.setViews(text(item, "views"));
            news.setSource(text(item, "source"));
            news.setSource_id(text(item, "source_id"));
            news.setTags_txt(text(item, "tags_txt"));
            news.setSource_subscr(text(item, "source_subscr"));
            news.setTag0_Subscr(text(item, "tag0_Subscr"));
            news.setTag1_Subscr(text(item, "tag1_Subscr"));
            // dt and event_dt must already be set here, because the timestamps fall back to them.
            news.setDateTS(timestamp(item, "dateTS", news.getDt()));
            news.setEventDateTS(timestamp(item, "eventDateTS", news.getEvent_dt()));

            List<String> images = new ArrayList<>();
            JSONArray imageArray = item.optJSONArray("images");
            for (int j = 0; imageArray != null && j < imageArray.length(); j++) {
                images.add(imageArray.optString(j));
            }
            news.setImages(images);

            List<String[]> tags = new ArrayList<>();
            JSONArray tagArray = item.optJSONArray("tags");
            for (int j = 0; tagArray != null && j < tagArray.length(); j++) {
                JSONArray tag = tagArray.optJSONArray(j);
                // Tags with fewer than two elements are dropped; longer ones keep every element,
                // turned into strings.
                if (tag != null && tag.length() >= 2) {
                    String[] parts = new String[tag.length()];
                    for (int k = 0; k < parts.length; k++) {
                        parts[k] = tag.optString(k);
                    }
                    tags.add(parts);
                }
            }
            news.setTags(tags);
            list.add(news);
        }
        return list;
    }

    public List<HashMap<String, String>> getPOI(JSONObject response) {
        List<HashMap<String, String>> list = new ArrayList<>();
        JSONArray items = response.optJSONArray(AlefQuery.AQ_DATA);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            HashMap<String, String> poi = new HashMap<>();
            for (String key : POI_KEYS) {
                poi.put(key, text(item, key));
            }
            list.add(poi);
        }
        return list;
    }

    private static String text(JSONObject item, String key) {
        // isNull is true both for JSON null and for a missing key, so both give an empty string,
        // where optString alone would turn JSON null into the text "null".
        return item.isNull(key) ? "" : item.optString(key);
    }

    private static String timestamp(JSONObject item, String key, String date) {
        String seconds = text(item, key);
        // A timestamp given by the server is used as it is. Otherwise the date is parsed and its
        // milliseconds are divided by 1000: a date 90,500 ms after the epoch gives "90".
        if (seconds.isEmpty() && !date.isEmpty()) {
            try {
                seconds = String.valueOf(DateParser.fromISODateString(date).getTime() / 1000L);
            } catch (Exception e) {
                // an unreadable date leaves the time empty
            }
        }
        return seconds;
    }
}
