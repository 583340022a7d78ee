/*
 * Downloads a place-list JSON from a URL on a background thread, parses it with Gson into
 * PlaceResponse, and hands the first place's content to a FetchListener. The fragment's indicator
 * is shown before the request and hidden after either outcome. Every listener call and indicator
 * change is posted through a Handler created with the fetcher, so none of them runs on the worker
 * thread.
 */
package jp.minodex.guide.net.fetcher;

import android.os.Handler;

import com.google.gson.Gson;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.net.HttpClient;

public class APIContentFetcher {

    private FetchListener listener;
    private CoreFragment fragment;
    /**
     * The Handler is bound to the Looper of the thread that constructs the fetcher, so the fetcher
     * must be built on a thread that has a Looper, normally the main thread.
     */
    private Handler handler = new Handler();

    public APIContentFetcher(CoreFragment fragment, FetchListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    public void fetch(final String URLString) {
        // Without a fragment no indicator can be shown, so the failure is reported synchronously
        // and no thread is started.
        if (this.fragment == null) {
            if (this.listener != null) this.listener.onFailed(new Exception("Fragment isn't set."));
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.presentIndicator();
            }
        });
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String body = HttpClient.getString(URLString);
                    final PlaceResponse response = new Gson().fromJson(body, PlaceResponse.class);
                    if (response == null) throw new Exception("Response is empty.");
                    handler.post(new Runnable() {
                        public void run() {
                            // onSucceeded fires only when the first place and its content both
                            // exist. Otherwise nothing is reported, but the indicator is still
                            // hidden.
                            if (listener != null &&
                                    response.getPlaces() != null &&
                                    !response.getPlaces().isEmpty() &&
                                    response.getPlaces().get(0) != null &&
                                    response.getPlaces().get(0).getContent() != null
                            ) {
                                listener.onSucceeded(response.getPlaces().get(0).getContent());
                            }
                            fragment.hideIndicator();
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) listener.onFailed(e);
                            fragment.hideIndicator();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public interface FetchListener {
        void onSucceeded(String content);
        void onFailed(Exception e);
    }
}
