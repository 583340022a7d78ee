/*
 * Shows the safety information list from OtsuSafetyAdapter under a title bar with both side
 * buttons hidden. onResume sends its label through AppUtil.gaiSend. If MainActivity reports a
 * connection, it rebuilds the list with setupList; otherwise it calls setupOffline, whose overlay
 * title is set here.
 */
package jp.minodex.disaster.otsu.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.disaster.otsu.list.adapter.OtsuSafetyAdapter;

/**
 * 大津市安否フラグメント
 *
 */
public class OtsuSafetyFragment extends CoreFragment {
	OtsuSafetyAdapter adapter;
	AmazingListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		this.view = (View)inflater.inflate(R.layout.otsu_safety_fragment, null);
    	this.setupNavigation();        
		return this.view;
	}

    @Override
	public void onResume() {
        AppUtil.gaiSend(getActivity(),"安否情報");
		super.onResume();

		// With no registered main activity the screen is treated as offline.
		if (AppConfig.getInstance().getMainActivity() != null &&
			AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
			this.setupList();
		}else{
			this.setupOffline();
		}
	}	
	/**
     * ナビゲーション設定処理
     */
    private void setupNavigation() {
        LinearLayout navigationIndicator = (LinearLayout)this.view.findViewById(R.id.navigation);
        View naviagationTitle = navigationIndicator.findViewById(R.id.navigation_title);
        this.navigationTitleText = getString(R.string.otsu_safety_initial_title_label);    	
        TextView titleText = (TextView)naviagationTitle.findViewById(R.id.title);
        titleText.setText(this.navigationTitleText);
        navigationIndicator.findViewById(R.id.left_button).setVisibility(View.GONE);
        navigationIndicator.findViewById(R.id.right_button).setVisibility(View.GONE);
    }
    
    /**
     * Each call creates a new adapter and list view, which replace the ones from the previous
     * resume.
     */
    private void setupList() {
		this.adapter = new OtsuSafetyAdapter(this);
		//カスタムListViewの生成
		LinearLayout layout = (LinearLayout)this.view.findViewById(R.id.list_layout);
		// Without removing the old list, every resume would add another one to list_layout.
		if (this.listView != null) {
			layout.removeView(this.listView);
		}
		//カスタムリスト表示
		ColorDrawable sage = new ColorDrawable(this.getResources().getColor(R.color.light_gray));
		this.listView = new AmazingListView(this.getActivity());
		this.listView.setDivider(sage);
		this.listView.setDividerHeight(1);
		View header = LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_blue, this.listView, false);
		this.listView.setPinnedHeaderView(header);
		this.listView.setItemsCanFocus(true);
		this.listView.setAdapter(adapter);
		layout.addView(this.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
    public void setupOnline() {
		// Called by the container when the connection comes back: the offline view goes and
		// onResume rebuilds the list from scratch.
		super.setupOnline();
	}

	@Override
	public void setupOffline() {
		// The offline view is laid over the screen; its navigation bar gets this title.
		super.setupOffline();
		// Depends on super.setupOffline having run just before, since offline is read from there.
		View navigationIndicator = offline.findViewById(R.id.navigation);
        View naviagationTitle = navigationIndicator.findViewById(R.id.navigation_title);
        TextView titleText = (TextView)naviagationTitle.findViewById(R.id.title);
        titleText.setText(getString(R.string.twitter_initial_title_label));
	}
}
