/*
 * Immutable holder of a year, month and day; unlike CalendarDate its constructor takes the year
 * first, and CalendarUtil.gregorian2Jewish takes and returns it.
 */
package com.obrovan.ajt.helpers;

/**
 * A date given as year, month, day.
 */
public class GeneralCalendarDate {
    private final int year;
    private final int month;
    private final int day;

    public GeneralCalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
