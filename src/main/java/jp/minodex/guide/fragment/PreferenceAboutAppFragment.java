package jp.minodex.guide.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.log.ErrorReport;

/**
 * Must be hosted inside a BaseContainerFragment, because the document rows cast
 * getParentFragment() to that type before pushing a browser page; any other parent throws
 * ClassCastException on tap.
 */
public class PreferenceAboutAppFragment extends CoreFragment {
    /**
     * Label for the back button, taken from the "navigation_back_text" argument; it is only used
     * when it is non-null and shorter than six characters.
     */
    private String navigationBackText;
    /**
     * Counts taps on the version row; a value of 4 or more while setupAbout runs switches on the
     * debug version text and the fixed-location row.
     */
    private int tapCounter;
    /**
     * Separate tap count for the version row that toggles the stored log flag each time it reaches
     * 8.
     */
    private int tapFluentdLogCounter;
    /**
     * Overlay currently attached to the activity's content frame, or null when no action sheet is
     * showing.
     */
    private View actionSheet;

    public PreferenceAboutAppFragment() {
        super();

        // Both counters start at zero, so a fresh screen shows only the plain version text and
        // keeps the fixed-location row hidden.
        this.tapCounter = 0;
        this.tapFluentdLogCounter = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are optional; without them navigationBackText stays null and the default back
        // label is used.
        if (this.getArguments() != null) {
            this.navigationBackText = this.getArguments().getString("navigation_back_text");
        }

        // Inflated with a null root; the fragment machinery attaches the returned view to the
        // container.
        this.view = inflater.inflate(R.layout.preference_about_app_fragment, null);

        this.setupLayout();

        return this.view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the support action sheet, because it is attached to the activity's frame rather
        // than to this fragment's view and would otherwise stay on screen after the fragment
        // leaves.
        this.hideActionSheet();
    }

    /**
     * Order matters only in that both steps read this.view, which onCreateView assigns before
     * calling here.
     */
    private void setupLayout() {
        this.setupNavigation();
        this.setupAbout();
    }

    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout) this.view.findViewById(R.id.navigation);
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        this.navigationTitleText = getString(R.string.preference_value_about_app);
        TextView navigationTitleTitle = (TextView) navigationTitle.findViewById(android.support.v4.R.id.title);
        navigationTitleTitle.setText(this.navigationTitleText);

        View navigationBackButton = navigation.findViewById(R.id.left_button);
        ImageView navigationBackButtonImage = (ImageView) navigationBackButton.findViewById(R.id.image);
        navigationBackButtonImage.setImageResource(R.drawable.navigation_back_indicator);
        TextView navigationBackButtonTitle = (TextView) navigationBackButton.findViewById(android.support.v4.R.id.title);
        // Short labels only: a five-character label such as "Items" is shown, while a
        // six-character or longer label falls back to the generic back string.
        if ((this.navigationBackText != null) && (this.navigationBackText.length() < 6)) {
            navigationBackButtonTitle.setText(this.navigationBackText);
        } else {
            navigationBackButtonTitle.setText(getString(R.string.navigation_back_button_label));
        }

        // Back is routed through the main activity's onBackPressed instead of popping the
        // container directly.
        navigationBackButton.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());
    }

    /**
     * Rebuilds every row from current state and re-assigns each click listener, replacing the ones
     * set by the previous call, so repeated calls do not stack handlers.
     */
    private void setupAbout() {
        LinearLayout appName = (LinearLayout) this.view.findViewById(R.id.about_app_name);
        LinearLayout appNameContent = (LinearLayout) appName.findViewById(R.id.content_view);
        appNameContent.setBackgroundColor(getResources().getColor(R.color.white));
        TextView appNameHeader = (TextView) appName.findViewById(R.id.header);
        appNameHeader.setText(getString(R.string.preference_about_app_header_app));
        TextView appNameTitle = (TextView) appName.findViewById(android.support.v4.R.id.title);
        appNameTitle.setText(getString(R.string.preference_about_app_title_app_name));
        TextView appNameDescription = (TextView) appName.findViewById(R.id.description);
        appNameDescription.setText(getString(R.string.app_long_name));
        ImageView appNameDisclosureIndicator = (ImageView) appName.findViewById(R.id.accessory_disclosure_indicator);
        appNameDisclosureIndicator.setVisibility(View.GONE);

        // Everything that configures the version row sits inside the try, so if the package lookup
        // fails the row keeps its layout defaults and gets no tap listener, while the rows after
        // it are still built.
        LinearLayout appVersion = (LinearLayout) this.view.findViewById(R.id.about_app_version);
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            LinearLayout appVersionContent = (LinearLayout) appVersion.findViewById(R.id.content_view);
            appVersionContent.setBackgroundColor(getResources().getColor(R.color.white));
            TextView appVersionHeader = (TextView) appVersion.findViewById(R.id.header);
            appVersionHeader.setVisibility(View.GONE);
            TextView appVersionTitle = (TextView) appVersion.findViewById(android.support.v4.R.id.title);
            appVersionTitle.setText(getString(R.string.preference_about_app_title_app_version));
            TextView appVersionDescription = (TextView) appVersion.findViewById(R.id.description);
            appVersionDescription.setText(
                    String.format(
                            getString(R.string.preference_about_app_description_app_version_template1),
                            packageInfo.versionName
                    )
            );
            // Reset to black on every rebuild so that the blue highlight below disappears once the
            // log flag is turned off.
            appVersionDescription.setTextColor(this.getResources().getColor(R.color.black));

            // Debug details are shown after repeated taps on the version row
            if (this.tapCounter >= 4) {
                String buildDateTime = ErrorReport.getBuildDateTime();
                // Fixed placeholder text shown in the debug line when no device token has been
                // stored yet.
                String deviceToken = "なし";
                if (UserDefaults.getInstance().getDeviceToken() != null) {
                    deviceToken = UserDefaults.getInstance().getDeviceToken();
                }

                // A non-empty build date selects the longer template that includes it; otherwise
                // the template without the date is used with the same remaining arguments.
                if (buildDateTime.length() > 0) {
                    appVersionDescription.setText(
                            String.format(
                                    getString(R.string.preference_about_app_description_app_version_template3),
                                    packageInfo.versionName,
                                    packageInfo.versionCode,
                                    buildDateTime,
                                    AppConfig.getInstance().getHostname(),
                                    UserDefaults.getInstance().getUUID(),
                                    deviceToken
                            )
                    );
                } else {
                    appVersionDescription.setText(
                            String.format(
                                    getString(R.string.preference_about_app_description_app_version_template2),
                                    packageInfo.versionName,
                                    packageInfo.versionCode,
                                    AppConfig.getInstance().getHostname(),
                                    UserDefaults.getInstance().getUUID(),
                                    deviceToken
                            )
                    );
                }

                // Blue text is the only visible sign that the log flag is on, and it appears only
                // while the debug text is showing.
                if (UserDefaults.getInstance().getUseFluentdLog()) {
                    appVersionDescription.setTextColor(this.getResources().getColor(R.color.blue));
                }
            }

            ImageView appVersionDisclosureIndicator = (ImageView) appVersion.findViewById(R.id.accessory_disclosure_indicator);
            appVersionDisclosureIndicator.setVisibility(View.GONE);

            // Worked trace: taps 1 to 3 only count up. Tap 4 brings tapCounter to 4, rebuilds with
            // debug details and resets it to 0. By tap 8 tapCounter is 4 again and
            // tapFluentdLogCounter reaches 8. The log flag is toggled and the screen rebuilt,
            // still at 4, so the new color shows. Then the second check rebuilds again and resets
            // tapCounter.
            appVersionContent.setOnClickListener(view -> {
                this.tapCounter++;
                this.tapFluentdLogCounter++;
                if (this.tapFluentdLogCounter >= 8) {
                    UserDefaults.getInstance().setUseFluentdLog(!UserDefaults.getInstance().getUseFluentdLog());

                    // The rebuild runs before the counter reset, so the flag's new state is
                    // already visible in the version text.
                    this.setupAbout();

                    this.tapFluentdLogCounter = 0;
                }

                if (this.tapCounter >= 4) {
                    // The rebuild happens while the counter is still 4, so the debug details are
                    // drawn; the reset that follows does not redraw, so the details stay until the
                    // next rebuild.
                    this.setupAbout();

                    this.tapCounter = 0;
                }
            });
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(AppUtil.getTag(), "Exception occured.", exception);
        }

        LinearLayout appCopyright = (LinearLayout) this.view.findViewById(R.id.about_app_copyright);
        LinearLayout appCopyrightContent = (LinearLayout) appCopyright.findViewById(R.id.content_view);
        appCopyrightContent.setBackgroundColor(getResources().getColor(R.color.white));
        TextView appCopyrightHeader = (TextView) appCopyright.findViewById(R.id.header);
        appCopyrightHeader.setVisibility(View.GONE);
        TextView appCopyrightTitle = (TextView) appCopyright.findViewById(android.support.v4.R.id.title);
        appCopyrightTitle.setText(getString(R.string.preference_about_app_title_app_copyright));
        TextView appCopyrightDescription = (TextView) appCopyright.findViewById(R.id.description);
        appCopyrightDescription.setText(getString(R.string.preference_about_app_description_app_copyright));
        ImageView appCopyrightDisclosureIndicator = (ImageView) appCopyright.findViewById(R.id.accessory_disclosure_indicator);
        appCopyrightDisclosureIndicator.setVisibility(View.GONE);

        LinearLayout appFixedUserLocation = (LinearLayout) this.view.findViewById(R.id.about_app_fixed_user_location);
        // Shown only in the same state as the debug version text; every other rebuild sets it to
        // GONE.
        if (this.tapCounter >= 4) {
            appFixedUserLocation.setVisibility(View.VISIBLE);

            LinearLayout appFixedUserLocationContent = (LinearLayout) appFixedUserLocation.findViewById(R.id.content_view);
            appFixedUserLocationContent.setBackgroundColor(getResources().getColor(R.color.white));
            TextView appFixedUserLocationTitle = (TextView) appFixedUserLocation.findViewById(android.support.v4.R.id.title);
            appFixedUserLocationTitle.setText(R.string.preference_about_app_title_fixed_user_location);
            appFixedUserLocationTitle.setTextColor(getResources().getColor(R.color.black));
            TextView appFixedUserLocationDescription = (TextView) appFixedUserLocation.findViewById(R.id.description);
            appFixedUserLocationDescription.setText(R.string.preference_about_app_description_fixed_user_location);
            appFixedUserLocationDescription.setTextColor(getResources().getColor(R.color.black));

            // Without a stored location the row keeps the generic description string set just
            // above.
            if (UserDefaults.getInstance().getFixedUserLocation() != null) {
                Location fixedUserLocation = UserDefaults.getInstance().getFixedUserLocation();
                String description = String.format(
                        getString(R.string.preference_about_app_description_fixed_user_location_template1),
                        fixedUserLocation.getLat(), fixedUserLocation.getLng()
                );

                // Both names must be present to use the longer template; if either one is null the
                // text falls back to the coordinates-only template.
                if ((UserDefaults.getInstance().getPrefectureNameOfFixedUserLocation() != null) &&
                        (UserDefaults.getInstance().getCityNameOfFixedUserLocation() != null)) {
                    String prefectureName = UserDefaults.getInstance().getPrefectureNameOfFixedUserLocation();
                    String cityName = UserDefaults.getInstance().getCityNameOfFixedUserLocation();
                    description = String.format(
                            getString(R.string.preference_about_app_description_fixed_user_location_template2),
                            prefectureName, cityName, fixedUserLocation.getLat(), fixedUserLocation.getLng()
                    );
                }
                appFixedUserLocationDescription.setText(description);

                // Blue marks that the stored location is currently in use rather than merely
                // saved.
                if (UserDefaults.getInstance().getUseFixedUserLocationAsPresentation()) {
                    appFixedUserLocationDescription.setTextColor(this.getResources().getColor(R.color.blue));
                }
            }

            // Opening the fixed-location screen also forces the counter to 4, so the row is still
            // visible when the screen rebuilds.
            appFixedUserLocationContent.setOnClickListener(view -> this.presentFixedUserLocation());
        } else {
            appFixedUserLocation.setVisibility(View.GONE);
        }

        LinearLayout appSupport = (LinearLayout) this.view.findViewById(R.id.about_app_support);
        LinearLayout appSupportContent = (LinearLayout) appSupport.findViewById(R.id.content_view);
        TextView appSupportHeader = (TextView) appSupport.findViewById(R.id.header);
        appSupportHeader.setText(getString(R.string.preference_about_app_header_support));
        TextView appSupportTitle = (TextView) appSupport.findViewById(android.support.v4.R.id.title);
        appSupportTitle.setVisibility(View.GONE);
        TextView appSupportDescription = (TextView) appSupport.findViewById(R.id.description);
        appSupportDescription.setText(getString(R.string.preference_about_app_description_support_web));
        appSupportContent.setOnClickListener(view -> this.presentOpenSupportWebActionSheet());
        appSupport.setVisibility(View.GONE);

        LinearLayout appCaution = (LinearLayout) this.view.findViewById(R.id.about_app_caution);
        LinearLayout appCautionContent = (LinearLayout) appCaution.findViewById(R.id.content_view);
        TextView appCautionHeader = (TextView) appCaution.findViewById(R.id.header);
        appCautionHeader.setText(getString(R.string.preference_about_app_header_caution));
        TextView appCautionTitle = (TextView) appCaution.findViewById(android.support.v4.R.id.title);
        appCautionTitle.setVisibility(View.GONE);
        TextView appCautionDescription = (TextView) appCaution.findViewById(R.id.description);
        appCautionDescription.setText(getString(R.string.preference_about_app_description_caution_caution));
        appCautionContent.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // The asset path is built from the default language, so each language reads its own
            // copy of the terms page.
            bundle.putString("url_string", URLStringFactory.URLForAssetsWithPath("/otsu/html/" + AppUtil.getDefaultLanguage() + "/term_of_use.html"));
            BrowserFragment browserFragment = new BrowserFragment();
            browserFragment.setArguments(bundle);
            ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
        });

        LinearLayout appPrivacy = (LinearLayout) this.view.findViewById(R.id.about_app_privacy);
        LinearLayout appPrivacyContent = (LinearLayout) appPrivacy.findViewById(R.id.content_view);
        TextView appPrivacyHeader = (TextView) appPrivacy.findViewById(R.id.header);
        appPrivacyHeader.setVisibility(View.GONE);
        TextView appPrivacyTitle = (TextView) appPrivacy.findViewById(android.support.v4.R.id.title);
        appPrivacyTitle.setVisibility(View.GONE);
        TextView appPrivacyDescription = (TextView) appPrivacy.findViewById(R.id.description);
        appPrivacyDescription.setText(getString(R.string.preference_about_app_description_caution_privacy));
        appPrivacyContent.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("url_string", URLStringFactory.URLForAssetsWithPath("/otsu/html/" + AppUtil.getDefaultLanguage() + "/privacy_policy.html"));
            BrowserFragment browserFragment = new BrowserFragment();
            browserFragment.setArguments(bundle);
            ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
        });

        LinearLayout appLocation = (LinearLayout) this.view.findViewById(R.id.about_app_location);
        LinearLayout appLocationContent = (LinearLayout) appLocation.findViewById(R.id.content_view);
        TextView appLocationHeader = (TextView) appLocation.findViewById(R.id.header);
        appLocationHeader.setVisibility(View.GONE);
        TextView appLocationTitle = (TextView) appLocation.findViewById(android.support.v4.R.id.title);
        appLocationTitle.setVisibility(View.GONE);
        TextView appLocationDescription = (TextView) appLocation.findViewById(R.id.description);
        appLocationDescription.setText(getString(R.string.preference_about_app_description_caution_location));
        appLocationContent.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("url_string", URLStringFactory.URLForAssetsWithPath("/otsu/html/" + AppUtil.getDefaultLanguage() + "/about_location.html"));
            BrowserFragment browserFragment = new BrowserFragment();
            browserFragment.setArguments(bundle);
            ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
        });
    }

    /**
     * Opens the terms page through AppUtil.i18nAssetURL and passes an explicit navigation title,
     * unlike the row handlers in setupAbout, which pass only a URL.
     */
    private void presentTerm() {
        String url = AppUtil.i18nAssetURL("file:///android_asset/term.html", this.getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("url_string", url);
        bundle.putString("navigation_title_text", getString(R.string.preference_about_app_description_caution_caution));
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(bundle);
        ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
    }

    /**
     * Same flow as presentTerm for the privacy document, with the privacy row's text as the
     * navigation title.
     */
    private void presentPrivacy() {
        String url = AppUtil.i18nAssetURL("file:///android_asset/privacy.html", this.getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("url_string", url);
        bundle.putString("navigation_title_text", getString(R.string.preference_about_app_description_caution_privacy));
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(bundle);
        ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
    }

    /**
     * Same flow as presentTerm for the location notice, titled with the location row's text.
     */
    private void presentCautionLocation() {
        String url = AppUtil.i18nAssetURL("file:///android_asset/location_caution.html", this.getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("url_string", url);
        bundle.putString("navigation_title_text", getString(R.string.preference_about_app_description_caution_location));
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(bundle);
        ((BaseContainerFragment) this.getParentFragment()).pushFragment(browserFragment, true);
    }

    /**
     * Inflates a fresh action sheet on each call and adds it on top of everything in the
     * activity's content frame; the actionSheet field keeps the reference so hideActionSheet can
     * later remove it.
     */
    private void presentOpenSupportWebActionSheet() {
        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
        this.actionSheet = layoutInflater.inflate(R.layout.preference_about_app_open_support_web_action_sheet, null);
        // Tapping the backdrop of the sheet dismisses it as well as the cancel button.
        this.actionSheet.setOnClickListener(view -> {
            this.hideActionSheet();
        });

        Button cancelButton = (Button) this.actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            this.hideActionSheet();
        });

        TextView title = (TextView) this.actionSheet.findViewById(android.support.v4.R.id.title);
        title.setText(this.getActivity().getString(R.string.app_support_web_url));

        Button openButton = (Button) this.actionSheet.findViewById(R.id.open_button);
        openButton.setOnClickListener(view -> {
            // The sheet is removed before the browser intent starts, so it is already gone when
            // the user comes back.
            this.hideActionSheet();
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getActivity().getString(R.string.app_support_web_url))));
        });

        // android.R.id.content is the activity's root content FrameLayout, which is why the sheet
        // covers the whole screen, including the navigation bar.
        FrameLayout frameLayout = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        frameLayout.addView(this.actionSheet);
    }

    private void hideActionSheet() {
        // Returning early when nothing is attached lets backdrop, cancel, open and onPause all
        // call this freely, including more than once in a row.
        if (this.actionSheet == null) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
        frameLayout.removeView(this.actionSheet);
        // Clearing the field marks the sheet as gone, so a later call does nothing.
        this.actionSheet = null;
    }

    private void presentFixedUserLocation() {
        // Setting the counter to 4 makes the setupAbout passed as the callback redraw the debug
        // details and the fixed-location row with the updated stored values.
        this.tapCounter = 4;

        AppConfig.getInstance().getMainActivity().presentPreferenceFixedUserLocation(() -> this.setupAbout());
    }
}
