/*
 * Drives the app's background and system paths under Robolectric: boot handling, token enrolment,
 * pushes, offline layers, the error log sender, audio, analytics, web pages and the terms text.
 * Each test either boots through boot() or starts MainActivity through AppHost.start. It then runs
 * the main looper with waitUntil or AppHost.idle until the expected effect appears. AppConfig
 * settings are saved in setUp and restored in tearDown, and the stored preferences are cleared in
 * setUp, because the JVM keeps both from test to test. The helpers at the end find the selected
 * tab's container, its top fragment, list rows and view texts.
 */
package jp.minodex.disaster.otsu;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.service.FCMService;
import jp.minodex.disaster.otsu.service.SignificantLocationChangeReceiver;
import jp.minodex.disaster.otsu.service.SignificantLocationChangeService;
import jp.minodex.guide.fragment.APIContentFragment;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.TwitterBrowserFragment;
import jp.minodex.guide.gcm.GCMDialogActivity;
import jp.minodex.guide.net.fetcher.APIContentFetcher;

import static jp.minodex.disaster.otsu.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background and system jobs: receivers and services are built and driven as Android
 * drives them, through Robolectric, with the stand-in server answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundJobsTest {

    /**
     * Without this, a fetch still running from one test could post into the next test's main
     * looper and make that test fail.
     */
    @After
    public void waitForTheApp() {
        AppHost.quiesce();
    }

    /**
     * The line a debug build writes to its log file once the server has taken a token. Counting it
     * with count() tells how many enrolments have happened so far.
     */
    private static final String ENROLLED = "enrolled device token: 滋賀県 大津市";

    /**
     * These hold the AppConfig values from before the test. Tests overwrite them, and the statics
     * outlive the test, so tearDown puts them back.
     */
    private List<String> hostnames;
    private String hostname;
    private boolean debug;
    private String logHostname;
    private int logPort;

    @Before
    public void setUp() throws Exception {
        // Started here as well because boot() and the tests that build only a service never pass
        // through AppHost.start.
        stubserver.StubServer.start();
        hostnames = AppConfig.HOSTNAMES;
        hostname = AppConfig.getInstance().getHostname();
        debug = AppConfig.DEBUG;
        logHostname = AppConfig.LOG_HOSTNAME;
        logPort = AppConfig.LOG_HOSTPORT;
        // A new install and process: UserDefaults keeps the preferences it bound first for the
        // whole run, the location managers of an earlier test's activity are not running, and no
        // enrolment it began is under way.
        SharedPreferences prefs = ReflectionHelpers.getField(UserDefaults.getInstance(), "sharedPref");
        // prefs may be null while UserDefaults has bound no preferences. Clearing them removes any
        // device token, so each test begins as a fresh install.
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
        CoreLocationManager.getInstance().stop();
        AppConfig.getInstance().setEnrollingDeviceToken(false);
        // Only fine and coarse location are granted here; AppHost.start also grants background
        // location.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        AppConfig.HOSTNAMES = hostnames;
        AppConfig.getInstance().setHostname(hostname);
        AppConfig.DEBUG = debug;
        AppConfig.LOG_HOSTNAME = logHostname;
        AppConfig.LOG_HOSTPORT = logPort;
        // failedFetchIsSentToTheLogServer turns this on, so it is switched off again after every
        // test.
        UserDefaults.getInstance().setUseFluentdLog(false);
    }

    // ------------------------------------------------------------------

    @Test
    public void bootTakesTheFirstHostThatAnswers() throws Exception {
        // The first candidate does not answer, so the probe has to move on to the second. The
        // hostname is cleared so that boot probes the list instead of keeping a chosen host.
        AppConfig.HOSTNAMES = Arrays.asList("nohost.example", "api.example");
        AppConfig.getInstance().setHostname(null);
        boot();
        assertEquals("api.example", AppConfig.getInstance().getHostname());
    }

    @Test
    public void bootStartsTheLocationServiceWhichSchedulesTheReceiver() throws Exception {
        AppConfig.HOSTNAMES = Arrays.asList("api.example");
        AppConfig.getInstance().setHostname(null);
        boot();
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // getNextStartedService takes the first service start the app made, and that start must be
        // the location service.
        assertEquals(SignificantLocationChangeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Only the first alarm is checked; boot() waited until at least one had been scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        // The alarm's PendingIntent is unwrapped to the broadcast it will send. That broadcast
        // must carry the service's action and name the receiver class.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SignificantLocationChangeService.ACTION, broadcast.getAction());
        assertEquals(SignificantLocationChangeReceiver.class.getName(), broadcast.getComponent().getClassName());
    }

    /** Runs as a debug build, whose log file records the enrolment once the server took it. */
    @Test
    public void locationChangeEnrolsTheTokenForTheAreaOfTheLocation() throws Exception {
        debugBuild();
        AppConfig.getInstance().setHostname(null);
        // The token the app stored earlier.
        AppConfig.getInstance().setBroadcastRecieverContext(app());
        UserDefaults.getInstance().setDeviceToken("token-g3");

        // The class is named explicitly, as it is in the broadcast the alarm holds.
        app().sendBroadcast(new Intent(SignificantLocationChangeService.ACTION).setClass(app(), SignificantLocationChangeReceiver.class));
        AppHost.idle(100);
        // No fix has been reported in this test yet, so the receiver is still waiting and nothing
        // can be enrolled.
        assertFalse(log().contains(ENROLLED));
        // A fix arrives now, and the waiting receiver enrols with it.
        AppHost.simulateLocation();
        waitUntil("the enrolment", () -> log().contains(ENROLLED));
        // The coordinates are formatted with six decimals: 35.0045 becomes 35.004500 and 135.8686
        // becomes 135.868600 in the request path that is logged.
        assertTrue(logcat("/device_token/token-g3/lat/35.004500/lng/135.868600/prefecture/"));
        // Once it has enrolled, the receiver has stopped the location manager.
        assertFalse(CoreLocationManager.getInstance().isRunning);
    }

    // ------------------------------------------------------------------

    @Test
    public void newTokenIsStoredKeepsTheOldOneAndIsEnrolled() throws Exception {
        debugBuild();
        AppHost.start();
        String first = UserDefaults.getInstance().getDeviceToken();
        // AppHost.start gave the first start a token, which is enrolled. Waiting for that first
        // enrolment keeps it from being counted as the second.
        waitUntil("the first start's enrolment", () -> count(log(), ENROLLED) == 1);
        // A second onNewToken replaces the stored token, and the old token moves into the backup
        // slot.
        Robolectric.setupService(FCMService.class).onNewToken("token-two");
        waitUntil("the second enrolment", () -> count(log(), ENROLLED) == 2);
        assertEquals("token-two", UserDefaults.getInstance().getDeviceToken());
        assertEquals(first, UserDefaults.getInstance().getDeviceTokenBackup());
        // The enrolment request carries the new token in its path.
        assertTrue(logcat("/device_token/token-two/lat/"));
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheAlert() throws Exception {
        MainActivity activity = AppHost.start();
        // The id travels in the push data, and it is what later opens the matching alert.
        push(Robolectric.setupService(FCMService.class), "【大津市】高齢者等避難", "発令しました", "c0a1f3e2b4d5");
        // posted searches by content text, which here is the title and the body joined by one
        // space.
        Notification notification = posted("【大津市】高齢者等避難 発令しました").getNotification();
        // Android 12 and later refuse a PendingIntent that does not say whether it is mutable.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);

        // The user taps it: the intent reaches the running MainActivity (singleTop).
        notification.contentIntent.send();
        // Robolectric records the start instead of delivering it. The test therefore hands the
        // intent to the running activity itself, as singleTop would.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent);
        waitUntil("the alert detail", () -> top(activity) instanceof CommonsDetailFragment);
        // The alert detail lives on the third tab (index 2), so that tab's button must be
        // selected.
        assertTrue(((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).isSelected());
        assertTrue(texts(top(activity).getView()).contains("大雨により土砂災害の危険性が高まっています。"));
    }

    /** Ids 3 to 13 in turn, then 3 again: the twelfth push replaces the notification of the first. */
    @Test
    public void notificationIdsCycleFromThreeToThirteen() throws Exception {
        // The same service instance takes all twelve pushes.
        FCMService service = Robolectric.setupService(FCMService.class);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Putting i in the body makes each content text unique, so posted can find each
            // notification.
            push(service, "alert", "" + i, "id" + i);
            ids.add(posted("alert " + i).getId());
        }
        // The first eleven ids cover 3 through 13, each exactly once.
        assertEquals(new HashSet<>(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13)), new HashSet<>(ids.subList(0, 11)));
        for (int i = 1; i < 12; i++) {
            // Each id is the previous one plus one, with 13 wrapping to 3. For example, if ids[10]
            // is 13, then ids[11] must be 3, which replaces the first notification.
            assertEquals(ids.get(i - 1) == 13 ? 3 : ids.get(i - 1) + 1, (int) ids.get(i));
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Twelve posts share eleven distinct ids, so eleven notifications remain shown.
        assertEquals(11, manager.getActiveNotifications().length);
    }

    /** Before Android 8 the push is also shown as a dialog, whose OK opens MainActivity on the alert. */
    @Test
    public void pushDialogOfOldAndroidOpensTheAlert() throws Exception {
        FCMService service = Robolectric.setupService(FCMService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "【大津市】避難所開設");
        data.put("body", "開設しました");
        data.put("id", "c0a1f3e2b4d6");
        // Called directly with the same data keys a push carries.
        service.generateLocalDialog(service, data);
        // The dialog arrives as a started GCMDialogActivity that holds the data, and building that
        // activity with the intent shows the dialog.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(GCMDialogActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(GCMDialogActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title and the body are joined by a newline.
        assertEquals("【大津市】避難所開設\n開設しました", shadowOf(dialog).getMessage().toString());
        // The button registered as negative is the one that starts MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // These extras tell MainActivity that the start came from a push and which alert to open.
        assertEquals("push_notification", main.getStringExtra("type"));
        assertEquals("c0a1f3e2b4d6", main.getStringExtra("id"));
    }

    // ------------------------------------------------------------------

    @Test
    public void offlineShowsTheOfflineLayersAndOnlineRestoresThem() throws Exception {
        MainActivity activity = AppHost.start();
        View status = activity.findViewById(R.id.network_status_view);
        assertEquals(View.GONE, status.getVisibility());
        // setOnline returns the network that was active before, which is kept to go online again
        // later.
        NetworkInfo network = setOnline(null);
        assertEquals(View.VISIBLE, status.getVisibility());
        String offline = activity.getString(R.string.app_offline);
        // Tabs 1 to 4 must each show the offline text; tab 0 is not checked.
        for (int tab = 1; tab < 5; tab++) {
            assertTrue("tab " + tab, texts(openTab(activity, tab).getView()).contains(offline));
        }
        setOnline(network);
        assertEquals(View.GONE, status.getVisibility());
        // Each tab is opened again, in reverse order, and must no longer show the offline text.
        for (int tab = 4; tab > 0; tab--) {
            assertFalse("tab " + tab, texts(openTab(activity, tab).getView()).contains(offline));
        }
    }

    @Test
    public void placesAndOtherAreasAreKeptAndReadBackOffline() throws Exception {
        MainActivity activity = AppHost.start();
        // The start's fetch saves both tables to the database, and the offline steps below read
        // from them.
        waitUntil("the stored places", () -> !new Select().from(jp.minodex.guide.db.Place.class).execute().isEmpty()
                && !new Select().from(jp.minodex.guide.db.Additional.class).execute().isEmpty());
        // The other areas, the cities of a prefecture, back to the prefectures.
        Fragment commons = openTab(activity, 2);
        commons.getView().findViewById(R.id.button_jmx).performClick();
        click(list(commons), "他の地域の情報を見る");
        // This list view is kept: after going back, the same list is clicked again while offline.
        ListView prefectures = list(top(activity));
        click(prefectures, "京都府");
        // The server answers with two cities for this prefecture, and the app also stores them.
        assertEquals(2, list(top(activity)).getAdapter().getCount());
        activity.onBackPressed();
        AppHost.idle(100);

        NetworkInfo network = setOnline(null);
        // Offline the kept cities show at once, before any answer could come.
        click(prefectures, "京都府", false);
        // Runs the pushed fragment's transaction without running the looper, so its view exists
        // but no reply can have arrived. list() is not used here because it idles while waiting.
        container(activity).getChildFragmentManager().executePendingTransactions();
        ViewGroup layout = (ViewGroup) top(activity).getView().findViewById(R.id.list_layout);
        assertEquals(2, ((ListView) layout.getChildAt(layout.getChildCount() - 1)).getAdapter().getCount());

        // Started again while offline, Home puts the kept places on its map.
        HomeFragment home = (HomeFragment) top(AppHost.start());
        waitUntil("the pins", () -> home.getMapView() != null && home.getMapView().getMap() != null && !home.getMapView().getMap().getMarkers().isEmpty());
        // Restores the network the first activity had.
        setOnline(network);
    }

    // ------------------------------------------------------------------

    @Test
    public void failedFetchIsSentToTheLogServer() throws Exception {
        BlockingQueue<Value> received = new LinkedBlockingQueue<>();
        // Port 0 picks a free port on loopback. The backlog is 1 because only the app's sender is
        // expected to connect.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Reads msgpack values one after another from the single connection until reading
                // fails, for example when the socket is closed.
                org.msgpack.unpacker.Unpacker unpacker = new MessagePack().createUnpacker(socket.getInputStream());
                while (true) {
                    received.add(unpacker.readValue());
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread, so a listener still blocked in accept cannot keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        try {
            MainActivity activity = AppHost.start();
            // Set after start, because newProcess inside AppHost.start overwrites LOG_HOSTNAME.
            AppConfig.LOG_HOSTNAME = "127.0.0.1";
            AppConfig.LOG_HOSTPORT = server.getLocalPort();
            UserDefaults.getInstance().setUseFluentdLog(true);
            // The API host stops answering.
            AppConfig.getInstance().setHostname("nohost.example");
            // Opening tab 1 makes a fetch, which now fails and is reported to the log server.
            openTab(activity, 1);
            // Waits up to 20 s for the first record; null means none was sent.
            Value record = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(record);
            String text = record.toString();
            // Each record is an array whose first element is the tag.
            assertTrue(text, text.startsWith("[\"GSI.Android.error\","));
            assertTrue(text, text.contains("\"message\":\"Error occured. See exception message in \\\"response\\\". \""));
            assertTrue(text, text.contains("nohost.example"));
        } finally {
            // Closing the server also ends accept in the listener if nothing ever connected.
            server.close();
        }
    }

    // ------------------------------------------------------------------

    @Test
    public void audioAttachmentIsFetchedCachedAndPlayed() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source is reported as 1000 ms long with no preparation delay, so players can
        // prepare and play. Every player the app creates is collected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity activity = AppHost.start();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // A silent ringer and a music volume of 0 make the app ask two questions before it plays.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        ListView list = list(openTab(activity, 2));
        click(list, "【大津市】大宮川の水位");
        ListView detail = list(top(activity));
        View play = null;
        // The last row that has a visible audio button is the one kept.
        for (int i = 0; i < detail.getAdapter().getCount(); i++) {
            View button = row(detail, i).findViewById(R.id.audioButton);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                play = button;
            }
        }
        play.performClick();
        // Silent mode, then volume 0: both asked, both answered yes.
        activity.findViewById(R.id.y_button).performClick();
        activity.findViewById(R.id.y_button).performClick();
        // Answering yes to volume 0 sets the volume to a tenth of the maximum, using integer
        // division. For example, a maximum of 15 gives 1.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitUntil("the playback", () -> !players.isEmpty() && players.get(0).isPlaying());
        // The attachment was downloaded as an .mp3 into the external cache before playing.
        File[] cached = activity.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".mp3"));
        assertEquals(1, cached.length);
        assertTrue(cached[0].length() > 0);

        // Leaving the detail deletes the cached file and sets the music volume back to the 0 it
        // had.
        activity.onBackPressed();
        AppHost.idle(100);
        assertFalse(cached[0].exists());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // ------------------------------------------------------------------

    /**
     * Firebase Analytics reports each event in its verbose log (adb shell setprop log.tag.FA
     * VERBOSE). It keeps one instance per process, so this test runs in a sandbox (a process) of
     * its own.
     */
    @Test
    @Config(instrumentedPackages = "org.msgpack")
    public void screensAreLoggedToAnalytics() throws Exception {
        // Makes ShadowLog keep verbose messages under the FA tag, so logcat() can find the event.
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
        // Android grants these at install.
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity activity = AppHost.start();
        // Tab 3's screen is the one logged with these parameter values.
        openTab(activity, 3);
        waitUntil("the analytics event", () -> logcat("Logging event (FE): select_content, ", "item_id=大津市情報", "item_name=大津市情報", "content_type=大津市情報"));
    }

    // ------------------------------------------------------------------

    @Test
    public void webPagesLoadAndBackWalksTheirHistory() throws Exception {
        MainActivity activity = AppHost.start();
        // This button opens a BrowserFragment at activity level, under the tag modal, not inside
        // the tab's container.
        openTab(activity, 3).getView().findViewById(R.id.otsu_sns_twitter).performClick();
        AppHost.idle(100);
        Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(modal instanceof BrowserFragment);
        WebView web = webView(modal.getView());
        String url = activity.getString(R.string.otsu_info_sns_twitter_url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page, then a link on it, as the WebView records them.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory("https://twitter.example/city/next");
        View back = modal.getView().findViewById(R.id.navigation).findViewById(R.id.left_button);
        back.performClick();
        AppHost.idle(100);
        // One back goes to the first entry, and the modal stays.
        assertEquals(url, web.getOriginalUrl());
        assertTrue(modal.isAdded());
        // With no history left, back removes the modal.
        back.performClick();
        AppHost.idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("modal"));

        // A timeline, pushed on a tab as the Twitter list pushes it.
        BaseContainerFragment container = container(activity);
        Fragment below = top(activity);
        Bundle args = new Bundle();
        args.putString("url_string", "https://twitter.example/otsu_city");
        args.putString("navigation_title_text", "大津市");
        TwitterBrowserFragment timeline = new TwitterBrowserFragment();
        timeline.setArguments(args);
        container.pushFragment(timeline, true);
        AppHost.idle(100);
        ViewGroup webLayout = (ViewGroup) timeline.getView().findViewById(R.id.web_layout);
        // The timeline adds its WebView into web_layout at run time. That WebView must be the only
        // child and must load the given url.
        assertEquals(1, webLayout.getChildCount());
        assertEquals("https://twitter.example/otsu_city", shadowOf((WebView) webLayout.getChildAt(0)).getLastLoadedUrl());
        timeline.getView().findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
        AppHost.idle(100);
        // Back pops the timeline, and the screen below is on top again.
        assertEquals(below, top(activity));
    }

    /** Nothing in the app calls it: the test fetches as a terms row of the About screen would. */
    @Test
    public void agreementTextIsFetchedAndShown() throws Exception {
        MainActivity activity = AppHost.start();
        // Opens the about screen with the top bar's right button, then opens its about-the-app
        // row.
        top(activity).getView().findViewById(R.id.right_button_otsu).performClick();
        AppHost.idle(100);
        top(activity).getView().findViewById(R.id.pref_about_app).findViewById(R.id.content_view).performClick();
        AppHost.idle(100);
        CoreFragment screen = (CoreFragment) top(activity);
        BaseContainerFragment container = container(activity);
        // The fetcher works for the current screen. On success the test pushes the content as a
        // terms row would, and a failure turns into an AssertionError carrying the cause.
        new APIContentFetcher(screen, new APIContentFetcher.FetchListener() {
            @Override
            public void onSucceeded(String content) {
                Bundle args = new Bundle();
                args.putString("content", content);
                args.putString("navigationTitleText", "利用規約");
                APIContentFragment fragment = APIContentFragment.newInstance();
                fragment.setArguments(args);
                container.pushFragment(fragment, true);
            }

            @Override
            public void onFailed(Exception e) {
                throw new AssertionError(e);
            }
        }).fetch(URLStringFactory.URLStringForAgreement());
        waitUntil("the agreement text", () -> top(activity) instanceof APIContentFragment);
        AppHost.idle(100);
        View shown = top(activity).getView();
        // The title text view sits inside the navigation view, under the support library's title
        // id.
        assertEquals("利用規約", ((TextView) shown.findViewById(R.id.navigation_title).findViewById(android.support.v4.R.id.title)).getText().toString());
        assertEquals("利用規約：本アプリの情報は参考情報です。災害時は自治体の指示に従ってください。",
                ((TextView) shown.findViewById(android.support.v4.R.id.text)).getText().toString());
        top(activity).getView().findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
        AppHost.idle(100);
        // Back pops the terms screen and returns to the screen the fetch was made for.
        assertEquals(screen, top(activity));
    }

    // ------------------------------------------------------------------ rules

    /** None answers (404, unknown host): the first is taken, and the service starts in this branch too. */
    @Test
    public void hostnameProbeFallsBackToTheFirstCandidate() throws Exception {
        // Neither candidate passes the probe, so the first one is kept. boot() still returns
        // because the service schedules its alarm in this branch too.
        AppConfig.HOSTNAMES = Arrays.asList("maps.googleapis.com", "nohost.example");
        AppConfig.getInstance().setHostname(null);
        boot();
        assertEquals("maps.googleapis.com", AppConfig.getInstance().getHostname());
    }

    /** Without a fresh location the receiver waits 60 s, then enrols the last one and stops looking. */
    @Test
    public void receiverEnrolsTheLastLocationAfterItsWait() throws Exception {
        debugBuild();
        AppHost.start();
        // The new token was enrolled at once.
        waitUntil("the first enrolment", () -> count(log(), ENROLLED) == 1);
        // No fresh fix is simulated after start, so the receiver has only the last known location.
        app().sendBroadcast(new Intent(SignificantLocationChangeService.ACTION).setClass(app(), SignificantLocationChangeReceiver.class));
        // After 59 s of looper clock the wait is not yet over, so there is still one enrolment.
        AppHost.idle(59000);
        assertEquals(1, count(log(), ENROLLED));
        // The last second ends the wait. The receiver then enrols the location that AppHost.start
        // reported.
        AppHost.idle(1000);
        waitUntil("the second enrolment", () -> count(log(), ENROLLED) == 2);
        assertFalse(CoreLocationManager.getInstance().isRunning);
    }

    /** A first token leaves the backup empty; both are stored encrypted. */
    @Test
    public void tokenBackupOnlyHoldsAReplacedToken() throws Exception {
        AppHost.start();
        // Clears both keys, so the next token arrives as a first one.
        AppHost.withoutToken();
        SharedPreferences prefs = ReflectionHelpers.getField(UserDefaults.getInstance(), "sharedPref");
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onNewToken("token-first");
        assertEquals("token-first", UserDefaults.getInstance().getDeviceToken());
        assertNull(UserDefaults.getInstance().getDeviceTokenBackup());
        service.onNewToken("token-second");
        assertEquals("token-first", UserDefaults.getInstance().getDeviceTokenBackup());
        // Neither token appears as plain text in the stored preferences; on failure, the dump of
        // the preferences becomes the message.
        assertFalse(prefs.getAll().toString(), prefs.getAll().toString().contains("token-"));
    }

    // ------------------------------------------------------------------ helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sends BOOT_COMPLETED as the system does (the location service binds as Android binds it) and
     * waits for the end of the job: the service has scheduled the receiver.
     */
    private static void boot() {
        // Binding is wired before the broadcast, so the app's boot handling can bind the location
        // service.
        SignificantLocationChangeService service = Robolectric.setupService(SignificantLocationChangeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SignificantLocationChangeService.class),
                service.onBind(new Intent(app(), SignificantLocationChangeService.class)));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Scheduling the alarm is the last step of the job, so once it exists the boot handling
        // has finished.
        waitUntil("the alarm", () -> !shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    /** What AppConfig sets up for a debug build; the log file starts empty. */
    private static void debugBuild() {
        AppConfig.DEBUG = true;
        AppConfig.HOSTNAMES = Arrays.asList("test-api.example");
        // Deleted so that log() and count() see only this test's lines.
        logFile().delete();
    }

    private static File logFile() {
        return new File(Environment.getExternalStorageDirectory(), "jp.minodex.GGShelter.log");
    }

    private static String log() {
        try {
            // A missing file reads as empty, which counts as no enrolment.
            return logFile().exists() ? new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so there is one piece more than there are
        // matches: "aXbX" split on X gives 3 pieces, meaning 2 matches. part is a regex, and the
        // fixed texts passed here match literally.
        return text.split(part, -1).length - 1;
    }

    /** Whether a logcat line holds all the parts. */
    private static boolean logcat(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A null message never matches, and once any part is missing, all stays false.
            boolean all = item.msg != null;
            for (String part : parts) {
                all &= all && item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Delivers a push with the data keys of R.string.gcm_key_for_title, body and id. */
    private static void push(FCMService service, String title, String body, String id) {
        service.onMessageReceived(new RemoteMessage.Builder("000000000000@gcm.googleapis.com")
                .addData("title", title).addData("body", body).addData("id", id).build());
    }

    /** The shown notification with that text. */
    private static StatusBarNotification posted(String text) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            // String.valueOf turns a missing content text into "null" instead of throwing. The
            // first match wins.
            if (text.equals(String.valueOf(shadowOf(posted.getNotification()).getContentText()))) {
                return posted;
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /** Sets the active network (null: none) and lets the system tell the app. */
    private static NetworkInfo setOnline(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network active before the change is returned, so a test can pass it back to go
        // online again.
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        // The broadcast is what tells the app about the change, and the idle lets its receiver
        // run.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle(100);
        return before;
    }

    private static Fragment openTab(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        AppHost.idle(100);
        return top(activity);
    }

    /**
     * Finds the container by the tag of the selected tab button. It returns null when no tab is
     * selected, and top() then throws.
     */
    private static BaseContainerFragment container(MainActivity activity) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_bar);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).isSelected()) {
                return (BaseContainerFragment) activity.getSupportFragmentManager().findFragmentByTag((String) tabs.getChildAt(i).getTag());
            }
        }
        return null;
    }

    private static Fragment top(MainActivity activity) {
        // Runs pending transactions first, so a fragment that was just pushed is the one found.
        activity.getSupportFragmentManager().executePendingTransactions();
        return container(activity).getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private static ListView list(Fragment screen) {
        // The list is the last child of list_layout. The wait lasts until that child is a ListView
        // with at least one row.
        ViewGroup layout = (ViewGroup) screen.getView().findViewById(R.id.list_layout);
        waitUntil("the stored list", () -> {
            View last = layout.getChildAt(layout.getChildCount() - 1);
            return last instanceof ListView && ((ListView) last).getAdapter() != null && ((ListView) last).getAdapter().getCount() > 0;
        });
        AppHost.idle(200);
        return (ListView) layout.getChildAt(layout.getChildCount() - 1);
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter, with no recycled view; it is not the view
        // attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(ListView list, String title) {
        click(list, title, true);
    }

    private static void click(ListView list, String title, boolean idle) {
        // Only the first row whose texts contain title is clicked, and the row is built again for
        // the click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(row(list, i)).contains(title)) {
                row(list, i).performClick();
                if (idle) {
                    AppHost.idle(100);
                }
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static WebView webView(View root) {
        // Searches depth first and returns the first WebView found, or null if there is none.
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView web = webView(((ViewGroup) root).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views under root. */
    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Skips views that are not VISIBLE, together with their children. Each TextView's text
        // ends with a newline, so contains matches within the joined text.
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView) {
                out.append(((TextView) root).getText()).append('\n');
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
