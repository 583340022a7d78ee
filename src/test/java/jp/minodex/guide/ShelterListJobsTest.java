/*
 * Robolectric tests that drive the app's second tab through its list and map screens, plus two
 * checks of CoreAdapter's paging and page merging that need no screen. Each screen test calls
 * openTab first, which starts the app, stores the activity, sets the page size in UserDefaults and
 * clicks the tab. screen() then resolves the fragment shown inside that tab, and the await helpers
 * poll it with waitUntil until it is a list or map in the expected state. tap finds a row by its
 * GeographyItem title in the adapter, scrolls it into view and clicks the laid-out child.
 * Assertions read adapter items, while clicks need real row views.
 */
package jp.minodex.guide;

import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.disaster.otsu.AppHost;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.GeographyFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.list.item.GeographyItem;

import static jp.minodex.disaster.otsu.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs of the shelter list tab (second tab), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShelterListJobsTest {

    /**
     * Runs after every test, even one whose assertion failed, so AppHost.quiesce is always called.
     */
    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    /**
     * Set only by openTab, so screen(), navigationTitle() and every helper built on them need
     * openTab first. It stays null in the tests that never start the app.
     */
    private MainActivity activity;

    /** Root list, a tap opens the next level, the pages of a level are merged into its sections. */
    @Test
    public void drillDownFromTheRootAndPageThroughACity() throws Exception {
        // With a limit of 4 the root still fits one page, since it has a single row.
        openTab(4);
        ListView list = awaitList(1);
        assertEquals(Collections.singletonList("滋賀県"), titles(list));
        // The root level shows no left (back) button.
        assertEquals(View.GONE, screen().getView().findViewById(R.id.left_button).getVisibility());

        tap(list, "滋賀県");
        list = awaitList(2);
        assertEquals(Arrays.asList("大津市", "草津市"), titles(list));
        // After a drill-down the navigation title is the tapped row's title.
        assertEquals("滋賀県", navigationTitle());

        // Limit 4: the city's 10 rows come in three pages, requested as the end of the list shows.
        tap(list, "大津市");
        // awaitList(4) returns once the first page is in: four of the city's ten rows.
        final ListView city = awaitList(4);
        // Each poll scrolls to the last row, which asks for the next page (4 + 4 + 2 rows). The
        // wait ends when ten rows are in and the footer view is gone.
        waitUntil("the last page", () -> {
            city.setSelection(city.getAdapter().getCount() - 1);
            return city.getAdapter().getCount() >= 10 && city.getFooterViewsCount() == 0;
        });
        list = city;
        // Scrolls back to the top so child 0 is the first row and its section header is laid out
        // for the checks below.
        list.setSelection(0);
        AppHost.idle(100);
        CoreAdapter adapter = (CoreAdapter) list.getAdapter();
        assertEquals(Arrays.asList("指定避難所", "指定緊急避難場所", "広域避難場所", "福祉避難所", "一時避難場所", "一時滞在施設",
                "大津市役所", "瀬田支所", "堅田支所", "坂本支所"), titles(list));
        // The ten rows fall into two sections: six shelter kinds first, then four offices.
        assertEquals(Arrays.asList("避難所・避難場所", "市役所・支所"), Arrays.asList(adapter.getSections()));
        assertEquals(0, list.getFooterViewsCount());
        TextView header = (TextView) list.getChildAt(0).findViewById(R.id.section);
        assertEquals("避難所・避難場所", header.getText().toString());
        assertTrue(header.isShown());

        // A shelter-kind row opens one more list level, titled after the row.
        tap(list, "指定避難所");
        list = awaitList(4);
        assertEquals("指定避難所", navigationTitle());
        assertEquals("中央小学校", titles(list).get(0));
    }

    /** Typed text, then an empty one, replace a shelter list with the matching shelters. */
    @Test
    public void keywordSearchReplacesTheShelterList() throws Exception {
        // A limit of 25 brings each level in one page, so the city's ten rows arrive together.
        openTab(25);
        tap(awaitList(1), "滋賀県");
        tap(awaitList(2), "大津市");
        tap(awaitList(10), "福祉避難所");
        ListView list = awaitList(6);
        assertEquals(6, list.getAdapter().getCount());
        EditText search = (EditText) screen().getView().findViewById(R.id.search_edit_text);
        assertTrue(search.isShown());

        search.setText("石山");
        // Enter starts the search; dispatchKeyEvent returns true only when the key was handled.
        assertTrue(search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        final ListView shown = list;
        waitUntil("search result", () -> shown.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("石山福祉センター"), titles(list));
        // The result's section title comes from the search response, not from the sections of the
        // list it replaced.
        assertEquals("石山学区", ((CoreAdapter) list.getAdapter()).getSections()[0]);

        // An empty search text brings back all six shelters of the list.
        search.setText("");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("every shelter again", () -> shown.getAdapter().getCount() == 6);

        // A row of the result opens the map.
        tap(list, "膳所福祉センター");
        // Polls until the tab shows the map with the tapped shelter among its pins.
        waitUntil("the shelter on the map", () -> screen() instanceof PlaceMapFragment && pins().contains("膳所福祉センター"));
    }

    /**
     * A listed office is shown alone, zoomed, with its callout, and so is it from its detail
     * screen's address row; "search again" pins the places at the map centre.
     */
    @Test
    public void listedOfficeOnTheMapAloneAndSearchAgainAtTheMapCentre() throws Exception {
        openTab(25);
        tap(awaitList(1), "滋賀県");
        tap(awaitList(2), "大津市");
        // Tapping an office row opens the map with one pin instead of another list.
        tap(awaitList(10), "瀬田支所");
        // awaitMap waits for exactly one marker, then idles for a second.
        CoreMapView mapView = awaitMap(1).getMapView();
        assertEquals(Collections.singletonList("瀬田支所"), pins());
        // Zoom 17 is the close view used for a single place.
        assertEquals(17f, mapView.getMap().getCameraPosition().zoom, 0.01);
        assertEquals("瀬田支所", navigationTitle());
        waitUntil("callout of the pin", () -> mapView.getCallout() != null && mapView.getCallout().isShown());
        // The callout's right button opens the place's detail screen.
        mapView.getCallout().findViewById(R.id.button_right).performClick();
        AppHost.idle(500);
        ListView detail = find(screen().getView(), ListView.class);
        // Scans the laid-out detail rows for the caption equal to the address string and clicks
        // that row.
        for (int i = 0; i < detail.getChildCount(); i++) {
            TextView caption = (TextView) detail.getChildAt(i).findViewById(android.support.v4.R.id.title);
            if (caption != null && caption.getText().toString().equals(activity.getString(R.string.place_caption_for_address))) {
                detail.getChildAt(i).performClick();
            }
        }
        // The address row leads to the same one-pin map, zoomed and with its callout.
        PlaceMapFragment map = awaitMap(1);
        CoreMapView single = map.getMapView();
        assertEquals(Collections.singletonList("瀬田支所"), pins());
        assertEquals(17f, single.getMap().getCameraPosition().zoom, 0.01);
        waitUntil("callout", () -> single.getCallout() != null && single.getCallout().isShown());
        assertEquals("瀬田支所", ((TextView) single.getCallout().findViewById(android.support.v4.R.id.title)).getText().toString());

        // The user pans to Ishiyama and searches again there.
        single.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.9660, 135.9020), 15f));
        // Lets the camera move settle, so "search again" reads the new centre.
        AppHost.idle(100);
        // On the map screen the right button searches again around the current centre.
        map.getView().findViewById(R.id.right_button).performClick();
        waitUntil("pins around the map centre", () -> pins().contains("石山小学校"));
        // Gives the remaining pins time to be placed; the pin list is the failure message.
        AppHost.idle(500);
        assertTrue(pins().toString(), pins().containsAll(Arrays.asList("石山小学校", "石山学区グラウンド", "石山福祉センター", "石山公園")));
        // Pins from before the second search are replaced, not added to.
        assertFalse(pins().toString(), pins().contains("瀬田支所") || pins().contains("中央小学校"));
    }

    /** The routing of a tapped row: every row of a shelterList, and a governmentOfficeDetail row anywhere, open the map. */
    @Test
    public void rowsOfAShelterListAndOfficeRowsOpenTheMapOthersTheNextLevel() throws Exception {
        // Only the first awaitList uses server rows; after that showRows overwrites them.
        openTab(25);
        ListView list = awaitList(1);

        // In a localList a "shelter" row opens the next list level, a GeographyFragment holding
        // that row.
        showRows(list, "localList", row("一覧", "shelter"), row("支所", "governmentOfficeDetail"));
        tap(list, "一覧");
        assertTrue(screen() instanceof GeographyFragment);
        assertEquals("一覧", ((GeographyFragment) screen()).getItem().getTitle());
        // Each back returns to the root, and the list is looked up again instead of reusing the
        // old reference.
        back();
        list = awaitList(1);

        showRows(list, "localList", row("一覧", "shelter"), row("支所", "governmentOfficeDetail"));
        // A governmentOfficeDetail row opens the map even inside a localList.
        tap(list, "支所");
        assertTrue(screen() instanceof PlaceMapFragment);
        back();
        list = awaitList(1);

        // In a shelterList every row opens the map, whether its type is null or "city".
        showRows(list, "shelterList", row("学校", null), row("市", "city"));
        tap(list, "市");
        assertTrue(screen() instanceof PlaceMapFragment);
    }

    /** More pages only while page * limit < nbResults, and only with all three paging keys. */
    @Test
    public void pagingStopsAtNbResultsOrWithoutPagingKeys() throws Exception {
        // Records which callback fires, in order: true for "may have more", false for "no more".
        final List<Boolean> more = new ArrayList<>();
        // Built with null, because only the paging logic is exercised.
        CoreAdapter adapter = new CoreAdapter(null) {
            @Override
            public void notifyMayHaveMorePages() {
                more.add(true);
            }

            @Override
            public void notifyNoMorePages() {
                more.add(false);
            }
        };
        // 2 × 20 = 40 < 45, so more pages may follow.
        adapter.notifyNoMorePagesIfNeeded(new JSONObject("{\"nbResults\":45,\"page\":2,\"limit\":20}"));
        // 2 × 20 = 40 is not below 40, so paging stops.
        adapter.notifyNoMorePagesIfNeeded(new JSONObject("{\"nbResults\":40,\"page\":2,\"limit\":20}"));
        // No limit key, so paging stops whatever the numbers.
        adapter.notifyNoMorePagesIfNeeded(new JSONObject("{\"nbResults\":45,\"page\":2}"));
        // Gives the callbacks time to run before the recorded list is checked.
        AppHost.idle(10);
        assertEquals(Arrays.asList(true, false, false), more);
    }

    /** Pages are merged by section title: old sections keep their order and grow, new titles follow, paging comes from the new page. */
    @Test
    public void pagesAreMergedBySectionTitle() throws Exception {
        // The first page becomes the adapter's current response, so the second page is merged into
        // it.
        CoreAdapter adapter = new CoreAdapter(null);
        adapter.jsonObject = adapter.mergeResponse("{\"responseType\":\"localList\",\"sections\":[{\"title\":\"A\",\"results\":[1,2]},"
                + "{\"title\":\"B\",\"results\":[3]}],\"nbResults\":6,\"page\":1,\"limit\":3}");
        // Page 2 brings a new title, C, ahead of more rows for the existing A.
        JSONObject merged = adapter.mergeResponse("{\"responseType\":\"localList\",\"sections\":[{\"title\":\"C\",\"results\":[4]},"
                + "{\"title\":\"A\",\"results\":[5,6]}],\"nbResults\":6,\"page\":2,\"limit\":3}");
        // A keeps first place and grows to [1,2,5,6]; B is unchanged; C follows at the end, even
        // though it came first in page 2.
        assertEquals("[{\"title\":\"A\",\"results\":[1,2,5,6]},{\"title\":\"B\",\"results\":[3]},{\"title\":\"C\",\"results\":[4]}]",
                merged.getJSONArray("sections").toString());
        // The page number is taken from the newer response.
        assertEquals(2, merged.getInt("page"));
        assertEquals("localList", merged.getString("responseType"));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app with that many rows a page and opens the shelter list tab. */
    private void openTab(int limit) throws Exception {
        // Each test gets a newly started activity from AppHost.
        activity = AppHost.start();
        // Set before the tab is opened, so the tab's requests use this page size.
        UserDefaults.getInstance().setLimit(limit);
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        AppHost.idle(100);
    }

    /** The settings outlive the test in this JVM: back to the defaults. */
    @After
    public void restoreSettings() {
        // Only tests that started the app changed the limit.
        if (activity != null) {
            UserDefaults.getInstance().setLimit(25);
        }
    }

    /**
     * The second tab button's tag is the fragment tag of its container. The screen shown is
     * whatever fragment that container has in container_framelayout, or null when there is none.
     */
    private Fragment screen() {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_bar);
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag((String) tabs.getChildAt(1).getTag());
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /**
     * The title text sits in a title view inside the navigation_title view.
     */
    private String navigationTitle() {
        View title = screen().getView().findViewById(R.id.navigation_title);
        return ((TextView) title.findViewById(android.support.v4.R.id.title)).getText().toString();
    }

    /** Waits until the shown screen is a list holding at least that many rows. */
    private ListView awaitList(int rows) throws Exception {
        // A one-element array lets the lambda hand out the list it found.
        final ListView[] found = new ListView[1];
        waitUntil(rows + " rows", () -> {
            Fragment screen = screen();
            // Null while the shown fragment is not a list screen or has no view yet, so the poll
            // simply tries again.
            found[0] = screen instanceof GeographyFragment && screen.getView() != null ? find(screen.getView(), ListView.class) : null;
            return found[0] != null && found[0].getAdapter().getCount() >= rows;
        });
        return found[0];
    }

    /**
     * Marker titles in the map's order; valid only while a PlaceMapFragment is shown.
     */
    private List<String> pins() {
        List<String> pins = new ArrayList<>();
        for (Marker marker : ((PlaceMapFragment) screen()).getMapView().getMap().getMarkers()) pins.add(marker.getTitle());
        return pins;
    }

    /**
     * Needs exactly this many markers, not at least, so a map still holding extra pins keeps the
     * wait going.
     */
    private PlaceMapFragment awaitMap(int markers) throws Exception {
        waitUntil(markers + " markers", () -> screen() instanceof PlaceMapFragment && ((PlaceMapFragment) screen()).getMapView().getMap() != null
                && ((PlaceMapFragment) screen()).getMapView().getMap().getMarkers().size() == markers);
        // The one-second idle lets the map settle before callers read the zoom or the callout.
        AppHost.idle(1000);
        return (PlaceMapFragment) screen();
    }

    /**
     * Reads adapter items rather than views, so rows scrolled off screen count too. Every item
     * must be a GeographyItem.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((GeographyItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Scrolls the row into view and taps it. */
    private void tap(ListView list, String title) throws Exception {
        // indexOf picks the first row with that title.
        int position = titles(list).indexOf(title);
        assertTrue(title + " not listed", position >= 0);
        // A ListView only has child views for rows on screen, so the row is scrolled in first.
        list.setSelection(position);
        AppHost.idle(100);
        // Child indexes differ from adapter positions, so children are matched by their caption
        // text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView caption = (TextView) list.getChildAt(i).findViewById(android.support.v4.R.id.title);
            if (caption != null && title.equals(caption.getText().toString())) {
                list.getChildAt(i).performClick();
                AppHost.idle(100);
                return;
            }
        }
        // The row is in the adapter but no laid-out child shows it.
        throw new AssertionError(title + " not shown");
    }

    private void back() {
        // The left button works as back.
        screen().getView().findViewById(R.id.left_button).performClick();
        AppHost.idle(100);
    }

    /** A row whose href is a place answer (office 40) or, for "shelter", a list of cities. */
    private static GeographyItem row(String title, String type) {
        GeographyItem item = new GeographyItem();
        item.setTitle(title);
        item.setType(type);
        // Host from AppConfig, followed by the API path prefix.
        String host = "https://" + AppConfig.getInstance().getHostname() + "/v/3";
        // Type "shelter" gets the city list of prefecture 25; any other type, null included, gets
        // place 40.
        item.setHref("shelter".equals(type) ? host + "/local/index/prefecture_id/25" : host + "/shelter/show/id/40");
        return item;
    }

    /** Puts the rows on the list as a response of that responseType would. */
    private static void showRows(ListView list, String responseType, GeographyItem... rows) throws Exception {
        CoreAdapter adapter = (CoreAdapter) list.getAdapter();
        // Only responseType is set, since that is what decides where a tapped row goes.
        adapter.jsonObject = new JSONObject("{\"responseType\":\"" + responseType + "\"}");
        // The rows replace all sections with a single one titled "null".
        adapter.dataSource.clear();
        adapter.dataSource.add(new Pair<>("null", new ArrayList<>(Arrays.asList(rows))));
        // Redraws the list from the new dataSource before anything is tapped.
        adapter.notifyDataSetChanged();
        AppHost.idle(100);
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
