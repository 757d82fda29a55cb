/*
 * Checks the side drawer menu, logging out, the About screen, the full-screen banner dialog and
 * the horizontal banners mixed into the news feed. The drawer's slide is driven by hand in short
 * looper steps so open and closed states can be asserted. Static flags on BaseActivity and App are
 * set at the start of tests because they are process-wide state that decides whether the drawer
 * opens by itself and whether the banner may show. Banner timing is steered through the period and
 * last-show time stored with SharedPreferencesUtil.
 */
package com.obrovan.ajt;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovan.ajt.activity.AboutActivity;
import com.obrovan.ajt.activity.BaseActivity;
import com.obrovan.ajt.activity.CalendarActivity;
import com.obrovan.ajt.activity.EnterActivity;
import com.obrovan.ajt.activity.EventsActivity;
import com.obrovan.ajt.activity.NewsActivity;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.Utils;
import com.obrovan.ajt.model.Banner;
import com.obrovan.ajt.model.NewsModel;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerAndBannerTest extends AppTestBase {

    /** Lets the drawer's slide run to its end; the host draws no frames, so the test steps it. */
    private static void settle(DrawerLayout drawer) {
        // 100 steps of 16 ms give 1.6 s of looper time. Each step is followed by computeScroll,
        // which advances the drawer's scroller the way a drawn frame would.
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Rows 0, 3, 5 and 7 are category headers with their text in mainMenuCategory; all other
        // rows use mainMenuItem. These are the same positions asserted as disabled below.
        TextView text = row.findViewById(position == 0 || position == 3 || position == 5 || position == 7
                ? R.id.mainMenuCategory : R.id.mainMenuItem);
        return text.getText().toString();
    }

    @Test
    public void theDrawerListsTheScreensAndOpensThem() {
        // Forces the first-time behaviour so the drawer opens on its own when the screen launches.
        BaseActivity.isFirstDrawerOpen = true;
        AboutActivity about = launch(AboutActivity.class);
        DrawerLayout drawer = about.findViewById(R.id.mainMenuDrawerLayout);
        settle(drawer);
        ListView menu = about.findViewById(R.id.mainMenuList);
        assertTrue("opens by itself the first time", drawer.isDrawerOpen(Gravity.START));
        // Ten rows: four disabled headers and six screen entries.
        assertEquals(10, menu.getAdapter().getCount());
        for (int position : new int[]{0, 3, 5, 7}) {
            assertFalse(menu.getAdapter().isEnabled(position));
        }
        ImageView icon = menu.getAdapter().getView(1, null, menu).findViewById(R.id.mainMenuItemImage);
        assertNotNull(icon.getDrawable());
        // While signed out, the last row offers login; after signIn the same row offers logout.
        assertEquals("Вход", rowText(menu, 9));

        // The action bar's menu button toggles the drawer, closing it and then opening it again.
        about.getActionBar().getCustomView().findViewById(R.id.actionBarMenu).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        about.getActionBar().getCustomView().findViewById(R.id.actionBarMenu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Choosing the screen already shown only closes the drawer: nothing is started and About
        // stays open.
        menu.performItemClick(null, BaseActivity.ABOUT, BaseActivity.ABOUT);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(nextStarted());
        assertFalse(about.isFinishing());

        // Calendar needs a session, so without one EnterActivity is started and About is kept.
        menu.performItemClick(null, BaseActivity.CALENDAR, BaseActivity.CALENDAR);
        assertEquals(EnterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(about.isFinishing());

        // Moving to News starts it and finishes About, unlike the Calendar detour through login.
        menu.performItemClick(null, BaseActivity.NEWS, BaseActivity.NEWS);
        assertEquals(NewsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(about.isFinishing());

        signIn();
        about = launch(AboutActivity.class);
        menu = about.findViewById(R.id.mainMenuList);
        assertEquals("Выход", rowText(menu, 9));
        menu.performItemClick(null, BaseActivity.CALENDAR, BaseActivity.CALENDAR);
        assertEquals(CalendarActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggingOutEndsTheSessionAndOpensEvents() {
        String token = signIn();
        // The token-sent flag is set and a Firebase instance id is created, so the logout can be
        // seen clearing both.
        SharedPreferencesUtil.writeTokenSent(true);
        FirebaseInstanceId.getInstance().getId();
        AboutActivity about = launch(AboutActivity.class);
        ListView menu = about.findViewById(R.id.mainMenuList);
        // With a session, the LOGIN row logs out: the screen finishes, the stored token becomes
        // empty and EventsActivity is started.
        menu.performItemClick(null, BaseActivity.LOGIN, BaseActivity.LOGIN);
        waitFor("logoff", about::isFinishing);
        assertEquals("", SharedPreferencesUtil.getToken());
        assertFalse(SharedPreferencesUtil.isTokenSent());
        assertEquals(EventsActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitFor("instance id deleted", () -> !FirebaseInstanceId.getInstance().hasId());
        // The old token is now rejected by the server with status 401, so the session has ended on
        // the server side too.
        assertEquals(401, AlefQuery.getReminders("201", token).blockingGet().get("status").getAsInt());

        // The server does not know this token, so logging out is refused. Even so, the local token
        // is cleared and the user is sent to EnterActivity.
        SharedPreferencesUtil.setToken("ended-session");
        about = launch(AboutActivity.class);
        menu = about.findViewById(R.id.mainMenuList);
        menu.performItemClick(null, BaseActivity.LOGIN, BaseActivity.LOGIN);
        waitFor("logoff refused", about::isFinishing);
        assertEquals("", SharedPreferencesUtil.getToken());
        assertEquals(EnterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsHtmlTextInABoxOf65PercentOfTheScreen() {
        AboutActivity about = launch(AboutActivity.class);
        TextView text = about.findViewById(R.id.about_text);
        // The box's maximum height is 65% of the display height, truncated to int; a display 1920
        // px high gives 1248.
        assertEquals((int) (Utils.getDisplayHeight() * 0.65), text.getMaxHeight());
        assertFalse("the HTML is rendered", text.getText().toString().contains("<p>"));
        assertEquals("the site is plain text, no link a tap can't open", 0,
                ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertTrue(about.findViewById(R.id.about_questions).isShown());
        assertTrue(((TextView) about.findViewById(R.id.about_email)).getText().toString().contains("@"));
    }

    /**
     * Returns the latest dialog only if it is showing and contains the banner image, so other
     * dialogs or a dismissed banner count as none.
     */
    private static Dialog bannerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.iv_banner) != null ? dialog : null;
    }

    @Test
    public void theFullBannerShowsOncePerProcessOpensItsLinkAndClosesItself() {
        // Resets the process-wide flag so the full banner may show once again in this test.
        App.isBannerShowed = false;
        launch(NewsActivity.class);
        waitFor("full banner", () -> bannerDialog() != null);
        Dialog dialog = bannerDialog();
        assertEquals("Зимний семинар", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // Tapping the image starts an ACTION_VIEW intent with the banner's link and dismisses the
        // dialog.
        dialog.findViewById(R.id.iv_banner).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://seminar.example/winter", browser.getDataString());
        assertFalse(dialog.isShowing());

        launch(AboutActivity.class);
        // With a period of 0 the banner shows once per process, so a later screen does not show
        // it.
        assertNull("period 0: once per process", bannerDialog());

        Banner banner = SharedPreferencesUtil.readBannerFull();
        // The stored banner is round-tripped through Gson JSON and its period replaced textually
        // with 60. The last show is then moved 61 000 ms into the past, just beyond a period of 60
        // read as seconds.
        banner = App.GSON.fromJson(App.GSON.toJson(banner).replace("\"banner_full_period\":0", "\"banner_full_period\":60"), Banner.class);
        SharedPreferencesUtil.writeBannerFull(banner);
        SharedPreferencesUtil.writeShowDate(System.currentTimeMillis() - 61_000);
        launch(AboutActivity.class);
        dialog = bannerDialog();
        assertNotNull("shown again after its period", dialog);
        // The positive button closes the dialog. The show just made becomes the latest one, so the
        // next screen is still within the period.
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(dialog.isShowing());
        launch(AboutActivity.class);
        assertNull("not again within its period", bannerDialog());

        // A last-show time of 0 makes the banner overdue, so it shows on the next screen.
        SharedPreferencesUtil.writeShowDate(0);
        launch(AboutActivity.class);
        Dialog last = bannerDialog();
        assertNotNull(last);
        // Polls in real time for up to 12 s, idling the looper and sleeping 100 ms per round. This
        // leaves 2 s beyond the 10 s after which the dialog should close itself.
        long deadline = System.currentTimeMillis() + 12_000;
        while (last.isShowing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertFalse("closes by itself after 10 s", last.isShowing());
    }

    @Test
    public void horizontalBannersAreCachedAndMixedIntoTheNews() {
        NewsActivity news = launch(NewsActivity.class);
        ListView list = news.findViewById(android.R.id.list);
        waitFor("news", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The cached banners period is 3 and the banner list for events is cached as well.
        assertEquals(3, App.getInstance().getBannersPeriod());
        assertNotNull(App.getInstance().getBannersEvents());
        String[] kinds = new String[list.getAdapter().getCount()];
        for (int i = 0; i < kinds.length; i++) {
            NewsModel item = (NewsModel) list.getAdapter().getItem(i);
            // Each row becomes "B" plus the banner id for a banner, or "n" for news. With a period
            // of 3, a banner opens each group of three rows, giving banner, news, news, then the
            // next banner.
            kinds[i] = item.getBanner() != null ? "B" + item.getBanner().getId() : "n";
        }
        assertEquals("B2 n n B3 n n", String.join(" ", kinds));
    }
}
