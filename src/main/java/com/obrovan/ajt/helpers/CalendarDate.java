package com.obrovan.ajt.helpers;

/**
 * A date given as day, month, year; the month is kept as given, whatever its numbering.
 */
public class CalendarDate {
    private final int day;
    private final int month;
    private final int year;

    public CalendarDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
