/*
 * Base fragment that shows and hides an activity indicator found in its root view and stacks
 * status overlays on that root when it is a FrameLayout. setupFailedReverseGeocoding adds an error
 * layout with an image picked from a geocoding status, and setupOffline adds an offline layout.
 * Both overlays are kept in fields so that setupOnline can remove them before calling onResume to
 * reload the screen. The indicator methods log and return while the root view is null.
 */
package jp.minodex.core.fragment;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;

public class CoreFragment extends Fragment {
    /**
     * Root view that subclasses assign; every method here works on it, and the overlay methods
     * need it to be a FrameLayout so they can add children.
     */
    public View view;

    /**
     * Last failure overlay added to the root, kept so removeFailedReverseGeocodingIfNeeded and
     * setupOnline can detach it.
     */
    public FrameLayout failedReverseGeocoding;

    /**
     * Last offline overlay added by setupOffline, detached again by setupOnline.
     */
    public FrameLayout offline;

    /**
     * Title copied into the failure overlay's title bar when that overlay is built.
     */
    public String navigationTitleText;

    public void presentIndicator() {

        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }
    }

    public void hideIndicator() {

        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }

    public String getNavigationTitleText() {
        return navigationTitleText;
    }

    public void removeFailedReverseGeocodingIfNeeded() {

        // 既にFrameLayoutが乗っているなら、それを取り除く。
        if (failedReverseGeocoding != null) {

            ((FrameLayout)view).removeView(failedReverseGeocoding);
        }
    }

    /**
     * Maps the status to an image. For example, "OVER_QUERY_LIMIT" shows the over_query_limit
     * image, while null or any unlisted string keeps the generic failure image.
     */
    public void setupFailedReverseGeocoding(String status) {

        // 必ずFrameLayoutが存在する場合のみ処理を行う。
        if (
                !(view instanceof FrameLayout)
                || getActivity() == null
                || getActivity().getLayoutInflater() == null
            ) {

            // Without a FrameLayout root and an attached activity there is nothing to inflate into
            // or stack on, so nothing is built.
            return;
        }

        failedReverseGeocoding = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.failed_reverse_geocoding, null);

        // すでにnavigationTitleTextがセットされている場合にのみ呼び出される想定であるが、更新しとく。
        LinearLayout navigationTitle = (LinearLayout)failedReverseGeocoding.findViewById(R.id.navigation_title);
        TextView navigationTitleTextView = (TextView)navigationTitle.findViewById(android.support.v4.R.id.title);
        navigationTitleTextView.setText(navigationTitleText);

        // Default used when the status is null or matches none of the four strings below.
        int drawable = R.drawable.failed_reverse_geocoding;
        if (status != null) {

            if (status.equals("ZERO_RESULTS")) {
                drawable = R.drawable.failed_reverse_geocoding_zero_results;
            }
            else if (status.equals("OVER_QUERY_LIMIT")) {
                drawable = R.drawable.failed_reverse_geocoding_over_query_limit;
            }
            else if (status.equals("REQUEST_DENIED")) {
                drawable = R.drawable.failed_reverse_geocoding_request_denied;
            }
            else if (status.equals("INVALID_REQUEST")) {
                drawable = R.drawable.failed_reverse_geocoding_invalid_request;
            }
        }

        ImageView errorImage = (ImageView)failedReverseGeocoding.findViewById(R.id.error_image);
        errorImage.setImageResource(drawable);
        ((FrameLayout) view).addView(failedReverseGeocoding);
    }

    public void setupOffline() {

        // 必ずFrameLayoutが存在する場合のみ処理を行う。
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // Only the root type is checked here, so an activity must be attached when this is called.
        offline = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.core_fragment_offline, null);
        ((FrameLayout)view).addView(offline);
    }

    /**
     * Detaches both overlays and then calls onResume, so the screen reloads without the offline or
     * failure layer.
     */
    public void setupOnline() {

        if (!(view instanceof FrameLayout)) {
            return;
        }

        if (offline != null) {

            ((FrameLayout)view).removeView(offline);
        }

        // Uses the same removal as callers outside this method, so a failure overlay from before
        // the outage is cleared too.
        removeFailedReverseGeocodingIfNeeded();

        // オンライン復帰時に画面を再読み込みする。
        onResume();
    }
}
