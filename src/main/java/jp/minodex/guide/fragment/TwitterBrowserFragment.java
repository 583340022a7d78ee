/*
 * Shows a web page in an in-app browser screen with a title bar and back button, built on
 * BrowserFragment. onCreateView reads the URL and bar texts from the arguments and fills the bar.
 * The WebView is created later in setupWebView, which loads URLString. Its client starts and stops
 * the loading indicator, uses canDisplayProgress to skip the indicator for file URLs, and keeps
 * the first qualifying visited URL in firstLoadedURLString.
 */
package jp.minodex.guide.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;

public class TwitterBrowserFragment extends BrowserFragment {

	/**
	 * Page to open, taken from the "url_string" argument; it is null when the fragment has no
	 * arguments.
	 */
	private String URLString;

	/**
	 * Back button label; when it is null, setupNavigation uses the default label.
	 */
	private String navigationBackText;

	// NOTE:
	// 最初に読み込まれたURLを保持しておく
	private String firstLoadedURLString;

	/**
	 * Lets onPageStarted start the indicator. onCreateView sets it to true before setupWebView
	 * runs, so the boxed value is non-null when the client reads it.
	 */
	private Boolean canDisplayProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.browser_fragment, null);

		// NOTE:
		// argumentsがnullの場合はタイトルを空にする
		if (getArguments() == null) {
			navigationTitleText = "";
		} else {
			URLString = getArguments().getString("url_string");
			navigationTitleText = getArguments().getString("navigation_title_text");
			navigationBackText = getArguments().getString("navigation_back_text");
		}

		// NOTE:
		// Twitterはインジケータを表示する
		canDisplayProgress = true;

		setupNavigation();

		return view;
	}

	@Override
	public void onResume() {
		// The WebView is built on resume (BrowserFragment.onResume calls setupWebView), after
		// onCreateView has inflated the view that setupWebView looks up.
		super.onResume();
	}

	@Override
	protected void setupNavigation() {
		final LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

		View navigationTitle = (View) navigationLayout.findViewById(R.id.navigation_title);
		TextView navigationTitleTextView = (TextView) navigationTitle.findViewById(android.support.v4.R.id.title);
		navigationTitleTextView.setText(navigationTitleText);

		View leftButton = (View) navigationLayout.findViewById(R.id.left_button);
		ImageView imageView = (ImageView) leftButton.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.navigation_back_indicator);

		TextView textView = (TextView) leftButton.findViewById(android.support.v4.R.id.title);
		// Only labels of five characters or fewer are used. For example, "Back" (4) is shown,
		// while "Previous" (8) or null falls back to the default label.
		if (null != navigationBackText && navigationBackText.length() < 6) {
			textView.setText(navigationBackText);
		} else {
			textView.setText(getString(R.string.navigation_back_button_label));
		}

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});

		// NOTE:
		// 右ボタンを消す
		View rightButton = (View) navigationLayout.findViewById(R.id.right_button);
		rightButton.setVisibility(View.GONE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void setupWebView() {
		final ActivityIndicatorView activityIndicatorView =
				(ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);

		WebViewClient webViewClient = new WebViewClient() {
			// Returning false lets the WebView load the link itself. The flag is recomputed for
			// each link: off for URLs starting with "file" and on otherwise. The first loadUrl
			// does not pass through here, so the start page keeps the true set in onCreateView.
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// NOTE: fileスキームのURLではインジケータを表示しない
				canDisplayProgress = !url.startsWith("file");

				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (canDisplayProgress) {
					if (null != activityIndicatorView) {
						activityIndicatorView.start();
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The first finished page fixes the value unless doUpdateVisitedHistory has
				// already set it; later pages never replace it.
				if (null == firstLoadedURLString) {
					firstLoadedURLString = url;
				}

				// Stopped on every finish, even when the start was skipped for a file URL.
				if (null != activityIndicatorView) {
					activityIndicatorView.stop();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (null != activityIndicatorView) {
					activityIndicatorView.stop();
				}
			}

			// A reload, or a history entry for the start URLString itself, never fills the field.
			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				// NOTE:
				// 第一画面でなく
				// リロードでもなく
				// まだfirstLoadedURLStringが設定されてなかったら
				// そのURLを保持する
				if (!url.equals(URLString) && !isReload) {
					if (null == firstLoadedURLString) {
						firstLoadedURLString = url;
					}
				}

				super.doUpdateVisitedHistory(view, url, isReload);
			}
		};

		webView = new WebView(getActivity());
		// Wide viewport with overview mode starts a wide page zoomed out to the view width; the
		// zoom controls let the user zoom back in.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// NOTE: ズームコントロールを有効にする
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(webViewClient);

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.web_layout);
		linearLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		webView.loadUrl(URLString);
	}
}
