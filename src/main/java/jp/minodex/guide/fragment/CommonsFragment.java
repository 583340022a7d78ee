/*
 * Shows a list screen with a two-choice segmented control above it, and opens a detail screen for
 * a chosen id. The chosen radio button id is kept in checkedRadioButtonId and exposed through
 * getCheckedRadioButtonId. Each change of choice asks the current adapter to reload. Each resume
 * rebuilds the list when the main activity reports a network connection, and shows the offline
 * view otherwise. tryToPresentDetail runs CommonsDetailFetcher, which fetches on a new thread,
 * parses the JSON with Gson, and posts back through a handler to hide the indicator and call
 * presentDetail; that pushes a CommonsDetailFragment onto the parent container.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.CoreSegmentedControl;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.CommonsAdapter;

public class CommonsFragment extends CoreFragment {

	private AmazingListView listView;
	private CommonsAdapter adapter;
	/**
	 * Starts as button_l_alert and is then updated only by the segmented control listener.
	 */
	private int checkedRadioButtonId;
    
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
		
        this.view = layoutInflater.inflate(R.layout.commons_fragment, null); 
        // Moves focus to the root view on any touch; returning false leaves the event unconsumed,
        // so the view's normal touch handling still runs.
        this.view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonsFragment.this.view.requestFocus();
				return false;
			}
        });

        // Set before setupSegmentedGroup so the stored id already matches the button that method
        // checks; checking it also fires the listener, which writes the same id again.
        this.checkedRadioButtonId = R.id.button_l_alert;
        this.setupNavigation();
        this.setupSegmentedGroup();
		return this.view;
	}
	

	@Override
	public void onResume() {
		AppUtil.gaiSend(this.getActivity(), "防災情報-一覧");
		super.onResume();
		// A null main activity is treated the same as having no connection, so either one leads to
		// the offline view.
		if ((AppConfig.getInstance().getMainActivity() != null) && (AppConfig.getInstance().getMainActivity().isNetworkConnected())) {
			this.setupList();		
		}else {			
			this.setupOffline();			
		}
	}

	private void setupNavigation() {
		
		LinearLayout navigation = (LinearLayout) this.view.findViewById(R.id.navigation);
		
		View centerView = navigation.findViewById(R.id.navigation_title);
		this.navigationTitleText = this.getString(R.string.commons_initial_title_label);
		((TextView) centerView.findViewById(android.support.v4.R.id.title)).setText(this.navigationTitleText);
		
		View leftView = navigation.findViewById(R.id.left_button);
		leftView.setVisibility(View.GONE);
		
		View rightView = navigation.findViewById(R.id.right_button);
		rightView.setVisibility(View.GONE);
	}
	
	private void setupSegmentedGroup() {
		
		CoreSegmentedControl segmentedControl = (CoreSegmentedControl) this.view.findViewById(R.id.segmented);
		segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {				
				CommonsFragment.this.checkedRadioButtonId = group.getCheckedRadioButtonId();		
				// Before the first online resume no adapter exists, for example while
				// setupSegmentedGroup checks the default button during onCreateView, so the reload
				// is skipped.
				if (CommonsFragment.this.adapter != null) {
					CommonsFragment.this.adapter.reloadData();
				}
			}
		});

		RadioButton button = (RadioButton) this.view.findViewById(R.id.button_l_alert);
		button.setChecked(true);

		button = (RadioButton) this.view.findViewById(R.id.button_jmx);
		button.setChecked(false);
	}
	
	private void setupList() {
		
		// Every online resume builds a new list view and adapter, so the previous list view is
		// removed first; this keeps only one list in list_layout.
		if (this.listView != null) {
			((LinearLayout) this.view.findViewById(R.id.list_layout)).removeView(this.listView);
		}
    	this.adapter = new CommonsAdapter(this);		
		ColorDrawable divider = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
		this.listView = new AmazingListView(this.getActivity());
		this.listView.setDivider(divider);
		this.listView.setDividerHeight(1);
		// Inflated with the list as parent for layout parameters, but attachToRoot is false, so it
		// is not added as a child.
		this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_orange, this.listView, false));
		this.listView.setItemsCanFocus(true);
		this.listView.setAdapter(this.adapter);
		LinearLayout listLayout = (LinearLayout) this.view.findViewById(R.id.list_layout);
		listLayout.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
	}
	
	
	public int getCheckedRadioButtonId() {
		return this.checkedRadioButtonId;
	}
	
			
	/**
	 * Starts an asynchronous fetch for the id; the detail screen appears only if the fetch and the
	 * parse succeed.
	 */
	public void tryToPresentDetail(final String id) {

		CommonsDetailFetcher commonsDetailFetcher = new CommonsDetailFetcher(this);
		commonsDetailFetcher.setId(id);
		commonsDetailFetcher.fetch();
	}

	/**
	 * Inner fetcher whose indicator and result callbacks are routed to the CommonsFragment passed
	 * to its constructor.
	 */
	private class CommonsDetailFetcher extends Fetcher {
		
		private String id;

		public CommonsDetailFetcher(final Fragment fragment) {
			super(fragment);
		}

		
		@Override
		public void fetch() {

			// The indicator is shown before the URL is built. A null URL, or an exception thrown
			// while building it, goes to fetchFailure without a thread being started.
			this.presentIndicator();
			try {
				final String URLString = URLStringFactory.URLStringForCommonsDetail(this.id);
				if (URLString == null) {
					this.fetchFailure(new Exception("URLString is null."));
					return;
				}
				Log.e(AppUtil.getTag(), URLString);
				// The HTTP call runs on a new thread. Any exception there, including a Gson parse
				// error raised inside fetchSuccess, reaches fetchFailure on that thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String jsonString = HttpClient.getString(URLString);
							CommonsDetailFetcher.this.fetchSuccess(jsonString);
						} catch (Exception e) {
							CommonsDetailFetcher.this.fetchFailure(e);
						}
					}
				}).start();		
				
			}catch (Exception e) {
				this.fetchFailure(e);
			}			
		}
		
		@Override
		public void fetchSuccess(final String jsonString) {
			// Parsing runs on the background thread; only the UI work is posted through the
			// inherited handler.
			Gson gson = new Gson();
			final Commons commons = gson.fromJson(jsonString, Commons.class);
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					CommonsDetailFetcher.this.hideIndicator();
					// Checked before the cast, so a fetcher built with another fragment type only
					// hides the indicator.
					if (CommonsDetailFetcher.this.fragment instanceof CommonsFragment) {
						CommonsFragment commonsFragment = (CommonsFragment) CommonsDetailFetcher.this.fragment;
						commonsFragment.presentDetail(commons);
					}
				}
			});
		}
		
		@Override
		public void presentIndicator() {
			((CommonsFragment) this.fragment).presentIndicator();
		}
		
		@Override
		public void hideIndicator() {
			((CommonsFragment) this.fragment).hideIndicator();
		}


		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
	
	
	/**
	 * Passes the parsed Commons and the current title as back-button text. The parent fragment
	 * must be a BaseContainerFragment, or the cast throws ClassCastException.
	 */
	public void presentDetail(final Commons commons) {
		
    	Bundle bundle = new Bundle();
		bundle.putParcelable("commons", commons);
		bundle.putString("navigation_back_text", this.getNavigationTitleText());

		CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
		commonsDetailFragment.setArguments(bundle);

		BaseContainerFragment parentContainerFragment = (BaseContainerFragment) this.getParentFragment();
		parentContainerFragment.pushFragment(commonsDetailFragment, true);
	}
	
	@Override
	public void setupOffline() {
		super.setupOffline();
		// The offline layout has its own navigation bar, so its title is set here after the base
		// setup.
		View navigation = this.offline.findViewById(R.id.navigation);
		View centerView = navigation.findViewById(R.id.navigation_title);
		((TextView) centerView.findViewById(android.support.v4.R.id.title)).setText(this.getString(R.string.commons_initial_title_label));
	}
}
