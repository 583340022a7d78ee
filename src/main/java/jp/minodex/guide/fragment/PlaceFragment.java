/*
 * Shows the detail screen for one map place: a navigation bar, a Street View panorama at the
 * place's position, action buttons and a list filled by PlaceAdapter. The place, position and
 * marker data come from the "marker_extra" argument read in onCreate; without it no panorama is
 * built and the title falls back to a default string. The view is inflated once, but the header
 * buttons, the panorama's placement and the list are rebuilt on every onResume, so those steps
 * first remove what an earlier resume added. Alerts are overlays added to the activity's content
 * frame and tracked in one field, so hideAlert, which onPause also calls, can remove them. Route,
 * browser and map screens open by pushing fragments onto the parent container.
 */
package jp.minodex.guide.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.view.PanoramaView;
import jp.minodex.core.view.PlaceScrollView;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.PlaceAdapter;

public class PlaceFragment extends CoreFragment {

    /**
     * Back label passed in by the screen that opened this one; setupNavigation shows it only when
     * it is shorter than 6 characters.
     */
    private String      navigationBackText;

    private Place       place;
    private LatLng      latLng;
    private MarkerExtra markerExtra;

    /**
     * Created only when marker data is present, and set back to null when Street View reports the
     * position as unsupported; every lifecycle forward checks for null because of this.
     */
    private PanoramaView panoramaView;
    /**
     * The one overlay currently added to the activity's content frame, or null when no alert is
     * showing.
     */
    private LinearLayout alert;

    // *********************************************************************************************
    // ライフサイクル
    // *********************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Place, position and panorama are set only when a "marker_extra" parcelable is present;
        // otherwise they stay null and the later steps take their fallback paths.
        if (getArguments() != null) {
            markerExtra = getArguments().getParcelable("marker_extra");
            if (markerExtra != null) {
                place = markerExtra.getPlace();
                latLng = markerExtra.getLatLng();
                navigationBackText = getArguments().getString("navigation_back_text");

                // PanoramaViewの作成
                StreetViewPanoramaOptions options = new StreetViewPanoramaOptions();
                options.position(latLng);
                panoramaView = new PanoramaView(getActivity(), options);
                // The saved state is forwarded here and in onSaveInstanceState so the panorama can
                // restore its own state when the fragment is recreated.
                panoramaView.onCreate(savedInstanceState);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params come from the container when the
        // fragment is attached; setupNavigation needs this view, so it must run after the inflate.
        view = inflater.inflate(R.layout.place_fragment, null);

        setupNavigation();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both setup calls run on every resume, not just once, so each of them has to handle
        // finding its views already set up.
        setupHeaderFunction();
        setupList();

        if (panoramaView != null) {
            panoramaView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes any open alert so the overlay, which lives in the activity's frame and not in
        // this fragment's view, is not left on screen after the user leaves.
        hideAlert();

        if (panoramaView != null) {
            panoramaView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (panoramaView != null) {
            panoramaView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (panoramaView != null) {
            panoramaView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (panoramaView != null) {
            panoramaView.onSaveInstanceState(outState);
        }
    }

    // *********************************************************************************************
    // セットアップ
    // *********************************************************************************************
    /**
     * ナビゲーションバーのセットアップ
     */
    private void setupNavigation() {
        // ナビゲーション
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        // タイトルボタン
        View titleButton = navigation.findViewById(R.id.navigation_title);
        // The inherited title field is also read by presentWeb as the browser's back label, so it
        // must be set here before that screen can open.
        navigationTitleText = getString(R.string.place_initial_title_label);
        if (place != null) {
            navigationTitleText = place.getTitle();
        }
        TextView titleTextView = (TextView) titleButton.findViewById(android.support.v4.R.id.title);
        titleTextView.setText(navigationTitleText);

        // 左ボタン
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView leftImageView = (ImageView) leftButton.findViewById(R.id.image);
        leftImageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView leftTextView = (TextView) leftButton.findViewById(android.support.v4.R.id.title);
        // A label of up to 5 characters is shown as passed, while null or anything of 6 characters
        // or more falls back to the generic back label, which keeps the button short.
        if (navigationBackText != null && navigationBackText.length() < 6) {
            leftTextView.setText(navigationBackText);
        } else {
            leftTextView.setText(R.string.navigation_back_button_label);
        }
        // Back goes through the main activity held by the AppConfig singleton instead of this
        // fragment's own activity reference.
        leftButton.setOnClickListener((View v) -> AppConfig.getInstance().getMainActivity().onBackPressed());
    }

    /**
     * ヘッダー機能のセットアップ
     */
    private void setupHeaderFunction() {
        // Guards calls made before onCreateView has set the view.
        if (view == null) {
            return;
        }

        PlaceScrollView  placeScrollView = (PlaceScrollView) view.findViewById(R.id.place_scroll_view);
        LinearLayout     panoramaLayout  = (LinearLayout) view.findViewById(R.id.place_google_street_view);

        if (panoramaView == null) {
            // No marker data was given, so the Street View area shrinks to wrap its content and
            // only the not-available notice is shown.
            Log.e(AppUtil.getTag(), "PanoramaView dose not exist.");

            // レイアウトが作成されていない場合は、ストリートビューを非表示&消す
            panoramaLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView notAvailable = (TextView) view.findViewById(R.id.place_google_street_view_not_available);
            notAvailable.setVisibility(View.VISIBLE);

        } else {
            // PanoramaViewが存在する場合
            if (panoramaView.getParent() != null) {
                ((ViewGroup) panoramaView.getParent()).removeView(panoramaView);
            }

            // 非対応の場合は、ストリートビューを消す
            final PlaceFragment thisFragment = this;
            // The callback runs once Street View reports whether the position is supported; on
            // failure it clears the scroll view's panorama height, removes and tears down the
            // panorama, and nulls the field so later lifecycle forwards skip it.
            panoramaView.setCallback(isSupported -> {
                if (isSupported) {
                    return;
                }
                placeScrollView.setPanoramaViewHeight(null);

                panoramaLayout.removeView(panoramaView);
                panoramaView.onPause();
                panoramaView.onDestroy();
                thisFragment.panoramaView = null;
                panoramaLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView notAvailable = (TextView) thisFragment.view.findViewById(R.id.place_google_street_view_not_available);
                notAvailable.setVisibility(View.VISIBLE);
            });

            // The panorama takes one third of the display height, for example 640 px on a 1920 px
            // tall screen; the scroll view is told the same value so the two stay consistent.
            int panoramaHeight = AppUtil.displaySize(getActivity()).y / 3;
            placeScrollView.setPanoramaViewHeight(panoramaHeight);
            panoramaLayout.addView(panoramaView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panoramaHeight));

            // Called only after the callback is set and the view is attached, so the support
            // result always has a handler and a parent layout to remove the view from.
            panoramaView.ready();
        }

        final PlaceFragment       placeFragment        = this;
        ImageButton               routeGuidanceButton  = (ImageButton) view.findViewById(R.id.place_route_guidance_button);
        routeGuidanceButton.setOnClickListener((View v) -> placeFragment.presentRouteGuidanceAlert());

        ImageButton               safetyEnrollButton   = (ImageButton) view.findViewById(R.id.safety_enroll_button);
        safetyEnrollButton.setOnClickListener((View v) -> ((MainActivity) placeFragment.getActivity()).presentSafetyEnroll(true, placeFragment.getString(R.string.safety_enroll_section_name_place_location), placeFragment.place));

        ImageButton               aedRouteButton       = (ImageButton) view.findViewById(R.id.place_route_guidance_button_for_aed);
        // The AED button opens the route screen directly, with the same bundle the route alert
        // builds, and shows no confirmation alert.
        aedRouteButton.setOnClickListener((View v) -> {
            // FRAGMENTの作成
            Bundle bundle = new Bundle();
            bundle.putParcelable("marker_extra", placeFragment.markerExtra);
            bundle.putString("navigation_back_text", placeFragment.getString(R.string.navigation_back_button_label));

            // 次画面の設定
            RouteFragment fragment = new RouteFragment();
            fragment.setArguments(bundle);
            ((BaseContainerFragment) placeFragment.getParentFragment()).pushFragment(fragment, true);
        });

        // An AED pin ("ShelterPinAed") keeps only the AED route button visible; any other pin, or
        // a null place or annotation, hides the AED button and keeps route guidance and safety
        // enrolment.
        if (this.place != null && this.place.getAnnotationImage() != null && this.place.getAnnotationImage().equals("ShelterPinAed")) {
            routeGuidanceButton.setVisibility(View.GONE);
            safetyEnrollButton.setVisibility(View.GONE);
        } else {
            aedRouteButton.setVisibility(View.GONE);
        }
    }

    /**
     * List that, unless its height is fixed, measures all of its rows so it can be laid out at
     * full height inside the place scroll view.
     */
    private class MesuredListView extends AmazingListView {
        public MesuredListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MesuredListView(Context context) {
            super(context);
        }

        private static final int MAX_SIZE = 99; // 最大件数
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // widthMeasureSpec : 親Viewから指定された横幅, heightMeasureSpec : 親Viewから指定された縦幅

            // AT_MOST or EXACTLY or UNSPECIFIED
            int specMode = MeasureSpec.getMode(heightMeasureSpec);
            // 親Viewから指定された縦幅
            int specSize = MeasureSpec.getSize(heightMeasureSpec);

            int height = -1;
            ListAdapter baseAdapter;
            // With an EXACTLY height the size set by super.onMeasure is kept; otherwise the height
            // is rebuilt from the rows.
            if (specMode != MeasureSpec.EXACTLY) {
                // 非exactly
                baseAdapter = this.getAdapter();
                if (baseAdapter == null || baseAdapter.isEmpty()) {
                    height = 0;
                } else {
                    int measureHeight = 0;
                    int count = 0;
                    // Each row is built fresh with getView(i, null, this) and measured with the
                    // parent's specs; at most MAX_SIZE (99) rows are summed, so any rows after the
                    // 99th add no height.
                    for (int i = 0, len = baseAdapter.getCount(); i < len; i++) {
                        // 最大件数までの高さを合計する
                        if (i >= MAX_SIZE) {
                            break;
                        }
                        View view = baseAdapter.getView(i, null, this);
                        if (view instanceof ViewGroup) {
                            // ViewGroup rows get WRAP_CONTENT list params so they have layout
                            // params when measured.
                            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        }
                        view.measure(widthMeasureSpec, heightMeasureSpec);
                        measureHeight += view.getMeasuredHeight();
                        count++;
                    }
                    // One divider is added per counted row, for example 3 rows of 100 px with a 1
                    // px divider give 303 px.
                    height = measureHeight + getDividerHeight() * count; // 区切り線も含めるなら
                }
                // Under AT_MOST the sum is capped at the parent's limit, for example 303 px
                // becomes 250 px when the limit is 250; under UNSPECIFIED the full sum is kept.
                if (specMode == MeasureSpec.AT_MOST) {
                    // wrap_contentの場合は要調整、親Viewの高さより大きい場合は親Viewの高さを超えないようにする
                    if (height > specSize) {
                        height = specSize;
                    }
                    if (height > specSize) {
                        height = specSize;
                    }
                }
            } else {
                // 親Viewから縦幅が指定されている場合（exactly）
                // （指定された縦幅をセット）
                height = this.getMeasuredHeight();
            }

            // 横幅は計測済みの値、縦幅は前のブロックで再計算した値をセット
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    private void setupList() {
        // A new adapter and list are built on each resume, so the rows show the current data each
        // time the screen returns.
        PlaceAdapter list = new PlaceAdapter(this);

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));

        MesuredListView lv = new MesuredListView(this.getActivity());
        lv.setDivider(divider);
        lv.setDividerHeight(1);

        // The header is inflated against the list for its layout params but not attached; the list
        // itself uses it as the pinned section header.
        lv.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_blue, lv, false));
        // Lets focusable views inside rows take focus and clicks instead of only the row as a
        // whole.
        lv.setItemsCanFocus(true);

        lv.setAdapter(list);

        // 表示
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        // Walks backwards so removing a child does not shift the index of children not yet
        // checked, and removes any list left by an earlier resume.
        for (int i = listLayout.getChildCount() - 1; i >= 0; i--) {
            if (listLayout.getChildAt(i) instanceof MesuredListView) {
                listLayout.removeViewAt(i);
            }
        }
        listLayout.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // *********************************************************************************************
    // ゲッター
    // *********************************************************************************************
    public Place getPlace() {
        return place;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public MarkerExtra getMarkerExtra() {
        return markerExtra;
    }

    // *********************************************************************************************
    // アラート
    // *********************************************************************************************
    public void presentNaviConAlert() {
        final PlaceFragment placeFragment = this;

        // Each alert inflates its own overlay and stores it in the alert field; hideAlert removes
        // whichever overlay the field holds at that time.
        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.place_navicon_alert, null);

        Button       cancelButton = (Button) alert.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((View v) -> placeFragment.hideAlert());

        FrameLayout contentLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);
    }

    public void presentRouteGuidanceAlert() {
        final PlaceFragment placeFragment = this;

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.place_route_guidance_alert, null);

        Button       routeButton = (Button) alert.findViewById(R.id.route_button);
        routeButton.setOnClickListener((View v) -> {
            // The alert is hidden before the push so the overlay in the activity frame does not
            // stay over the route screen.
            placeFragment.hideAlert();

            // FRAGMENTの作成
            Bundle bundle = new Bundle();
            bundle.putParcelable("marker_extra", placeFragment.markerExtra);
            bundle.putString("navigation_back_text", placeFragment.getString(R.string.navigation_back_button_label));

            // 次画面の設定
            RouteFragment fragment = new RouteFragment();
            fragment.setArguments(bundle);
            ((BaseContainerFragment) placeFragment.getParentFragment()).pushFragment(fragment, true);
        });

        Button       cancelButton = (Button) alert.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((View v) -> placeFragment.hideAlert());

        FrameLayout contentLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);
    }

    public void presentPhoneAlert() {
        final PlaceFragment placeFragment = this;

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.place_phone_alert, null);

        TextView phoneAlertBody = (TextView) alert.findViewById(R.id.phone_alert_body);
        // The template is filled with the place's phone number, which is read again from the place
        // when the dial button is pressed.
        phoneAlertBody.setText(String.format(getString(R.string.place_phone_alert_body_template), getPlace().getTel()));

        Button       phoneButton = (Button) alert.findViewById(R.id.phone_button);
        phoneButton.setOnClickListener((View v) -> {
            try {
                placeFragment.hideAlert();
                // ACTION_DIAL only opens the dialer with the number filled in, so no call is
                // placed until the user confirms it there.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + placeFragment.getPlace().getTel()));
                placeFragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Raised when no app can handle the dial intent; the alert is already hidden by
                // then, so the user just stays on this screen.
                Log.e(AppUtil.getTag(), "Call failed.", e);
            }
        });

        Button       cancelButton = (Button) alert.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((View v) -> placeFragment.hideAlert());

        FrameLayout contentLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);
    }

    public void hideAlert() {
        // A null check makes repeat calls harmless, such as a cancel tap followed by onPause.
        if (alert == null) {
            return;
        }

        FrameLayout contentLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        contentLayout.removeView(alert);
        alert = null;
    }

    // *********************************************************************************************
    // Web
    // *********************************************************************************************
    public void presentWeb() {
        Bundle bundle = new Bundle();
        // The browser gets the place's link and, as its back label, the title set in
        // setupNavigation.
        bundle.putString("url_string", place.getHref());
        bundle.putString("navigation_back_text", getNavigationTitleText());

        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(bundle);
        ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
    }

    // *********************************************************************************************
    // マップ
    // *********************************************************************************************
    public void presentPlaceMap() {
        ((BaseContainerFragment) getParentFragment()).popFragment();

        // The map fragment receives the place itself rather than the marker data, with the generic
        // back label; the container is popped before the push, and the parent is read again for
        // the push.
        Bundle bundle = new Bundle();
        bundle.putParcelable("place", place);
        bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

        PlaceMapFragment fragment = new PlaceMapFragment();
        fragment.setArguments(bundle);

        ((BaseContainerFragment) getParentFragment()).pushFragment(fragment, true);
    }
}
