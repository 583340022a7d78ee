/*
 * Shows one level of an area list and sends add or delete requests for its entries. Each instance
 * is one level: its prefecture and city identifiers come from the arguments, and onResume fetches
 * that level's areas when online, otherwise it builds the navigation and list from any areas it
 * already holds. presentGeographyFragment pushes a new instance for the next level, carrying the
 * identifiers and the back label. add and delete send the device token and a location string to
 * the server. A reply accepted by the listener is stored in UserDefaults and the list is redrawn;
 * any failure shows a short toast.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.json.psn.Area;
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.PsnGeographyAdapter;

public class PreferencePsnGeographyFragment extends NetFragment {
    private String cityIdentifier;
    /**
     * Last area list parsed from the server; setupList does nothing while it is null, so going
     * offline before the first fetch shows no list.
     */
    private Area[] areas;
    /**
     * listView and adapter are built once by the first setupList that has areas; later calls only
     * swap the areas into the adapter and reload it.
     */
    private AmazingListView listView;
    private PsnGeographyAdapter adapter;
    /**
     * Label for the back button, passed in by the level that pushed this one.
     */
    private String navigationBackText;
    /**
     * Null on the top level, which hides the back button.
     */
    private String prefectureIdentifier;

    // ----------------------------------------------------------------------------------------------
    public static PreferencePsnGeographyFragment newInstance() {
        return new PreferencePsnGeographyFragment();
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A top-level instance may have no arguments, leaving all three values null.
        if (null != this.getArguments()) {
            this.navigationBackText = this.getArguments().getString("navigation_back_text");
            this.prefectureIdentifier = this.getArguments().getString("prefecture_identifier", null);
            this.cityIdentifier = this.getArguments().getString("city_identifier", null);
        }

        this.view = inflater.inflate(R.layout.preference_psn_geography_fragment, null);
        this.setupNavigation(true);

        return this.view;
    }

    // ----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        if (null != AppConfig.getInstance().getMainActivity() && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            // The list is fetched again on every resume, so coming back to this level refreshes
            // it.
            this.fetch(URLStringFactory.URLForPsnGeography(this.prefectureIdentifier, this.cityIdentifier), new PsnGeographyListListener());
        } else {

            setupOffline();
        }
    }

    // ----------------------------------------------------------------------------------------------
    private void setupNavigation(Boolean isOnline) {
        LinearLayout navigation = (LinearLayout)this.view.findViewById(R.id.navigation);

        // コンテンツ部(title)
        View titleContainer = navigation.findViewById(R.id.navigation_title);
        TextView titleLabel = (TextView)titleContainer.findViewById(android.support.v4.R.id.title);
        titleLabel.setText(R.string.title_psn_geography_initial);

        // コンテンツ部(left)
        if (null != prefectureIdentifier) {
            View leftButtonContainer = navigation.findViewById(R.id.left_button);
            TextView textView = (TextView)leftButtonContainer.findViewById(android.support.v4.R.id.title);
            // The passed label is used only when it is shorter than six characters: "Tokyo" (5) is
            // shown as is, while "Kanagawa" (8) falls back to the default back label.
            textView.setText((null != navigationBackText && navigationBackText.length() < 6) ? navigationBackText : getString(R.string.navigation_back_button_label));
            leftButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = PreferencePsnGeographyFragment.this.getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(PreferencePsnGeographyFragment.this);
                    // Removes only this level, revealing the one that pushed it.
                    transaction.commit();
                }
            });

            ImageView navImageView = (ImageView)leftButtonContainer.findViewById(R.id.image);
            navImageView.setImageResource(R.drawable.navigation_back_indicator);
        }

        // コンテンツ部(right)
        View rightButtonContainer = navigation.findViewById(R.id.right_button);
        TextView textView = (TextView)rightButtonContainer.findViewById(android.support.v4.R.id.title);
        textView.setText(R.string.title_preference_psn_geography_cancel);
        rightButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right button leaves through the activity's back handling rather than
                // removing this fragment directly.
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
    }

    // ----------------------------------------------------------------------------------------------
    private void setupList(Boolean isOnline) {

        // Nothing can be listed until a fetch has filled the areas.
        if (null == this.areas) {
            return;
        }

        // Reusing the existing list keeps the scroll view in place and avoids adding a second list
        // to the layout.
        if (null != this.adapter && null != this.listView) {
            this.adapter.setAreas(this.areas);
            this.adapter.reloadData();
            return;
        }

        // リスト
        ColorDrawable divider = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
        // The adapter receives this fragment, so its rows can call back into add, delete and
        // presentGeographyFragment.
        this.adapter = new PsnGeographyAdapter(this, this.areas, isOnline);
        this.listView = new AmazingListView(this.getActivity());
        this.listView.setDivider(divider);
        this.listView.setDividerHeight(1);
        // The pinned header is inflated with the list as parent but not attached, so it gets the
        // list's layout parameters.
        this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_orange, this.listView, false));
        this.listView.setItemsCanFocus(true);
        this.listView.setAdapter(this.adapter);
        LinearLayout listLayout = (LinearLayout)this.view.findViewById(R.id.list_layout);
        listLayout.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // ----------------------------------------------------------------------------------------------
    private void setupOffline() {
        this.setupNavigation(false);
        this.setupList(false);
    }

    // ----------------------------------------------------------------------------------------------
    public void presentGeographyFragment(String prefectureIdentifier, String cityIdentifier, String navigationBackText) {
        // 次画面のフラグメントを生成してpushする
        Bundle argument = new Bundle();
        // Keys are left out when null, so the next level's getString calls with a null default
        // read them back as null.
        if (null != prefectureIdentifier) {
            argument.putString("prefecture_identifier", prefectureIdentifier);
        }
        if (null != cityIdentifier) {
            argument.putString("city_identifier", cityIdentifier);
        }
        // The back label is always put, even when null; the next level then shows the default
        // label.
        argument.putString("navigation_back_text", navigationBackText);
        PreferencePsnGeographyFragment fragment = PreferencePsnGeographyFragment.newInstance();
        fragment.setArguments(argument);
        this.pushFragment(fragment, R.id.fragment_container, true);
    }

    // ----------------------------------------------------------------------------------------------
    public String getPrefectureIdentifier() {
        return this.prefectureIdentifier;
    }

    // ----------------------------------------------------------------------------------------------
    public Boolean hasPrefecture() {
        // True only when this level was opened with a prefecture.
        return (null != this.prefectureIdentifier);
    }

    public String getCityIdentifier() {
        return this.cityIdentifier;
    }

    public Boolean hasCity() {
        return (null != this.cityIdentifier);
    }

    // ----------------------------------------------------------------------------------------------
    public void add(String location) {
        if (null != AppConfig.getInstance().getMainActivity() && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            // The reply is handled by the add/delete listener; when offline the screen is only
            // redrawn and nothing is sent.
            this.fetch(URLStringFactory.URLForPsnAddArea(UserDefaults.getInstance().getDeviceToken(), location), new PsnGeographyAddDeleteListener());
        } else {
            this.setupOffline();
        }
    }

    // ----------------------------------------------------------------------------------------------
    public void delete(String location) {
        if (null != AppConfig.getInstance().getMainActivity() && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            // Same flow as add, against the delete endpoint.
            this.fetch(URLStringFactory.URLForPsnDeleteArea(UserDefaults.getInstance().getDeviceToken(), location), new PsnGeographyAddDeleteListener());
        } else {
            this.setupOffline();
        }
    }

    // ----------------------------------------------------------------------------------------------
    private class PsnGeographyListListener implements StringListener {
        @Override
        public void onSucceeded(String response) {
            try {
                Log.e(AppUtil.getTag(), response);
                Gson gson = new Gson();
                Area[] areas = gson.fromJson(response, Area[].class);
                this.validate(areas);
                PreferencePsnGeographyFragment.this.areas = areas;
                PreferencePsnGeographyFragment.this.setupList(true);
            } catch (Exception e) {
                this.onFailed(e);
            }
        }

        @Override
        public void onFailed(Exception e) {
            String errorMessage = PreferencePsnGeographyFragment.this.getString(R.string.error_message_when_getting_psn_settings);
            // An empty list, or a null exception, keeps the settings error message; any other
            // failure, such as a JSON parse error, shows the unexpected-error message.
            if (null != e && !(e instanceof InvalidResponseException)) {
                errorMessage = PreferencePsnGeographyFragment.this.getString(R.string.error_message_unexpected);
            }
            if (null != e) {
                Log.e(AppUtil.getTag(), "----", e);
            }
            Toast.makeText(PreferencePsnGeographyFragment.this.getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }

        private void validate(Area[] areas) throws Exception {
            // A zero-length array counts as an invalid response, which selects the settings error
            // message in onFailed.
            if (areas.length <= 0) {
                throw new PsnGeographyListListener.InvalidResponseException();
            }
        }

        /**
         * Marks the empty-reply case so onFailed can tell it apart from other errors.
         */
        private class InvalidResponseException extends Exception {
        }
    }

    // ----------------------------------------------------------------------------------------------
    private class PsnGeographyAddDeleteListener implements StringListener {
        @Override
        public void onSucceeded(String response) {
            // The exact reply "[]" means no settings remain; it is stored as null instead of being
            // rejected by validate. Any other spelling of an empty array goes through parsing and
            // fails validation.
            if (response.equals("[]")) {
                UserDefaults.getInstance().setPsnSettings(null);
                PreferencePsnGeographyFragment.this.setupList(true);
                return;
            }

            try {
                Log.e(AppUtil.getTag(), response);
                Gson gson = new Gson();
                Setting[] settings = gson.fromJson(response, Setting[].class);
                this.validate(settings);
                // Settings are saved before the list is redrawn with the areas already held.
                UserDefaults.getInstance().setPsnSettings(settings);
                PreferencePsnGeographyFragment.this.setupList(true);
            } catch (Exception e) {
                this.onFailed(e);
            }
        }

        @Override
        public void onFailed(Exception e) {
            String errorMessage = PreferencePsnGeographyFragment.this.getString(R.string.error_message_when_getting_psn_settings);
            // Same message choice as the list listener: an empty reply gives the settings error,
            // anything else the unexpected error.
            if (null != e && !(e instanceof InvalidResponseException)) {
                errorMessage = PreferencePsnGeographyFragment.this.getString(R.string.error_message_unexpected);
            }
            Log.e(AppUtil.getTag(), "----", e);
            Toast.makeText(PreferencePsnGeographyFragment.this.getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }

        private void validate(Setting[] settings) throws Exception {
            // An empty array that was not the exact "[]" string is rejected here.
            if (settings.length <= 0) {
                throw new PsnGeographyAddDeleteListener.InvalidResponseException();
            }
        }

        /**
         * Marks the empty-reply case for onFailed.
         */
        private class InvalidResponseException extends Exception {
        }
    }

    // ----------------------------------------------------------------------------------------------
}
