package com.obrovan.ajt.helpers;

import com.obrovan.ajt.model.NewsModel;

import java.util.Comparator;

/**
 * Events by their start time, then by title; an event without a readable time goes last.
 */
public class EventsComparator implements Comparator<NewsModel> {

    @Override
    public int compare(NewsModel first, NewsModel second) {
        int byTime = Long.compare(time(first), time(second));
        if (byTime != 0) {
            return byTime;
        }
        return String.valueOf(first.getTitle()).compareTo(String.valueOf(second.getTitle()));
    }

    private static long time(NewsModel event) {
        try {
            return event.getEventDate().getTime();
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }
}
