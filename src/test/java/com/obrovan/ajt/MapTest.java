/*
 * Checks the events-and-places map and the single-event detail map, driving taps and searches
 * through the map's markers and click hooks. Before every test, location permission is granted and
 * a session is opened. Markers are compared as a sorted list of titles in which an untitled marker
 * stands for a cluster. The tests cover clustering and camera fitting, the offline default camera,
 * the three ways a search is triggered, marker, cluster and info-window taps, the my-location
 * button, the permission prompt, returning from the detail map, and the detail map itself.
 */
package com.obrovan.ajt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovan.ajt.activity.EventMoreActivity;
import com.obrovan.ajt.activity.MapActivity;
import com.obrovan.ajt.activity.MapDetailActivity;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.model.NewsModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTestBase {

    @Before
    public void grantLocation() {
        // Runs before each test, so every map starts with location permission and a signed-in user
        // unless a test denies the permission again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn();
    }

    private static MapActivity openMap() {
        MapActivity map = launch(MapActivity.class);
        // Ready means the map object exists and holds at least one marker.
        waitFor("markers", () -> map.getMap() != null && !map.getMap().getMarkers().isEmpty());
        return map;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // An untitled marker is recorded as "cluster". sort(null) uses natural String order,
            // so the result does not depend on the order of the markers and Latin "cluster" sorts
            // ahead of Cyrillic titles.
            titles.add(marker.getTitle() == null ? "cluster" : marker.getTitle());
        }
        titles.sort(null);
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            // A null title matches the first untitled marker, which is how a cluster is picked.
            if (title == null ? marker.getTitle() == null : title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void eventsAndPlacesAreClusteredAndFitted() {
        MapActivity activity = openMap();
        GoogleMap map = activity.getMap();
        assertEquals("five Moscow events form one cluster; the event without coordinates is left out",
                "[cluster, Семинар в Санкт-Петербурге]", titles(map).toString());
        assertNotNull(marker(map, null).getIcon());
        CameraPosition camera = map.getCameraPosition();
        // The camera is fitted around all markers: its centre latitude lies between 55.7 and 60,
        // and it is zoomed out below 10 to take in both cities.
        assertTrue(camera.target.latitude > 55.7 && camera.target.latitude < 60);
        assertTrue(camera.zoom < 10);

        // The places button replaces the event markers with the four place markers.
        activity.findViewById(R.id.switchPlaces).performClick();
        waitFor("places", () -> titles(map).contains("Библиотека"));
        assertEquals("[Библиотека, Кошерное кафе, Молодёжный клуб, Общинный центр]", titles(map).toString());

        EditText search = activity.findViewById(R.id.mapSearch);
        search.setText("кафе");
        // Typed text is applied after a pause, so the looper is advanced 1.1 s. Clearing the text
        // brings back all four places.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("[Кошерное кафе]", titles(map).toString());
        search.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(4, map.getMarkers().size());
    }

    @Test
    public void offlineTheMapStaysOnMoscowAtZoom10() {
        // Offline, the map still appears but shows no markers, and its camera stays on the fixed
        // Moscow point at zoom 10.
        NewsTest.setOnline(false);
        MapActivity activity = launch(MapActivity.class);
        waitFor("map", () -> activity.getMap() != null);
        CameraPosition camera = activity.getMap().getCameraPosition();
        assertEquals(10f, camera.zoom, 0.001);
        assertEquals(55.754684, camera.target.latitude, 1e-6);
        assertEquals(37.623164, camera.target.longitude, 1e-6);
        assertTrue(activity.getMap().getMarkers().isEmpty());
    }

    @Test
    public void searchRunsOnPauseEnterAndButtonAndFindsNothingWithAToast() {
        MapActivity activity = openMap();
        GoogleMap map = activity.getMap();
        EditText search = activity.findViewById(R.id.mapSearch);
        search.setText("клуб");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("[Кулинарный мастер-класс, Шаббат в клубе]", titles(map).toString());

        search.setText("танц");
        // Enter and the search button apply the text at once, without waiting for the pause.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("[Танцевальный вечер]", titles(map).toString());

        search.setText("Санкт");
        activity.findViewById(R.id.mapSearchButton).performClick();
        assertEquals("[Семинар в Санкт-Петербурге]", titles(map).toString());

        // A search that matches nothing leaves a toast.
        search.setText("ничего такого");
        activity.findViewById(R.id.mapSearchButton).performClick();
        assertEquals(activity.getString(R.string.toast_map_search_not_found), lastToast());
    }

    @Test
    public void tapsShowInfoWindowsOpenEventsLinksAndClusterLists() {
        MapActivity activity = openMap();
        GoogleMap map = activity.getMap();
        // A marker tap fills the info window views in the activity. Tapping the info window then
        // opens EventMoreActivity for that event, here 206.
        map.clickMarker(marker(map, "Семинар в Санкт-Петербурге"));
        TextView title = activity.findViewById(R.id.infoWindowTitle);
        assertEquals("Семинар в Санкт-Петербурге", title.getText().toString());
        assertEquals("Санкт-Петербург, Невский пр., 28", ((TextView) activity.findViewById(R.id.infoWindowAddress)).getText().toString());
        map.clickInfoWindow();
        Intent event = nextStarted();
        assertEquals(EventMoreActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("206", JsonUtil.deserializeToNews(event.getStringExtra("EXTRA_EVENTS")).getId());

        // Tapping the cluster opens a dialog listing its five events in time order. Its first row
        // opens event 204 and its close button dismisses the dialog.
        map.clickMarker(marker(map, null));
        Dialog clusterList = ShadowDialog.getLatestDialog();
        ListView rows = clusterList.findViewById(R.id.detailClusterList);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ids.add(((NewsModel) rows.getAdapter().getItem(i)).getId());
        }
        assertEquals("events by time", "[204, 202, 201, 203, 205]", ids.toString());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("204", JsonUtil.deserializeToNews(nextStarted().getStringExtra("EXTRA_EVENTS")).getId());
        clusterList.findViewById(R.id.btn_dialog_close).performClick();
        assertFalse(clusterList.isShowing());

        activity.findViewById(R.id.switchPlaces).performClick();
        waitFor("places", () -> titles(map).contains("Библиотека"));
        // A place's info window shows its link. Tapping the window raises an AlertDialog, and its
        // neutral button starts ACTION_VIEW with that link.
        map.clickMarker(marker(map, "Библиотека"));
        TextView link = activity.findViewById(R.id.infoWindowLink);
        assertTrue(link.isShown());
        assertEquals("http://library.example", link.getText().toString());
        map.clickInfoWindow();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://library.example", browser.getDataString());
    }

    @Test
    public void myLocationMovesTheCameraOrSaysItIsUnknown() {
        MapActivity activity = openMap();
        // With no fix yet, the button only raises a toast. After a simulated GPS fix, it centres
        // the camera on the fix at zoom 13.
        activity.findViewById(R.id.mapGetMyLoc).performClick();
        assertEquals(activity.getString(R.string.toast_map_define_location_fail), lastToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.80);
        fix.setLongitude(37.50);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        activity.findViewById(R.id.mapGetMyLoc).performClick();
        CameraPosition camera = activity.getMap().getCameraPosition();
        assertEquals(13f, camera.zoom, 0.001);
        assertEquals(55.80, camera.target.latitude, 1e-9);
    }

    @Test
    public void withoutThePermissionTheMapAsksOnceAndWaitsForIt() {
        // Permissions are denied again, and crashes thrown on this thread are captured by a
        // temporary handler that is put back in the finally block.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crash.set(error));
        try {
            ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
            MapActivity activity = controller.get();
            waitFor("map", () -> activity.getMap() != null);
            // The map asks for permission once. The pause and resume the prompt causes must leave
            // the same request object in place, showing no second request was made.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertNotNull(asked);
            controller.pause().resume();
            assertSame("the prompt's pause and resume do not ask again", asked, shadowOf(activity).getLastRequestedPermission());

            // Places are requested before the map is set up. The server must see the get_poi_list
            // call and no crash may be recorded.
            activity.findViewById(R.id.switchPlaces).performClick();
            waitForCalls("get_poi_list", 1);
            assertNull("places that arrive before the map is set up", crash.get());

            // Granting the permissions and delivering a result with two GRANTED codes, one for
            // each requested permission, lets the places appear on the map.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            waitFor("places", () -> titles(activity.getMap()).contains("Библиотека"));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(previous);
        }
    }

    /** What an event's address opens: the detail map with that event alone. */
    private static Intent singleEvent() {
        // The coordinates and the address are strings, as NewsModel's setters take them.
        NewsModel event = new NewsModel();
        event.setId("201");
        event.setTitle("Шаббат в клубе");
        event.setEvent_lat("55.7580");
        event.setEvent_lng("37.5930");
        event.setEvent_address("Москва, ул. Большая Никитская, 47");
        return new Intent().putExtra("EXTRA_EVENTS", JsonUtil.serialize(event)).putExtra("SINGLE_EVENT_SELECTED", true);
    }

    @Test
    public void afterComingBackTheMapOpensEventsAndSearchesAsYouType() {
        // The controller is kept so the same map activity can be paused, stopped and later
        // restarted. In between, a detail map is launched and finished, and 2 s of looper time
        // pass.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        waitFor("markers", () -> activity.getMap() != null && !activity.getMap().getMarkers().isEmpty());
        GoogleMap map = activity.getMap();
        controller.pause().stop();
        launch(MapDetailActivity.class, singleEvent()).finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.restart().resume();

        // After the restart, the main map's info window still opens events and typing still
        // filters its markers.
        map.clickMarker(marker(map, "Семинар в Санкт-Петербурге"));
        map.clickInfoWindow();
        Intent event = nextStarted();
        assertNotNull("the info window opens the event", event);
        assertEquals(EventMoreActivity.class.getName(), event.getComponent().getClassName());

        ((EditText) activity.findViewById(R.id.mapSearch)).setText("танц");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("[Танцевальный вечер]", titles(map).toString());
    }

    @Test
    public void theDetailShowsOnlyItsEvent() {
        // The detail map shows only the passed event at zoom 13 and hides its three control rows;
        // its back button finishes it.
        MapDetailActivity detail = launch(MapDetailActivity.class, singleEvent());
        waitFor("marker", () -> detail.getMap() != null && !detail.getMap().getMarkers().isEmpty());
        assertEquals("[Шаббат в клубе]", titles(detail.getMap()).toString());
        assertEquals(13f, detail.getMap().getCameraPosition().zoom, 0.001);
        assertFalse(detail.findViewById(R.id.mapLL).isShown());
        assertFalse(detail.findViewById(R.id.mapLL2).isShown());
        assertFalse(detail.findViewById(R.id.mapLL3).isShown());
        detail.getActionBar().getCustomView().findViewById(R.id.actionBarDetailBack).performClick();
        assertTrue(detail.isFinishing());
    }
}
