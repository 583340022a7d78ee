/*
 * Runs the app's single activity from start to finish. onCreate registers the activity with
 * AppConfig, migrates stored preferences, prepares motion sensing, watches connectivity, shows the
 * boot screen and probes the API hostnames on background threads. Once a hostname is chosen and
 * the boot time has passed, finishBoot builds the tab bar and presents any push alert or
 * group-code link that arrived meanwhile. Tab containers live in realtabcontent under their tab
 * tags and are swapped by detach and attach. Modals go into modal_container above the tabs, so
 * back presses reach a modal first, then the shown tab's stack. Location permission gates both
 * CoreLocationManager and the bound significant location change service.
 */
package jp.minodex.disaster.otsu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.disaster.otsu.container.OtsuInfoContainerFragment;
import jp.minodex.disaster.otsu.container.OtsuSafetyContainerFragment;
import jp.minodex.disaster.otsu.fragment.OtsuWebBrowserFragment;
import jp.minodex.disaster.otsu.service.SignificantLocationChangeService;
import jp.minodex.guide.container.CommonsContainerFragment;
import jp.minodex.guide.container.GeographyContainerFragment;
import jp.minodex.guide.container.HomeContainerFragment;
import jp.minodex.guide.fragment.AppCommonCallback;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.PreferenceFixedUserLocationFragment;
import jp.minodex.guide.fragment.PreferenceHomeFragment;
import jp.minodex.guide.fragment.PreferencePsnGeographyFragment;
import jp.minodex.guide.fragment.SafetyEditFragment;
import jp.minodex.guide.fragment.SafetyEnrollFragment;
import jp.minodex.guide.fragment.SafetySearchFragment;
import jp.minodex.guide.fragment.VolcanoLegendFragment;
import jp.minodex.guide.log.ErrorReport;

/**
 * The app's one activity: boot screen, five tabs (each a BaseContainerFragment), modal screens
 * over them in R.id.modal_container, push intents, connectivity, the location service and the
 * crash report of the last run.
 */
public class MainActivity extends FragmentActivity {

    /** モーダル閉じるイベント */
    public interface OnModalCloseListener {
        void onModalClose();
    }

    /**
     * Each tag is used three ways: as the fragment tag in the support FragmentManager, as the View
     * tag of the tab indicator, and as the key of tabClasses. setCurrentTabByTag and
     * currentContainer rely on all three matching.
     */
    private static final String TAB_HOME = "home";
    private static final String TAB_GEOGRAPHY = "geography";
    private static final String TAB_COMMONS = "commons";
    private static final String TAB_OTSU_INFO = "otsu_info";
    private static final String TAB_OTSU_SAFETY = "otsu_safety";

    /**
     * These codes tell onRequestPermissionsResult which dialog answered: the foreground
     * fine/coarse pair, or background location on its own.
     */
    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_CODE_BACKGROUND_LOCATION = 2;

    /**
     * The Handler is created while the activity is constructed on the main thread, so it posts
     * there. It carries the delayed finishBoot and is cleared in onDestroy.
     */
    private final Handler handler = new Handler();
    private LinearLayout tabBar;
    /**
     * Stays null until the first tab is shown. While it is null, setCurrentTabByTag looks for a
     * container by view id instead of by tag.
     */
    private String currentTabTag;
    private final Map<String, Class<?>> tabClasses = new HashMap<>();
    private long bootStartTime;
    /**
     * Set only by finishBoot. Until then, onNewIntent just stores push intents and group codes,
     * and finishBoot presents them.
     */
    private boolean isBooted;
    /**
     * The last connectivity state seen. The receiver compares against it, so only real changes
     * refresh the offline bar and reach the shown tab.
     */
    private boolean isConnected;
    private Intent gcmIntent;
    private String receivedGroupCode;
    /**
     * Non-null only between onServiceConnected and a disconnect or stopService.
     * isSignificantLocationChangeServiceRunning reads it.
     */
    private SignificantLocationChangeService significantLocationChangeService;
    /**
     * Records that a bindService call has succeeded, so onDestroy unbinds only a connection that
     * was made.
     */
    private boolean isServiceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before any fragment is made (restored ones too): HomeFragment's constructor
        // reads AppConfig.defaultFilters, and UserDefaults binds its preferences to this activity.
        AppConfig.getInstance().setMainActivity(this);
        AppConfig.getInstance().setMainApplication((MainApplication) getApplication());
        // A failing migration is logged and start-up carries on, so stored data it cannot convert
        // does not stop the app from opening.
        try {
            UserDefaults.getInstance().migrate();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
        super.onCreate(savedInstanceState);
        ErrorReport.setup(this);
        setContentView(R.layout.main_activity);
        ErrorReport.presentIfNeeded(this);

        CoreMotionManager.getInstance().prepare(this);

        this.tabBar = (LinearLayout) findViewById(R.id.tab_bar);

        // Connectivity is read once before the receiver is registered, so the offline bar is right
        // from the start. CONNECTIVITY_ACTION is a sticky broadcast, so the receiver may fire at
        // once on registration; it returns early because isConnected already holds the same value.
        this.isConnected = isNetworkConnected();
        setupNetworkStatusView();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A launch from a notification keeps its intent until boot finishes. The group code is
        // read from the same intent and stays null for an ordinary launch.
        if (isGcmIntent(getIntent())) {
            setGcmIntent(getIntent());
        }
        this.receivedGroupCode = groupCodeOf(getIntent());

        // The boot screen stays at least BOOT_DURATION and until the hostname is known, since
        // every screen builds its URLs from it.
        findViewById(R.id.boot_view).setVisibility(View.VISIBLE);
        // uptimeMillis is the clock didSetupHostname subtracts from and the one
        // Handler.postDelayed uses, so the boot delay is measured consistently.
        this.bootStartTime = SystemClock.uptimeMillis();
        setupHostname(0);

        // Without permission, an explanation is laid over the screen first. On a grant, location
        // starts from onRequestPermissionsResult instead.
        if (hasLocationPermission()) {
            startLocation();
        } else {
            presentRuntimePermissionAlert();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest intent rather than the launch intent.
        setIntent(intent);
        if (isGcmIntent(intent)) {
            setGcmIntent(intent);
            if (this.isBooted) {
                presentGcmIntent();
            }
        }
        String groupCode = groupCodeOf(intent);
        // A code is stored only when the intent carries one, so an intent without a code leaves a
        // waiting code in place.
        if (groupCode != null) {
            this.receivedGroupCode = groupCode;
            if (this.isBooted) {
                presentReceivedGroupCode();
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        // Dropping everything queued on the handler cancels a pending finishBoot, which would
        // otherwise build tabs on a destroyed activity.
        this.handler.removeCallbacksAndMessages(null);
        if (this.isServiceBound) {
            unbindService(serviceConnection);
        }
        // The reference is cleared only while it still points here. Another instance may already
        // have registered itself, and its reference must survive.
        if (AppConfig.getInstance().getMainActivity() == this) {
            AppConfig.getInstance().setMainActivity(null);
        }
        super.onDestroy();
    }

    /*--------------------------------*/
    // Boot
    /*--------------------------------*/

    /**
     * Probes AppConfig.HOSTNAMES in order off the main thread, as BootCompletedReceiver does: the
     * first whose https root answers below 400 becomes the hostname; if none answers, the first
     * is used and app_no_host is shown.
     */
    private void setupHostname(final int i) {
        // The end case, reached once every host has failed. For example, with three hostnames
        // where probes 0, 1 and 2 all fail, i becomes 3 and index 0 is used anyway. This runs on a
        // probe thread, hence runOnUiThread for the toast and the boot.
        if (i >= AppConfig.HOSTNAMES.size()) {
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.app_no_host, Toast.LENGTH_LONG).show();
                didSetupHostname();
            });
            return;
        }
        final String hostname = AppConfig.HOSTNAMES.get(i);
        // Each probe runs on a new thread, and the next probe is started from that thread by the
        // recursive call at the end. Probes are therefore strictly one after another, and the main
        // thread never waits.
        new Thread(() -> {
            try {
                // The cast holds only for an https URL. Any exception here is caught below and
                // moves on to the next host, whether from the cast, the connection or a timeout.
                HttpsURLConnection con = (HttpsURLConnection) new URL(URLStringFactory.URLStringForHostnameDetecting(hostname) + ":443").openConnection();
                int code;
                try {
                    // Each probe waits at most about 5 s to connect and 5 s for the answer before
                    // counting as failed.
                    con.setReadTimeout(5000);
                    con.setConnectTimeout(5000);
                    con.connect();
                    code = con.getResponseCode();
                } finally {
                    // Disconnecting in finally releases the connection even when connect or
                    // getResponseCode throws.
                    con.disconnect();
                }
                // Any status below 400 accepts the host, for example 200 or 301; 403 or 503 moves
                // on to the next one.
                if (code < 400) {
                    AppConfig.getInstance().setHostname(hostname);
                    runOnUiThread(this::didSetupHostname);
                    return;
                }
                Log.e(AppUtil.getTag(), "Response code is >= 400. Retry !");
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured. Retry !", e);
            }
            setupHostname(i + 1);
        }).start();
    }

    private void didSetupHostname() {
        // A probe can finish after this activity has been destroyed or replaced. In that case no
        // boot is scheduled on it.
        if (AppConfig.getInstance().getMainActivity() != this) {
            return;
        }
        // Only the remainder of the boot duration is waited. For example, if the duration were
        // 2000 ms and probing took 700 ms, rest is 1300. If probing outlasted the duration, rest
        // is negative and max makes it 0.
        long rest = AppConfig.BOOT_DURATION - (SystemClock.uptimeMillis() - this.bootStartTime);
        this.handler.postDelayed(this::finishBoot, Math.max(0, rest));
    }

    /**
     * Makes the tabs, hides the boot screen and opens a waiting push alert.
     */
    private void finishBoot() {
        // Indicators are added to the bar in this order, so the bar order is the order of these
        // calls.
        addTab(TAB_HOME, R.drawable.tab_home, HomeContainerFragment.class);
        addTab(TAB_GEOGRAPHY, R.drawable.tab_list, GeographyContainerFragment.class);
        addTab(TAB_COMMONS, R.drawable.tab_bousai, CommonsContainerFragment.class);
        addTab(TAB_OTSU_INFO, R.drawable.tab_area, OtsuInfoContainerFragment.class);
        addTab(TAB_OTSU_SAFETY, R.drawable.tab_twitter, OtsuSafetyContainerFragment.class);
        findViewById(R.id.boot_view).setVisibility(View.GONE);
        this.isBooted = true;
        // Home is shown first; presentGcmIntent may switch to the commons tab right after.
        setCurrentTabByTag(TAB_HOME);
        presentGcmIntent();
        presentReceivedGroupCode();
    }

    private void addTab(String tag, int icon, Class<?> containerClass) {
        // The tab bar is given as parent only to resolve layout attributes, not to attach. The
        // indicator is then added with width 0 and weight 1, so all indicators share the bar width
        // equally.
        View indicator = getLayoutInflater().inflate(R.layout.tab_view, this.tabBar, false);
        ((ImageView) indicator.findViewById(R.id.icon)).setImageResource(icon);
        indicator.setTag(tag);
        indicator.setOnClickListener(v -> setCurrentTabByTag(tag));
        this.tabBar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        this.tabClasses.put(tag, containerClass);
    }

    /**
     * Shows the container of the tab, as a tab host does: the shown one is detached, the new one
     * made once and attached again later, so that each tab keeps its stack.
     */
    private void setCurrentTabByTag(String tag) {
        // Tapping the shown tab again does nothing, so its stack is not rebuilt.
        if (tag.equals(this.currentTabTag)) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // On the first call, whatever fragment sits in realtabcontent is found by id, for instance
        // one restored by the FragmentManager. It is detached unless it is the tab being shown.
        Fragment current = this.currentTabTag == null ? fragmentManager.findFragmentById(R.id.realtabcontent) : fragmentManager.findFragmentByTag(this.currentTabTag);
        if (current != null && !tag.equals(current.getTag())) {
            transaction.detach(current);
        }
        Fragment next = fragmentManager.findFragmentByTag(tag);
        // The first visit creates the container with Fragment.instantiate from the class name,
        // which needs a public no-argument constructor. Later visits re-attach the detached
        // instance with its state and stack.
        if (next == null) {
            transaction.add(R.id.realtabcontent, Fragment.instantiate(this, this.tabClasses.get(tag).getName()), tag);
        } else {
            transaction.attach(next);
        }
        transaction.commit();
        // The transaction runs now, so the container exists when this returns; presentGcmIntent
        // looks it up by tag right after switching.
        fragmentManager.executePendingTransactions();
        this.currentTabTag = tag;
        // Each indicator is marked selected only when its View tag equals the shown tab.
        for (int i = 0; i < this.tabBar.getChildCount(); i++) {
            this.tabBar.getChildAt(i).setSelected(tag.equals(this.tabBar.getChildAt(i).getTag()));
        }
    }

    /*--------------------------------*/
    // Location
    /*--------------------------------*/

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough to start location updates.
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void presentRuntimePermissionAlert() {
        final FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        // Inflated without a parent and added to the FrameLayout android.R.id.content, so the
        // alert lies over the whole activity, boot screen included.
        final View alert = getLayoutInflater().inflate(R.layout.runtime_permission_alert, null);
        alert.findViewById(R.id.ok_button).setOnClickListener(v -> {
            content.removeView(alert);
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
        });
        content.addView(alert);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For location, the permission is checked again rather than read from grantResults, so
        // granting only coarse location still starts updates. Background location needs its single
        // result granted.
        if (requestCode == REQUEST_CODE_LOCATION && hasLocationPermission()) {
            startLocation();
        } else if (requestCode == REQUEST_CODE_BACKGROUND_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSignificantLocationChangeService();
        }
    }

    /**
     * Starts the location managers, then the significant location change monitoring, asking for
     * background location (with its policy shown first) where the system wants it.
     */
    private void startLocation() {
        // prepare must come before start, with this activity as context.
        CoreLocationManager.getInstance().prepare(this);
        CoreLocationManager.getInstance().start();
        // When monitoring is switched off in preferences, nothing below runs, including the
        // background permission dialog.
        if (!UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
            return;
        }
        // Before Android 10 (Q) background access comes with the foreground permission. Only from
        // Q onwards is it asked for separately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startSignificantLocationChangeService();
            return;
        }
        // The policy text is shown before the system dialog. The negative button only closes it,
        // so monitoring stays off until a later startLocation offers it again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_for_policy_of_background_location)
                .setMessage(R.string.message_for_policy_of_background_location)
                .setPositiveButton(R.string.title_for_policy_of_background_location_ok, (dialog, which) ->
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_BACKGROUND_LOCATION))
                .setNegativeButton(R.string.title_for_policy_of_background_location_ng, null)
                .show();
    }

    /*--------------------------------*/
    // SignificantLocationChangeService
    /*--------------------------------*/

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's own binder type for this cast to hold. schedule is
            // called on every connection.
            significantLocationChangeService = ((SignificantLocationChangeService.SignificantLocationChangeServiceBinder) binder).getService();
            significantLocationChangeService.schedule();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            significantLocationChangeService = null;
        }
    };

    public void startSignificantLocationChangeService() {
        if (!UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
            return;
        }
        Intent intent = new Intent(this, SignificantLocationChangeService.class);
        // The service is both started and bound. Starting keeps it running after the activity
        // unbinds, and binding provides the reference used for schedule.
        startService(intent);
        // OR-ing with the old value means a repeated bind that fails does not forget an earlier
        // one that succeeded.
        this.isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) || this.isServiceBound;
    }

    public boolean isSignificantLocationChangeServiceRunning() {
        return this.significantLocationChangeService != null;
    }

    public void stopService() {
        // A started and bound service needs both calls: unbinding drops this connection, and
        // stopService ends the started state.
        unbindService(serviceConnection);
        this.isServiceBound = false;
        stopService(new Intent(this, SignificantLocationChangeService.class));
        this.significantLocationChangeService = null;
    }

    /*--------------------------------*/
    // Network
    /*--------------------------------*/

    public boolean isNetworkConnected() {
        return AppUtil.canConnectNetwork(this);
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive more than once for the same state; only a change from
            // isConnected goes further.
            boolean connected = isNetworkConnected();
            if (connected == isConnected) {
                return;
            }
            isConnected = connected;
            setupNetworkStatusView();
            // Only the shown tab has views; the others read the state when they are shown again.
            BaseContainerFragment container = currentContainer();
            if (container != null) {
                container.sendNetworkConnectivityChangedFlagToFirstFragment(connected);
            }
        }
    };

    private void setupNetworkStatusView() {
        TextView networkStatusView = (TextView) findViewById(R.id.network_status_view);
        // The offline text is set on every call, and only the visibility follows isConnected.
        networkStatusView.setText(R.string.app_offline);
        networkStatusView.setVisibility(this.isConnected ? View.GONE : View.VISIBLE);
    }

    /*--------------------------------*/
    // Tabs and back
    /*--------------------------------*/

    private BaseContainerFragment currentContainer() {
        // The container of the shown tab, found by the tag it was added with in
        // setCurrentTabByTag.
        return (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(this.currentTabTag);
    }

    public void presentTab() {
        // The tab bar is shown or hidden by screens. GONE gives its space to the content area.
        this.tabBar.setVisibility(View.VISIBLE);
    }

    public void hideTab() {
        this.tabBar.setVisibility(View.GONE);
    }

    /**
     * The top modal first (its own stack, else it closes), then the shown tab's stack, then the
     * finish dialog.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Pending transactions run first, so a modal just added or removed with
        // commitAllowingStateLoss is reflected in the lookup below.
        fm.executePendingTransactions();
        Fragment modal = fm.findFragmentById(R.id.modal_container);
        if (modal != null) {
            // A modal that is not a container closes at once. A container modal first pops its own
            // stack and closes only when popFragment returns false.
            if (!(modal instanceof BaseContainerFragment) || !((BaseContainerFragment) modal).popFragment()) {
                hideModal(modal);
            }
            return;
        }
        BaseContainerFragment container = currentContainer();
        // When the tab stack has nothing left to pop, the app asks before finishing.
        if (container != null && container.popFragment()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_finish_dialog_title)
                .setMessage(R.string.app_finish_dialog_body)
                .setPositiveButton(R.string.app_finish_yes, (dialog, which) -> finish())
                .setNegativeButton(R.string.app_finish_no, null)
                .show();
    }

    /*--------------------------------*/
    // Modals
    /*--------------------------------*/

    /**
     * Shows the fragment over the tabs. The tag "modal" tells BrowserFragment that it is one.
     */
    private void presentModal(Fragment fragment) {
        // commitAllowingStateLoss lets a modal be presented even after the state is saved, such as
        // from a push intent or a callback. A modal added then may be missing after the activity
        // is restored.
        getSupportFragmentManager().beginTransaction().add(R.id.modal_container, fragment, "modal").commitAllowingStateLoss();
    }

    /**
     * Removes the modal at once (callers present the next one right after) and tells the screens
     * listening for "jp.minodex.intent.modal_hidden".
     */
    private void hideModal(Fragment modal) {
        getSupportFragmentManager().beginTransaction().remove(modal).commitAllowingStateLoss();
        // The removal is completed before the broadcast and before the caller presents the next
        // modal. findFragmentById(modal_container) then returns the new modal, not the removed
        // one.
        getSupportFragmentManager().executePendingTransactions();
        sendBroadcast(new Intent("jp.minodex.intent.modal_hidden"));
    }

    public void presentModalWeb(String url, String title) {
        Bundle args = new Bundle();
        args.putString("url_string", url);
        args.putString("navigation_title_text", title);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        presentModal(fragment);
    }

    public void presentOtsuWebBrowser(String url) {
        Bundle args = new Bundle();
        args.putString("href", url);
        OtsuWebBrowserFragment fragment = new OtsuWebBrowserFragment();
        fragment.setArguments(args);
        presentModal(fragment);
    }

    public void presentSafetyEdit() {
        presentModal(new SafetyEditFragment());
    }

    /**
     * checkProfile: without a name in the profile, the profile editor comes first and presents
     * the enrolment when it is done (SafetyEditFragment calls back with checkProfile false).
     */
    public void presentSafetyEnroll(boolean checkProfile, String section, Place place) {
        // A missing family or given name sends the user to the profile editor first; section and
        // place are passed through to it.
        if (checkProfile && (UserDefaults.getInstance().getSafetyFamilyName() == null || UserDefaults.getInstance().getSafetyGivenName() == null)) {
            presentSafetyEditForEnroll(section, place);
            return;
        }
        Bundle args = new Bundle();
        args.putString("section_string", section);
        args.putParcelable("place", place);
        SafetyEnrollFragment fragment = new SafetyEnrollFragment();
        fragment.setArguments(args);
        presentModal(fragment);
    }

    /**
     * From the enrolment screen: it closes, the profile is edited, then the enrolment comes back.
     */
    public void presentSafetyEnroll(String section, Place place) {
        hideModal(getSupportFragmentManager().findFragmentById(R.id.modal_container));
        presentSafetyEditForEnroll(section, place);
    }

    private void presentSafetyEditForEnroll(String section, Place place) {
        Bundle args = new Bundle();
        // This flag has SafetyEditFragment call back presentSafetyEnroll when editing is done,
        // passing on the same section and place.
        args.putBoolean("will_callback_present_safety_enroll", true);
        args.putString("section_string", section);
        args.putParcelable("place", place);
        SafetyEditFragment fragment = new SafetyEditFragment();
        fragment.setArguments(args);
        presentModal(fragment);
    }

    /** The code of a hinanjyojp://group_code link (the mail that the profile screen sends), or null. */
    private static String groupCodeOf(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri != null && "hinanjyojp".equals(uri.getScheme()) && "group_code".equals(uri.getHost()) ? uri.getQueryParameter("code") : null;
    }

    /** The profile screen, asking whether the received code replaces the stored one. */
    private void presentReceivedGroupCode() {
        if (this.receivedGroupCode == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("received_group_code", this.receivedGroupCode);
        // The stored code is cleared before presenting, so a later finishBoot or onNewIntent does
        // not show the same code twice.
        this.receivedGroupCode = null;
        SafetyEditFragment fragment = new SafetyEditFragment();
        fragment.setArguments(args);
        presentModal(fragment);
    }

    public void presentSafetySearch() {
        presentModal(new SafetySearchFragment());
    }

    public void presentVolcanoLegend(String plistName) {
        Bundle args = new Bundle();
        args.putString("asset_url", plistName);
        VolcanoLegendFragment fragment = new VolcanoLegendFragment();
        fragment.setArguments(args);
        presentModal(fragment);
    }

    public void presentPreferenceHome(final AppCommonCallback callback) {
        PreferenceHomeFragment fragment = new PreferenceHomeFragment();
        // -1 marks a coordinate as unset. Only when both are set does the picker open at the
        // stored home.
        if (UserDefaults.getInstance().getHomeLatitude() != -1 && UserDefaults.getInstance().getHomeLongitude() != -1) {
            Bundle args = new Bundle();
            args.putParcelable("lat_lng", new LatLng(UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude()));
            fragment.setArguments(args);
        }
        // Closing calls back with null, and a null callback is skipped.
        fragment.setCloseListener(() -> {
            if (callback != null) {
                callback.execute(null);
            }
        });
        presentModal(fragment);
    }

    public void presentPreferenceFixedUserLocation(PreferenceFixedUserLocationFragment.OnCloseListener listener) {
        PreferenceFixedUserLocationFragment fragment = new PreferenceFixedUserLocationFragment();
        // With no fixed location stored, the picker opens without a start point.
        Location location = UserDefaults.getInstance().getFixedUserLocation();
        if (location != null) {
            Bundle args = new Bundle();
            args.putParcelable("lat_lng", new LatLng(location.getLat(), location.getLng()));
            fragment.setArguments(args);
        }
        fragment.setCloseListener(listener);
        presentModal(fragment);
    }

    public void presentPsnGeography() {
        presentModal(PreferencePsnGeographyFragment.newInstance());
    }

    /*--------------------------------*/
    // Push
    /*--------------------------------*/

    public Intent getGcmIntent() {
        return this.gcmIntent;
    }

    public void setGcmIntent(Intent gcmIntent) {
        this.gcmIntent = gcmIntent;
    }

    private boolean isGcmIntent(Intent intent) {
        // A push intent is recognised by a type extra; its key and expected value both come from
        // string resources.
        return intent != null && getString(R.string.gcm_value_for_type).equals(intent.getStringExtra(getString(R.string.gcm_key_for_type)));
    }

    /**
     * Opens the alert of the push intent on the disaster information tab.
     */
    private void presentGcmIntent() {
        if (this.gcmIntent == null) {
            return;
        }
        // Switching tabs runs its transaction immediately, so the commons container exists for the
        // lookup on the next line even on a first visit.
        setCurrentTabByTag(TAB_COMMONS);
        CommonsContainerFragment container = (CommonsContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_COMMONS);
        // The alert id is read from the intent's extra, under a key that also comes from string
        // resources.
        container.getFirstFragment().tryToPresentDetail(this.gcmIntent.getStringExtra(getString(R.string.gcm_key_for_id)));
    }
}
