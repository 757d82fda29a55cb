/*
 * Exercises the events feed and an event's detail screen against the test server. A feed counts as
 * ready once two page requests have been made and event 201 is listed. Row ids and the search box
 * are handled through NewsTest helpers. The "near" mode is checked three ways: with a simulated
 * location fix already present, with none (where it times out back to "all"), and with a fix that
 * arrives only after the switch. Detail tests sign in, go from feed row to detail screen, and
 * check view counting, links to the day, the place and registration, and reminders saved across
 * launches.
 */
package com.obrovan.ajt;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obrovan.ajt.activity.CalendarDetailActivity;
import com.obrovan.ajt.activity.EnterActivity;
import com.obrovan.ajt.activity.EventMoreActivity;
import com.obrovan.ajt.activity.EventsActivity;
import com.obrovan.ajt.activity.MapDetailActivity;
import com.obrovan.ajt.activity.QuestionaryActivity;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTestBase {

    /** The feed once both of its first loads (after the horizontal and after the full banners) have landed. */
    private EventsActivity openFeed() {
        EventsActivity events = launch(EventsActivity.class);
        ListView list = events.findViewById(android.R.id.list);
        waitForCalls("get_events_page", 2);
        // NewsTest.rows gives one string per row: "B" for a banner and otherwise the event id, as
        // the expected lists below show.
        waitFor("events", () -> NewsTest.rows(list).contains("201"));
        return events;
    }

    private static ListView listOf(EventsActivity events) {
        return events.findViewById(android.R.id.list);
    }

    @Test
    public void theFeedShowsAllEventsWithBannersAndSearches() {
        EventsActivity events = openFeed();
        assertTrue(((RadioButton) events.findViewById(R.id.switchAll)).isChecked());
        ListView list = listOf(events);
        // Banners sit at rows 0, 3, 6 and 9, with up to two events between them, and the events
        // keep the order the feed returns.
        assertEquals(Arrays.asList("B", "206", "205", "B", "203", "201", "B", "202", "207", "B", "204"), NewsTest.rows(list));
        // Row 1 is the first event, 206, whose title, address and a non-empty date are checked.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Семинар в Санкт-Петербурге", ((TextView) row.findViewById(R.id.cellEventTitle)).getText().toString());
        assertEquals("Санкт-Петербург, Невский пр., 28", ((TextView) row.findViewById(R.id.cellEventAddress)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.cellEventDate)).getText().toString().isEmpty());

        // A search for part of a word keeps the matching event 203 and drops 201; an empty query
        // brings the full list back.
        NewsTest.search(events.findViewById(R.id.newsSearch), "танц");
        waitFor("search", () -> NewsTest.rows(list).contains("203") && !NewsTest.rows(list).contains("201"));
        NewsTest.search(events.findViewById(R.id.newsSearch), "");
        assertTrue(NewsTest.rows(list).contains("201"));
    }

    @Test
    public void nearListsWhatIsCloseToTheLastFix() {
        // Location permissions are granted and a network fix in Moscow is simulated before launch,
        // so a fix already exists when "near" is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(55.7600);
        fix.setLongitude(37.6450);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        EventsActivity events = openFeed();
        events.findViewById(R.id.switchNear).performClick();
        ListView list = listOf(events);
        // The switch is done once 206, the Saint Petersburg event, has left the list. Banners are
        // still mixed in every third row.
        waitFor("near", () -> !NewsTest.rows(list).contains("206"));
        assertEquals(Arrays.asList("B", "205", "202", "B", "201", "203", "B", "204"), NewsTest.rows(list));
    }

    @Test
    public void nearWithoutAFixFallsBackToAllAfter20Seconds() {
        EventsActivity events = openFeed();
        // Here no permission is granted, so no fix can arrive. 21 s of looper time passes the 20 s
        // limit, after which a toast appears, the "all" button is checked again and the full feed
        // returns.
        events.findViewById(R.id.switchNear).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("Ошибка при получении координат. Проверьте настройки GPS", lastToast());
        assertTrue(((RadioButton) events.findViewById(R.id.switchAll)).isChecked());
        waitFor("all again", () -> NewsTest.rows(listOf(events)).contains("206"));
    }

    @Test
    public void nearWaitsForTheFirstFixAndThenLists() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider on but no fix yet, choosing "near" must not request a page; the
        // request is made only after the fix is simulated.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EventsActivity events = openFeed();
        int before = server.calls("get_events_page");
        events.findViewById(R.id.switchNear).performClick();
        waitForLoads();
        assertEquals("no fix yet, no request", before, server.calls("get_events_page"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7600);
        fix.setLongitude(37.6450);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitFor("near", () -> !NewsTest.rows(listOf(events)).contains("206"));
        assertEquals(Arrays.asList("B", "205", "202", "B", "201", "203", "B", "204"), NewsTest.rows(listOf(events)));
    }

    @Test
    public void withoutAConnectionTheFeedOffersARetry() throws Exception {
        // The feed is launched with no connection, so the retry view shows and the progress bar is
        // hidden. Pointing the client back at the server and tapping retry reloads the feed.
        cutTheNetwork();
        EventsActivity events = launch(EventsActivity.class);
        waitForLoads();
        assertTrue("the retry view", events.findViewById(R.id.newsNoInternet).isShown());
        assertFalse(events.findViewById(R.id.newsProgressBar).isShown());
        AlefQuery.getInstance().setAddress(server.address());
        click(events, R.id.newsRepeatConnect);
        waitFor("events", () -> NewsTest.rows(listOf(events)).contains("201"));
        assertFalse(events.findViewById(R.id.newsNoInternet).isShown());
    }

    private static Intent tapEvent(EventsActivity events, String id) {
        ListView list = listOf(events);
        // Finds the row by event id, clicks it with a fresh row view, and returns the intent the
        // click started.
        int position = NewsTest.rows(list).indexOf(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return nextStarted();
    }

    @Test
    public void tappingAnEventNeedsASession() {
        // Without a session, a tapped event leads to EnterActivity, and the intent still carries
        // the event as JSON in EXTRA_EVENTS.
        Intent enter = tapEvent(openFeed(), "201");
        assertEquals(EnterActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals("201", JsonUtil.deserializeToNews(enter.getStringExtra("EXTRA_EVENTS")).getId());

        signIn();
        Intent more = tapEvent(openFeed(), "201");
        assertEquals(EventMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("Шаббат в клубе", JsonUtil.deserializeToNews(more.getStringExtra("EXTRA_EVENTS")).getTitle());
    }

    /**
     * The bell icon becomes visible once the event's reminders have loaded, which marks the detail
     * screen as ready.
     */
    private EventMoreActivity openEvent(String id) {
        signIn();
        Intent more = tapEvent(openFeed(), id);
        EventMoreActivity event = launch(EventMoreActivity.class, more);
        ImageView bell = event.getActionBar().getCustomView().findViewById(R.id.iv_alert);
        waitFor("reminders", () -> bell.getVisibility() == View.VISIBLE);
        return event;
    }

    private int eventViews(String id, String token) {
        // Reads the event's view counter synchronously from the full event list, where it arrives
        // as a string; an id that is not present fails with that id.
        for (JsonElement item : AlefQuery.getAllEvents(token).blockingGet().getAsJsonArray("data")) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return Integer.parseInt(item.getAsJsonObject().get("views").getAsString());
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void anEventShowsItselfAndLinksToItsDayAndPlace() {
        EventMoreActivity event = openEvent("201");
        String token = SharedPreferencesUtil.getToken();
        // Opening the detail screen must raise 201's view count to exactly 1.
        waitFor("view counted", () -> eventViews("201", token) == 1);
        assertEquals("Шаббат в клубе", ((TextView) event.findViewById(R.id.eventMoreTitle)).getText().toString());
        assertTrue(((TextView) event.findViewById(R.id.eventMoreText)).getText().toString().startsWith("Встречаем шаббат"));
        ListView rows = event.findViewById(R.id.eventMoreList);
        // Row 1 of the detail list is the address, shown upper-cased.
        View place = rows.getAdapter().getView(1, null, rows);
        assertEquals("МОСКВА, УЛ. БОЛЬШАЯ НИКИТСКАЯ, 47", ((TextView) place.findViewById(R.id.cellEventMoreText)).getText().toString());

        // Row 0 opens the calendar detail on this event's day with SINGLE_EVENT_SELECTED set; row
        // 1 opens the map detail for the same event.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent day = nextStarted();
        assertEquals(CalendarDetailActivity.class.getName(), day.getComponent().getClassName());
        assertTrue(day.getBooleanExtra("SINGLE_EVENT_SELECTED", false));
        assertEquals("201", JsonUtil.deserializeToNews(day.getStringExtra("EXTRA_EVENTS")).getId());
        rows.performItemClick(place, 1, 1);
        Intent map = nextStarted();
        assertEquals(MapDetailActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("201", JsonUtil.deserializeToNews(map.getStringExtra("EXTRA_EVENTS")).getId());

        // Registering starts the questionnaire with the event id as a plain string extra, not the
        // event JSON.
        click(event, R.id.eventRegister);
        Intent register = nextStarted();
        assertEquals(QuestionaryActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("201", register.getStringExtra("eventId"));
    }

    @Test
    public void remindersAreToggledSavedAndShownAgain() throws Exception {
        signIn();
        Intent more = tapEvent(openFeed(), "202");
        // The network is cut after the feed has loaded but before the detail launches, so the
        // reminder load fails. The bell must still come back and the progress indicator must be
        // hidden.
        cutTheNetwork();
        EventMoreActivity event = launch(EventMoreActivity.class, more);
        ImageView bell = event.getActionBar().getCustomView().findViewById(R.id.iv_alert);
        waitFor("the bell back after a failed load", () -> bell.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, event.getActionBar().getCustomView().findViewById(R.id.customActionBarProgress).getVisibility());
        AlefQuery.getInstance().setAddress(server.address());
        // The bell opens the reminder dialog and is dimmed to 0.2 alpha while the dialog is open.
        bell.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("dialog", () -> dialog.findViewById(R.id.ll_dialog).getVisibility() == View.VISIBLE);
        assertEquals(0.2f, bell.getAlpha(), 0.001);
        TextView twoHours = dialog.findViewById(R.id.tv_button1);
        TextView sixHours = dialog.findViewById(R.id.tv_button2);
        assertEquals(event.getString(R.string.add_reminder_two_hours), twoHours.getText().toString());
        // Tapping "two hours" turns that button into its remove label while "six hours" stays
        // unchanged; accepting saves and closes the dialog.
        twoHours.performClick();
        assertEquals(event.getString(R.string.remove_reminder_two_hours), twoHours.getText().toString());
        assertEquals(event.getString(R.string.add_reminder_six_hours), sixHours.getText().toString());
        dialog.findViewById(R.id.tv_accept).performClick();
        waitFor("saved", () -> !dialog.isShowing());

        // A fresh launch with the same intent shows the bell at full alpha, and the reopened
        // dialog offers to remove the saved two-hour reminder.
        EventMoreActivity again = launch(EventMoreActivity.class, event.getIntent());
        ImageView bellAgain = again.getActionBar().getCustomView().findViewById(R.id.iv_alert);
        waitFor("reminders", () -> bellAgain.getVisibility() == View.VISIBLE);
        assertEquals(1f, bellAgain.getAlpha(), 0.001);
        bellAgain.performClick();
        Dialog reopened = ShadowDialog.getLatestDialog();
        waitFor("dialog", () -> reopened.findViewById(R.id.ll_dialog).getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.remove_reminder_two_hours), ((TextView) reopened.findViewById(R.id.tv_button1)).getText().toString());
        assertEquals(again.getString(R.string.add_reminder_six_hours), ((TextView) reopened.findViewById(R.id.tv_button2)).getText().toString());
    }
}
