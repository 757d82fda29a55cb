/*
 * Robolectric tests that drive the news feed against the test server: the list of news and
 * banners, search, pull-to-refresh and the offline retry path, a news item's detail screen with
 * its view count, and the full-screen image viewer with pinch zoom. Screens are opened with
 * `launch`, and each step is followed by `waitFor`, `waitForCalls` or a main-looper idle so that
 * posted and asynchronous work has finished before the assertions read the views. `openNews`
 * chains the feed and the detail screen: it clicks a row, takes the started intent and launches
 * the detail activity from it. `setOnline` and `pull` steer the connectivity shadow and the
 * refresh gesture so the offline path can be entered and left mid-test.
 */
package com.obrovan.ajt;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovan.ajt.activity.FullScreenViewActivity;
import com.obrovan.ajt.activity.NewsActivity;
import com.obrovan.ajt.activity.NewsMoreActivity;
import com.obrovan.ajt.custom_view.TouchImageView;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.model.NewsModel;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTestBase {

    /** The ids of the rows of a feed, banners as "B". */
    static List<String> rows(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            NewsModel item = (NewsModel) list.getAdapter().getItem(i);
            ids.add(item.getBanner() != null ? "B" : item.getId());
        }
        return ids;
    }

    /** What a pull on the list does: the refresh starts and its listener runs. */
    static void pull(PullToRefreshListView view) throws Exception {
        // Assumes the refreshable list sits directly inside a SwipeRefreshLayout.
        // `setRefreshing(true)` only shows the spinner and does not notify the listener, so the
        // private `mListener` is read by reflection and its `onRefresh` is called by hand to act
        // like a real swipe.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view.getRefreshableView().getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Sets the search text, then advances the main looper's clock by 1.1 s so that any work the
     * text change posted with a delay up to that long runs before the caller asserts.
     */
    static void search(EditText box, String text) {
        box.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Offline means no active network at all. Online marks the default network active and installs
     * a connected Wi-Fi NetworkInfo, so both kinds of connectivity check see a connection.
     */
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(manager).setActiveNetworkInfo(null);
        } else {
            shadowOf(manager).setDefaultNetworkActive(true);
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    @Test
    public void theFeedListsSearchesRefreshesAndRetriesOffline() throws Exception {
        // The first load fails with the network cut, so the "no internet" view must be shown and
        // the progress bar hidden. Pointing the query client at the test server and pressing retry
        // must then bring the feed.
        cutTheNetwork();
        NewsActivity news = launch(NewsActivity.class);
        waitForLoads();
        assertTrue("a lost connection offers a retry", news.findViewById(R.id.newsNoInternet).isShown());
        assertFalse(news.findViewById(R.id.newsProgressBar).isShown());
        AlefQuery.getInstance().setAddress(server.address());
        click(news, R.id.newsRepeatConnect);
        ListView list = news.findViewById(android.R.id.list);
        waitForCalls("get_global_news_page", 1);
        waitFor("news", () -> rows(list).size() == 6);
        // Banners fill rows 0 and 3, with news items between them, for six rows in all.
        assertEquals("[B, 101, 102, B, 103, 104]", rows(list).toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Открыт набор на летние программы", ((TextView) row.findViewById(R.id.itemNewsTitle)).getText().toString());
        assertEquals("12", ((TextView) row.findViewById(R.id.itemNewsView)).getText().toString());
        assertEquals("лето, программы", ((TextView) row.findViewById(R.id.itemNewsTags)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.itemNewsDate)).getText().toString().isEmpty());
        // Row 4 holds item 104, which has no title, so the adapter falls back to the
        // `without_title` string.
        View untitled = list.getAdapter().getView(4, null, list);
        assertEquals(news.getString(R.string.without_title), ((TextView) untitled.findViewById(R.id.itemNewsTitle)).getText().toString());

        EditText box = news.findViewById(R.id.newsSearch);
        // A search must keep item 102 and drop item 101. A query with no match shows the "no
        // records" view, and an empty query restores all six rows with no further wait, because
        // `search` has already idled the looper.
        search(box, "семинар");
        waitFor("search", () -> rows(list).contains("102") && !rows(list).contains("101"));
        search(box, "нет такого");
        waitFor("no records", () -> news.findViewById(R.id.newsNotRecords).isShown());
        search(box, "");
        assertEquals(6, rows(list).size());

        PullToRefreshListView feed = news.findViewById(R.id.newsListView);
        // A refresh that succeeds must stop the spinner and leave the same six rows.
        pull(feed);
        waitFor("refresh", () -> !feed.isRefreshing());
        assertEquals(6, rows(list).size());

        // Pulling while offline must switch back to the "no internet" view. Going online and
        // pressing retry must hide it and reload the six rows.
        setOnline(false);
        pull(feed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(news.findViewById(R.id.newsNoInternet).isShown());
        setOnline(true);
        click(news, R.id.newsRepeatConnect);
        waitFor("retry", () -> !news.findViewById(R.id.newsNoInternet).isShown() && rows(list).size() == 6);
    }

    /**
     * Fetches page "0" of the global feed straight from the query client, blocking until it
     * returns, and parses the "views" string of the item with the given id. An id that is not on
     * that page fails the test with an AssertionError carrying the id.
     */
    private static int viewsOf(String id) {
        for (JsonElement item : AlefQuery.getGlobalNewsPage("", null, "0", null).blockingGet().getAsJsonArray("data")) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return Integer.parseInt(item.getAsJsonObject().get("views").getAsString());
            }
        }
        throw new AssertionError(id);
    }

    private NewsMoreActivity openNews(String id) {
        // Reads the server's call count before launching, so the wait below is for this launch's
        // own fetch and not one made by an earlier screen.
        int before = server.calls("get_global_news_page");
        NewsActivity news = launch(NewsActivity.class);
        ListView list = news.findViewById(android.R.id.list);
        waitForCalls("get_global_news_page", before + 1);
        waitFor("news", () -> rows(list).contains(id));
        int position = rows(list).indexOf(id);
        // The row's position is passed as both the position and the row id. The click must start
        // NewsMoreActivity, and that intent is then launched for real.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent open = nextStarted();
        assertEquals(NewsMoreActivity.class.getName(), open.getComponent().getClassName());
        return launch(NewsMoreActivity.class, open);
    }

    @Test
    public void aNewsItemShowsItsHeaderTextAndGalleryAndCountsTheView() {
        NewsMoreActivity more = openNews("101");
        // Item 101 starts at 12 views, as its header shows, so opening it must raise the server's
        // count to 13.
        waitFor("view counted", () -> viewsOf("101") == 13);
        ViewPager pager = more.findViewById(R.id.detailNewsListPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Открыт набор на летние программы", ((TextView) more.findViewById(R.id.itemNewsTitle)).getText().toString());
        assertEquals("12", ((TextView) more.findViewById(R.id.itemNewsView)).getText().toString());
        assertEquals("лето, программы", ((TextView) more.findViewById(R.id.itemNewsTags)).getText().toString());
        assertTrue(((TextView) more.findViewById(R.id.detailNewsText)).getText().toString().startsWith("Приём заявок"));
        assertTrue(more.findViewById(R.id.detailNewsFrameGallery).isShown());
        // With two images the left arrow is fully opaque (alpha 255). Item 102 gives alpha 80, and
        // item 104 hides the gallery frame.
        assertEquals(255, ((ImageView) more.findViewById(R.id.detailNewsArrowLeft)).getImageAlpha());

        NewsMoreActivity single = openNews("102");
        assertEquals(80, ((ImageView) single.findViewById(R.id.detailNewsArrowLeft)).getImageAlpha());
        NewsMoreActivity none = openNews("104");
        assertFalse(none.findViewById(R.id.detailNewsFrameGallery).isShown());

        // An item built locally with no images, serialised into `EXTRA_NEWS`, must also hide the
        // gallery.
        NewsModel bare = new NewsModel();
        bare.setId("105");
        bare.setTitle("Без картинок");
        NewsMoreActivity withoutImages = launch(NewsMoreActivity.class, new Intent().putExtra(NewsMoreActivity.EXTRA_NEWS, JsonUtil.serialize(bare)));
        assertFalse(withoutImages.findViewById(R.id.detailNewsFrameGallery).isShown());

        // Rebuilds the screen from item 101's intent and recreates it, as a rotation would, to
        // check that the header title is restored.
        ActivityController<NewsMoreActivity> turned = Robolectric.buildActivity(NewsMoreActivity.class, more.getIntent()).setup();
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the header after a turn", "Открыт набор на летние программы",
                ((TextView) turned.get().findViewById(R.id.itemNewsTitle)).getText().toString());
    }

    @Test
    public void aGalleryImageOpensFullScreenAtItsIndexAndZooms() {
        NewsMoreActivity more = openNews("101");
        Gallery gallery = more.findViewById(R.id.detailNewsGallery);
        // Position 601 lies far past the two images. The assertion below expects it to open index
        // 1, which is 601 mod 2, so the gallery's positions are expected to repeat over the
        // images.
        int position = 2 * 300 + 1;
        gallery.performItemClick(gallery.getAdapter().getView(position, null, gallery), position, position);
        Intent full = nextStarted();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("position", -1));
        assertArrayEquals(new String[]{"android.resource://com.obrovan.ajt/drawable/ic_event_back",
                "android.resource://com.obrovan.ajt/drawable/ic_stub"}, full.getStringArrayExtra("images"));

        FullScreenViewActivity screen = launch(FullScreenViewActivity.class, full);
        ViewPager pager = screen.findViewById(R.id.imagePager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The last child of the pager is taken as the page of the current item. Before zoom, the
        // image must refuse horizontal scrolling so that swipes reach the pager; after the pinch
        // it must pan.
        TouchImageView image = (TouchImageView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.fullscreenImage);
        assertFalse("unzoomed, swipes go to the pager", image.canScrollHorizontally(1));
        pinch(image);
        assertTrue(image.getCurrentZoom() > 1f);
        assertTrue("zoomed, it pans", image.canScrollHorizontally(1));
    }

    /** Two fingers moving apart over the image. */
    private static void pinch(View view) {
        // Both pointers stay at x = 200. Their y values start together at 200 and spread to 50 and
        // 350, so the gap between them grows 0, 40, 100, 200, 300. The first finger goes down,
        // then the second joins with pointer index 1 shifted into the action, and each move comes
        // 20 ms after the last.
        long time = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        float[][] steps = {{200, 200}, {180, 220}, {150, 250}, {100, 300}, {50, 350}};
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords(steps[0]), 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords(steps[0]), 0, 0, 1, 1, 0, 0, 0, 0));
        for (float[] step : steps) {
            time += 20;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 2, properties, coords(step), 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Gives pointer 0 the y value `ys[0]` and pointer 1 the y value `ys[1]`, both at x = 200, with
     * pressure and size set to 1.
     */
    private static MotionEvent.PointerCoords[] coords(float[] ys) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200;
            coords[i].y = ys[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return coords;
    }
}
