package com.obrovan.ajt.helpers;

import com.obrovan.ajt.parse.DateParser;

public class CalendarUtil {

    /**
     * Gregorian (month 1-12) to Hebrew: month 1 = Nisan ... 7 = Tishrei ... 12 = Adar (Adar I in a
     * leap year), 13 = Adar II. DateParser.civ2heb gives the month as an index from Nisan = 0 with
     * 11 = Adar, 12 = Adar I and 13 = Adar II.
     */
    public static GeneralCalendarDate gregorian2Jewish(GeneralCalendarDate gregorian) {
        int[] hebrew = DateParser.civ2heb(gregorian.getDay(), gregorian.getMonth(), gregorian.getYear());
        int month = hebrew[1] < 12 ? hebrew[1] + 1 : hebrew[1];
        return new GeneralCalendarDate(hebrew[2], month, hebrew[0]);
    }
}
