/*
 * Shows a list for one Local entry, or a default list when no entry is given, inside a screen that
 * has a back button. onCreateView reads the Local, prefecture and back-button text from the
 * arguments bundle. It then builds the request URL once from the Local's id, or from null, and
 * sets up the navigation bar. Each resume replaces the list view with a new one backed by a new
 * CommonsOtherLocalAdapter given that URL, the Local and the prefecture.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Local;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.CommonsOtherLocalAdapter;

public class CommonsOtherLocalFragment extends CoreFragment {

	private AmazingListView listView;
	private CommonsOtherLocalAdapter adapter;
	private Local local;
	private String prefecture;
	private String navigationBackText;
	private String URLString;	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
		
		if (this.getArguments() != null) {
			// Without arguments, local and prefecture stay null, which makes the URL below use a
			// null id and the title use the default label.
			this.local = this.getArguments().getParcelable("local");
			this.prefecture = this.getArguments().getString("prefecture");
			this.navigationBackText = this.getArguments().getString("navigation_back_text");
		}
		
		// Built with a null id first and replaced when a Local is present. The result is computed
		// once per view creation and reused by every later resume.
		this.URLString = URLStringFactory.URLStringForCommonsLocal(null);
		if (this.local != null) {
			this.URLString = URLStringFactory.URLStringForCommonsLocal(this.local.getId());
		}

        this.view = layoutInflater.inflate(R.layout.commons_other_local_fragment, null); 
        this.view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonsOtherLocalFragment.this.view.requestFocus();
				return false;
			}
        });

        this.setupNavigation();
		return this.view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.setupList();		
	}
	
	private void setupNavigation() {
		
		LinearLayout navigation = (LinearLayout) this.view.findViewById(R.id.navigation);
		
		View centerView = navigation.findViewById(R.id.navigation_title);
		this.navigationTitleText = this.getString(R.string.commons_other_local_initial_title_label);
		if (this.local != null) {
			// The Local's name replaces the default title when a Local was passed in.
			this.navigationTitleText = this.local.getName();
		}
		((TextView) centerView.findViewById(android.support.v4.R.id.title)).setText(this.navigationTitleText);

		View leftView = navigation.findViewById(R.id.left_button);
		((ImageView) leftView.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
		TextView leftTitle = (TextView) leftView.findViewById(android.support.v4.R.id.title);
		// Only back text under 6 characters is shown; null or longer text falls back to the
		// generic back label, for example a 7-character previous title.
		if ((this.navigationBackText != null) && (this.navigationBackText.length() < 6)) {
			leftTitle.setText(this.navigationBackText);
		}else {
			leftTitle.setText(this.getString(R.string.navigation_back_button_label));
		}		
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs a non-null main activity when clicked.
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});

		View rightView = navigation.findViewById(R.id.right_button);
		rightView.setVisibility(View.GONE);
	}

	private void setupList() {
		
		// Each resume adds a fresh list view, so the one from the previous resume is removed first
		// to avoid stacking lists.
		if (this.listView != null) {
			((LinearLayout) this.view.findViewById(R.id.list_layout)).removeView(this.listView);
		}
    	// The adapter receives the URL fixed in onCreateView, so changing local afterwards would
    	// not change what it loads.
    	this.adapter = new CommonsOtherLocalAdapter(this, this.URLString, this.local, this.prefecture);		
		ColorDrawable divider = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
		this.listView = new AmazingListView(this.getActivity());
		this.listView.setDivider(divider);
		this.listView.setDividerHeight(1);
		this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_orange, this.listView, false));
		this.listView.setItemsCanFocus(true);
		this.listView.setAdapter(this.adapter);
		LinearLayout listLayout = (LinearLayout) this.view.findViewById(R.id.list_layout);
		listLayout.addView(this.listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
	}	
}
