/*
 * Fragment that shows one article either as an HTML page in a WebView or as a list built by
 * CommonsDetailAdapter. The choice is made on resume, by whether the body text contains an http,
 * https or ftp URL. The article and the back label come from the arguments, and the navigation bar
 * is built as the view is created. In list mode the attachment images are fetched one after
 * another into the images map, and each success reloads the adapter. presentWeb, playNetMp3 and
 * stop are public entry points that open a BrowserFragment or play audio for a list item.
 */
package jp.minodex.guide.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.NetAudioFragment;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.json.commons.Attachment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.list.adapter.CommonsDetailAdapter;
import jp.minodex.guide.list.item.CommonsDetailItem;

public class CommonsDetailFragment extends NetAudioFragment {

	/** 記事のJSONデータ */
	private Commons commons;

	/** ナビゲーションバーに表示するタイトル */
	private String navigationTitleText;

	/** Backキーのラベル */
	private String navigationBackText;

	/** ヘッダビューつきのリスト */
	private AmazingListView listView;

	/** 再生中のアイテム・WebViewには適用されない */
	private CommonsDetailItem playingItem;

	/** ビュー */
	private WebView webView;

	/** リストに使うAdapter・WebViewには適用されない */
	private CommonsDetailAdapter adapter;

	/** 本文に表示する画像 key:urlString, value:Bitmap */
	private HashMap<String, Bitmap> images = new HashMap<>();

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

		if (getArguments() != null) {
			// The article arrives as a Parcelable under "commons"; without arguments it stays
			// null, and the list gets an adapter without data.
			commons = getArguments().getParcelable("commons");
			navigationBackText = this.getArguments().getString("navigation_back_text");
		}
		view = inflater.inflate(R.layout.commons_detail_fragment, null);
		// A touch anywhere on the root view moves focus to it; returning false lets the touch go
		// on to be handled normally.
		view.setOnTouchListener((view1, motionEvent) -> {
            CommonsDetailFragment.this.view.requestFocus();
            return false;
        });

		setupNavigation();

		return view;
	}

	/**
	 * @see Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This choice is made only while the current view has no content yet and follows
		// canUseWebView().
		LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.list_layout);
		// A view fresh from onCreateView has an empty list_layout, so the content is built again;
		// a resume on the same view finds its WebView or list already attached and returns.
		if ((webView != null && webView.getParent() == listLayout) || (listView != null && listView.getParent() == listLayout)) {
			return;
		}
		if (canUseWebView()) {
			setupWebView();
		}
		else {
			setupList();
            // Runs after setupList, because each successful image fetch calls
            // adapter.reloadData().
            fetchImage(0);
		}
	}

	/**
	 * @see Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
        // The main activity may be absent, so its GCM intent is cleared only when it exists.
        if (AppConfig.getInstance().getMainActivity() != null) {
            AppConfig.getInstance().getMainActivity().setGcmIntent(null);
        }
	}

	/**
	 * ナビゲーションバーをセットアップ
	 */
	private void setupNavigation() {
		LinearLayout navigationView = (LinearLayout)view.findViewById(R.id.navigation);

		// タイトル
		View title = navigationView.findViewById(R.id.navigation_title);
		// The default title comes from resources and is replaced by the article's pn_title when an
		// article exists; presentWeb later passes this value as the back label.
		navigationTitleText = getString(R.string.commons_detail_initial_title_label);
		if (commons != null) {
			navigationTitleText = commons.getPn_title();
		}
		TextView titleText = (TextView)title.findViewById(android.support.v4.R.id.title);
		titleText.setText(navigationTitleText);

		// 戻るボタン
		View nextButton = navigationView.findViewById(R.id.left_button);
		ImageView imageView = (ImageView)nextButton.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.navigation_back_indicator);

		TextView buttonTitleTextView = (TextView)nextButton.findViewById(android.support.v4.R.id.title);
		if (navigationBackText != null && navigationBackText.length() < 6) {
			buttonTitleTextView.setText(navigationBackText);
		}
		else {
			buttonTitleTextView.setText(getString(R.string.navigation_back_button_label));
		}

		nextButton.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());

		// 次へボタン
		View rightButton = navigationView.findViewById(R.id.right_button);
		rightButton.setVisibility(View.GONE);
	}

	/**
	 * @return WebViewを使うか。・URLを含むかで決まる。
	 */
	private boolean canUseWebView() {
		// False without an article; otherwise true when any line of the detail body has a URL
		// match.
		return commons != null && hasURL(commons.getDetail_body());
	}

	/**
	 * WebViewをセットアップ
	 */
	private void setupWebView() {
		String html = htmlize(commons.getDetail_title(), commons.getDetail_body());
		Log.e(AppUtil.getTag(), html);
		webView = new WebView(getActivity());
		// Empty base and history URLs are passed; the page is built as a whole by htmlize, links
		// included.
		webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.list_layout);
		listLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * リストをセットアップ
	 */
	private void setupList() {
		// 記事データの有無でAdapterを作り分ける
		if (commons == null) {
			adapter = new CommonsDetailAdapter(this);
		}
		else {
			adapter = new CommonsDetailAdapter(this, commons);
		}

		// リストのデザイン
		ColorDrawable dr = new ColorDrawable(getResources().getColor(R.color.light_gray));
		listView = new AmazingListView(getActivity());
		listView.setDivider(dr);
		// One-pixel light gray dividers. The pinned header is inflated with listView for its
		// layout parameters but is not attached to it.
		listView.setDividerHeight(1);
		View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false);
		listView.setPinnedHeaderView(inflate);
		listView.setItemsCanFocus(true);
		listView.setAdapter(adapter);
		LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.list_layout);
		listLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Only an adapter built with the article has data to load; the adapter without data is
		// left as created.
		if (commons != null) {
			adapter.reloadData();
		}
	}

    /**
     * 画像を取得します。
     * @param i 取得したい画像のインデックス
     */
    private void fetchImage(final int i) {
        // Stops when there is no article, no attachments or the index is past the last one. With 3
        // attachments, indices 0–2 are fetched and index 3 returns.
        if (commons == null || commons.getAttachments() == null || commons.getAttachments().size() <= 0) {
            return;
        }
        if (i > commons.getAttachments().size() - 1) {
            return;
        }
        Attachment attachment = commons.getAttachments().get(i);
        Log.e(AppUtil.getTag(), attachment.getUrl());
        // Each request starts only after the previous one ends, so images arrive in attachment
        // order with at most one fetch in flight.
        fetch(attachment.getUrl(), new NetFragment.BitmapListener() {
            @Override
            public void onSucceeded(Bitmap bitmap) {
                // The bitmap is keyed by the attachment URL, and the adapter is reloaded so rows
                // can pick it up through getImages().
                images.put(attachment.getUrl(), bitmap);
                adapter.reloadData();
				fetchImage(i + 1);
            }

			@Override
			public void onFailed(Exception e) {
				// A failed image is skipped and the chain moves on, so one failure does not stop
				// the later attachments.
				fetchImage(i + 1);
			}
		});
	}

	/**
	 * images
	 */
	public HashMap<String, Bitmap> getImages() {
		return images;
	}

	/**
	 * @param urlString 表示したいURL文字列
	 */
	public void presentWeb(String urlString) {
		Bundle bundle = new Bundle();
		bundle.putString("url_string", urlString);
		// The current title becomes the browser's back label, which BrowserFragment shows only
		// when it is under 6 characters.
		bundle.putString("navigation_back_text", navigationTitleText);

		BrowserFragment fragment = new BrowserFragment();
		fragment.setArguments(bundle);
		((BaseContainerFragment)getParentFragment()).pushFragment(fragment, true);
	}

	/**
	 * URLからMp3をプレイします。
	 *
	 * @param button MP3再生ボタンのタップ時識別用変数
	 * @param item   タップした記事アイテムデータ
	 */
	public void playNetMp3(Button button, CommonsDetailItem item) {
		// The item and its button are stored before the item's URL is handed to the network
		// player.
		playingItem = item;
		setPlayingButton(button);
		playNetMp3(item.getUrl());
	}

	/**
	 * Mp3の再生終了時の処理
	 *
	 * @param button 再生ボタン
	 * @param item   記事アイテムデータ
	 */
	public void stop(final Button button, final CommonsDetailItem item) {
		super.stop();
		// After stopping, the button is bound again, so a later tap stops any current playback and
		// plays this item again.
		button.setOnClickListener(view -> {
            CommonsDetailFragment.this.stop();
            CommonsDetailFragment.this.playNetMp3(button, item);
        });
	}

	// region WebView用URL抽出
	private static List<String> lines(String input) {
		// Splits on newlines; trailing empty lines are dropped, and an empty string gives one
		// empty line.
		return Arrays.asList(input.split("\n"));
	}

	private static boolean hasURL(String input) {
		for (String line : lines(input)) {
			List<String> urls = extractURL(line);
			if (urls.size() > 0) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("SameParameterValue")
	private static List<String> extractURL(String input) {
		List<String> result = new ArrayList<>();
		// A match is http, https or ftp in any letter case, then "://", then one or more
		// characters from the listed set. It ends at the first character outside that set, such as
		// a space or a Japanese character.
		String regex = "((https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		while (matcher.find()) {
			result.add(input.substring(matcher.start(0), matcher.end(0)));
		}
		return result;
	}

	private static String htmlize(String title, String body) {
		// Lines become HTML breaks and are parsed into styled text. Linkify then adds link spans
		// for web URLs, e-mail addresses, phone numbers and map addresses, and the text is turned
		// back into HTML with anchors.
		String bodyHTML = ln2br(body);
		SpannableString spannableString = new SpannableString(Html.fromHtml(bodyHTML));
		Linkify.addLinks(spannableString, Linkify.ALL);
		String bodyHTML2 = Html.toHtml(spannableString);

		String h = htmlStartWithTitle(title);
		// The title is shown as an h1 above the body paragraph; htmlStartWithTitle also puts it in
		// the head's title element.
		String b = "<body><h1>" + title + "</h1><p>" + bodyHTML2 + "</p></body>";
		String e = htmlEnd();
		return h + b + e;
	}

	private static String htmlStartWithTitle(String title) {
		// The viewport fixes the page to the device width with zoom disabled. The style removes
		// body margins and pads the paragraphs and the h1, which gets a light gray background and
		// a colored top border.
		return String.format("<!doctype html><head>" +
						"<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><title>%s</title>" +
						"<style type=\"text/css\">" +
						" html,body { padding:0; margin: 0; }" +
						" p { padding:8px; }" +
						" h1 { font-size: medium; font-weight: bold; background: #f6f6f6; border-top: 1px solid #da9000; padding:4px; margin: 0; }" +
						" </style>" +
						"</head>",
				title);
	}

	private static String ln2br(String input) {
		String result = "";
		for (String line : lines(input)) {
			// Each line gets "<br />" appended: "a\nb" becomes "a<br />b<br />", and an empty body
			// becomes "<br />".
			result = result + line + "<br />";
		}
		return result;
	}

	private static String htmlEnd() {
		return "</html>";
	}
	// endregion
}
