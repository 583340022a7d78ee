/*
 * Shows a regional info list under a title-only navigation bar. onCreateView inflates the layout
 * and sets the title with both side buttons hidden. Each onResume either builds a fresh list
 * backed by RegionalInfoAdapter when the network is available, or shows the base class's offline
 * view and sets its title.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.RegionalInfoAdapter;

public class RegionalInfoFragment extends CoreFragment {
	
	private RegionalInfoAdapter adapter;
	
	private AmazingListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.regional_info_fragment, null);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching anywhere on the root moves focus to it, taking focus away from focused
				// list items; returning false leaves the touch to normal handling.
				view.requestFocus();
				return false;
			}
		});
		
		setupNavigation();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (AppConfig.getInstance().getMainActivity() == null || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
			setupOffline();
			return;
		}
		
		setupList();
	}
	
	private void setupNavigation() {
		LinearLayout navigation = view.findViewById(R.id.navigation);
		
		View titleLayout = navigation.findViewById(R.id.navigation_title);
		TextView titleView = titleLayout.findViewById(R.id.title);
		// Stores the title in the navigationTitleText field inherited from CoreFragment before
		// showing it.
		navigationTitleText = getString(R.string.regional_info_initial_title_label);
		titleView.setText(navigationTitleText);
		
		// left button
		View leftLayout = navigation.findViewById(R.id.left_button);
		leftLayout.setVisibility(View.GONE);
		
		// right button
		View rightLayout = navigation.findViewById(R.id.right_button);
		rightLayout.setVisibility(View.GONE);
	}
	
	public void setupList() {
		// Each call replaces the list: the old list view is removed first, so repeated resumes
		// never stack lists in list_layout.
		if (listView != null) {
			((LinearLayout) view.findViewById(R.id.list_layout)).removeView(listView);
		}
		adapter = new RegionalInfoAdapter(this);
		ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
		listView = new AmazingListView(getActivity());
		listView.setDivider(divider);
		listView.setDividerHeight(1);
		listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
		listView.setItemsCanFocus(true);
		listView.setAdapter(adapter);
		LinearLayout listLayout = view.findViewById(R.id.list_layout);
		LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		listLayout.addView(listView, listLayoutParams);
	}
	
	@Override
	public void setupOffline() {
		// The base class builds the offline view in the offline field; its navigation bar then
		// gets the same title as the online one.
		super.setupOffline();
		View titleLayout = offline.findViewById(R.id.navigation).findViewById(R.id.navigation_title);
		TextView titleView = titleLayout.findViewById(R.id.title);
		String navigationTitleText = getString(R.string.regional_info_initial_title_label);
		titleView.setText(navigationTitleText);
	}
}
