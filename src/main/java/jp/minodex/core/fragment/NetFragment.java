/*
 * Runs HTTP fetches on background threads and delivers each result on the main handler, choosing
 * the request type from the listener's interface. Each fetch posts an increment of pendingCount
 * and starts the activity indicator. When the worker ends, whether it succeeds or fails, it posts
 * a decrement, and the indicator stops only once the count reaches zero. onPause stops the
 * indicator at once without touching the count.
 */
package jp.minodex.core.fragment;

import android.graphics.Bitmap;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;

public class NetFragment extends OverlayFragment implements NetFragmentInterface {

    public static NetFragment newInstance() {
        return new NetFragment();
    }

    // Number of fetches still running. Only touched on the main thread.
    private int pendingCount;

    /**
     * Base callback; onFailed receives fetch errors on the main thread.
     */
    public interface Listener {
        public void onFailed(Exception e);
    }

    public interface StringListener extends Listener {
        public void onSucceeded(String string);
    }

    public interface BitmapListener extends Listener {
        public void onSucceeded(Bitmap bitmap);
    }

    public interface ByteArrayListener extends Listener {
        public void onSucceeded(byte[] byteArray);
    }

    /**
     * Holds one listener for one request; the listener's interface decides whether a string, a
     * bitmap or raw bytes are fetched.
     */
    private class Fetcher {

        Listener listener;

        public Fetcher(Listener listener) {
            this.listener = listener;
        }

        public void fetch(final String URL) {

            Log.e(AppUtil.getTag(), URL);

            // The increment is posted before the worker starts, so on the main looper it always
            // runs ahead of the matching decrement from finally.
            presentIndicator();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        if (listener instanceof StringListener) {
                            getString(URL, (StringListener)listener);
                        }
                        else if (listener instanceof BitmapListener) {
                            getBitmap(URL, (BitmapListener)listener);
                        }
                        else {
                            // Any listener that is neither a StringListener nor a BitmapListener
                            // is cast here. A plain Listener therefore fails with a
                            // ClassCastException that reaches onFailed.
                            getByteArray(URL, (ByteArrayListener)listener);
                        }
                    }
                    catch (final Exception e) {

                        // Errors thrown on the worker are handed to the listener on the main
                        // thread.
                        MainApplication.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailed(e);
                                }
                            }
                        });
                    }
                    finally {
                        // Runs on success and failure alike, so every increment gets its decrement
                        // and the count stays balanced.
                        finishIndicator();
                    }
                }
            }).start();
        }

        private void getString(String URL, final StringListener listener) throws Exception {

            final String string = HttpClient.getString(URL);
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceeded(string);
                }
            });
        }

        private void getBitmap(String URL, final BitmapListener listener) throws Exception {

            final Bitmap bitmap = HttpClient.getBitmap(URL);
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceeded(bitmap);
                }
            });
        }

        private void getByteArray(String URL, final ByteArrayListener listener) throws Exception {

            // Whether the URL starts with "https" is passed to HttpClient along with the URL.
            final byte[] byteArray = HttpClient.getByteArray(URL, 0, URL.startsWith("https"));
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceeded(byteArray);
                }
            });
        }
    }

    @Override
    public void fetch(String URL, StringListener listener) {

        new Fetcher(listener).fetch(URL);
    }

    @Override
    public void fetch(String URL, BitmapListener listener) {

        new Fetcher(listener).fetch(URL);
    }

    @Override
    public void fetch(String URL, ByteArrayListener listener) {

        new Fetcher(listener).fetch(URL);
    }

    /**
     * Stops the indicator when leaving the screen; running fetches still decrement the count when
     * they finish.
     */
    @Override
    public void onPause() {

        super.onPause();

        // 画面遷移時にIndicatorを止める
        hideIndicator();
    }

    private void presentIndicator() {

        // Indicatorの操作は常にUIスレッドで処理する
        MainApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {

                // Counted before the view check, so a fetch started without a view still balances
                // with its later decrement.
                pendingCount++;

                if (NetFragment.this.view == null || !isAdded()) {
                    return;
                }

                ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
                if (activityIndicatorView != null) {
                    activityIndicatorView.start();
                }
            }
        });
    }

    private void finishIndicator() {

        MainApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {

                // For example, with two overlapping fetches the count goes 1, 2, then 1 when the
                // first ends, so the indicator keeps spinning. It stops only when the count
                // reaches 0.
                if (--pendingCount > 0 || NetFragment.this.view == null || !isAdded()) {
                    return;
                }

                ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
                if (activityIndicatorView != null) {
                    activityIndicatorView.stop();
                }
            }
        });
    }

    private void hideIndicator() {

        // Indicatorの操作は常にUIスレッドで処理する
        MainApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {

                if (NetFragment.this.view == null || !isAdded()) {
                    return;
                }

                ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
                if (activityIndicatorView != null) {
                    activityIndicatorView.stop();
                }
            }
        });
    }
}
