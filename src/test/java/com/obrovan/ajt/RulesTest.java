/*
 * Each test feeds fixed input to one helper and checks its output. ITEMS is a two-item payload:
 * the first item carries every field and the second only id and title, so the defaults for absent
 * fields are checked next to the parsed values. The Hebrew date tests check known dates in one
 * direction, then convert 1200 consecutive days from the start of 2023 there and back through
 * jewish2Gregorian.
 */
package com.obrovan.ajt;

import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.CalendarDate;
import com.obrovan.ajt.helpers.CalendarImpl;
import com.obrovan.ajt.helpers.CalendarUtil;
import com.obrovan.ajt.helpers.EventsComparator;
import com.obrovan.ajt.helpers.Functions;
import com.obrovan.ajt.helpers.GeneralCalendarDate;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.model.Banner;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.DateParser;
import com.obrovan.ajt.parse.JSONParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: parsing, ordering, the banner cache, extras and Hebrew dates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The first item has an empty title, a null event_lat, a tag with no name and eventDateTS in
     * seconds; the second has only id and title.
     */
    private static final String ITEMS = "{\"status\":0,\"data\":["
            + "{\"id\":\"7\",\"title\":\"\",\"txt\":\"Текст\",\"dt\":\"2024-10-17 09:05:00\",\"event_lat\":null,"
            + "\"tags\":[[\"1\",\"лето\"],[\"2\"]],\"images\":[\"a.png\",\"b.png\"],\"views\":\"5\",\"eventDateTS\":\"1729155600\"},"
            + "{\"id\":\"8\",\"title\":\"Шаббат\"}]}";

    @Test
    public void theParserFillsItemsAndReplacesEmptyTitles() throws Exception {
        JSONParser parser = JSONParser.getInstance(RuntimeEnvironment.getApplication());
        List<NewsModel> items = parser.getNewsAndEvents(new JSONObject(ITEMS));
        assertEquals(2, items.size());
        NewsModel first = items.get(0);
        assertEquals("7", first.getId());
        // An empty title is replaced by the without_title string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.without_title), first.getTitle());
        assertEquals("Шаббат", items.get(1).getTitle());
        // A JSON null becomes an empty string, and so does an absent event_address.
        assertEquals("", first.getEvent_lat());
        assertEquals("", items.get(1).getEvent_address());
        assertEquals(Arrays.asList("a.png", "b.png"), first.getImages());
        // The tag that has only an id is dropped, which leaves the one with a name.
        assertEquals(1, first.getTags().size());
        assertEquals("лето", first.getTags().get(0)[1]);
        Calendar dt = Calendar.getInstance();
        dt.clear();
        dt.set(2024, Calendar.OCTOBER, 17, 9, 5);
        // The item's date is parsed from dt as local time, not taken from eventDateTS.
        assertEquals("dateTS comes from dt", dt.getTime(), first.getDate());
        // eventDateTS is in seconds and is multiplied by 1000: 1729155600 becomes 1729155600000
        // ms.
        assertEquals(1729155600000L, first.getEventDate().getTime());
        assertTrue(items.get(1).getImages().isEmpty());

        // A payload with no data array yields an empty list, and add succeeds on it, so the list
        // is mutable.
        List<NewsModel> none = parser.getNewsAndEvents(new JSONObject("{\"status\":0}"));
        none.add(0, new NewsModel());
        assertEquals(1, none.size());

        List<HashMap<String, String>> places = parser.getPOI(new JSONObject("{\"status\":0,\"data\":[{\"name\":\"Клуб\",\"lat\":\"55.7\",\"lng\":\"37.6\",\"link\":\"http://club.example\"}]}"));
        assertEquals("Клуб", places.get(0).get("name"));
        assertEquals("55.7", places.get(0).get("lat"));
        assertEquals("http://club.example", places.get(0).get("link"));
        // Absent POI fields default to empty strings.
        assertEquals("", places.get(0).get("keywords"));
        assertEquals("", places.get(0).get("address"));
    }

    @Test
    public void splitTakesTheSeparatorLiterally() {
        // "|" is a regex metacharacter, so these pass only because Split treats the separator as
        // plain text; an index past the last piece gives "".
        assertEquals("7.15", Functions.Split("7.15|Суккот", "|", 0));
        assertEquals("Суккот", Functions.Split("7.15|Суккот", "|", 1));
        assertEquals("", Functions.Split("7.15", "|", 1));
    }

    private static NewsModel event(String title, String seconds) {
        NewsModel event = new NewsModel();
        event.setTitle(title);
        event.setEventDateTS(seconds);
        return event;
    }

    @Test
    public void eventsSortByTimeThenTitleWithUnreadableTimesLast() {
        List<NewsModel> events = new ArrayList<>(Arrays.asList(
                event("Поздно", "2000"), event("Без времени", null), event("Б", "1000"), event("А", "1000")));
        Collections.sort(events, new EventsComparator());
        List<String> titles = new ArrayList<>();
        for (NewsModel event : events) {
            titles.add(event.getTitle());
        }
        assertEquals(Arrays.asList("А", "Б", "Поздно", "Без времени"), titles);
    }

    @Test
    public void oneBannerFetchServesBothFeeds() {
        App app = App.getInstance();
        // Both feeds are null before any banners are set, and a single setBanners call fills both
        // feeds and the period.
        assertNull(app.getBannersNews());
        assertNull(app.getBannersEvents());
        ArrayList<Banner> banners = new ArrayList<>(Collections.singletonList(new Banner()));
        app.setBanners(banners, 4);
        assertEquals(1, app.getBannersNews().size());
        assertEquals(1, app.getBannersEvents().size());
        assertEquals(4, app.getBannersPeriod());
    }

    @Test
    public void aNewsItemSurvivesTheIntentExtra() {
        NewsModel news = event("Шаббат", "1729155600");
        news.setId("201");
        news.setEvent_lat("55.758");
        news.setImages(Arrays.asList("a.png"));
        news.setTags(Collections.singletonList(new String[]{"1", "лето"}));
        NewsModel back = JsonUtil.deserializeToNews(JsonUtil.serialize(news));
        // The toString of a String[] contains an identity hash that differs after the round trip,
        // so those parts are removed before comparing.
        assertEquals(news.toString().replaceAll("\\[Ljava.lang.String;@\\w+", ""), back.toString().replaceAll("\\[Ljava.lang.String;@\\w+", ""));
        assertEquals("лето", back.getTags().get(0)[1]);
        // Deserializing null gives null.
        assertNull(JsonUtil.deserializeToNews(null));
    }

    private static List<Integer> hebrew(int year, int month, int day) {
        // month is one-based here: callers pass March as 3.
        GeneralCalendarDate date = CalendarUtil.gregorian2Jewish(new GeneralCalendarDate(year, month, day));
        return Arrays.asList(date.getDay(), date.getMonth(), date.getYear());
    }

    @Test
    public void gregorianDatesBecomeHebrewWithAdarNumberedByLeapYear() {
        // Months count from Nisan as 1, so Elul is 6, Tishrei is 7 and Adar is 12, with Adar II as
        // 13 in a leap year.
        assertEquals("common year: Adar is 12", Arrays.asList(14, 12, 5785), hebrew(2025, 3, 14));
        assertEquals("leap year: Adar I", Arrays.asList(14, 12, 5784), hebrew(2024, 2, 23));
        assertEquals("leap year: Adar II", Arrays.asList(14, 13, 5784), hebrew(2024, 3, 24));
        assertEquals("last of Elul", Arrays.asList(29, 6, 5784), hebrew(2024, 10, 2));
        assertEquals("Tishrei starts the year", Arrays.asList(1, 7, 5785), hebrew(2024, 10, 3));
        assertEquals(Arrays.asList(15, 7, 5785), hebrew(2024, 10, 17));
        // The formatted result holds the day and a Russian month name, without the year.
        assertEquals("13 тишрейа", DateParser.getConvertedHebDate(5785, 7, 13));
    }

    @Test
    public void hebrewDatesGoBackToTheSameGregorianDay() {
        CalendarImpl calendar = new CalendarImpl();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2023, Calendar.JANUARY, 1);
        // Starting on 1 January 2023, 1200 days cross several Hebrew new years, including the leap
        // year 5784.
        for (int i = 0; i < 1200; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            // Calendar months are zero-based, so one is added before converting, and the expected
            // value uses the same one-based form.
            List<Integer> hebrew = hebrew(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
            CalendarDate back = DateParser.jewish2Gregorian(new CalendarDate(hebrew.get(0), hebrew.get(1), hebrew.get(2)), calendar);
            assertEquals(day.getTime().toString(), Arrays.asList(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR)),
                    Arrays.asList(back.getDay(), back.getMonth(), back.getYear()));
        }
    }
}
