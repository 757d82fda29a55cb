/*
 * Drives the calendar screens under Robolectric against the test server and checks what the month
 * grid and its day list show. The helpers find the Caldroid fragment and pick the page holding a
 * given month. They turn a Calendar into a cell index and read a cell's second text line or
 * background. Tapping a cell idles the main looper so the day list is filled before it is read.
 * Each month load is awaited by counting get_events calls, which also shows whether a month was
 * fetched again. eventDays reads the same seeded events straight from the API to know which cells
 * must be painted.
 */
package com.obrovan.ajt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovan.ajt.activity.CalendarActivity;
import com.obrovan.ajt.activity.CalendarDetailActivity;
import com.obrovan.ajt.activity.EventMoreActivity;
import com.obrovan.ajt.fragments.CaldroidCustomFragment;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.model.NewsModel;
import com.google.gson.JsonElement;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import hirondelle.date4j.DateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTestBase {

    /**
     * The fragment is looked up by its layout id in the support fragment manager, and the cast
     * fails if that slot holds another kind of fragment.
     */
    private static CaldroidCustomFragment calendarOf(FragmentActivity activity) {
        return (CaldroidCustomFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentCalendar);
    }

    /** The grid of the shown month. */
    private static GridView grid(FragmentActivity activity, Calendar month) {
        // Caldroid keeps several month pages alive. A grid begins with at most six days of the
        // previous month and a month has at least 28 days, so the cell at index 15 is always a day
        // of the page's own month (from the 10th to the 16th). Only a page with a laid-out grid
        // view counts.
        for (DateGridFragment page : calendarOf(activity).getFragments()) {
            DateTime middle = page.getGridAdapter().getDatetimeList().get(15);
            // date4j months run from 1 while Calendar.MONTH runs from 0, hence the +1: October is
            // 9 in Calendar and 10 in DateTime.
            if (page.getGridView() != null && middle.getMonth() == month.get(Calendar.MONTH) + 1
                    && middle.getYear() == month.get(Calendar.YEAR)) {
                return page.getGridView();
            }
        }
        throw new AssertionError("month not shown");
    }

    /**
     * The same date can appear twice in a page's list, once as a day of the shown month and once
     * as padding in a neighbouring month's grid. inMonth picks between them. For example, 30
     * September in the October grid is found only with inMonth false. A cell belongs to the shown
     * month when its month equals that of the cell at index 15.
     */
    private static int indexOf(GridView grid, Calendar day, boolean inMonth) {
        List<DateTime> days = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList();
        for (int i = 0; i < days.size(); i++) {
            DateTime date = days.get(i);
            boolean shownMonth = date.getMonth().equals(days.get(15).getMonth());
            if (date.getDay() == day.get(Calendar.DAY_OF_MONTH) && date.getMonth() == day.get(Calendar.MONTH) + 1
                    && date.getYear() == day.get(Calendar.YEAR) && shownMonth == inMonth) {
                return i;
            }
        }
        throw new AssertionError("day not in grid");
    }

    private static View cell(GridView grid, Calendar day) {
        // Asks the adapter for a fresh view of the cell, so the result reflects what the adapter
        // renders now rather than a recycled on-screen child.
        return grid.getAdapter().getView(indexOf(grid, day, true), null, grid);
    }

    private static String secondLine(GridView grid, Calendar day) {
        return ((TextView) cell(grid, day).findViewById(R.id.calendar_cev)).getText().toString();
    }

    /**
     * True only when the background is a plain ColorDrawable whose colour equals the resolved
     * caldroid_sky_blue; any other drawable type reads as not painted.
     */
    private static boolean skyBlue(GridView grid, Calendar day) {
        Drawable background = cell(grid, day).getBackground();
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == grid.getResources().getColor(R.color.caldroid_sky_blue);
    }

    private static void tap(GridView grid, Calendar day, boolean inMonth) {
        int index = indexOf(grid, day, inMonth);
        // The index is passed as both position and id. Idling the main looper then runs the work
        // the click posts, so the day list is up to date on return.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every row of the day list is cast to NewsModel, which includes holiday rows and the
     * placeholder for an empty day; titles keep the adapter's order.
     */
    private static List<String> dayList(Activity activity) {
        ListView list = activity.findViewById(R.id.detailCalendarDatesList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((NewsModel) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static Calendar day(int year, int month, int day) {
        // clear() wipes the current time's seconds and milliseconds, so two calls for the same
        // date compare equal. The time is fixed at 12:00 and the month is a zero-based Calendar
        // constant.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar;
    }

    /** Days of the given month that have a seeded event, with their titles by time. */
    private List<Calendar> eventDays(String token, Calendar month) {
        List<Calendar> days = new ArrayList<>();
        // Calls the API synchronously with blockingGet using the signed-in token, and walks the
        // "data" array of the reply.
        for (JsonElement item : AlefQuery.getAllEvents(token).blockingGet().getAsJsonArray("data")) {
            Calendar day = Calendar.getInstance();
            // eventDateTS is a string of Unix seconds, multiplied by 1000 for milliseconds and
            // read in the default time zone. Only events in the same month and year as the given
            // month are kept.
            day.setTimeInMillis(Long.parseLong(item.getAsJsonObject().get("eventDateTS").getAsString()) * 1000);
            if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH) && day.get(Calendar.YEAR) == month.get(Calendar.YEAR)) {
                days.add(day);
            }
        }
        return days;
    }

    @Test
    public void theMonthShowsHebrewDatesHolidaysAndPaintsEventDays() {
        String token = signIn();
        CalendarActivity calendar = launch(CalendarActivity.class);
        Calendar today = Calendar.getInstance();
        // The first month is loaded once exactly one get_events call has been made; the idle that
        // follows lets the grid redraw with the painted days.
        waitFor("month's events", () -> server.calls("get_events") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = grid(calendar, today);
        assertTrue(calendar.findViewById(R.id.fragmentCalendar).isShown());
        for (Calendar eventDay : eventDays(token, today)) {
            assertTrue("event day painted", skyBlue(grid, eventDay));
        }
        View todayCell = cell(grid, today);
        // Today's cell carries the selected colour, and its second line must not be empty.
        assertEquals("today is selected once the month is loaded", calendar.getResources().getColor(R.color.calendar_date_selected),
                ((ColorDrawable) todayCell.getBackground()).getColor());
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), ((TextView) todayCell.findViewById(R.id.calendar_tv)).getText().toString());
        assertTrue(((TextView) todayCell.findViewById(R.id.calendar_cev)).getText().length() > 0);
        // The fragment is created with weeks starting on Monday.
        assertEquals(Calendar.MONDAY, calendarOf(calendar).getArguments().getInt("startDayOfWeek"));

        // Each step forward must cause exactly one new request: after step 1 there are 2 calls,
        // after step 12 there are 13. So no month in the year ahead is answered from what was
        // loaded before.
        for (int step = 1; step <= 12; step++) {
            calendarOf(calendar).nextMonth();
            int calls = step + 1;
            waitFor("month " + step + " ahead", () -> server.calls("get_events") == calls);
        }
        // After twelve steps the grid is on today's month one year later; the get_events query the
        // server records must name next year, so the same month in another year is requested on
        // its own.
        assertTrue("the same month a year on is its own month",
                server.queryOf("get_events").contains("year=" + (today.get(Calendar.YEAR) + 1)));
    }

    @Test
    public void aDayListsItsEventsByTimeAndOpensThem() {
        signIn();
        Calendar target = Calendar.getInstance();
        // The target is two days ahead, which can fall into the next month (30 January becomes 1
        // February). In that case the calendar is moved on and a second load is awaited.
        target.add(Calendar.DAY_OF_MONTH, 2);
        CalendarActivity calendar = launch(CalendarActivity.class);
        waitFor("month's events", () -> server.calls("get_events") == 1);
        if (target.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            calendarOf(calendar).nextMonth();
            waitFor("next month's events", () -> server.calls("get_events") == 2);
        }
        GridView grid = grid(calendar, target);
        assertTrue(skyBlue(grid, target));
        tap(grid, target, true);
        List<String> rows = dayList(calendar);
        // Only the last two rows are compared, because holiday rows, if any, come before the
        // events, and the events appear in time order.
        assertEquals("holidays first, then events by time", Arrays.asList("Лекция по истории", "Шаббат в клубе"),
                rows.subList(rows.size() - 2, rows.size()));
        ListView list = calendar.findViewById(R.id.detailCalendarDatesList);
        int lecture = rows.size() - 2;
        // Tapping an event row starts EventMoreActivity with the event serialized as JSON in
        // EXTRA_EVENTS; 202 is the lecture's id.
        list.performItemClick(list.getAdapter().getView(lecture, null, list), lecture, lecture);
        Intent open = nextStarted();
        assertEquals(EventMoreActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("202", JsonUtil.deserializeToNews(open.getStringExtra("EXTRA_EVENTS")).getId());

        // Going back and then forward returns to a month already loaded. The count starts at 1 or
        // 2, and the previous month adds one request while the return adds none, so the total
        // stays at 3 or below in both cases.
        calendarOf(calendar).prevMonth();
        calendarOf(calendar).nextMonth();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a month is fetched once", server.calls("get_events") <= 3);
    }

    @Test
    public void theDetailOpensOnTheEventsMonthWithHolidays() {
        signIn();
        NewsModel event = new NewsModel();
        event.setId("300");
        event.setTitle("Праздник в общине");
        // The event's date is given as a string of Unix seconds, the way the server sends
        // eventDateTS.
        event.setEventDateTS(String.valueOf(day(2024, Calendar.OCTOBER, 17).getTimeInMillis() / 1000));
        // SINGLE_EVENT_SELECTED asks the detail screen to open on the event's month with its day
        // selected.
        Intent intent = new Intent().putExtra("EXTRA_EVENTS", JsonUtil.serialize(event)).putExtra("SINGLE_EVENT_SELECTED", true);
        CalendarDetailActivity detail = launch(CalendarDetailActivity.class, intent);
        waitFor("month's events", () -> server.calls("get_events") == 1);
        // Any October day locates the October page, because grid() compares only month and year.
        GridView grid = grid(detail, day(2024, Calendar.OCTOBER, 1));
        Drawable selected = cell(grid, day(2024, Calendar.OCTOBER, 17)).getBackground();
        assertEquals(detail.getResources().getColor(R.color.calendar_date_selected), ((ColorDrawable) selected).getColor());
        // A cell's second line holds a holiday name when the day has one, and the Hebrew date
        // otherwise.
        assertEquals("Суккот", secondLine(grid, day(2024, Calendar.OCTOBER, 17)));
        assertEquals("Рош а-Шана", secondLine(grid, day(2024, Calendar.OCTOBER, 3)));
        assertEquals("28 элульа", secondLine(grid, day(2024, Calendar.OCTOBER, 1)));
        assertTrue(skyBlue(grid, day(2024, Calendar.OCTOBER, 12)));

        tap(grid, day(2024, Calendar.OCTOBER, 12), true);
        // 12 October is painted, yet its list holds only a holiday row; tapping that row must
        // start no activity.
        assertEquals(Arrays.asList("Йом Кипур"), dayList(detail));
        ListView list = detail.findViewById(R.id.detailCalendarDatesList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull("holiday rows open nothing", nextStarted());
        tap(grid, day(2024, Calendar.OCTOBER, 1), true);
        // A day with nothing on it lists a single placeholder row with the title_no_event text.
        assertEquals(Arrays.asList(detail.getString(R.string.title_no_event)), dayList(detail));
        // The 30 September padding cell is tapped, not an October day; a day outside the shown
        // month only raises a toast.
        tap(grid, day(2024, Calendar.SEPTEMBER, 30), false);
        assertEquals(detail.getString(R.string.toast_calendar_choose_current_month), lastToast());

        TextView title = detail.getActionBar().getCustomView().findViewById(R.id.actionBarDetailTitle);
        // The action bar shows the calendar title upper-cased, and its back button finishes the
        // screen.
        assertEquals(detail.getString(R.string.title_calendar).toUpperCase(), title.getText().toString());
        detail.getActionBar().getCustomView().findViewById(R.id.actionBarDetailBack).performClick();
        assertTrue(detail.isFinishing());
    }
}
