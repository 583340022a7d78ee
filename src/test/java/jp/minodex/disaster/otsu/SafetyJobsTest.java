package jp.minodex.disaster.otsu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.SafetyEditFragment;
import jp.minodex.guide.fragment.SafetyEnrollFragment;
import jp.minodex.guide.fragment.SafetyMapFragment;
import jp.minodex.guide.fragment.SafetyReadFragment;
import jp.minodex.guide.fragment.SafetyResultFragment;
import jp.minodex.guide.fragment.SafetySearchFragment;
import jp.minodex.guide.net.fetcher.SafetySearchFetcher;

import static jp.minodex.disaster.otsu.OtsuJobsTest.find;
import static jp.minodex.disaster.otsu.OtsuJobsTest.openTab;
import static jp.minodex.disaster.otsu.OtsuJobsTest.row;
import static jp.minodex.disaster.otsu.OtsuJobsTest.titles;
import static jp.minodex.disaster.otsu.OtsuJobsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the fifth tab (safety information) against the stand-in Person Finder, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SafetyJobsTest {

    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    private static final String[] SAFETY_KEYS = {"UserDefaultsKeyForSafetyFamilyName", "UserDefaultsKeyForSafetyGivenName",
            "UserDefaultsKeyForSafetyAlternateFamilyName", "UserDefaultsKeyForSafetyAlternateGivenName",
            "UserDefaultsKeyForSafetySex", "UserDefaultsKeyForSafetyGroupCode"};

    private MainActivity activity;

    @Before
    public void startWithoutProfile() throws Exception {
        activity = AppHost.start();
        // UserDefaults keeps the preferences it bound first for the whole run: start each job with no profile.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : SAFETY_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    /** Names required, saved encrypted; a group code made with the overwrite confirm and sent by mail; the links. */
    @Test
    public void profileIsSavedAndTheGroupCodeIsMadeAndSent() throws Exception {
        Fragment edit = openRow(0);
        assertTrue(edit instanceof SafetyEditFragment);
        View done = edit.getView().findViewById(R.id.navigation).findViewById(R.id.right_button);
        field(edit, R.id.given_name).setText("花子");
        done.performClick();
        AppHost.idle(100);
        assertNull("an empty family name is refused", UserDefaults.getInstance().getSafetyGivenName());
        assertSame(edit, modal());

        field(edit, R.id.family_name).setText("大津");
        field(edit, R.id.alternate_family_name).setText("オオツ");
        edit.getView().findViewById(R.id.gender_female).performClick();
        done.performClick();
        AppHost.idle(100);
        assertNull(modal());
        assertEquals("大津", UserDefaults.getInstance().getSafetyFamilyName());
        assertEquals("オオツ", UserDefaults.getInstance().getSafetyAlternateFamilyName());
        assertEquals(1, UserDefaults.getInstance().getSafetySex());
        String stored = prefs().getString("UserDefaultsKeyForSafetyFamilyName", null);
        assertNotNull(stored);
        assertFalse("stored encrypted", stored.contains("大津"));

        // The links open inside the form; back returns to it.
        edit = openRow(0);
        assertEquals("大津", field(edit, R.id.family_name).getText().toString());
        edit.getView().findViewById(R.id.safety_edit_link_google_person_finder).performClick();
        AppHost.idle(100);
        Fragment link = edit.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(link instanceof BrowserFragment);
        assertEquals("https://google.org/personfinder/japan?lang=en", shadowOf(find(link.getView(), android.webkit.WebView.class)).getLastLoadedUrl());
        activity.onBackPressed();
        AppHost.idle(100);
        assertNull(edit.getChildFragmentManager().findFragmentById(R.id.fragment_container));

        // A code received before: making one asks first; cancel keeps it, change replaces it.
        UserDefaults.getInstance().setSafetyGroupCode("0123456789abcdef0123456789abcdef");
        String code = AppUtil.MD5000(UserDefaults.getInstance().getUUID());
        edit.getView().findViewById(R.id.create_group_code_button).performClick();
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals("0123456789abcdef0123456789abcdef", UserDefaults.getInstance().getSafetyGroupCode());
        edit.getView().findViewById(R.id.create_group_code_button).performClick();
        activity.findViewById(R.id.change_button).performClick();
        assertEquals(code, UserDefaults.getInstance().getSafetyGroupCode());
        assertEquals(code, ((TextView) edit.getView().findViewById(R.id.group_code_view)).getText().toString());

        edit.getView().findViewById(R.id.send_group_code_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(code) && text.contains("大津 花子"));

        activity.findViewById(R.id.ok_button).performClick();
        AppHost.idle(100);
        assertNull(modal());
    }

    /** The link of the group code mail opens the profile screen from the start or later; only change replaces the code. */
    @Test
    public void aGroupCodeReceivedByMailReplacesTheStoredOneWhenAsked() throws Exception {
        UserDefaults.getInstance().setSafetyGroupCode("0123456789abcdef0123456789abcdef");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hinanjyojp://group_code?code=fedcba9876543210fedcba9876543210&name=x&lang=ja"));
        activity = AppHost.start(link);
        assertTrue(modal() instanceof SafetyEditFragment);
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals("0123456789abcdef0123456789abcdef", UserDefaults.getInstance().getSafetyGroupCode());
        activity.onBackPressed();

        activity.onNewIntent(link);
        assertTrue(modal() instanceof SafetyEditFragment);
        activity.findViewById(R.id.change_button).performClick();
        assertEquals("fedcba9876543210fedcba9876543210", UserDefaults.getInstance().getSafetyGroupCode());
        activity.findViewById(R.id.ok_button).performClick();
        AppHost.idle(100);
        assertNull(modal());
    }

    /** State, expiry picker, free text and location go into the PFIF POSTed to Person Finder; success toast, back. */
    @Test
    public void statusIsPostedToPersonFinder() throws Exception {
        String code = profile("瀬田", "次郎", 0);
        Fragment enroll = openRow(1);
        assertTrue(enroll instanceof SafetyEnrollFragment);
        enroll.getView().findViewById(R.id.expiry).performClick();
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.picker);
        picker.setValue(2);
        settle(picker);
        activity.findViewById(R.id.close_button).performClick();
        assertEquals("90日", ((TextView) enroll.getView().findViewById(R.id.expiry).findViewById(R.id.description)).getText().toString());
        // Person Finder refuses a record it can't parse (a control character is no XML): error toast, the form stays.
        ((EditText) enroll.getView().findViewById(R.id.free_text)).setText("\u0001");
        assertEquals(activity.getString(R.string.safety_enroll_error_on_sending_pfif), send(enroll));
        assertSame(enroll, modal());
        ((EditText) enroll.getView().findViewById(R.id.free_text)).setText("家族も一緒です");
        assertEquals(activity.getString(R.string.safety_enroll_did_finish_sending_pfif), send(enroll));
        assertNull(modal());

        String xml = HttpClient.getString("https://www.google.org/personfinder/japan/api/search?key=person-finder-key&q=" + code);
        assertTrue(xml, xml.contains("<pfif:full_name>瀬田 次郎</pfif:full_name>"));
        assertTrue(xml, xml.contains("<pfif:description>無事です\n\n家族も一緒です</pfif:description>"));
        assertTrue(xml, xml.contains("<pfif:sex>male</pfif:sex>"));
        assertTrue(xml, xml.contains("<pfif:last_known_location>35.004500,135.868600</pfif:last_known_location>"));
        assertTrue(xml, xml.contains("<pfif:person_record_id>otsu.example/" + UserDefaults.getInstance().getUUID() + "</pfif:person_record_id>"));
        SimpleDateFormat pfif = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        pfif.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue("the entry date is UTC", Math.abs(pfif.parse(between(xml, "entry_date")).getTime() - System.currentTimeMillis()) < 60000);
        long days = (pfif.parse(between(xml, "expiry_date")).getTime() - pfif.parse(between(xml, "entry_date")).getTime()) / 86400000L;
        assertEquals(90, days);
    }

    /** The group-code search finds the status registered before; its row, its detail rows and its place on the map. */
    @Test
    public void groupCodeSearchFindsTheRegisteredPerson() throws Exception {
        profile("唐崎", "三郎", 0);
        Fragment enroll = openRow(1);
        ((EditText) enroll.getView().findViewById(R.id.free_text)).setText("湖岸にいます");
        assertEquals(activity.getString(R.string.safety_enroll_did_finish_sending_pfif), send(enroll));

        Fragment search = openRow(2);
        assertTrue(search instanceof SafetySearchFragment);
        search.getView().findViewById(R.id.search_by_group_code_button).performClick();
        Fragment result = waitForChild(search, SafetyResultFragment.class);
        ListView list = find(result.getView(), ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        View person = row(list, 0);
        assertEquals("唐崎 三郎", ((TextView) person.findViewById(R.id.title)).getText().toString());
        String description = ((TextView) person.findViewById(R.id.description)).getText().toString();
        assertTrue(description, description.startsWith(activity.getString(R.string.safety_result_gender_male) + "\n") && description.endsWith("(JST)"));

        person.performClick();
        Fragment read = waitForChild(result, SafetyReadFragment.class);
        list = find(read.getView(), ListView.class);
        List<String> captions = titles(list);
        assertTrue(captions.toString(), captions.contains(activity.getString(R.string.safety_read_caption_state)));
        int location = captions.indexOf(activity.getString(R.string.safety_read_caption_last_known_location));
        assertEquals("35.004500,135.868600", ((TextView) row(list, location).findViewById(R.id.description)).getText().toString());

        row(list, location).performClick();
        Fragment map = waitForChild(read, SafetyMapFragment.class);
        CoreMapView mapView = (CoreMapView) map.getView().findViewById(R.id.map);
        long end = System.currentTimeMillis() + 10000;
        while ((mapView.getMap() == null || mapView.getMap().getMarkers().isEmpty()) && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        assertEquals(1, mapView.getMap().getMarkers().size());
        assertEquals(35.0045, mapView.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    /** web171 and J-anpi open in the modal web view, and its back button closes it. */
    @Test
    public void messageBoardsOpenInTheModalWebView() throws Exception {
        String[] urls = {"https://www.web171.jp/", "http://anpi.jp/top?lang=en"};
        for (int i = 0; i < urls.length; i++) {
            Fragment web = openRow(3 + i);
            assertTrue(web instanceof BrowserFragment);
            assertEquals(urls[i], shadowOf(find(web.getView(), android.webkit.WebView.class)).getLastLoadedUrl());
            web.getView().findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
            AppHost.idle(100);
            assertNull(modal());
        }
    }

    // ---------------------------------------------------------------- rules

    /**
     * PFIF replies: one or several persons and notes, missing fields as "", the group-code search
     * keeping only persons whose family_name is the code, and no person or no namespace giving "no result".
     */
    @Test
    public void pfifRepliesAreParsedAndFilteredByGroupCode() throws Exception {
        UserDefaults.getInstance().setSafetyGroupCode("c0de");
        Fragment search = openRow(2);
        SafetySearchFetcher fetcher = ReflectionHelpers.getField(search, "searchFetcher");
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pfif:pfif xmlns:pfif=\"http://zesty.ca/pfif/1.4\">";
        String one = "<pfif:person><pfif:person_record_id>p/1</pfif:person_record_id><pfif:full_name>A</pfif:full_name>"
                + "<pfif:family_name>c0de</pfif:family_name><pfif:note><pfif:text>t1</pfif:text>"
                + "<pfif:last_known_location>35.1,135.9</pfif:last_known_location></pfif:note></pfif:person>";
        String two = "<pfif:person><pfif:person_record_id>p/2</pfif:person_record_id><pfif:full_name>B</pfif:full_name>"
                + "<pfif:note><pfif:text>t2</pfif:text></pfif:note><pfif:note><pfif:text>t3</pfif:text></pfif:note></pfif:person>";

        fetcher.isGroupCode = false;
        List<Person> persons = parse(search, fetcher, head + one + "</pfif:pfif>");
        assertEquals(1, persons.size());
        assertEquals("A", persons.get(0).getFullName());
        assertEquals("", persons.get(0).getSex());
        assertEquals("t1", persons.get(0).getMessage());
        assertEquals(35.1, persons.get(0).getLastKnownLocation().latitude, 1e-9);

        persons = parse(search, fetcher, head + one + two + "</pfif:pfif>");
        assertEquals(2, persons.size());
        assertEquals(2, persons.get(1).getNotes().size());
        assertEquals("t3", persons.get(1).getMessage());
        assertNull(persons.get(1).getLastKnownLocation());

        fetcher.isGroupCode = true;
        persons = parse(search, fetcher, head + two + one + "</pfif:pfif>");
        assertEquals(1, persons.size());
        assertEquals("p/1", persons.get(0).getPersonRecordId());

        fetcher.isGroupCode = false;
        ShadowToast.reset();
        fetcher.fetchSuccess(head + "</pfif:pfif>");
        AppHost.idle(100);
        assertEquals(activity.getString(R.string.safety_search_no_result), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // PFIF in the default namespace: a person is there, but not under the keys the code reads.
        fetcher.fetchSuccess("<pfif xmlns=\"http://zesty.ca/pfif/1.4\">" + one.replace("pfif:", "") + "</pfif>");
        AppHost.idle(100);
        assertEquals(activity.getString(R.string.safety_search_no_result), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private static SharedPreferences prefs() {
        return ReflectionHelpers.getField(UserDefaults.getInstance(), "sharedPref");
    }

    private Fragment modal() {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag("modal");
    }

    /** Taps a row of the safety tab's list and returns the modal screen it opens. */
    private Fragment openRow(int position) {
        BaseContainerFragment container = openTab(activity, 4);
        row(waitForRows(container, 5), position).performClick();
        AppHost.idle(100);
        return modal();
    }

    private static EditText field(Fragment edit, int row) {
        return (EditText) edit.getView().findViewById(row).findViewById(R.id.edit);
    }

    /** A profile as the profile screen saves it, with the group code of this device; returns the code. */
    private static String profile(String family, String given, int sex) {
        UserDefaults defaults = UserDefaults.getInstance();
        defaults.setSafetyFamilyName(family);
        defaults.setSafetyGivenName(given);
        defaults.setSafetySex(sex);
        String code = AppUtil.MD5000(defaults.getUUID());
        defaults.setSafetyGroupCode(code);
        return code;
    }

    /** Lets a number picker stop scrolling, as a fling ends. */
    private static void settle(NumberPicker picker) {
        ReflectionHelpers.callInstanceMethod(picker, "onScrollStateChange", ClassParameter.from(int.class, NumberPicker.OnScrollListener.SCROLL_STATE_FLING));
        ReflectionHelpers.callInstanceMethod(picker, "onScrollStateChange", ClassParameter.from(int.class, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE));
    }

    /** Taps send on the enrolment form and returns the toast that answers. */
    private static String send(Fragment enroll) {
        ShadowToast.reset();
        enroll.getView().findViewById(R.id.send_button).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static <T extends Fragment> T waitForChild(Fragment parent, Class<T> type) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            parent.getChildFragmentManager().executePendingTransactions();
            Fragment child = parent.getChildFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(child) && child.getView() != null) {
                AppHost.idle(100);
                return type.cast(child);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(type.getSimpleName() + " did not open, found " + child);
            }
            AppHost.idle(100);
        }
    }

    private static List<Person> parse(Fragment search, SafetySearchFetcher fetcher, String xml) {
        fetcher.fetchSuccess(xml);
        AppHost.idle(100);
        Fragment result = search.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        PersonFinderResponse response = result.getArguments().getParcelable("person_finder_response");
        return response.getPfif().getPersons();
    }

    private static String between(String xml, String tag) {
        int start = xml.indexOf("<pfif:" + tag + ">") + tag.length() + 7;
        return xml.substring(start, xml.indexOf("</pfif:" + tag + ">", start));
    }
}
