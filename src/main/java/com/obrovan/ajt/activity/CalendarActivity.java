/*
 * Shows a month calendar of events and Jewish holidays, with a list of the selected day's entries
 * below it. onCreate builds the Caldroid fragment, marks the first month's holidays and, in
 * single-event mode, opens on that event's month. Each month change marks that month's holidays
 * and calls loadData, which fetches events only when hmData lacks the month; addEventsToCalendar
 * then files them into hmData and selects a day. selectDate reads hmData and hmHolidayData to
 * repaint the old and new selection and fills the list through createDetailAdapter.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.DetailCalendarAdapter;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.fragments.CaldroidCustomFragment;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.CalendarUtil;
import com.obrovan.ajt.helpers.EventsComparator;
import com.obrovan.ajt.helpers.Functions;
import com.obrovan.ajt.helpers.GeneralCalendarDate;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.DateParser;
import com.obrovan.ajt.parse.JSONParser;
import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalendarActivity extends BaseActivity {
    /**
     * Month last reported by onChangeMonth, 1-based (March is 3); selectDate compares it with
     * date.getMonth() + 1.
     */
    int currentMonth;
    /**
     * Whether the selected day has a holiday or an event; selectDate uses it to choose white or
     * sky blue when that day is deselected.
     */
    boolean selectedDataContainsEvent;
    /**
     * Jewish date as "month.day" mapped to the holiday title.
     */
    HashMap<String, String> hmHolidays;
    /**
     * Events keyed by year * 100 + 1-based month, then by DateParser.trunc of the day, then by
     * event id. A month already present here is not fetched again.
     */
    HashMap<Integer, HashMap<Long, HashMap<String, NewsModel>>> hmData;
    /**
     * Holiday rows keyed by DateParser.trunc of the Gregorian day; added for each month shown and
     * never cleared.
     */
    HashMap<Long, NewsModel> hmHolidayData;
    List<NewsModel> listData;
    List<Date> listDate;
    CaldroidCustomFragment caldroidFragment;
    CaldroidListener caldroidListener;
    /**
     * From the SINGLE_EVENT_SELECTED extra; when true the calendar opens on detailEvent's month
     * with its day highlighted.
     */
    boolean singleItemSelected = false;
    Date selectedDate = null;
    /**
     * Event from the EXTRA_EVENTS extra; its date is also the fallback selection after a load.
     */
    NewsModel detailEvent;
    private Activity context;
    ProgressBar pb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        detailEvent = JsonUtil.deserializeToNews(getIntent().getStringExtra("EXTRA_EVENTS"));
        initActionBar();
        context = this;
        singleItemSelected = getIntent().getBooleanExtra("SINGLE_EVENT_SELECTED", false);

        initilizeJewishHolidayData();
        hmData = new HashMap<>();

        pb = context.getActionBar().getCustomView().findViewById(R.id.customActionBarProgress);

        caldroidFragment = new CaldroidCustomFragment(hmHolidays);

        Bundle args = new Bundle();

        Calendar cal = Calendar.getInstance();
        // The local selectedDate shadows the field; if reading the event date throws, it stays now
        // and the current month is shown.
        if (singleItemSelected) {
            Date selectedDate = new Date();
            try {
                selectedDate = detailEvent.getEventDate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            cal = Calendar.getInstance();
            cal.setTime(selectedDate);
        }

        // Calendar.MONTH is 0-based and Caldroid's MONTH 1-based: March's 2 becomes 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);

        caldroidFragment.setArguments(args);


        // Placeholder row until a day is selected; id "-1" makes the click handler ignore it.
        List<NewsModel> listTemp = new ArrayList<>();
        NewsModel tempNews = new NewsModel();
        tempNews.setId("-1");
        tempNews.setTitle(getString(R.string.title_no_event));
        listTemp.add(tempNews);
        createDetailAdapter(listTemp);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.fragmentCalendar, caldroidFragment);
        t.commit();

        caldroidListener = new CaldroidListener() {

            @Override
            public void onChangeMonth(int month, int year) {
                super.onChangeMonth(month, year);
                Calendar c = Calendar.getInstance();
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.YEAR, year);
                c.add(Calendar.MONTH, -1);
                // onChangeMonth gives a 1-based month, while addHolidaysToCalendar takes a 0-based
                // one.
                addHolidaysToCalendar(month - 1, year);
                if (currentMonth != month) {
                    loadData(month, year);
                }
                currentMonth = month;
                caldroidFragment.setTitleTypeface(Constants.PFSquareSansPro_Regular);
            }

            @Override
            public void onSelectDate(Date date, View view) {
                selectDate(date, true);
            }
        };
        caldroidFragment.setCaldroidListener(caldroidListener);
        hmHolidayData = new HashMap<>();
        // Stored 0-based here, unlike onChangeMonth's 1-based value, so an onChangeMonth for this
        // same month still differs and calls loadData.
        currentMonth = cal.get(Calendar.MONTH);
        addHolidaysToCalendar(currentMonth, cal.get(Calendar.YEAR));
        // Records the event's day as selected, so the first selectDate knows which day to repaint.
        if (singleItemSelected) {
            caldroidFragment.setBackgroundResourceForDate(this, R.color.calendar_date_selected, cal.getTime());
            try {
                selectedDate = detailEvent.getEventDate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initActionBar() {
        setMenuContentPosition(CALENDAR);
        setActionBarTitle(getString(R.string.title_calendar).toUpperCase());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen paints the single event's day as selected again; a failing
        // date read is only printed.
        if (singleItemSelected) {
            try {
                caldroidFragment.setBackgroundResourceForDate(this, R.color.calendar_date_selected, detailEvent.getEventDate());
                selectedDate = detailEvent.getEventDate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only on dates in currentMonth (the month is compared, not the year); other dates are
     * ignored, with a toast only when showToast is true.
     */
    private void selectDate(Date date, boolean showToast) {
        if (currentMonth == date.getMonth() + 1) {
            boolean selectedDataContainsHoliday = false;
            HashMap<Long, HashMap<String, NewsModel>> hmToday = null;
            if (hmData != null) {
                // Key as in hmData: 15 March 2024 gives (124 + 1900) * 100 + 2 + 1 = 202403, since
                // getYear counts from 1900 and getMonth from 0.
                hmToday = hmData.get((date.getYear() + 1900) * 100 + date.getMonth() + 1);
            }

            HashMap<String, NewsModel> hmNext = null;
            if (hmToday != null) {
                hmNext = hmToday.get(DateParser.trunc(date));
            }

            caldroidFragment.setBackgroundResourceForDate(this, R.color.calendar_date_selected, date);
            boolean selectedNextContainsHoliday = false;
            boolean selectedNextContainsEvent = false;
            // Checks the previous day for a holiday, or for an event in hmToday, the new date's
            // month.
            if (selectedDate != null) {
                if (hmHolidayData != null && hmHolidayData.containsKey(DateParser.trunc(selectedDate))) {
                    selectedNextContainsHoliday = true;
                }
                if (hmToday != null) {
                    if (hmToday.containsKey(DateParser.trunc(selectedDate))) {
                        selectedNextContainsEvent = true;
                    }
                }
                selectedNextContainsEvent = selectedNextContainsHoliday || selectedNextContainsEvent;
            }
            // Restore the previously selected date's background
            if (selectedDate != null && !date.equals(selectedDate)) {
                // Sky blue if either the stored flag or this fresh check finds an entry, otherwise
                // white.
                if (!selectedDataContainsEvent && !selectedNextContainsEvent) {
                    caldroidFragment.setBackgroundResourceForDate(this,
                            R.color.caldroid_white, selectedDate);
                } else {
                    caldroidFragment.setBackgroundResourceForDate(this,
                            R.color.caldroid_sky_blue, selectedDate);
                }
            }
            caldroidFragment.refreshView();
            selectedDate = date;
            if (selectedDate != null) {
                if (hmHolidayData != null && hmHolidayData.containsKey(DateParser.trunc(selectedDate))) {
                    selectedDataContainsHoliday = true;
                }
                selectedDataContainsEvent = false;
                if (hmToday != null) {
                    if (hmToday.containsKey(DateParser.trunc(selectedDate))) {
                        selectedDataContainsEvent = true;
                    }
                }
                selectedDataContainsEvent = selectedDataContainsHoliday || selectedDataContainsEvent;
            }
            List<NewsModel> arrayList = new ArrayList<>();
            // Holiday first, then the day's events sorted by EventsComparator; if there are none,
            // the "-1" placeholder row.
            boolean haveHoliday = haveHoliday(date, arrayList);
            boolean haveEvents = haveEvents(hmToday, date, arrayList);
            if (!haveHoliday && !haveEvents) {
                NewsModel tempNews = new NewsModel();
                tempNews.setId("-1");
                tempNews.setTitle(getString(R.string.title_no_event));
                arrayList.add(tempNews);
            }
            createDetailAdapter(arrayList);
        } else if (showToast) {
            Functions.showToast(context, getString(R.string.toast_calendar_choose_current_month));
        }
    }

    private boolean haveHoliday(Date date, List<NewsModel> arrayList) {
        boolean haveHoliday = false;
        if (hmHolidayData != null && hmHolidayData.containsKey(DateParser.trunc(date))) {
            arrayList.add(hmHolidayData.get(DateParser.trunc(date)));
            haveHoliday = true;
        }
        return haveHoliday;
    }

    /**
     * A day holds one inner map keyed by event id, so each id is listed at most once.
     */
    private boolean haveEvents(HashMap<Long, HashMap<String, NewsModel>> hmToday, Date date, List<NewsModel> arrayList) {
        boolean haveEvents = false;
        if (hmToday != null && hmToday.containsKey(DateParser.trunc(date))) {
            List<NewsModel> dayEvents = new ArrayList<>();
            for (Long key : hmToday.keySet()) {
                if (key == DateParser.trunc(date)) {
                    HashMap<String, NewsModel> hmTemp = hmToday
                            .get(key);
                    for (String eventId : hmTemp.keySet()) {
                        NewsModel dateEvents = hmTemp
                                .get(eventId);
                        dayEvents.add(dateEvents);
                    }
                    haveEvents = true;
                }
            }
            if (haveEvents) {
                Collections.sort(dayEvents, new EventsComparator());
                arrayList.addAll(dayEvents);
            }
        }
        return haveEvents;
    }

    /**
     * Month is 1-based, giving the same year * 100 + month key addEventsToCalendar stores (March
     * 2024 is 202403). Until a response arrives the month is absent from hmData, so returning to
     * it fetches again; offline only a toast is shown.
     */
    @SuppressLint("CheckResult")
    private void loadData(int month, int year) {
        if (!hmData.containsKey(year * 100 + month)) {
            if (Functions.checkOnline(context)) {
                pb.setVisibility(View.VISIBLE);
                // Errors raised while extracting the data reach the error callback, which treats
                // ResponseException apart from other errors.
                Single<JSONObject> observableJsObj =
                        AlefQuery.getEvents(Integer.toString(month), Integer.toString(year),
                                SharedPreferencesUtil.getToken()).subscribeOn(Schedulers.io())
                                .map(jo -> ResponseHelper.responseDataOrThrow(jo, CalendarActivity::toJsonObject));

                // doFinally hides the progress bar on success; the error path hides it itself.
                observableJsObj.observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                    pb.setVisibility(View.INVISIBLE);
                }).subscribe(jo -> addEventsToCalendar(jo, month, year), e -> {
                    LogUtil.e("errorTag", "Error: " + e.getMessage());
                    pb.setVisibility(View.INVISIBLE);
                    if (e instanceof ResponseException) {
                        onResponseException((ResponseException) e);
                    } else {
                        onError();
                    }
                });
            } else {
                Functions.showToast(context, context.getResources().getString(R.string.toast_error));
            }

        }
    }

    /**
     * Converts Gson's JsonObject to an org.json JSONObject by printing it as text and parsing that
     * text again.
     */
    private static JSONObject toJsonObject (JsonObject jo) throws JSONException {
        return (JSONObject) new JSONTokener(jo.toString()).nextValue();
    }

    private void onError() {
        Functions.showToast(context, context.getResources().getString(R.string.toast_error));
    }

    /**
     * Files each event under its trunc day and id and paints the day sky blue. An exception while
     * filing one event is logged, and the loop moves to the next.
     */
    private void addEventsToCalendar(JSONObject jo, int month, int year) {
        if (jo != null) {
            JSONParser jp = new JSONParser(context);

            HashMap<Long, HashMap<String, NewsModel>> hmToday = new HashMap<>();
            HashMap<String, NewsModel> hmNext = new HashMap<>();
            listData = jp.getNewsAndEvents(jo);
            listDate = new ArrayList<>();

            for (int i = 0; i < listData.size(); i++) {
                try {
                    hmNext = new HashMap<>();
                    NewsModel detailEvents = listData.get(i);
                    if (hmToday.containsKey(DateParser.trunc(detailEvents.getEventDate()))) {
                        hmNext = hmToday.get(DateParser.trunc(detailEvents.getEventDate()));
                    }
                    hmNext.put(detailEvents.getId(), detailEvents);
                    hmToday.put(DateParser.trunc(detailEvents.getEventDate()), hmNext);
                    hmNext.put(detailEvents.getId(), detailEvents);
                    listDate.add(listData.get(i).getEventDate());
                    caldroidFragment.setBackgroundResourceForDate(this, R.color.caldroid_sky_blue, listDate.get(listDate.size() - 1));
                    caldroidFragment.refreshView();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("project_debug", this.getClass().getName() + " " + e.getMessage());
                }
            }
            // Stored even when some events failed, so the month is not requested again.
            hmData.put(year * 100 + month, hmToday);
            // Today is chosen when the loaded month is the real current month outside single-event
            // mode, otherwise the passed event's date; a failing date read selects nothing.
            if (!singleItemSelected && month == new Date().getMonth() + 1 && year == new Date().getYear() + 1900) {
                selectDate(new Date(), false);
            } else {
                try {
                    selectDate(detailEvent.getEventDate(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rows with id "-1" (placeholder) or "-2" (holiday) ignore clicks; others open
     * EventMoreActivity with the row serialised.
     */
    private void createDetailAdapter(final List<NewsModel> listTemp) {
        ListView lv = findViewById(R.id.detailCalendarDatesList);
        lv.setAdapter(new DetailCalendarAdapter(listTemp, context));

        lv.setOnItemClickListener((parent, view, pos, id) -> {
            if (!(listTemp.get(pos).getId().equals("-1") || listTemp.get(pos).getId().equals("-2"))) {
                startActivity(new Intent(context, EventMoreActivity.class)
                        .putExtra("EXTRA_EVENTS", JsonUtil.serialize(listTemp.get(pos))));
            }
        });
    }

    /**
     * Takes a 0-based month. Each day from 1 to the last day (29 for February 2024) is converted
     * to the Jewish calendar; a "month.day" key found in hmHolidays adds an id "-2" row and paints
     * the day.
     */
    private void addHolidaysToCalendar(int month, int yr) {
        Calendar calGregorian = Calendar.getInstance();
        calGregorian.set(yr, month, 1);
        calGregorian.set(Calendar.DAY_OF_MONTH, calGregorian.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date currentDate = calGregorian.getTime();

        for (int i = 1; i <= currentDate.getDate(); i++) {

            GeneralCalendarDate jewishCal = CalendarUtil.gregorian2Jewish(
                    new GeneralCalendarDate(yr, month + 1, i));

            String str = jewishCal.getMonth() + "." + jewishCal.getDay();
            if (hmHolidays.containsKey(str)) {
                NewsModel detailEvents = new NewsModel();
                detailEvents.setId("-2");
                // Pads to two digits: 5 becomes " 5", then "05", giving for example 2024-03-05
                // 12:00:00.
                String dayStr = String.format("%2s", i).replace(" ", "0");
                String monthStr = String.format("%2s", month + 1).replace(" ", "0");
                detailEvents.setEvent_dt(yr + "-" + monthStr + "-" + dayStr + " 12:00:00");
                detailEvents.setTitle(hmHolidays.get(str));
                // c keeps the current time of day; the key comes from DateParser.trunc, the same
                // call selectDate uses for lookups.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, yr);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, i);
                hmHolidayData.put(DateParser.trunc(c.getTime()), detailEvents);

                caldroidFragment.setBackgroundResourceForDate(this, R.color.caldroid_sky_blue, c.getTime());
                caldroidFragment.refreshView();
            }
        }
    }

    /**
     * Parses text in the event_dt layout, e.g. "2024-03-05 12:00:00", in the default locale; text
     * that does not match throws.
     */
    public static Date fromISODateString(String isoDate) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault()).parse(isoDate);
    }

    /**
     * Functions.Split takes each entry's parts 0 and 1 around "|" as key and title; a repeated key
     * keeps the last title.
     */
    public void initilizeJewishHolidayData() {
        hmHolidays = new HashMap<>();
        String strArrJuish[] = getResources().getStringArray(
                R.array.juish_holidays);
        for (String strJuish : strArrJuish) {
            String strKey = Functions.Split(strJuish, "|", 0);
            String strValue = Functions.Split(strJuish, "|", 1);
            hmHolidays.put(strKey, strValue);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    int getContentView() {
        return R.layout.fragment_event_calendar;
    }
}
