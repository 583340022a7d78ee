/*
 * Search form for person records, searched by a typed keyword or by a group code saved in
 * UserDefaults. Each button calls searchByKeyword or searchByGroupCode. These set the fetcher's
 * isGroupCode flag and call search, which hides the soft keyboard, builds URLString and starts the
 * fetch. Public methods let outside code, such as the fetcher that holds this fragment, read the
 * URL, hand over a response, show the no-result toast and start or stop the activity indicator. A
 * non-null response pushes a SafetyResultFragment that carries it.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.net.fetcher.SafetySearchFetcher;

public class SafetySearchFragment extends BaseContainerFragment {
    private Handler handler = new Handler();
    private View view;
    private String navigationTitleText;
    private SafetySearchFetcher searchFetcher;
    /**
     * Null until the first search; each search overwrites it before fetching.
     */
    private String URLString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean hasNetworkConnectivity) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.safety_search_fragment, null);
        view.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        SafetySearchFragment.this.view.requestFocus();
                        return false;
                    }
                }
        );

        // A new fetcher is made on each view creation and is given this fragment.
        searchFetcher = new SafetySearchFetcher(this);

        // Both setup methods look up children of view, so they must follow inflation.
        setupForm();
        setupNavigation();

        return view;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Navigation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
        // titile
        final View title = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.safety_search_initial_title_label);
        TextView titleLabel = (TextView)title.findViewById(R.id.title);
        titleLabel.setText(navigationTitleText);
        // right
        View right = navigation.findViewById(R.id.right_button);
        TextView rightLabel = (TextView)right.findViewById(R.id.title);
        rightLabel.setText(getString(R.string.safety_search_navigation_right_label));
        right.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppConfig.getInstance().getMainActivity().onBackPressed();
                    }
                });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 検索フォーム
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void setupForm() {
        // labels.
        TextView keywordLabel = (TextView)view.findViewById(R.id.keyword).findViewById(R.id.label);
        keywordLabel.setText(getString(R.string.safety_search_label));
        // buttons.
        ImageButton searchByKeywordButton = (ImageButton)view.findViewById(R.id.search_by_keyword_button);
        searchByKeywordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchByKeyword();
                    }
                });
        // With no saved group code, the caution text, the group code button and the code label are
        // all hidden, and the method returns before the button gets a listener.
        UserDefaults defaults = UserDefaults.getInstance();
        if(defaults.getSafetyGroupCode() == null) {
            TextView cautionLabel = (TextView)view.findViewById(R.id.search_by_group_code_caution);
            ImageButton searchByGroupCodeButton = (ImageButton)view.findViewById(R.id.search_by_group_code_button);
            TextView groupCodeLabel = (TextView)view.findViewById(R.id.group_code_view);
            cautionLabel.setVisibility(View.GONE);
            searchByGroupCodeButton.setVisibility(View.GONE);
            groupCodeLabel.setVisibility(View.GONE);
            return;
        }
        ImageButton searchByGroupCodeButton = (ImageButton)view.findViewById(R.id.search_by_group_code_button);
        searchByGroupCodeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchByGroupCode();
                    }
                });
        TextView groupCodeLabel = (TextView)view.findViewById(R.id.group_code_view);
        // Shows the stored code that searchByGroupCode will send.
        groupCodeLabel.setText(defaults.getSafetyGroupCode());
    }
    /**
     * Empty input gives null, so no request is made. Text of only spaces is not empty and is
     * returned unchanged.
     */
    private String getKeyword() {
        EditText edit = (EditText)view.findViewById(R.id.keyword).findViewById(R.id.edit);
        String keyword = edit.getText().toString();
        if(keyword == null || keyword.length() <= 0) {
            return null;
        }
        return keyword;
    }

    public String getURLString() {
        return URLString;
    }

    private void search(String key) {
        InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when a focused view with a window token exists, so a form
        // without focus skips this step.
        if(mgr != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        // Stored before fetch(), so getURLString returns the URL of this search while it runs.
        URLString = URLStringFactory.URLStringForSafetySearch(getActivity(), key, 0);
        searchFetcher.fetch();
    }
    private void searchByKeyword() {
        String key = getKeyword();
        if(key == null) {
            return;
        }
        // The flag is set before search so it is already in place when fetch() runs.
        searchFetcher.isGroupCode = false;
        search(key);
    }
    private void searchByGroupCode() {
        UserDefaults defaults = UserDefaults.getInstance();
        String key = defaults.getSafetyGroupCode();
        // The code can be cleared after the button was wired, so it is checked again here.
        if(key == null) {
            return;
        }
        searchFetcher.isGroupCode = true;
        search(key);
    }
    /**
     * Null shows the same toast as presentNoSearchResult. Otherwise the response is bundled under
     * the key SafetyResultFragment reads and that fragment is pushed into fragment_container.
     */
    public void setSearchResult(PersonFinderResponse response) {
        if(response == null) {
            presentInvalidSearchResult();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("person_finder_response", response);
        SafetyResultFragment fragment = new SafetyResultFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment, R.id.fragment_container, true);
    }
    public void presentNoSearchResult() {
        Toast.makeText(getActivity(), getString(R.string.safety_search_no_result), Toast.LENGTH_LONG).show();
    }
    public void presentInvalidSearchResult() {
        Toast.makeText(getActivity(), getString(R.string.safety_search_no_result), Toast.LENGTH_LONG).show();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Indicator.
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void presentIndicator() {
        // Can be called when no view exists; it then only logs. A layout without the indicator is
        // skipped without error.
        if(view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        ActivityIndicatorView indicatorView = (ActivityIndicatorView)view.findViewById(R.id.activity_indicator_view);
        if(indicatorView != null) {
            indicatorView.start();
        }
    }
    public void hideIndicator() {
        // Same guards as presentIndicator, so a stop call without a view or indicator does nothing
        // but log.
        if(view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        ActivityIndicatorView indicatorView = (ActivityIndicatorView)view.findViewById(R.id.activity_indicator_view);
        if(indicatorView != null) {
            indicatorView.stop();
        }
    }
}
