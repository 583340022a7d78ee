/*
 * Shows a web page inside the app in a WebView, loading the URL given in the "href" argument, or a
 * fixed default, and drives a toolbar made of a title, a progress bar and back, forward and close
 * buttons. An inner ViewClient refreshes the toolbar each time a page finishes, based on the
 * WebView's history. An anonymous chrome client feeds the progress bar, asks the user about
 * geolocation and grants storage quota. Links starting with "tel:" are not loaded; they open
 * TelDialogFragment, which asks for confirmation before handing the number to another app.
 */
package jp.minodex.disaster.otsu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.disaster.otsu.R;

/**
 * WebBrowserFragment
 *
 */
public class OtsuWebBrowserFragment extends CoreFragment {
    private static final String TAG = "OtsuWebBrowserFragment";

    /**
     * These views are assigned in onCreateView and read from the WebView callbacks, so the
     * callbacks depend on onCreateView having assigned them.
     */
    private TextView urlTitle;
    private WebView otsuWebView;
    private ProgressBar progressBar;
    private ImageButton backButton, forwardButton,closeButton;

    public OtsuWebBrowserFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default is used when the fragment has no arguments; the two-argument getString below
        // also falls back to it when "href" is absent.
        String urlString = "http://www.google.com";
        if(getArguments() != null) {
            urlString = getArguments().getString("href", "http://www.google.com");
        }
        final View view = inflater.inflate(R.layout.otsu_web_browser_fragment, container, false);

        this.otsuWebView = (WebView) view.findViewById(R.id.webview);
        // ViewClient is an inner class so that it can reach the toolbar fields and close() of this
        // fragment.
        this.otsuWebView.setWebViewClient(new ViewClient());
        this.otsuWebView.setWebChromeClient(new WebChromeClient() {
            // Each of the three dialog paths answers the callback exactly once: "yes" grants,
            // while "no" and cancel deny. The last argument, false, means the choice is not
            // retained, so the page is asked about again on its next request.
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // 位置情報利用の許可確認
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(origin + " が位置情報の利用を求めています。許可しますか？");
                alert.setPositiveButton("はい", (dialog, whichButton) -> callback.invoke(origin, true, false));
                alert.setNegativeButton("いいえ", (dialog, whichButton) -> callback.invoke(origin, false, false));
                alert.setOnCancelListener(dialog -> callback.invoke(origin, false, false));
                alert.create().show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            // WebViewの容量不足エラー対処
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                long currentQuota, long estimatedSize, long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                // Grants a fixed 5 * 1024 * 1024 = 5,242,880 bytes, whatever estimatedSize or
                // totalUsedQuota the page reports.
                quotaUpdater.updateQuota(5 * 1024 * 1024);
            }
        });
        // 位置情報の有効化
        this.otsuWebView.getSettings().setGeolocationEnabled(true);
        // javascriptの有効化
        this.otsuWebView.getSettings().setJavaScriptEnabled(true);
        // WebViewの容量不足エラー対処
        this.otsuWebView.getSettings().setDomStorageEnabled(true);
        // Wide viewport together with overview mode fits the page width to the screen; built-in
        // zoom stays on so pinch zoom works even though the zoom buttons are hidden below.
        this.otsuWebView.getSettings().setBuiltInZoomControls(true);
        this.otsuWebView.getSettings().setUseWideViewPort(true);
        this.otsuWebView.getSettings().setLoadWithOverviewMode(true);
        // ズームボタンの非表示
        this.otsuWebView.getSettings().setDisplayZoomControls(false);

        // URLの読み込み
        this.otsuWebView.loadUrl(urlString);

        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        this.backButton = (ImageButton) view.findViewById(R.id.back_button);
        // All three buttons start disabled; onPageFinished enables close, and enables back and
        // forward only when the history allows it.
        this.backButton.setEnabled(false);

        this.forwardButton = (ImageButton) view.findViewById(R.id.forward_button);
        this.forwardButton.setEnabled(false);

        this.closeButton =(ImageButton) view.findViewById(R.id.close_button);
        this.closeButton.setEnabled(false);

        this.urlTitle = (TextView)view.findViewById(R.id.url_title);
        // The page has not loaded yet at this point; onPageFinished replaces this text with the
        // loaded page's title.
        this.urlTitle.setText(this.otsuWebView.getTitle());

        return view;
    }

    /**
     * The removal is committed as a transaction, so the fragment is taken out when the fragment
     * manager runs it, not during this call.
     */
    public void close() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Declared static so the framework can recreate the dialog without an instance of the
     * enclosing fragment.
     */
    public static class TelDialogFragment extends DialogFragment {
        public static TelDialogFragment newInstance(String tel) {
            TelDialogFragment dialog = new TelDialogFragment();
            Bundle args = new Bundle();
            // The number is kept in the arguments bundle rather than a field so that it survives
            // the dialog being recreated.
            args.putString("tel_number",tel);
            dialog.setArguments(args);
            return dialog;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("確認");
            builder.setMessage("発信しますか?");
            builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The stored value is the whole "tel:..." URL from shouldOverrideUrlLoading,
                    // so the parsed Uri keeps its tel scheme and ACTION_VIEW hands it to a
                    // dialer-type activity.
                    String tel = (String)getArguments().get("tel_number");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(tel));
                    startActivity(intent);
                }
            });
            // Does nothing; the AlertDialog closes itself after any button click.
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }
    }

    public class ViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(ProgressBar.GONE);
            // タイトルとボタンの設定
            urlTitle.setText(view.getTitle());

            // Each button is first reset to off with no listener, then turned on only if the
            // history allows it. Without the reset, a button enabled for an earlier page would
            // stay active after the history changed.
            backButton.setEnabled(false);
            backButton.setImageResource(R.drawable.leftbutton_off);
            backButton.setOnClickListener(null);
            if(view.canGoBack()){
                backButton.setEnabled(true);
                backButton.setImageResource(R.drawable.leftbutton_on);

                // The lambda captures the callback's WebView, which is the same otsuWebView this
                // client was attached to.
                backButton.setOnClickListener(v -> view.goBack());
            }

            forwardButton.setEnabled(false);
            forwardButton.setImageResource(R.drawable.rightbutton_off);
            forwardButton.setOnClickListener(null);
            if(view.canGoForward()) {
                forwardButton.setEnabled(true);
                forwardButton.setImageResource(R.drawable.rightbutton_on);
                forwardButton.setOnClickListener(v -> view.goForward());
            }

            // Close is enabled once the first page finishes and is never disabled again.
            closeButton.setEnabled(true);
            closeButton.setImageResource(R.drawable.webview_close_on);
            closeButton.setOnClickListener(v -> close());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("SSL証明書が正しくないページのため、開くことができません。");
            // cancel() stops the load of the page with the certificate error; the OK button and
            // the back key both lead here.
            alert.setPositiveButton("OK", (dialog, whichButton) -> handler.cancel());
            alert.setOnKeyListener((dialog, keyCode, event) -> {
                // Acting only on ACTION_UP handles one back press once, instead of on both its
                // down and up events.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                }
                // Other keys return false so the dialog's default key handling still applies to
                // them.
                return false;
            });
            alert.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading tel: links. For any other URL, false
            // lets the WebView load it itself.
            if(url.startsWith("tel:")) {
                TelDialogFragment dialog = TelDialogFragment.newInstance(url);
                dialog.show(getActivity().getSupportFragmentManager(), "tel_dialog");
                return true;
            }
            return false;
        }
    }
}
