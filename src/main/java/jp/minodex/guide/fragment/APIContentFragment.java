/*
 * Fragment that shows a plain text body under a navigation bar with a title and a back button.
 * onCreateView inflates the layout and reads the text and the title from its arguments. Every
 * onResume fills the bar and the body text from those values. The back button hands the press to
 * the main activity held by AppConfig.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.disaster.otsu.R;

public class APIContentFragment extends CoreFragment {
	/** Backキーのラベル */
	private String navigationBackText;

	/**
	 * Body text from the "content" argument, put into the text view on each resume.
	 */
	private String content;

	private View view;

	/**
	 * インスタンスを生成
	 */
	public static APIContentFragment newInstance() {
		// No arguments are set here, so the caller must set a bundle with "content" and
		// "navigationTitleText" before the view is created, because onCreateView reads
		// getArguments() without a null check.
		APIContentFragment myFragment = new APIContentFragment();
		return myFragment;
	}

	/**
	 * @see Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.api_content_fragment, null);
		content = this.getArguments().getString("content");
		navigationTitleText = this.getArguments().getString("navigationTitleText");
		return view;
	}

	/**
	 * @see Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Both steps look up views in the layout inflated by onCreateView, so they rely on it
		// having run first.
		setupNavigation();
		setupContent();
	}

	/**
	 * @see Fragment#onSaveInstanceState(Bundle)
	 */
	@SuppressWarnings("UnusedAssignment")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * @see Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * @see Fragment#onDestroy()
	 */
	@SuppressWarnings("EmptyMethod")
	@Override
	public void onDestroy() {
        super.onDestroy();
	}

	/**
	 * ナビゲーションバーをセットアップ
	 */
	private void setupNavigation() {
	    LinearLayout navigationView = (LinearLayout)view.findViewById(R.id.navigation);

		// タイトル
		View title = navigationView.findViewById(R.id.navigation_title);
		TextView titleText = (TextView)title.findViewById(android.support.v4.R.id.title);
		titleText.setText(navigationTitleText);

		// 戻るボタン
		View nextButton = navigationView.findViewById(R.id.left_button);
		ImageView imageView = (ImageView)nextButton.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.navigation_back_indicator);

        TextView buttonTitleTextView = (TextView)nextButton.findViewById(android.support.v4.R.id.title);
        // A custom label is used only when it is non-null and at most 5 characters long; with a
        // 6-character label, or with none, the default back label string is shown.
        if (navigationBackText != null && navigationBackText.length() < 6) {
                buttonTitleTextView.setText(navigationBackText);
        }
        else {
            buttonTitleTextView.setText(getString(R.string.navigation_back_button_label));
        }

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});


	}

    /**
     * 記事内容をセットアップ
     */
    private void setupContent() {
        TextView contentTextView = (TextView)view.findViewById(android.support.v4.R.id.text);
        contentTextView.setText(content);
    }

}
