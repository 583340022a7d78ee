/*
 * Lists the results of a person search, received as a "person_finder_response" parcelable, under a
 * title bar. onCreateView reads the response, inflates the layout, sets up the title bar and then
 * the list. setupList attaches a SafetyResultAdapter to an AmazingListView with a pinned section
 * header, adds the list to list_layout and passes the response to the adapter last.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.SafetyResultAdapter;

public class SafetyResultFragment extends BaseContainerFragment {
    private View view;
    private AmazingListView listView;
    /**
     * Null when no arguments were given; it is still passed to the adapter in that case.
     */
    private PersonFinderResponse response;
    private SafetyResultAdapter adapter;
    private String navigationTitleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean hasNetworkConnectivity) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null) {
            // The key must match the one SafetySearchFragment.setSearchResult uses when it builds
            // the bundle.
            response = getArguments().getParcelable("person_finder_response");
        }

        view = inflater.inflate(R.layout.safety_result_fragment, null);
        // A touch anywhere on the background moves focus to the root. Returning false leaves the
        // touch free for child views.
        view.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        SafetyResultFragment.this.view.requestFocus();
                        return false;
                    }
                }
        );

        // Both setup methods look up children of view, so inflation must come first.
        setupNavigation();
        setupList();

        return view;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Navigation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
        // title
        final View title = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.safety_result_initial_title_label);
        TextView titleLabel = (TextView)title.findViewById(R.id.title);
        titleLabel.setText(navigationTitleText);
        // left
        final View left = navigation.findViewById(R.id.left_button);
        ImageView disclosureImageView = (ImageView)left.findViewById(R.id.image);
        disclosureImageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView leftLabel = (TextView)left.findViewById(R.id.title);
        // The back button carries the search screen's caption, because removing this fragment
        // leaves the search fragment it was pushed from.
        leftLabel.setText(getString(R.string.safety_search_initial_title_label));
        left.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.remove(SafetyResultFragment.this);
                        // Does not throw if the activity's state is already saved; the removal may
                        // then be lost on restore.
                        transaction.commitAllowingStateLoss();
                    }
                }
        );
        // right
        View right = navigation.findViewById(R.id.right_button);
        TextView rightLabel = (TextView)right.findViewById(R.id.title);
        rightLabel.setText(getString(R.string.safety_search_navigation_right_label));
        right.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The right-hand button goes through the main activity's back handling
                        // instead of removing this fragment directly.
                        AppConfig.getInstance().getMainActivity().onBackPressed();
                    }
                }
        );
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Table
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void setupList() {
        // Unlike the read screen, one adapter constructor serves every case here.
        adapter = new SafetyResultAdapter(SafetyResultFragment.this);
        ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.light_gray));

        listView = new AmazingListView(getActivity());
        listView.setDivider(color);
        listView.setDividerHeight(1);

        // The parent is used only for layout params; false keeps the header out of the list, which
        // pins it instead.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false);
        listView.setPinnedHeaderView(header);
        // Lets focusable controls inside rows receive focus.
        listView.setItemsCanFocus(true);

        listView.setAdapter(adapter);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.list_layout);
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The response reaches the adapter only after the list is built and attached to the
        // layout.
        adapter.setResponse(response);
    }}
