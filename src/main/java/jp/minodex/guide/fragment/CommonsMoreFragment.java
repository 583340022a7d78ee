/*
 * Shows a follow-on list for one item chosen on an earlier screen. The Commons object, category,
 * prefecture, city and back-button text are read from the arguments bundle in onCreateView, and
 * the navigation bar is built from them there. On every resume the list view is rebuilt with a new
 * CommonsMoreAdapter given the category, prefecture and city. No network check is made before the
 * list is built.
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
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.CommonsMoreAdapter;

public class CommonsMoreFragment extends CoreFragment {

	private AmazingListView listView;
	private CommonsMoreAdapter adapter;
	private Commons commons;
	private String category;
	private String prefecture;
	private String city;
	private String navigationBackText;	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
		
		// With no arguments every field stays null, so the title and the back label both fall back
		// to their default string resources.
		if (this.getArguments() != null) {
			this.commons = this.getArguments().getParcelable("commons");
			this.category = this.getArguments().getString("category");
			this.prefecture = this.getArguments().getString("prefecture");
			this.city = this.getArguments().getString("city");
			this.navigationBackText = this.getArguments().getString("navigation_back_text");
		}

        this.view = layoutInflater.inflate(R.layout.commons_more_fragment, null); 
        this.view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonsMoreFragment.this.view.requestFocus();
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
		this.navigationTitleText = this.getString(R.string.commons_more_initial_title_label);
		if (this.commons != null) {
			// A supplied Commons replaces the default title with its pn_title value.
			this.navigationTitleText = this.commons.getPn_title();
		}
		((TextView) centerView.findViewById(android.support.v4.R.id.title)).setText(this.navigationTitleText);

		View leftView = navigation.findViewById(R.id.left_button);
		((ImageView) leftView.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
		TextView leftTitle = (TextView) leftView.findViewById(android.support.v4.R.id.title);
		// The back text is used only if it is non-null and under 6 characters. A 5-character title
		// is shown as is, while a 6-character one falls back to the generic back label.
		if ((this.navigationBackText != null) && (this.navigationBackText.length() < 6)) {
			leftTitle.setText(this.navigationBackText);
		}else {
			leftTitle.setText(this.getString(R.string.navigation_back_button_label));
		}		
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is delegated to the main activity's onBackPressed, so the main activity
				// must be set when the button is clicked.
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});

		View rightView = navigation.findViewById(R.id.right_button);
		rightView.setVisibility(View.GONE);
	}

	private void setupList() {
		
    	// A new adapter is built on each resume, so the list reflects the adapter's state from
    	// that point onward.
    	this.adapter = new CommonsMoreAdapter(this, this.category, this.prefecture, this.city);		
		ColorDrawable divider = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
		// Removes the list view made by an earlier resume, so only one list stays in list_layout.
		if (this.listView != null) {
			((LinearLayout) this.view.findViewById(R.id.list_layout)).removeView(this.listView);
		}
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
