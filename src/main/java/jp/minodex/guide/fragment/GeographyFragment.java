/*
 * Shows a list loaded from a URL, either as a root screen with no back button or as a nested
 * screen opened with a GeographyItem whose href becomes the URL. onCreateView reads the arguments,
 * picks the URL, gets the input method service, builds the navigation bar and hides the search
 * bar. Each resume rebuilds the list with a new GeographyAdapter when the main activity reports a
 * network connection, and shows the offline view otherwise. presentSearchBar shows the bar and
 * wires the Enter key to adapter.search; setupList, presentSearchBar and hideSearchBar are public
 * so other code can call them.
 */
package jp.minodex.guide.fragment;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.GeographyAdapter;
import jp.minodex.guide.list.item.GeographyItem;

public class GeographyFragment extends CoreFragment {

	private GeographyItem item;
	private InputMethodManager inputMethodManager;
	private AmazingListView listView;
	private GeographyAdapter adapter;
	private String navigationBackText;
	private String URLString;
    
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
		
		if (this.getArguments() != null) {
			// item decides between root mode (null) and nested mode; getItem exposes it.
			this.item = this.getArguments().getParcelable("item");
			this.navigationBackText = this.getArguments().getString("navigation_back_text");
		}
		
		// The initial URL applies only to the root screen; a nested screen loads the item's href
		// instead.
		this.URLString = URLStringFactory.URLStringForInitialGeography();
		if (this.item != null) {
			this.URLString = this.item.getHref();
		}
		
		// Kept so the key and focus listeners can hide the soft keyboard.
		this.inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        
        this.view = layoutInflater.inflate(R.layout.geography_fragment, null); 
        this.view.setOnTouchListener((v, event) -> {
        	GeographyFragment.this.view.requestFocus();
        	return false;
        });

        this.setupNavigation();
        // The search bar starts hidden and stays hidden until presentSearchBar is called.
        this.hideSearchBar();
		return this.view;
	}
	
	@Override
	public void onResume() {
		AppUtil.gaiSend(this.getActivity(), "避難所一覧");
		super.onResume();
		// A null main activity counts as offline here, just as a missing connection does.
		if ((AppConfig.getInstance().getMainActivity() != null) && (AppConfig.getInstance().getMainActivity().isNetworkConnected())) {
			this.setupList();		
		}else {			
			this.setupOffline();			
		}
	}
	
	private void setupNavigation() {
		
		LinearLayout navigation = (LinearLayout) this.view.findViewById(R.id.navigation);
		
		View centerView = navigation.findViewById(R.id.navigation_title);
		this.navigationTitleText = this.getString(R.string.geography_initial_title_label);
		if (this.item != null) {
			this.navigationTitleText = this.item.getTitle();
		}
		((TextView) centerView.findViewById(android.support.v4.R.id.title)).setText(this.navigationTitleText);

		View leftView = navigation.findViewById(R.id.left_button);
		// On the root screen there is nowhere to go back to, so the back button is removed. On a
		// nested screen it shows the item-based back text, or the generic label when that text is
		// null or 6 or more characters long.
		if (this.item == null) {
			leftView.setVisibility(View.GONE);			
		}else {
			((ImageView) leftView.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
			TextView leftTitle = (TextView) leftView.findViewById(android.support.v4.R.id.title);
			if ((this.navigationBackText != null) && (this.navigationBackText.length() < 6)) {
				leftTitle.setText(this.navigationBackText);
			}else {
				leftTitle.setText(this.getString(R.string.navigation_back_button_label));
			}
		}
		// Set in both modes; on the root screen it has no effect because a GONE view cannot be
		// clicked.
		leftView.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());

		View rightView = navigation.findViewById(R.id.right_button);
		rightView.setVisibility(View.GONE);
	}

	/**
	 * Discards any earlier list view and adapter, and builds new ones from URLString.
	 */
	public void setupList() {
		
		if (this.listView != null) {
			((LinearLayout) this.view.findViewById(R.id.list_layout)).removeView(this.listView);
		}
    	this.adapter = new GeographyAdapter(this, this.URLString);		
		ColorDrawable divider = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
		this.listView = new AmazingListView(this.getActivity());
		this.listView.setDivider(divider);
		this.listView.setDividerHeight(1);
		// A loading row view is attached to the list here, unlike the other list screens.
		this.listView.setLoadingView(this.getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
		this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_blue, this.listView, false));
		this.listView.setItemsCanFocus(true);
		this.listView.setAdapter(this.adapter);
		LinearLayout listLayout = (LinearLayout) this.view.findViewById(R.id.list_layout);
		listLayout.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
	}
	
	public void presentSearchBar() {
		
		LinearLayout searchBar = (LinearLayout) this.view.findViewById(R.id.search_bar);
		searchBar.setVisibility(View.VISIBLE);
		EditText searchText = (EditText) searchBar.findViewById(R.id.search_edit_text);
		// Setting a listener replaces the previous one, so calling presentSearchBar repeatedly
		// does not pile up handlers.
		searchText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Acts only on the key-down of Enter, so the matching key-up falls through and
				// returns false.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// With no adapter yet, for example while offline, the keyboard is hidden and
					// the event is left unconsumed.
					if (GeographyFragment.this.adapter == null) {
						GeographyFragment.this.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return false;						
					}
					GeographyFragment.this.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Passes the current text as typed; an empty field sends an empty string to
					// the adapter.
					GeographyFragment.this.adapter.search(searchText.getText().toString());
					return true;
				}
				return false;
			}
		});
		searchText.setOnFocusChangeListener((v, hasFocus) -> {
			// Hides the keyboard whenever the field loses focus, for example when focus moves to
			// another view.
			if (hasFocus == false) {
				GeographyFragment.this.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}
	
	public void hideSearchBar() {
		LinearLayout searchBar = (LinearLayout) this.view.findViewById(R.id.search_bar);
		searchBar.setVisibility(View.GONE);
	}
	
	@Override
	public void setupOffline() {
		super.setupOffline();
		View navigation = this.offline.findViewById(R.id.navigation);
		View centerView = navigation.findViewById(R.id.navigation_title);
		((TextView) centerView.findViewById(android.support.v4.R.id.title)).setText(this.getString(R.string.geography_initial_title_label));
	}	

	/**
	 * Returns null on the root screen.
	 */
	public GeographyItem getItem() {
		return this.item;
	}
}
