/*
 * Downloads the commons feed for a fixed prefecture and city on a background thread and passes the
 * text to a HomeFragment through setFeed. Any failure, including a null URL, goes through
 * fetchFailure, which loads a bundled no-data asset and delivers it through the same success path.
 * As a result, the fragment receives a feed whenever that asset loads. The feed indicator is shown
 * at the start and hidden when a result is delivered.
 */
package jp.minodex.guide.net.fetcher;

import android.support.v4.app.Fragment;
import android.util.Log;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.HomeFragment;

public class FeedFetcher extends Fetcher {

    private String prefecture = "滋賀県";
    private String city = "大津市";

    public FeedFetcher(Fragment f) {
        super(f);
    }

    public void fetch() {
        // When the main activity holds a GCM intent, the fetch is skipped entirely and no
        // indicator is shown.
        if (AppConfig.getInstance().getMainActivity() != null &&
                AppConfig.getInstance().getMainActivity().getGcmIntent() != null) {
            return;
        }
        Log.e(AppUtil.getTag(), "fetch: Start now.");
        presentIndicator();
        final String URLString = URLStringFactory.URLStringForCommonsFeed(prefecture, city);

        if (URLString == null) {
            Log.e(AppUtil.getTag(), "fetch: URLString is null.");
            this.fetchFailure(new Exception("URLString is null."));
            this.handler.post(this::hideIndicator);
            return;
        }
        Log.e(AppUtil.getTag(), URLString);
        Thread thread = new Thread(() -> {
            try {
                String response = HttpClient.getString(URLString);
                Log.e(AppUtil.getTag(), "fetch: " + response);
                fetchSuccess(response);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "fetch: ", e);
                fetchFailure(e);
                this.handler.post(this::hideIndicator);
            }
        });
        thread.start();
    }

    public void fetchSuccess(final String response) {
        // The indicator is hidden before the attach check so that it does not stay visible on a
        // detached fragment.
        this.handler.post(() -> {
            hideIndicator();
            if (!fragment.isAdded()) {
                Log.e(AppUtil.getTag(), "fetchSuccess: fragment is not attached.");
                return;
            }
            if (fragment instanceof HomeFragment) {
                Log.e(AppUtil.getTag(), "fetchSuccess: done.");
                ((HomeFragment)fragment).setFeed(response);
            }
        });
    }

    // On failure, fall back to the bundled "no data" feed.
    public void fetchFailure(Exception e) {
        super.fetchFailure(e);
        try {
            // The asset is loaded on whichever thread reported the failure, which is the worker
            // thread for network errors.
            String response = AppUtil.loadTextAsset("feed_no_data.json", AppConfig.getInstance().getMainActivity());
            fetchSuccess(response);
        } catch (Exception ignored) {
        }
    }

    public void presentIndicator() {
        if (fragment instanceof HomeFragment) {
            ((HomeFragment)fragment).presentFeedIndicator();
        }
    }

    public void hideIndicator() {
        if (fragment instanceof HomeFragment) {
            ((HomeFragment)fragment).hideFeedIndicator();
        }
    }
}
