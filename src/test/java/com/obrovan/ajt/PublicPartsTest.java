/*
 * Robolectric unit tests for single app parts, each built straight in a bare host activity rather
 * than reached through a screen. They cover the source filter and map-cluster dialogs, the
 * segmented selector, subscription rows and chips, Gson's handling of Uri, the Gregorian and
 * Hebrew date formatting, the news and events adapters, and the news header fragment. The dialog
 * tests share `tapRow` and `checks`, which click a row or read every row's checked state and idle
 * the main looper so queued handlers run first. Tests that inflate feed rows call
 * `AppStart.installProviders()` before building anything.
 */
package com.obrovan.ajt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovan.ajt.adapter.DetailNewsHeaderSubscriptionAdapter;
import com.obrovan.ajt.adapter.EventsAdapter;
import com.obrovan.ajt.adapter.NewsAdapter;
import com.obrovan.ajt.adapter.SubscriptionsAdapter;
import com.obrovan.ajt.custom_view.SelectableView;
import com.obrovan.ajt.dialogs.FilterDialog;
import com.obrovan.ajt.dialogs.MapClusterDialog;
import com.obrovan.ajt.fragments.DetailNewsHeaderInfo;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.CalendarImpl;
import com.obrovan.ajt.helpers.CalendarDate;
import com.obrovan.ajt.helpers.SubscriptionComparator;
import com.obrovan.ajt.model.Banner;
import com.obrovan.ajt.model.DetailSubscriptionsModel;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.model.SubscriptionsModel;
import com.obrovan.ajt.parse.DateParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicPartsTest {

    /**
     * Returns a fresh, fully set-up plain Activity to serve as the context for a view, adapter or
     * dialog.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Clicks the row with its position doubling as its id, then idles the main looper so any work
     * the click posts has run.
     */
    private static void tapRow(AlertDialog dialog, int row) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns one flag per list row, read from the list's checked-item state. Each row's view is
     * built first, and the result is thrown away.
     */
    private static boolean[] checks(AlertDialog dialog) {
        ListView list = dialog.getListView();
        boolean[] checked = new boolean[list.getCount()];
        for (int i = 0; i < checked.length; i++) {
            list.getAdapter().getView(i, null, list);
            checked[i] = dialog.getListView().isItemChecked(i);
        }
        return checked;
    }

    @Test
    public void theFilterDialogKeepsAllAndTheSourcesExclusive() {
        List<List<String>> dismissed = new ArrayList<>();
        // A filter with no sources must not show any dialog. This instance never reaches
        // `onDismiss`, so `dismissed` ends with one entry, from the second dialog.
        new FilterDialog(activity(), Collections.emptyList()) {
            @Override
            public void onDismiss(List<String> selectedSources) {
                dismissed.add(selectedSources);
            }
        }.show();
        assertNull("no sources, nothing to show", ShadowAlertDialog.getLatestAlertDialog());
        FilterDialog filter = new FilterDialog(activity(), Arrays.asList(
                new SubscriptionsModel("s1", "Клуб", true), new SubscriptionsModel("s2", "Эко", false))) {
            @Override
            public void onDismiss(List<String> selectedSources) {
                dismissed.add(selectedSources);
            }
        };
        filter.show();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Все", dialog.getListView().getAdapter().getItem(0));
        // Row 0 is the "Все" entry and starts checked. Checking source 2 clears it, unchecking
        // source 2 again falls back to it, and after 1, 2 then 0 only it is checked. A final tap
        // on 1 and OK hand on just "s1".
        assertArrayEquals(new boolean[]{true, false, false}, checks(dialog));
        tapRow(dialog, 2);
        assertArrayEquals(new boolean[]{false, false, true}, checks(dialog));
        tapRow(dialog, 2);
        assertArrayEquals(new boolean[]{true, false, false}, checks(dialog));
        tapRow(dialog, 1);
        tapRow(dialog, 2);
        tapRow(dialog, 0);
        assertArrayEquals(new boolean[]{true, false, false}, checks(dialog));
        tapRow(dialog, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Collections.singletonList("s1")), dismissed);
    }

    @Test
    public void theClusterDialogHandsOnTheCheckedItemsWhenCancelled() {
        NewsModel first = new NewsModel();
        first.setId("201");
        first.setTxt("Шаббат");
        NewsModel second = new NewsModel();
        second.setId("202");
        second.setTxt("Лекция");
        List<List<String>> dismissed = new ArrayList<>();
        // A null item list must show no dialog either.
        new MapClusterDialog(activity(), null) {
            @Override
            public void onDismiss(List<String> selectedSources) {
                dismissed.add(selectedSources);
            }
        }.show();
        assertNull("no items, nothing to show", ShadowAlertDialog.getLatestAlertDialog());
        MapClusterDialog picker = new MapClusterDialog(activity(), Arrays.asList(first, second)) {
            @Override
            public void onDismiss(List<String> selectedSources) {
                dismissed.add(selectedSources);
            }
        };
        picker.show();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Row 2 holds the second item, so the item rows start at 1. Cancelling after checking it
        // still reports its id, "202", to `onDismiss`.
        assertEquals("Лекция", dialog.getListView().getAdapter().getItem(2));
        tapRow(dialog, 2);
        assertArrayEquals(new boolean[]{false, false, true}, checks(dialog));
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Collections.singletonList("202")), dismissed);
    }

    @Test
    public void theSegmentedRowSelectsRecoloursAndReports() {
        SelectableView row = new SelectableView(activity());
        List<Integer> reported = new ArrayList<>();
        row.setOnSelectedListener(reported::add);
        // Three labels give three children. Clicking child 2 must report 2 once, make it the
        // selection, turn its text opaque white with a GradientDrawable background, and leave
        // child 0 grey.
        row.setData("Все", "Рядом", "Избранное");
        assertEquals(3, row.getChildCount());
        row.getChildAt(2).performClick();
        assertEquals(Collections.singletonList(2), reported);
        assertEquals(2, row.getSelectedPosition());
        assertEquals(0xFFFFFFFF, ((TextView) row.getChildAt(2)).getCurrentTextColor());
        assertEquals(0xFF808080, ((TextView) row.getChildAt(0)).getCurrentTextColor());
        assertTrue(row.getChildAt(2).getBackground() instanceof GradientDrawable);
    }

    @Test
    public void subscriptionRowsAndChipsShowTheirStateSortedByText() {
        Activity activity = activity();
        List<SubscriptionsModel> sources = new ArrayList<>(Arrays.asList(
                new SubscriptionsModel("1", "эко", false), new SubscriptionsModel("2", "Клуб", true), new SubscriptionsModel("3", "Афиша", false)));
        // After sorting, "Афиша" comes first and "эко" last, so index 1 is the subscribed "Клуб"
        // and shows the delete icon, while the unsubscribed index 0 shows the add icon.
        Collections.sort(sources, new SubscriptionComparator());
        assertEquals("Афиша", sources.get(0).getTxt());
        assertEquals("эко", sources.get(2).getTxt());

        SubscriptionsAdapter adapter = new SubscriptionsAdapter(activity);
        adapter.setData(sources);
        View subscribed = adapter.getView(1, null, null);
        assertEquals("Клуб", ((TextView) subscribed.findViewById(R.id.itemListSubscriptionName)).getText().toString());
        assertEquals(R.drawable.ic_delete, shadowOf(((ImageView) subscribed.findViewById(R.id.itemListSubscriptionImage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_add, shadowOf(((ImageView) adapter.getView(0, null, null).findViewById(R.id.itemListSubscriptionImage)).getDrawable()).getCreatedFromResId());

        // A subscribed chip's text is darker grey and an unsubscribed chip's text is white.
        DetailNewsHeaderSubscriptionAdapter chips = new DetailNewsHeaderSubscriptionAdapter(Arrays.asList(
                new DetailSubscriptionsModel("лето", true), new DetailSubscriptionsModel("семинары", false)), activity);
        TextView signed = chips.getView(0, null, null).findViewById(R.id.itemListSubscriptionText);
        TextView unsigned = chips.getView(1, null, null).findViewById(R.id.itemListSubscriptionText);
        assertEquals(activity.getResources().getColor(android.R.color.darker_gray), signed.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(android.R.color.white), unsigned.getCurrentTextColor());
    }

    static class WithUri {
        Uri link;
    }

    @Test
    public void aUriTravelsAsAPlainString() {
        WithUri value = new WithUri();
        value.link = Uri.parse("http://club.example/path");
        // The app's shared Gson writes a Uri as its plain string and reads it back into an equal
        // Uri.
        String json = App.GSON.toJson(value);
        assertEquals("{\"link\":\"http://club.example/path\"}", json);
        assertEquals(value.link, App.GSON.fromJson(json, WithUri.class).link);
    }

    @Test
    public void theDateConversionsGiveWhatTheirCommentsSay() {
        Calendar when = Calendar.getInstance();
        // `clear()` zeroes every field first, so the date is 17 October 2024 at 09:05 with zero
        // seconds and milliseconds, whatever the current time is.
        when.clear();
        when.set(2024, Calendar.OCTOBER, 17, 9, 5);
        assertEquals("17 октября 2024 / 15 тишрейа 5785", DateParser.convertDateOld(when.getTime()));
        // Arguments are year, month number and day. Month 7 of 5785 gives the "тишрейа" form, and
        // month 13 of 5784 gives "адара II".
        assertEquals("15 тишрейа", DateParser.getConvertedHebDate(5785, 7, 15));
        assertEquals("14 адара II", DateParser.getConvertedHebDate(5784, 13, 14));
        assertEquals("17 октября 2024 года, 09:05", DateParser.getDate("2024-10-17 09:05"));
        assertEquals("05 ноября 2024 года, 14:07", DateParser.getDate("2024-11-05 14:07"));
        assertEquals(179124L, DateParser.trunc(when.getTime()));

        // Hebrew day 15 of month 7 of 5785 converts to 17.10.2024, the same day as `when` above.
        CalendarDate sukkot = DateParser.jewish2Gregorian(new CalendarDate(15, 7, 5785), new CalendarImpl());
        assertEquals(Arrays.asList(17, 10, 2024), Arrays.asList(sukkot.getDay(), sukkot.getMonth(), sukkot.getYear()));
        Date today = new Date();
        // These checks use the real current date: a date of today must be written as "Сегодня, "
        // followed by the time.
        assertTrue(DateParser.convertDateOld(today).startsWith("Сегодня, "));

        // `convertDate` writes the day without a leading zero ("5 декабря"), while `getDate` above
        // keeps it ("05 ноября").
        assertEquals("5 декабря 2024 / 4 кислева 5785", DateParser.convertDate("2024-12-05 14:07:00", 0));
        assertEquals("Сегодня, 14:07", DateParser.convertDate(new java.text.SimpleDateFormat("yyyy-MM-dd").format(today) + " 14:07:00", 0));
    }

    /**
     * Builds a minimal item whose title is "Заголовок " plus the id, so a row can be matched to
     * its item by title, with the given source and an empty event address.
     */
    private static NewsModel item(String id, String source) {
        NewsModel item = new NewsModel();
        item.setId(id);
        item.setTitle("Заголовок " + id);
        item.setSource(source);
        item.setEvent_address("");
        return item;
    }

    @Test
    public void theFeedAdaptersShowFilteredRowsAndAnEmptyListsProgressRow() throws Exception {
        AppStart.installProviders();
        Activity activity = activity();
        NewsModel banner = new NewsModel();
        banner.setBanner(App.GSON.fromJson("{\"id\":2,\"banner_url\":\"http://summer.example\"}", Banner.class));
        NewsAdapter news = new NewsAdapter(new ArrayList<>(Arrays.asList(banner, item("101", "Клуб"), item("104", "Эко"))), activity);
        // With the filter set to "Эко", only item 104 counts: both the banner and the "Клуб" item
        // are filtered out, leaving one row.
        news.setFilter(Collections.singletonList("Эко"));
        news.setPreloadStatus(true);
        assertEquals(1, news.getCount());
        assertEquals("Заголовок 104", ((TextView) news.getView(0, null, null).findViewById(R.id.itemNewsTitle)).getText().toString());

        EventsAdapter events = new EventsAdapter(new ArrayList<>(Arrays.asList(item("201", "Клуб"), item("204", "Эко"))), activity);
        events.setFilter(Collections.singletonList("Эко"));
        events.setPreloadStatus(true);
        assertEquals("Заголовок 204", ((TextView) events.getView(0, null, null).findViewById(R.id.cellEventTitle)).getText().toString());

        // An empty events adapter in preload state must still build row 0, as a ViewGroup whose
        // first child is a ProgressBar.
        EventsAdapter empty = new EventsAdapter(new ArrayList<>(), activity);
        empty.setPreloadStatus(true);
        assertTrue("the progress row", ((ViewGroup) empty.getView(0, null, null)).getChildAt(0) instanceof ProgressBar);
    }

    @Test
    public void aNewsHeaderFromGetInstanceShowsItsItem() throws Exception {
        AppStart.installProviders();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // `getInstance` is called on a new instance and its result is the fragment that gets
        // added. `commitNow` attaches it at once, so its view exists for the assertion right
        // after.
        DetailNewsHeaderInfo header = new DetailNewsHeaderInfo().getInstance(item("101", "Клуб"), null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, header).commitNow();
        assertEquals("Заголовок 101", ((TextView) header.getView().findViewById(R.id.itemNewsTitle)).getText().toString());
    }
}
