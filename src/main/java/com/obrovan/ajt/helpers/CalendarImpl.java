/*
 * Converts Hebrew dates to absolute day numbers and absolute day numbers to Gregorian dates.
 * absoluteFromJewishDate adds the day of the month, the lengths of the earlier months counted from
 * Tishrei, the days up to that year's 1 Tishrei, and HEBREW_EPOCH. Month lengths depend on the
 * year length, which is the difference of jewishCalendarElapsedDays for two consecutive years.
 * gregorianDateFromAbsolute searches forward for the year and month with absoluteFromGregorian.
 */
package com.obrovan.ajt.helpers;

import com.obrovan.ajt.parse.DateParser;

/**
 * Calendar arithmetic over absolute day numbers (day 1 = 1 January of year 1, Gregorian).
 * Hebrew months are numbered from Nisan = 1; Tishrei = 7 starts the year.
 */
public class CalendarImpl {

    private static final int HEBREW_EPOCH = -1373429;

    public int absoluteFromJewishDate(CalendarDate jewishDate) {
        int month = jewishDate.getMonth();
        int year = jewishDate.getYear();
        int days = jewishDate.getDay();
        // Nisan to Elul come after Tishrei to Adar within a Hebrew year, so all months from 7 to
        // the last are added first, then months 1 up to the given one.
        if (month < 7) {
            for (int m = 7; m <= lastMonthOfJewishYear(year); m++) {
                days += lastDayOfJewishMonth(m, year);
            }
            for (int m = 1; m < month; m++) {
                days += lastDayOfJewishMonth(m, year);
            }
        } else {
            for (int m = 7; m < month; m++) {
                days += lastDayOfJewishMonth(m, year);
            }
        }
        return days + jewishCalendarElapsedDays(year) + HEBREW_EPOCH;
    }

    public CalendarDate gregorianDateFromAbsolute(int absolute) {
        // No year has more than 366 days, so this guess is never above the true year and the loop
        // only steps up: absolute 366 gives a guess of 1, which is not below 1 January of year 2
        // (366), so the year becomes 2.
        int year = absolute / 366;
        while (absolute >= absoluteFromGregorian(1, 1, year + 1)) {
            year++;
        }
        int month = 1;
        // Stops at the first month whose last day is not before the date.
        while (absolute > absoluteFromGregorian(lastDayOfGregorianMonth(month, year), month, year)) {
            month++;
        }
        return new CalendarDate(absolute - absoluteFromGregorian(1, month, year) + 1, month, year);
    }

    private static int absoluteFromGregorian(int day, int month, int year) {
        for (int m = 1; m < month; m++) {
            day += lastDayOfGregorianMonth(m, year);
        }
        int previous = year - 1;
        // Adds the whole years before this one: 365 days each, plus one day per leap year by the
        // 4/100/400 rule. For 1 January of year 2 this gives 1 + 365 = 366.
        return day + 365 * previous + previous / 4 - previous / 100 + previous / 400;
    }

    private static int lastDayOfGregorianMonth(int month, int year) {
        if (month == 2) {
            boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
            return leap ? 29 : 28;
        }
        return month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
    }

    private static int lastMonthOfJewishYear(int year) {
        return DateParser.hebrewLeapYear(year) ? 13 : 12;
    }

    private static int lastDayOfJewishMonth(int month, int year) {
        int yearLength = daysInJewishYear(year);
        // Iyar, Tammuz, Elul, Tevet and Adar II always have 29 days. Cheshvan has 29 unless the
        // year length ends in 5, Kislev has 29 when it ends in 3, and Adar has 29 in a common
        // year.
        if (month == 2 || month == 4 || month == 6 || month == 10 || month == 13
                || (month == 8 && yearLength % 10 != 5)
                || (month == 9 && yearLength % 10 == 3)
                || (month == 12 && !DateParser.hebrewLeapYear(year))) {
            return 29;
        }
        return 30;
    }

    private static int daysInJewishYear(int year) {
        return jewishCalendarElapsedDays(year + 1) - jewishCalendarElapsedDays(year);
    }

    /**
     * Days from the Hebrew epoch to 1 Tishrei of the year: the molad of Tishrei with the
     * postponement rules.
     */
    private static int jewishCalendarElapsedDays(int year) {
        // Months before this year: 235 per complete 19-year cycle, plus 12 for each earlier year
        // of the current cycle, plus the leap months among those years. The molad is then carried
        // as days, hours and parts, with 1080 parts to the hour.
        long monthsElapsed = 235L * ((year - 1) / 19) + 12L * ((year - 1) % 19) + (7L * ((year - 1) % 19) + 1) / 19;
        long partsElapsed = 204 + 793 * (monthsElapsed % 1080);
        long hoursElapsed = 5 + 12 * monthsElapsed + 793 * (monthsElapsed / 1080) + partsElapsed / 1080;
        long day = 1 + 29 * monthsElapsed + hoursElapsed / 24;
        long parts = 1080 * (hoursElapsed % 24) + partsElapsed % 1080;
        // These postponement rules move 1 Tishrei one day later: one for a molad late in the day,
        // and two for weekday cases tied to the leap status of this year or the previous one.
        if (parts >= 19440
                || (day % 7 == 2 && parts >= 9924 && !DateParser.hebrewLeapYear(year))
                || (day % 7 == 1 && parts >= 16789 && DateParser.hebrewLeapYear(year - 1))) {
            day++;
        }
        // 1 Tishrei may not fall on the three weekday remainders tested here, so it moves one more
        // day.
        if (day % 7 == 0 || day % 7 == 3 || day % 7 == 5) {
            day++;
        }
        return (int) day;
    }
}
