/*
 * Displays the device's Psn settings as a list fetched from a server by device token, falling back
 * to the copy cached in UserDefaults when there is no network. onResume registers a receiver for
 * the modal_hidden broadcast and calls reload, so the list refreshes each time the screen resumes
 * or that broadcast arrives while resumed; onPause unregisters it. reload and delete both send
 * requests whose responses go to PsnSettingsListener, which caches the parsed settings and passes
 * them to setupList to build or reuse the list view. The navigation bar's add button is enabled
 * online and disabled in the offline view.
 */
package jp.minodex.guide.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.AutoShrinkTextView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.PsnSettingsAdapter;

public class PreferencePsnSettingsFragment extends NetFragment {
	
	private String navigationBackText;
	
	private PsnSettingsAdapter adapter;
	
	private AmazingListView listView;
	
	/**
	 * Editable flag the current adapter was built with, compared in setupList to choose reuse or
	 * rebuild; it is null until the first build, and editable.equals(null) is false, so the first
	 * non-null list always builds.
	 */
	private Boolean adapterEditable;
	
	ReloadBroadcastReceiver reloadBroadcastReceiver;
	
	IntentFilter intentFilter;
	
	public static PreferencePsnSettingsFragment newInstance() {
		PreferencePsnSettingsFragment fragment = new PreferencePsnSettingsFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
		// Arguments are optional; without them navigationBackText stays null and the default back
		// label is used.
		if (getArguments() != null) {
			navigationBackText = getArguments().getString("navigation_back_text");
		}
		
		// setup layout
		view = inflater.inflate(R.layout.preference_psn_settings_fragment, null);
		
		// Fills the navigation bar before network state is known; reload later calls it again with
		// true, or setupOffline with false.
		setupNavigation(true);
		
		// The receiver and filter are built here because onResume registers them and needs both to
		// exist.
		reloadBroadcastReceiver = new ReloadBroadcastReceiver();
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("jp.minodex.intent.modal_hidden");
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with the unregister in onPause, so the receiver is registered at most once per
		// resume.
		getActivity().registerReceiver(reloadBroadcastReceiver, intentFilter);
		
		reload();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		getActivity().unregisterReceiver(reloadBroadcastReceiver);
	}
	
	private void reload() {
		// Without a main activity or a connection, the cached settings are shown read-only instead
		// of fetching.
		if (AppConfig.getInstance().getMainActivity() == null || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
			setupOffline();
			return;
		}
		setupNavigation(true);
		fetch(URLStringFactory.URLForPsnSettings(UserDefaults.getInstance().getDeviceToken()), new PsnSettingsListener());
	}
	
	private void setupNavigation(Boolean enabled) {
		LinearLayout navigation = view.findViewById(R.id.navigation);
		
		View titleLayout = navigation.findViewById(R.id.navigation_title);
		TextView titleView = titleLayout.findViewById(R.id.title);
		String navigationTitleText = getString(R.string.title_psn_settings_initial);
		titleView.setText(navigationTitleText);
		
		// back button
		View leftLayout = navigation.findViewById(R.id.left_button);
		TextView backButtonLabel = leftLayout.findViewById(R.id.title);
		String text = getString(R.string.navigation_back_button_label);
		// Only labels shorter than 6 characters replace the default, so a 5-character label is
		// shown and a 6-character one falls back to the string resource.
		if (navigationBackText != null && navigationBackText.length() < 6) {
			text = navigationBackText;
		}
		backButtonLabel.setText(text);
		leftLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});
		ImageView leftImageView = leftLayout.findViewById(R.id.image);
		leftImageView.setImageResource(R.drawable.navigation_back_indicator);
		
		// add button
		View rightLayout = navigation.findViewById(R.id.right_button);
		rightLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AppConfig.getInstance().getMainActivity().presentPsnGeography();
			}
		});
		ImageView rightImageView = rightLayout.findViewById(R.id.image);
		rightImageView.setImageResource(R.drawable.add_button);
		rightImageView.setVisibility(View.VISIBLE);
		AutoShrinkTextView rightTitle = rightLayout.findViewById(R.id.title);
		rightTitle.setVisibility(View.GONE);
		
		// Disabling only the add button keeps presentPsnGeography unreachable offline while the
		// back button still works.
		rightLayout.setEnabled(enabled);
	}
	
	/**
	 * A null settings array means there are none. Any existing list is removed and the help text
	 * is shown. editable is applied when the adapter is created; a later call with a different
	 * editable value rebuilds the adapter.
	 */
	private void setupList(Setting[] settings, Boolean editable) {
		LinearLayout listLayout = view.findViewById(R.id.list_layout);
		TextView noSettingsView = view.findViewById(R.id.help);
		noSettingsView.setVisibility(View.GONE);
		if (settings == null) {
			if (adapter != null && listView != null) {
				listLayout.removeView(listView);
				listView = null;
				adapter = null;
			}
			noSettingsView.setVisibility(View.VISIBLE);
		} else {
			// The adapter and list view are reused only when both exist with the same editable
			// value. Otherwise a new list view is built and appended to list_layout.
			if (adapter == null || listView == null || !editable.equals(adapterEditable)) {
				if (listView != null) {
					listLayout.removeView(listView);
				}
				// The divider color is resolved each time a new list view is built.
				ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
				adapter = new PsnSettingsAdapter(this, settings, editable);
				adapterEditable = editable;
				listView = new AmazingListView(getActivity());
				listView.setDivider(divider);
				listView.setDividerHeight(1);
				listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
				listView.setItemsCanFocus(true);
				listView.setAdapter(adapter);
				LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				listLayout.addView(listView, listLayoutParams);
			} else {
				// Reuse path: the existing adapter takes the new array and redraws without
				// rebuilding the list view.
				adapter.setSettings(settings);
				adapter.reloadData();
			}
		}
	}
	
	private void setupOffline() {
		setupNavigation(false);
		// Cached settings may be null, which shows the help text; false makes the list
		// non-editable.
		setupList(UserDefaults.getInstance().getPsnSettings(), false);
	}
	
	/**
	 * Asks the server to delete the given area for this device; the response is parsed as a
	 * settings array by the same listener and redraws the list. Offline, nothing is deleted and
	 * the cached list is shown.
	 */
	public void delete(String areaId) {
		if (AppConfig.getInstance().getMainActivity() == null || !AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
			setupOffline();
			return;
		}
		fetch(URLStringFactory.URLForPsnDeleteArea(UserDefaults.getInstance().getDeviceToken(), areaId), new PsnSettingsListener());
	}
	
	// callback
	private class PsnSettingsListener implements NetFragment.StringListener {
		@Override
		public void onSucceeded(String result) {
			// The full response is logged at error level.
			Log.e(AppUtil.getTag(), result);
			
			// Only the exact text [] counts as no settings: the cache is cleared to null and the
			// help text shown. Other empty forms such as [ ] are parsed by Gson into an empty
			// array and shown as an empty list.
			if (result.equals("[]")) {
				UserDefaults.getInstance().setPsnSettings(null);
				setupList(null, true);
				return;
			}
			try {
				Gson gson = new Gson();
				Setting[] settings = gson.fromJson(result, Setting[].class);
				UserDefaults.getInstance().setPsnSettings(settings);
				
				setupList(settings, true);
			} catch (Exception e) {
				// A parse failure goes through the network failure path, so the cache and the list
				// stay as they were.
				onFailed(e);
			}
		}
		
		@Override
		public void onFailed(Exception e) {
			String message = getString(R.string.error_message_when_getting_psn_settings);
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			// String.valueOf lets an exception with a null message log the text null instead of
			// throwing.
			Log.e(AppUtil.getTag(), String.valueOf(e.getMessage()));
		}
	}
	
	private class ReloadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs only while resumed, since the receiver is registered just between onResume and
			// onPause.
			reload();
		}
	}
}
