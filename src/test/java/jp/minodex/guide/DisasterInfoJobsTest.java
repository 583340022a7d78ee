/*
 * Drives the third tab of MainActivity through AppHost and checks the rules its lists rest on.
 * Each job test starts the activity and opens the tab, waits for list rows, taps rows by title
 * prefix or position, and asserts which fragment ends up on top of the tab's container and with
 * what arguments or rows. rows() flattens each row into a "section|title|description" string made
 * from its visible TextViews, and sections() reads the section headers back out of those strings.
 * The rule tests build JSON with Gson and check IndexResponse ordering, attachment kinds, link
 * detection in a body and the failure-layer images. The UserDefaults singleton and the Geography
 * table outlive a test, so the geocoding test restores the fixed location in a finally block.
 */
package jp.minodex.guide;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.IndexResponse;
import jp.minodex.core.json.commons.Local;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.disaster.otsu.AppHost;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.disaster.otsu.service.FCMService;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.fragment.CommonsOtherLocalFragment;
import jp.minodex.guide.list.adapter.CommonsDetailAdapter;
import jp.minodex.guide.list.item.CommonsDetailItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the disaster information tab (third tab), against the stand-in server, and
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisasterInfoJobsTest {

    /**
     * Runs after every test, so whatever AppHost.quiesce waits for is finished before the next
     * test starts.
     */
    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    /** L-ALERT sections of Otsu (PSN hidden), the About L-ALERT row, then the JMA segment. */
    @Test
    public void alertsForMyArea() throws Exception {
        MainActivity activity = AppHost.start();
        Fragment screen = openTab(activity);
        // list() waits until the newest list has rows, so rows() never reads an empty adapter.
        List<String> rows = rows(list(screen));
        // Row 0 shows only a title, so its section and description fields come out empty and the
        // string begins and ends with pipes.
        assertEquals("|Lアラートとは||", rows.get(0));
        assertEquals("避難情報|【大津市】高齢者等避難|大雨のため、長等・逢坂学区に高齢者等避難を発令しました。|", rows.get(1));
        // This is the row that follows the first category's alert; it has neither a section nor a
        // description.
        assertEquals("|過去の情報を見る||", rows.get(2));
        // Only rows whose section TextView is visible count, so each category appears once. A
        // category missing from this list, such as PSN, shows no section.
        assertEquals(Arrays.asList("避難情報", "避難所情報", "お知らせ", "河川の情報", "国民保護情報", "火山の情報"), sections(rows));
        // A category with no alerts still gets a section, with a single no-data row and an empty
        // description.
        assertTrue(rows.contains("火山の情報|現在、発表されている情報はありません||"));

        click(list(screen), "Lアラートとは");
        // top() reads the fragment in the container's frame layout, which is now the pushed
        // browser.
        Fragment browser = top(activity);
        assertTrue(browser instanceof BrowserFragment);
        assertTrue(browser.getArguments().getString("url_string").endsWith("lalert_caution.html"));
        activity.onBackPressed();
        // Lets the back-stack pop run before the next top() lookup.
        AppHost.idle(100);

        // Looked up again rather than reusing the earlier reference, so the view used is the one
        // on top after the pop.
        screen = top(activity);
        // The JMA button switches the screen to a new list; list() returns the last child of
        // list_layout, which is that new list.
        screen.getView().findViewById(R.id.button_jmx).performClick();
        rows = rows(list(screen));
        assertEquals("気象警報・注意報|【大津市】大雨警報（土砂災害）|大津市に大雨警報（土砂災害）が発表されています。|", rows.get(0));
        assertEquals("|他の地域の情報を見る||", rows.get(1));
        assertEquals(Arrays.asList("気象警報・注意報", "土砂災害警戒情報", "震度速報", "竜巻注意情報", "指定河川洪水予報",
                "震源・震度に関する情報", "津波予報", "噴火警報・予報"), sections(rows));
    }

    /** An alert's detail: subtitle and body, link row, the fetched image, the mp3's play button. */
    @Test
    public void readAnAlert() throws Exception {
        MainActivity activity = AppHost.start();
        click(list(openTab(activity)), "【大津市】大宮川の水位");
        Fragment detail = top(activity);
        assertTrue(detail instanceof CommonsDetailFragment);
        ListView list = list(detail);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds until the detail has fetched at least one image, so the image
        // row is checked only after the download.
        while (((CommonsDetailFragment) detail).getImages().isEmpty() && System.currentTimeMillis() < end) {
            AppHost.idle(50);
        }
        List<String> rows = rows(list);
        assertEquals("大宮川の水位|大宮川 坂本地点|川に近づかないでください。カメラの画像と音声のお知らせを添付します。|", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("\\|https://[^/]+/copyright\\.html\\|\\|"));
        // row() scrolls the position into view first, because ListView only holds views for
        // visible rows.
        ImageView image = (ImageView) row(list, 2).findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        TextView play = (TextView) row(list, 3).findViewById(R.id.audioButton);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("音声を再生", play.getText().toString());
        // Four rows in all: content, link, image, sound. Any extra attachment row would break this
        // count.
        assertEquals(4, rows.size());

        click(list, "https://");
        Fragment browser = top(activity);
        assertTrue(browser instanceof BrowserFragment);
        assertTrue(browser.getArguments().getString("url_string").endsWith("/copyright.html"));
    }

    /** A category's history (page 1), and one "no data" row for a category without alerts. */
    @Test
    public void categoryHistory() throws Exception {
        MainActivity activity = AppHost.start();
        ListView list = list(openTab(activity));
        // The row tapped sits two below the category's first alert row, and it opens the
        // CommonsMoreFragment checked next.
        click(list, rows(list).indexOf("河川の情報|【大津市】大宮川の水位|大宮川の水位が上がっています。|") + 2);
        Fragment more = top(activity);
        assertTrue(more instanceof CommonsMoreFragment);
        assertEquals(Arrays.asList("|【大津市】大宮川の水位|大宮川の水位が上がっています。|", "|【大津市】河川カメラの公開|市内の河川カメラの画像を公開しています。|"),
                rows(list(more)));
        activity.onBackPressed();
        AppHost.idle(100);

        list = list(top(activity));
        // Tapping the row after the no-data row opens a more list that repeats the single no-data
        // row.
        click(list, rows(list).indexOf("火山の情報|現在、発表されている情報はありません||") + 1);
        assertEquals(Arrays.asList("|現在、発表されている情報はありません||"), rows(list(top(activity))));
    }

    /** Prefectures, then cities, then the warnings of the tapped city; each list kept in Geography. */
    @Test
    public void weatherWarningsOfOtherAreas() throws Exception {
        MainActivity activity = AppHost.start();
        Fragment screen = openTab(activity);
        screen.getView().findViewById(R.id.button_jmx).performClick();
        // This row exists only in the JMA segment, which is why the button is pressed first.
        click(list(screen), "他の地域の情報を見る");
        Fragment prefectures = top(activity);
        assertTrue(prefectures instanceof CommonsOtherLocalFragment);
        assertTrue(rows(list(prefectures)).containsAll(Arrays.asList("|滋賀県||", "|京都府||", "|大阪府||")));
        click(list(prefectures), "京都府");
        // Tapping a prefecture pushes a new screen, so the city list is read from the new top
        // fragment.
        List<String> cities = rows(list(top(activity)));
        assertEquals(Arrays.asList("|京都市||", "|宇治市||"), cities);
        click(list(top(activity)), "京都市");
        Fragment more = top(activity);
        assertTrue(more instanceof CommonsMoreFragment);
        assertEquals(Arrays.asList("|【京都市】大雨警報|京都市に大雨警報が発表されています。|"), rows(list(more)));

        // The JSON of both lists is kept under its URL.
        List<Geography> kept = new Select().from(Geography.class).where("url LIKE ?", "%/push-api/v/1/local/index%").execute();
        // Exactly two kept rows: the prefecture index, whose URL ends in /local/index, and the
        // city index of the tapped prefecture, whose URL carries more after that prefix.
        assertEquals(2, kept.size());
        for (Geography geography : kept) {
            // Element 1 of each kept array is read. For the prefecture list that is 京都府 (by
            // getName), and for the city list it is 宇治市 (by getCity).
            Local local = new Gson().fromJson(geography.result, Local[].class)[1];
            // The URL is the failure message, so a failing row names itself.
            assertEquals(geography.URL, geography.URL.endsWith("/local/index") ? "京都府" : "宇治市", geography.URL.endsWith("/local/index") ? local.getName() : local.getCity());
        }
    }

    /** The notification FCMService makes for a push opens that alert's detail. */
    @Test
    public void openAnAlertFromAPush() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setupService creates the service through its lifecycle, so onMessageReceived runs as it
        // would on a device.
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "【大津市】避難所開設")
                .addData("body", "避難所を開設しました。").addData("id", "c0a1f3e2b4d6").build());
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last notification is the one just posted. Its PendingIntent's saved Intent is used
        // below to launch the activity as a tap on the notification would.
        Intent intent = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();

        MainActivity activity = AppHost.start(intent);
        // Waits up to 20 seconds for the launch intent to put a detail on top. The detail arrives
        // after the alert is looked up by its id.
        long end = System.currentTimeMillis() + 20000;
        while (!(top(activity) instanceof CommonsDetailFragment) && System.currentTimeMillis() < end) {
            AppHost.idle(50);
        }
        Fragment detail = top(activity);
        assertTrue(detail instanceof CommonsDetailFragment);
        // Opening from a push also selects the third tab.
        assertTrue(((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).isSelected());
        assertEquals("避難所の開設|開設避難所：2か所|長等小学校、逢坂小学校を開設しました。地図は添付をご覧ください。|", rows(list(detail)).get(0));
    }

    // ------------------------------------------------------------------------------------------ rules

    /**
     * Section order: the pinned category, then the data's categories in order of appearance, then
     * the fixed ones; each category finds its own alerts (Event too).
     */
    @Test
    public void sectionOrderAndCategoryLookup() {
        // Worked input: commons categories arrive as Shelter, PSN, Event, Shelter,
        // EvacuationOrder, and jmx holds only TsunamiForecast.
        IndexResponse index = new Gson().fromJson("{\"commons\":[" + alert("Shelter") + "," + alert("PSN") + "," + alert("Event") + ","
                + alert("Shelter") + "," + alert("EvacuationOrder") + "],\"jmx\":[" + alert("TsunamiForecast") + "]}", IndexResponse.class);
        // EvacuationOrder is listed first though it comes last in the data. Shelter, PSN and Event
        // follow by first appearance, with the duplicate Shelter listed once. The fixed categories
        // end the list.
        assertEquals(Arrays.asList("EvacuationOrder", "Shelter", "PSN", "Event", "CivilProtection", "GeneralInformation", "VolcanicCms", "FamiliariseRiver"),
                index.getSortedCommonsCategories());
        // The JMA list opens with the pinned warnings category. TsunamiForecast follows from the
        // data, then the fixed categories not yet listed.
        assertEquals(Arrays.asList("WeatherEmergencyWarningsAndWarningsAndAdvisories", "TsunamiForecast", "SedimentDisastersWarningFromJMA", "TornadoWarning",
                "FloodForecastingFromJMA", "SeismicIntensityInformation", "EarthquakeAndSeismicIntensityInformation", "VolcanicForecastsAndWarnings"),
                index.getSortedJmxCategories());
        // Shelter appears twice in the data, so both alerts are returned.
        assertEquals(2, index.getCommonsList("Shelter").size());
        assertEquals(1, index.getCommonsList("Event").size());
        // getCommonsList also finds categories from the jmx array.
        assertEquals(1, index.getCommonsList("TsunamiForecast").size());
        // A fixed category with no data gives an empty list, not null.
        assertEquals(0, index.getCommonsList("VolcanicCms").size());
    }

    /** Attachment kinds by the URL's suffix (case-sensitive): images, mp3, nothing for others. */
    @Test
    public void attachmentKinds() {
        Commons commons = new Gson().fromJson("{\"detail_subtitle\":\"s\",\"detail_body\":\"b\",\"attachments\":["
                + "{\"url\":\"https://h/a.png\"},{\"url\":\"https://h/b.JPG\"},{\"url\":\"https://h/c.jpeg\"},{\"url\":\"https://h/d.mp3\"},"
                + "{\"url\":\"https://h/e.pdf\"},{\"url\":\"https://h/f.jpg\"}]}", Commons.class);
        // The fragment is never attached; reloadData builds the items without any view.
        CommonsDetailAdapter adapter = new CommonsDetailAdapter(new CommonsDetailFragment(), commons);
        adapter.reloadData();
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            CommonsDetailItem item = (CommonsDetailItem) adapter.getItem(i);
            kinds.add(item.getType() + (item.getUrl() == null ? "" : " " + item.getUrl().substring(10)));
        }
        // b.JPG is dropped because the suffix check is case-sensitive, and e.pdf is dropped as an
        // unknown kind. The remaining items keep the order of the attachments array.
        assertEquals(Arrays.asList("CONTENT", "ATTACHMENT_IMAGE a.png", "ATTACHMENT_IMAGE c.jpeg", "ATTACHMENT_SOUND d.mp3", "ATTACHMENT_IMAGE f.jpg"), kinds);
    }

    /** A body with an http, https or ftp URL on any line shows as linkified HTML, any other as the list. */
    @Test
    public void urlInTheBodyChoosesTheWebView() throws Exception {
        MainActivity activity = AppHost.start();
        openTab(activity);
        // detailOf gives the last child of list_layout. For a body with a URL that child is a
        // WebView, whose last loaded HTML holds the detail title as h1 and the URL as an anchor.
        String html = shadowOf((WebView) detailOf(activity, "詳しくは\nhttps://example.jp/a?b=1 をご覧ください")).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>題</h1>") && html.contains("<a href=\"https://example.jp/a?b=1\">"));
        // An upper-case scheme and an ftp scheme still count as URLs.
        for (String body : new String[]{"HTTP://EXAMPLE.JP", "ftp://example.jp/f"}) {
            assertTrue(body, detailOf(activity, body) instanceof WebView);
        }
        // A bare host, an e-mail address, a single slash and a missing colon do not count, so
        // these bodies keep the list.
        String[] without = {"www.example.jp info@example.jp", "http:/example.jp", "https//example.jp"};
        for (String body : without) {
            assertTrue(body, detailOf(activity, body) instanceof ListView);
        }
    }

    /** Where the area can't be found the failure layer shows, with the image of the geocoder's status. */
    @Test
    public void failureLayerPerGeocodingStatus() throws Exception {
        MainActivity activity = AppHost.start();
        // The token's enrolment geocodes Otsu; its answer would go to every geocoding caller.
        for (int i = 0; i < 20; i++) {
            AppHost.idle(100);
            Thread.sleep(50);
        }
        // The device reports a place far from every area (the app's fixed-location setting).
        Location fixed = UserDefaults.getInstance().getFixedUserLocation();
        Location sapporo = new Location();
        sapporo.setLat(43.0621);
        sapporo.setLng(141.3544);
        UserDefaults.getInstance().setFixedUserLocation(sapporo);
        // Presentation uses the fixed location only while this flag is set.
        UserDefaults.getInstance().setUseFixedUserLocationAsPresentation(true);
        try {
            Fragment screen = openTab(activity);
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 seconds until the tab has built its failure layer.
            while (((CommonsFragment) screen).failedReverseGeocoding == null && System.currentTimeMillis() < end) {
                AppHost.idle(50);
            }
            // The layer first shows the generic image, before any status is applied below.
            assertEquals(R.drawable.failed_reverse_geocoding, errorImage(screen));
            // statuses and images are matched by index. UNKNOWN_ERROR has no image of its own and
            // maps to the generic one.
            String[] statuses = {"ZERO_RESULTS", "OVER_QUERY_LIMIT", "REQUEST_DENIED", "INVALID_REQUEST", "UNKNOWN_ERROR"};
            int[] images = {R.drawable.failed_reverse_geocoding_zero_results, R.drawable.failed_reverse_geocoding_over_query_limit,
                    R.drawable.failed_reverse_geocoding_request_denied, R.drawable.failed_reverse_geocoding_invalid_request, R.drawable.failed_reverse_geocoding};
            for (int i = 0; i < statuses.length; i++) {
                ((CommonsFragment) screen).removeFailedReverseGeocodingIfNeeded();
                ((CommonsFragment) screen).setupFailedReverseGeocoding(statuses[i]);
                // Removing the layer before each setup leaves a single layer, so errorImage reads
                // the one for the current status.
                assertEquals(statuses[i], images[i], errorImage(screen));
            }
        } finally {
            // Both settings are put back even when an assertion fails, because later tests read
            // the same UserDefaults.
            UserDefaults.getInstance().setUseFixedUserLocationAsPresentation(false);
            UserDefaults.getInstance().setFixedUserLocation(fixed);
        }
    }

    // ------------------------------------------------------------------------------------------

    private static String alert(String category) {
        // The smallest alert the Gson models accept here, with the category repeated as pn_title.
        return "{\"commons_category\":\"" + category + "\",\"pn_title\":\"" + category + "\"}";
    }

    private static int errorImage(Fragment screen) {
        // Only the drawable's source resource id is compared, not pixels, and the layer must also
        // be on screen.
        ImageView image = (ImageView) ((CommonsFragment) screen).failedReverseGeocoding.findViewById(R.id.error_image);
        assertTrue(((CommonsFragment) screen).failedReverseGeocoding.isShown());
        // The Robolectric shadow records which resource the drawable was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Pushes the detail of an alert with body on the tab and returns what its list layout shows. */
    private static View detailOf(MainActivity activity, String body) {
        // Gson.toJson quotes and escapes the body, so a newline stays a \n inside the JSON string.
        Commons commons = new Gson().fromJson("{\"pn_title\":\"t\",\"detail_title\":\"題\",\"detail_subtitle\":\"s\",\"detail_body\":" + new Gson().toJson(body) + "}", Commons.class);
        Bundle args = new Bundle();
        args.putParcelable("commons", commons);
        CommonsDetailFragment detail = new CommonsDetailFragment();
        detail.setArguments(args);
        ((BaseContainerFragment) top(activity).getParentFragment()).pushFragment(detail, true);
        AppHost.idle(100);
        ViewGroup layout = (ViewGroup) detail.getView().findViewById(R.id.list_layout);
        // The last child of list_layout is what the detail shows, either a WebView or a ListView.
        View shown = layout.getChildAt(layout.getChildCount() - 1);
        // Pops the detail so the next call pushes onto the tab screen again. The returned view
        // stays inspectable after the pop.
        activity.onBackPressed();
        AppHost.idle(100);
        return shown;
    }

    private static Fragment openTab(MainActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
        AppHost.idle(100);
        return top(activity);
    }

    private static Fragment top(MainActivity activity) {
        // Each tab button's tag is the fragment tag of its container.
        String tag = (String) ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).getTag();
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The shown screen is the child fragment in the container's frame layout, not the
        // container itself.
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** The newest list of the screen, once it has rows. */
    private static ListView list(Fragment screen) {
        ViewGroup layout = (ViewGroup) screen.getView().findViewById(R.id.list_layout);
        // Polls every 50 ms for up to 20 seconds. getChildAt returns null while list_layout is
        // empty, which the null check covers.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            AppHost.idle(50);
            ListView list = (ListView) layout.getChildAt(layout.getChildCount() - 1);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                // Gives the rows a further 200 ms so their views settle before they are read.
                AppHost.idle(200);
                return list;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no rows");
            }
        }
    }

    /** The row at position as the list shows it (scrolled into view). */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        AppHost.idle(20);
        // Child views are indexed from the first visible row, so the position is shifted by
        // getFirstVisiblePosition.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Each row as "section|title|description" of its shown texts. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            StringBuilder b = new StringBuilder();
            for (int id : new int[]{R.id.section, R.id.title, R.id.description}) {
                TextView t = (TextView) row.findViewById(id);
                // A TextView that is missing or not VISIBLE adds an empty field, so every string
                // has exactly three pipes.
                b.append(t != null && t.getVisibility() == View.VISIBLE ? t.getText() : "").append('|');
            }
            out.add(b.toString());
        }
        return out;
    }

    private static List<String> sections(List<String> rows) {
        List<String> out = new ArrayList<>();
        for (String row : rows) {
            // A row starting with a pipe has no visible section; any other row contributes the
            // text before its first pipe.
            if (!row.startsWith("|")) {
                out.add(row.substring(0, row.indexOf('|')));
            }
        }
        return out;
    }

    /** Taps the first row whose title starts with title. */
    private static void click(ListView list, String title) {
        // Each row is scrolled into view before its title is read. The first prefix match wins,
        // and no match fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = (TextView) row(list, i).findViewById(R.id.title);
            if (t.getText().toString().startsWith(title)) {
                click(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void click(ListView list, int position) {
        assertTrue(position >= 0);
        row(list, position).performClick();
        // Gives the fragment transaction started by the tap time to run.
        AppHost.idle(100);
    }
}
