/*
 * Downloads a GeoJSON document on a background thread, checks that it is a FeatureCollection, and
 * gives it to a HazardFetcherListener as a JSONObject. Both listener callbacks are posted through
 * the inherited handler, so they do not run on the worker thread. The indicator methods do nothing
 * here, so no progress UI is shown.
 */
package jp.minodex.guide.net.fetcher;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;

import org.json.JSONObject;

public class HazardFetcher extends Fetcher {

    private HazardFetcherListener listener;
    private String URLString;

    /**
     * This constructor leaves URLString and listener null, so fetch only reports a null-URL
     * failure to fetchFailure.
     */
    public HazardFetcher(Fragment f) {
        super(f);
    }

    public HazardFetcher(Fragment f, String URLString, HazardFetcherListener listener) {
        super(f);
        this.URLString = URLString;
        this.listener = listener;
    }

    public void fetch() {
        try {
            if (this.URLString == null) {
                Exception e = new Exception("URLString is null.");
                this.fetchFailure(e);
                if (this.listener != null) this.handler.post(() -> this.listener.onFailed(e));
                return;
            }
            Log.e(AppUtil.getTag(), this.URLString);
            Thread thread = new Thread(() -> {
                try {
                    // fetchSuccess runs on this worker thread; only the listener calls are posted.
                    String response = HttpClient.getString(this.URLString);
                    fetchSuccess(response);
                } catch (Exception e) {
                    fetchFailure(e);
                    if (listener != null) handler.post(() -> this.listener.onFailed(e));
                }
            });
            thread.start();
        } catch (Exception e) {
            this.fetchFailure(e);
            if (this.listener != null) this.handler.post(() -> this.listener.onFailed(e));
        }
    }

    public void fetchSuccess(String response) {
        try {
            GeoJSONObject featureCollection = GeoJSON.parse(response);
            // Any other GeoJSON type, such as a single Feature or a bare geometry, is reported as
            // a failure.
            if (!(featureCollection instanceof FeatureCollection)) {
                if (this.listener != null) {
                    Exception e = new Exception("URLString is null.");
                    this.handler.post(() -> this.listener.onFailed(e));
                }
                return;
            }
            // The listener receives a JSONObject built from the parsed collection rather than the
            // response string.
            JSONObject object = featureCollection.toJSON();
            if (this.listener != null) this.handler.post(() -> this.listener.onSucceeded(object));

        } catch (Exception e) {
            if (this.listener != null) this.handler.post(() -> this.listener.onFailed(e));
        }
    }

    public void presentIndicator() {
    }

    public void hideIndicator() {
    }

    public interface HazardFetcherListener {
        void onSucceeded(JSONObject result);

        void onFailed(Exception e);
    }
}
