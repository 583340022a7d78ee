/*
 * Fragment that shows a web page in a WebView under a navigation bar whose back button walks the
 * page history before leaving. onCreateView reads the start URL, title and back label from the
 * arguments and builds the bar. onResume adds a new WebView to web_layout when none exists, and
 * onDestroyView destroys it. The WebViewClient shares state with the fragment: canDisplayProgress
 * decides whether a load starts the activity indicator, a missing title is filled from the first
 * finished page, and firstLoadedURLString keeps the first URL reached.
 */
package jp.minodex.guide.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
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
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;

public class BrowserFragment extends CoreFragment {
    /** Backキーのラベル */
    private String navigationBackText;

    /** WebView */
    protected WebView webView;

    /** WebViewに表示するURL */
    private String URLString;

    /**
     * 最初に読み込まれたURL
     */
    private String firstLoadedURLString;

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
        view = inflater.inflate(R.layout.browser_fragment, null);
        // Without arguments the title becomes empty and URLString stays null; with arguments, a
        // missing "navigation_title_text" leaves the title null, which lets onPageFinished take
        // the page's own title.
        if (getArguments() == null) {
            navigationTitleText = "";
        } else {
            URLString = this.getArguments().getString("url_string");
            navigationTitleText = this.getArguments().getString("navigation_title_text");
            navigationBackText = this.getArguments().getString("navigation_back_text");
        }
        // Set before setupWebView can run, so the Boolean is non-null when onPageStarted unboxes
        // it.
        canDisplayProgress = true;

        setupNavigation();
        return view;
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // A WebView is created and added to web_layout once per view.
        if (webView == null) {
            setupWebView();
        }
    }

    /**
     * The WebView goes with its view; the next view gets its own on resume.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * ナビゲーションバーをセットアップ
     */
    protected void setupNavigation() {
        LinearLayout navigationView = (LinearLayout)view.findViewById(R.id.navigation);

        // タイトル
        View title = navigationView.findViewById(R.id.navigation_title);
        TextView titleText = (TextView) title.findViewById(android.support.v4.R.id.title);
        titleText.setText(navigationTitleText);

        // 戻るボタン
        View nextButton = navigationView.findViewById(R.id.left_button);
        ImageView imageView = (ImageView) nextButton.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.navigation_back_indicator);

        TextView buttonTitleTextView = (TextView) nextButton.findViewById(android.support.v4.R.id.title);
        // The custom label is shown only when it is non-null and under 6 characters; otherwise the
        // default label string is used.
        if (navigationBackText != null && navigationBackText.length() < 6) {
            buttonTitleTextView.setText(navigationBackText);
        }
        else {
            buttonTitleTextView.setText(getString(R.string.navigation_back_button_label));
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(AppUtil.getTag(), "URLString:" + URLString);
                Log.e(AppUtil.getTag(), "WebView#getOriginalUrl():" + webView.getOriginalUrl());
                Log.e(AppUtil.getTag(), "WebView#getUrl():" + webView.getUrl());
                // Goes back inside the WebView while the page's original URL differs from the
                // start URL and there is history. After loading URLString and following one link,
                // the first tap returns to URLString; there the URLs match, so the next tap
                // leaves. A null URLString never blocks going back.
                if (webView != null &&
                        (URLString == null ||
                                !URLString.equals(webView.getOriginalUrl())) && webView.canGoBack()) {
                    webView.goBack();
                }
                else if (getActivity().getSupportFragmentManager().findFragmentByTag("modal") != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(BrowserFragment.this);
                    ft.commitAllowingStateLoss();
                }
                else {
                    AppConfig.getInstance().getMainActivity().onBackPressed();
                }
            }
        });

        // 次へボタン
        View rightButton = navigationView.findViewById(R.id.right_button);
        // No forward action exists here, so the right button is hidden.
        rightButton.setVisibility(View.GONE);
    }

    /**
     * プログレス表示を行うかを制御するフラグ.
     */
    private Boolean canDisplayProgress;

    /**
     * WebViewをセットアップ
     */
    protected void setupWebView() {
        final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // アプリ内でのファイルアクセスのみプログレスバーを消す
                canDisplayProgress = true;
                // Only links the page itself follows pass through here, so the first loadUrl keeps
                // the value set in onCreateView. A "file" URL turns the indicator off, and any
                // other URL turns it back on. Returning false lets the WebView load the URL
                // itself.
                if (url.startsWith("file")) {
                    canDisplayProgress = false;
                }
                return false;
            }

            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                if (canDisplayProgress && activityIndicatorView != null) {
                    activityIndicatorView.start();
                }
            }

            /**
             * ページをロード・完了
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // The title comes from the page only when none was given; once set it stays, so
                // later pages do not replace it.
                if (navigationTitleText == null) {
                    navigationTitleText = webView.getTitle();
                    LinearLayout navigationView = (LinearLayout)BrowserFragment.this.view.findViewById(R.id.navigation);
                    View title = navigationView.findViewById(R.id.navigation_title);
                    TextView titleText = (TextView) title.findViewById(android.support.v4.R.id.title);
                    titleText.setText(navigationTitleText);
                }
                // Keeps the first URL whose load finishes, unless doUpdateVisitedHistory has
                // already recorded one.
                if (firstLoadedURLString == null) {
                    firstLoadedURLString = url;
                }
                if (activityIndicatorView != null) {
                    activityIndicatorView.stop();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed load stops the indicator, just as a finished one does.
                if (activityIndicatorView != null) {
                    activityIndicatorView.stop();
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
                // Records the first non-reload history entry whose URL is not the start URL, if
                // nothing is recorded yet.
                if (!url.equals(URLString)) {
                    if (!isReload && firstLoadedURLString == null) {
                        firstLoadedURLString = url;
                    }
                }
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        };

        // Built from the activity on each setupWebView call, so each new view gets a fresh WebView
        // that onDestroyView can destroy.
        webView = new WebView(getActivity());

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true); // localStorage
        webView.getSettings().setDatabaseEnabled(true); // Web SQL Database
        webView.getSettings().setAppCacheEnabled(false); // AppCache
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(true);
        // Fully transparent background, so the layout behind the page shows through until the
        // content draws.
        webView.setBackgroundColor(0x00000000);
        webView.setWebViewClient(webViewClient);
        LinearLayout webLayout = (LinearLayout)view.findViewById(R.id.web_layout);
        // Full width, with the height following the page content.
        webLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView.loadUrl (URLString);
    }

}
