/*
 * Wraps a Street View panorama view and tells a callback whether a panorama was found at the
 * position given in its options. ready fetches the panorama asynchronously. With a position, it
 * moves the panorama there and checks for a location one second later; without one, it reports
 * false at once.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.StreetViewPanoramaView;

/**
 * Google maps パノラマビュー用
 */
public class PanoramaView extends StreetViewPanoramaView {
    private static final int GSM_PANORAMA_POSITION_QUERY_DELAY_MS = 1000;

    private StreetViewPanoramaOptions options;
    /**
     * Created without a looper argument, so it binds to the constructing thread and the delayed
     * check runs on that thread.
     */
    private Handler handler = new Handler();

    public PanoramaView(Context context) {
        super(context);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PanoramaView(Context context, StreetViewPanoramaOptions options) {
        super(context, options);
        this.options = options;
    }

    private PanoramaViewCallback callback;

    public void setCallback(PanoramaViewCallback callback) {
        this.callback = callback;
    }

    public interface PanoramaViewCallback {
        void onPanoramaViewReady(Boolean hasLocation);
    }

    public void ready() {
        getStreetViewPanoramaAsync( (StreetViewPanorama panorama) -> {
            // Only the options constructor sets options, so a view built from XML always reports
            // false.
            if (options != null && options.getPosition() != null) {
                panorama.setPosition(options.getPosition());

                // The location is read after the delay rather than right after setPosition; a null
                // location is reported as no panorama found.
                handler.postDelayed(() -> {
                    if (null != callback) {
                        callback.onPanoramaViewReady(panorama.getLocation() != null);
                    }

                }, GSM_PANORAMA_POSITION_QUERY_DELAY_MS);
            } else {
                if (null != callback) {
                    callback.onPanoramaViewReady(false);
                }
            }
        });
    }

}
