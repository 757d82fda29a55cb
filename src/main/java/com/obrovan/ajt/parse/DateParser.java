/*
 * Turns date strings and java.util.Date values into Russian display text, often pairing a
 * Gregorian date with a Hebrew one. String inputs are read by fixed character positions: year 0–3,
 * month 5–6, day 8–9, hour 11–12, minute 14–15. This matches the "yyyy-MM-dd HH:mm:ss" layout that
 * fromISODateString parses. Hebrew dates come either from the in-class civ2heb arithmetic, which
 * returns an index into hebMonth, or from CalendarUtil.gregorian2Jewish, whose 1-based month is
 * named by getJewishMonthName.
 */
package com.obrovan.ajt.parse;

import com.obrovan.ajt.helpers.CalendarDate;
import com.obrovan.ajt.helpers.CalendarImpl;
import com.obrovan.ajt.helpers.CalendarUtil;
import com.obrovan.ajt.helpers.GeneralCalendarDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateParser {

    /**
     * Indexed as civ2heb returns months: 0–10 from Nisan on, 11 for Adar in a common year, and 12
     * and 13 for the two Adars of a leap year.
     */
    protected final static String[] hebMonth = {
            "нисана",
            "ияра",
            "сивана",
            "тамуза",
            "ава",
            "элульа",
            "тишрейа",
            "хешвана",
            "кислева",
            "тевета",
            "швата",
            "адара",
            "адара I",
            "адара II"
    };

    /**
     * Indexed 0–11, the same base as Date.getMonth().
     */
    protected final static String[] cevMonth = {
            "января",
            "февраля",
            "марта",
            "апреля",
            "мая",
            "июня",
            "июля",
            "августа",
            "сентября",
            "октября",
            "ноября",
            "декабря",
    };

    /**
     * Shared by every call; convertDate(Date) and convertDateWithTime set the zone to
     * Europe/Moscow each time before formatting.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static String getTime(String date){
        // Leading zeros are kept, so a time part of 09:07 yields "09:07".
        String hours = date.substring(11,13);
        String minuter = date.substring(14, 16);
        return "" + hours + ":" + minuter;
    }

    public static String getTime(Date date) {
        // A fresh formatter per call pinned to Moscow time, so the output does not depend on the
        // JVM default zone.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
        fmt.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        return fmt.format(date);
    }

    public static String getDate(String date){
        String year = date.substring(0,4);
        String month = date.substring(5, 7);
        String day = date.substring(8, 10);
        String hours = date.substring(11,13);
        String minuter = date.substring(14, 16);
        // The month is made 0-based for cevMonth: "05" becomes 5, then index 4; the day keeps its
        // leading zero.
        return "" + day + " " + cevMonth[Integer.parseInt(removeFirsZero(month)) - 1] + " " + year + " года, " + hours + ":" + minuter;
    }

    public static String getHebMonthName(int index){
        // The index is 1-based, so 1–13 map to entries 0–12 and any value of 14 or more falls back
        // to the first entry; 0 or less gives a negative position and throws
        // ArrayIndexOutOfBoundsException.
        return hebMonth[index < 14 ? index-1:0];
    }

    /**
     * The date is compared with the current date in the default zone: another year gives both
     * dates with years, the same day gives "Сегодня", and the next day of the same month gives
     * "Завтра". Any other day gives both dates without years.
     */
    public static String convertDate(String date, int type){

        String year = date.substring(0,4);
        String month = date.substring(5, 7);
        String day = date.substring(8, 10);
        String hours = date.substring(11,13);
        String minuter = date.substring(14, 16);

        month = removeFirsZero(month);
        day = removeFirsZero(day);
        hours = removeFirsZero(hours);
        minuter = removeFirsZero(minuter);
        // Date counts years from 1900 and months from 0; civ2heb takes the 1-based month.
        Date srcDate = new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1, Integer.parseInt(day),
                Integer.parseInt(hours), Integer.parseInt(minuter));

        Calendar currDate = Calendar.getInstance();

        if(currDate.get(Calendar.YEAR) != srcDate.getYear() + 1900){
            int[] hebd = civ2heb(srcDate.getDate(), srcDate.getMonth() + 1, srcDate.getYear() + 1900);
            return
                    "" + srcDate.getDate() + " " + cevMonth[srcDate.getMonth()] + " " + (srcDate.getYear() + 1900)
                            + " / " +
                            "" + hebd[0] + " " +  hebMonth[hebd[1]] + " " + hebd[2];
        } else if(currDate.get(Calendar.YEAR) == srcDate.getYear() + 1900 &&
                currDate.get(Calendar.MONTH) == srcDate.getMonth() &&
                currDate.get(Calendar.DAY_OF_MONTH) == srcDate.getDate()) {
            // Hours are unpadded and minutes padded to two digits, e.g. 9:05.
            return "Сегодня, "+srcDate.getHours()+":"+String.format("%02d", srcDate.getMinutes());
        } else if(currDate.get(Calendar.YEAR) == srcDate.getYear() + 1900 &&
                currDate.get(Calendar.MONTH) == srcDate.getMonth() &&
                currDate.get(Calendar.DAY_OF_MONTH) + 1 == srcDate.getDate()) {
            return "Завтра, "+srcDate.getHours()+":"+String.format("%02d", srcDate.getMinutes());
        } else {
            int[] hebd = civ2heb(srcDate.getDate(), srcDate.getMonth() + 1, srcDate.getYear() + 1900);
            return
                    "" + srcDate.getDate() + " " + cevMonth[srcDate.getMonth()]
                            + " / " +
                            "" + hebd[0] + " " +  hebMonth[hebd[1]];
        }
    }

    public static String convertDateOld(String date){

        String year = date.substring(0,4);
        String month = date.substring(5, 7);
        String day = date.substring(8, 10);
        String hours = date.substring(11,13);
        String minuter = date.substring(14, 16);

        if(month.equals("0"))
            month = removeFirsZero(month);
        else {
            int mes = Integer.parseInt(removeFirsZero(month)) - 1;
            month = "" + mes;
        }

        day = removeFirsZero(day);
        hours = removeFirsZero(hours);
        minuter = removeFirsZero(minuter);

        CalendarDate srcDate = new CalendarDate(Integer.parseInt(day),  Integer.parseInt(month),  Integer.parseInt(year));
        GeneralCalendarDate hebDate = CalendarUtil.gregorian2Jewish(new GeneralCalendarDate(Integer.parseInt(year), Integer.parseInt(month) + 1, Integer.parseInt(day)));

        Date currDate = new Date();

        // cevMonth is indexed directly by srcDate.getMonth(), which relies on the 0-based month
        // built above.
        if(currDate.getYear() + 1900 != srcDate.getYear()){
            return
                    "" + srcDate.getDay() + " " + cevMonth[srcDate.getMonth()] + " " + srcDate.getYear()
                            + " / " +
                            "" + hebDate.getDay() + " " +  getJewishMonthName(hebDate.getMonth(), hebDate.getYear()) + " " + hebDate.getYear();
        } else if(currDate.getYear() + 1900 == srcDate.getYear() &&
                currDate.getMonth() == srcDate.getMonth() &&
                currDate.getDate() == srcDate.getDay()) {
            // hours and minuter have had one leading zero removed, so 09:05 prints as 9:5.
            return "Сегодня, "+hours+":"+minuter;
        } else if(currDate.getYear() + 1900 == srcDate.getYear() &&
                currDate.getMonth() == srcDate.getMonth() &&
                currDate.getDate() == srcDate.getDay()) {
            return "Сегодня, "+hours+":"+minuter;
        } else {
            return
                    "" + srcDate.getDay() + " " + cevMonth[srcDate.getMonth()]
                            + " / " +
                            "" + hebDate.getDay() + " " +  getJewishMonthName(hebDate.getMonth(), hebDate.getYear());
        }
    }

    /**
     * Same decision as the String overload, but fields come from the Date in the JVM default zone,
     * and hours and minutes are zero-padded to two digits.
     */
    public static String convertDateOld(Date date){

        String hours = String.format("%02d", date.getHours());
        String minuter = String.format("%02d", date.getMinutes());

        CalendarDate srcDate = new CalendarDate(date.getDate(),  date.getMonth(),  date.getYear()+1900);
        GeneralCalendarDate hebDate = CalendarUtil.gregorian2Jewish(new GeneralCalendarDate(date.getYear() + 1900, date.getMonth() + 1, date.getDate()));

        Date currDate = new Date();

        if(currDate.getYear() + 1900 != srcDate.getYear()){
            return
                    "" + srcDate.getDay() + " " + cevMonth[srcDate.getMonth()] + " " + srcDate.getYear()
                            + " / " +
                            "" + hebDate.getDay() + " " +  getJewishMonthName(hebDate.getMonth(), hebDate.getYear()) + " " + hebDate.getYear();
        } else if(currDate.getYear() + 1900 == srcDate.getYear() &&
                currDate.getMonth() == srcDate.getMonth() &&
                currDate.getDate() == srcDate.getDay()) {
            return "Сегодня, "+hours+":"+minuter;
        } else if(currDate.getYear() + 1900 == srcDate.getYear() &&
                currDate.getMonth() == srcDate.getMonth() &&
                currDate.getDate() == srcDate.getDay()) {
            return "Сегодня, "+hours+":"+minuter;
        } else {
            return
                    "" + srcDate.getDay() + " " + cevMonth[srcDate.getMonth()]
                            + " / " +
                            "" + hebDate.getDay() + " " +  getJewishMonthName(hebDate.getMonth(), hebDate.getYear());
        }
    }

    public static String convertDate(Date date){
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        return sdf.format(date);
    }

    public static String convertDateWithTime(Date date) {
        sdf2.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        return sdf2.format(date);
    }

    /**
     * No conversion happens here; the arguments are taken as a Hebrew date with a 1-based month,
     * and the year only decides leap-year naming.
     */
    public static String getConvertedHebDate(int year, int month, int day) {
        return "" + day + " " +  getJewishMonthName(month, year);
    }

    /**
     * Unlike the three-argument overload, the arguments are a Gregorian date, which civ2heb
     * converts.
     */
    public static String getConvertedHebDate(int year, int month, int day, int shift) {
        int[] hebDate = civ2heb(day, month, year);
        return "" + hebDate[0] + " " +  hebMonth[hebDate[1]];
    }

    /**
     * Strips one leading '0': "07" becomes "7" and "00" becomes "0"; an empty string throws from
     * charAt.
     */
    private static String removeFirsZero(String number) {
        String temp = "";
        if(number.charAt(0) == '0' )
            temp = number.substring(1);
        else
            temp= number;
        return  temp;
    }

    // Converts a civil date to {day, hebMonth index, Hebrew year}
    public static int[] civ2heb(int d, int m, int y)
    {
        // Renumbers months so March is 1 and January and February become 11 and 12 of the previous
        // year, putting the leap day at the end of the counted year.
        m -= 2;
        if (m <= 0)
        {
            m += 12;
            y--;
        }

        // Makes d the day number from March 1: April 1 becomes 1 + floor(7*2/12 + 30) = 32.
        d = d +
                (int) (Math.floor(7*m/12d + 30*(m-1)));
        int hy = y + 3760;

        // Gauss returns Passover (15 Nisan) as a day count in this March-based scheme, so last15 -
        // 14 is Nisan 1.
        double last15 = Gauss(hy);
        double next15 = last15;

        // A day on or before last15 - 15 precedes Nisan 1, so it is re-counted against the
        // previous year's Passover.
        if (d <= last15 - 15) {
            d += 365 + (leap(y) ? 1 : 0);
            --y;
            --hy;
            last15 = Gauss(hy);
        }
        else {
            next15 = Gauss(hy+1);
        }
        // From here d is the day of the year counted from Nisan 1, with Nisan 1 giving 1.
        d = (int) (d - (last15 - 15));
        double delta = next15 - (last15 - 12);
        if (leap(y+1)) ++delta;

        int months = 0;
        // Walks months from Nisan with lengths alternating 30, 29; positions 7 and 8 take the
        // lengths chosen by delta % 30, and the walk stops at position 11.
        while (months < 11 &&
                d > (months == 7 && delta % 30 == 2 ? 30 :
                        (months == 8 && delta % 30 == 0 ? 29 : 30 - months % 2)))
        {
            d -= months == 7 && delta % 30 == 2 ? 30 : (months == 8 && delta % 30 == 0 ? 29 : 30 - months % 2);
            months++;
        }

        // shift from "адара" to "адара I" (1) or "адара II" (2) in a leap year
        int to29 = 0;
        // Days past position 11 go to the first or second Adar when delta is at least 30.
        if (months == 11 && delta >= 30)
        {
            if (d > 30) {
                d -= 30;
                to29 = 2;
            } else to29 = 1;
        }

        // Positions 6 and later fall from Tishrei onward, where the Hebrew year number increases.
        if (months >= 6) {
            hy++;
        }

        // Moves Adar to index 12 or 13 so hebMonth names the leap-year Adars.
        if (months == 11) months = months + to29;

        return new int[]{d, months, hy};
    }

    // Gauss' Passover formula for the given Hebrew year
    private static double Gauss(int y)
    {
        // u is the year's place in the 19-year cycle and v its place in the 4-year cycle.
        double u = Math.floor(
                (12*y+17) % 19
        );
        double v = Math.floor(y % 4);
        double b = 32.044093161144 + 1.5542417966212*u + v/4 - 0.0031777940220923*y;
        // Splits b into a whole part a and a fraction b, adjusting so negative values round toward
        // the lower day.
        if (b < 0) b--;
        int a = (int) Math.floor(b);
        b = b < 0 ? b+1 : b;
        b = b - a;
        double c = Math.floor((3*y + a + 5*v + 5) % 7d);
        // The weekday c and the fraction of b postpone Passover by one day, or two when c is 1.
        if (c == 0 && u > 11 && b >= 0.8977237654321) a++;
        else
        {
            if (c == 1 && u > 6 && b >= 0.63287037037037) a += 2;
            else if (c == 2 || c == 4 || c == 6) a++;
        }

        // Adds the Julian-to-Gregorian century gap, floor(Y/100) - floor(Y/400) - 2, for Gregorian
        // year Y = y - 3760.
        return a + (Math.floor((y-3760) / 100) - Math.floor((y-3760) / 400) - 2);
    }

    private static boolean leap(int y)
    {
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        return y % 400 == 0 || ((y % 100 != 0) && (y % 4 == 0));
    }

    public static String truncDateStringSeconds(String dateString){
        // Keeps the first 16 characters, "yyyy-MM-dd HH:mm", which drops the seconds.
        if(dateString.length()> 16)
            return dateString.substring(0, 16);
        else
            return dateString;
    }


    public static CalendarDate jewish2Gregorian(CalendarDate date, CalendarImpl calendar){
        // Converts through the calendar's absolute day number.
        return calendar.gregorianDateFromAbsolute(calendar.absoluteFromJewishDate(date));
    }

    public static boolean hebrewLeapYear(final int year) {
        // True for 7 of every 19 years; year 3 gives 22 % 19 = 3, which is below 7.
        return ((year * 7 + 1) % 19) < 7;
    }

    /**
     * theMonth is 1-based from Nisan; 13 is valid only when inYear is a leap year.
     */
    public static String getJewishMonthName(final int theMonth, final int inYear)
    {
        String[] listWhenLeapMonths = {"нисана","ияра","сивана",
                "тамуза","ава", "элульа", "тишрейа", "хешвана", "кислева", "тевета", "швата", "адара I", "адара II"};

        String[] listWhenNotLeapMonths = {"нисана","ияра","сивана",
                "тамуза","ава", "элульа", "тишрейа", "хешвана", "кислева", "тевета", "швата", "адара"};

        if (DateParser.hebrewLeapYear(inYear)) {
            return listWhenLeapMonths[theMonth -1];
        }
        else {
            return listWhenNotLeapMonths[theMonth - 1];
        }
    }

    public static Date fromISODateString(String date) throws Exception {
        // Uses a new formatter in the default zone; text that does not match throws
        // ParseException.
        return new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(date);
    }

    public static long trunc(Date date){
        // Joins day, 0-based month and years since 1900 with no separators: day 5, month 0, year
        // value 120 give "50120", then 50120.
        String val = "" + date.getDate() + date.getMonth() + date.getYear();
        return Long.parseLong(val);
    }

}
