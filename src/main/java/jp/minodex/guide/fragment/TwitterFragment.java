/*
 * Shows the Twitter timeline as a list, or an offline screen when the main activity reports no
 * network. The bar is set up once in onCreateView. Each onResume then checks connectivity and
 * either builds a fresh TwitterAdapter-backed AmazingListView inside list_layout, or shows the
 * offline view under the same title.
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
import jp.minodex.guide.list.adapter.TwitterAdapter;

/**
 * Twitterタイムラインフラグメント
 */
public class TwitterFragment extends CoreFragment {

	private AmazingListView listView;

	private TwitterAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.twitter_fragment, null);

		// NOTE: ビューにタッチしたときにビューへフォーカスを移す
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, final MotionEvent event) {
				// Returning false leaves the touch unconsumed, so it still reaches normal handling
				// after focus moves.
				TwitterFragment.this.view.requestFocus();
				return false;
			}
		});

		setupNavigation();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// NOTE: ネットワークに到達できる状態だったら
		if (AppConfig.getInstance().getMainActivity() != null
				&& AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
			// Runs on every resume, so returning to this screen while online rebuilds both the
			// list and its adapter.
			setupList();
		} else {
			// Also taken when the main activity is null, not only when the network is down.
			setupOffline();
		}
	}

	// NOTE:
	// ナビゲーションをセットアップする
	private void setupNavigation() {
		final LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

		View navigationTitle = (View) navigationLayout.findViewById(R.id.navigation_title);
		navigationTitleText = getString(R.string.twitter_initial_title_label);
		TextView navigationTitleTextView = (TextView) navigationTitle.findViewById(android.support.v4.R.id.title);
		navigationTitleTextView.setText(navigationTitleText);

		// NOTE:
		// 左右ボタンを消す
		View leftButton = (View) navigationLayout.findViewById(R.id.left_button);
		leftButton.setVisibility(View.GONE);

		View rightButton = (View) navigationLayout.findViewById(R.id.right_button);
		rightButton.setVisibility(View.GONE);
	}

	// NOTE:
	// リストをセットアップする
	// 必要なタイミング以外で呼び出さないこと
	public void setupList() {

		// Each call makes a new adapter and list view and puts it in list_layout in place of any
		// earlier one. That is why it should only be called at the point the list is needed.
		if (listView != null && listView.getParent() != null) {
			((ViewGroup) listView.getParent()).removeView(listView);
		}
		adapter = new TwitterAdapter(this);

		ColorDrawable lineDivider = new ColorDrawable(getResources().getColor(R.color.light_gray));
		listView = new AmazingListView(getActivity());

		listView.setDivider(lineDivider);
		// The height is in pixels, giving a one-pixel light gray line between rows.
		listView.setDividerHeight(1);

		// Inflated with the list as parent so it gets matching layout params, but not attached
		// (false); the list keeps it as the pinned section header.
		listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue,
				listView, false));

		// NOTE: リスト項目をフォーカス可能にする
		listView.setItemsCanFocus(true);

		// The adapter is set before the list is attached, so the list fills as soon as it is laid
		// out.
		listView.setAdapter(adapter);

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.list_layout);
		linearLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setupOffline() {
		super.setupOffline();

		View navigationTitle = (View) offline.findViewById(R.id.navigation).findViewById(R.id.navigation_title);
		TextView navigationTitleTextView = (TextView) navigationTitle.findViewById(android.support.v4.R.id.title);
		// Uses the same label as the online bar, so the title does not change when the screen goes
		// offline.
		navigationTitleTextView.setText(getString(R.string.twitter_initial_title_label));
	}
}
