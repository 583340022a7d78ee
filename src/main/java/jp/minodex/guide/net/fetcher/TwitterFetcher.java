/*
 * Loads a list of Twitter accounts from the URL built by URLStringFactory and hands it to a
 * FetchListener, showing the fragment's indicator while the download runs on a worker thread.
 * Results and errors are posted back through a Handler, calling the listener first and hiding the
 * indicator second.
 */
package jp.minodex.guide.net.fetcher;

import android.os.Handler;

import com.google.gson.Gson;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.twitter.Account;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;

public class TwitterFetcher {

    private Handler handler;

    private FetchListener listener;

    private CoreFragment fragment;

    /**
     * コンストラクタ
     * @param fragment     CoreFragment
     * @param listener FetchListener
     */
    public TwitterFetcher(CoreFragment fragment, FetchListener listener) {

        // The Handler binds to the looper of the constructing thread, so construct this on the
        // main thread for the posted callbacks to run there.
        this.handler = new Handler();

        this.fragment = fragment;
        this.listener = listener;

    }

    /**
     * データフェッチ
     */
    public void fetch() {

        String url = URLStringFactory.URLForTwitter();

        // No fragment means no indicator to drive; the failure is reported synchronously on the
        // calling thread.
        if (this.fragment == null) {
            if (this.listener != null)
                this.listener.onFailed(new Exception("Fragment isn't set."));
            return;
        }

        this.handler.post(this.fragment::presentIndicator);

        new Thread(() -> {

            try {

                String string = HttpClient.getString(url);
                // Gson parses the body as a JSON array of Account and yields null for an empty
                // body, which is turned into a failure.
                final Account[] accounts = new Gson().fromJson(string, Account[].class);
                if (accounts == null) throw new Exception("Response is empty.");

                this.handler.post(() -> {
                    if (this.listener != null)
                        this.listener.onSuccess(accounts);
                    this.fragment.hideIndicator();
                });

            } catch (Exception exception) {

                this.handler.post(() -> {
                    if (this.listener != null)
                        this.listener.onFailed(exception);
                    this.fragment.hideIndicator();
                });

            }

        }).start();

    }

    public interface FetchListener {
        void onSuccess(Account[] accounts);
        void onFailed(Exception exception);
    }

}
