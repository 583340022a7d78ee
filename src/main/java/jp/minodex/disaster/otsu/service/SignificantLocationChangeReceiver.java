/*
 * Responds to a broadcast by enrolling the stored device token with the user's location through
 * SignificantLocationChangeService.enrollDeviceToken. onReceive resets the enrolled flag, starts
 * CoreLocationManager with the listener and keeps whatever location the manager already holds as a
 * fallback. A location update enrolls with the new location and stops the manager. A one-minute
 * handler timeout enrolls the fallback if no update has enrolled, then stops the manager if it is
 * still running. The flag and the fallback are instance fields shared by the listener, onReceive
 * and the timeout runnable.
 */
package jp.minodex.disaster.otsu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.core.sensor.CoreLocationManager;

public class SignificantLocationChangeReceiver extends BroadcastReceiver {

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the receiver, and the timeout runnable runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Wait for a location update, in milliseconds: 60000 ms is one minute.
     */
    private int timeoutDelay = 60000;

    /**
     * Fallback location for the timeout. It is not cleared at the start of onReceive, so a value
     * from an earlier broadcast on this instance remains if neither check finds a location.
     */
    private Location timeoutLocation;

    private SignificantLocationChangeReceiver.LocationUpdateListener locationUpdateListener = new SignificantLocationChangeReceiver.LocationUpdateListener();

    /**
     * Every update enrolls with the new location, sets the flag that stops the timeout from
     * enrolling again, and stops location tracking.
     */
    private class LocationUpdateListener implements CoreLocationInterface.CoreLocationUpdateListener {

        @Override
        public void onUpdate(Location oldLocation, long updateCount, Location newLocation, long locationCallTimeStamp) {

            LogFileWriter.getInstance().putLocation(AppUtil.getTag(), newLocation);

            LogFileWriter.getInstance().putString(AppUtil.getTag(), "stop CoreLocationManager because update location");
            SignificantLocationChangeService.enrollDeviceToken(newLocation);
            didEnrollByUpdatedLocation = true;

            CoreLocationManager.getInstance().stop();
        }
    };

    /**
     * Written by the listener and read by the timeout runnable; onReceive resets it to false
     * before tracking starts.
     */
    private boolean didEnrollByUpdatedLocation;

    /**
     * CoreLocationManagerからユーザの位置情報を取得し、デバイストークンを登録します。
     * 一定時間内に位置情報が更新されない場合は、それまでに得た位置情報で登録し
     * CoreLocationManagerを止めます。
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        LogFileWriter.getInstance().putString(AppUtil.getTag(), "has received SignificantLocationChangeService.ACTION");

        AppConfig.getInstance().setBroadcastRecieverContext(context);

        // With no hostname set, the first entry of AppConfig.HOSTNAMES becomes the default.
        if (AppConfig.getInstance().getHostname() == null) {
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
        }

        // Without a stored token there is nothing to enroll, so the broadcast is passed to
        // fetchDeviceToken and the method returns before location tracking starts.
        if (UserDefaults.getInstance().getDeviceToken() == null) {
            fetchDeviceToken(context, intent);
            return;
        }

        didEnrollByUpdatedLocation = false;

        LogFileWriter.getInstance().putString(AppUtil.getTag(), "start CoreLocationManager");

        CoreLocationManager.getInstance().prepare(context);
        // Tracking starts before the cached locations are read; a fresh location may arrive later
        // through locationUpdateListener.
        CoreLocationManager.getInstance().start(locationUpdateListener);


        // The stale location is checked first and the normal one second, so when both exist the
        // normal location overwrites the stale one as timeoutLocation.
        if (CoreLocationManager.getInstance().hasPossiblyStaleLocation()) {
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager has possibly stale location");
            LogFileWriter.getInstance().putLocation(AppUtil.getTag(), CoreLocationManager.getInstance().getPossiblyStaleLocation());
            timeoutLocation = CoreLocationManager.getInstance().getPossiblyStaleLocation();
        }

        if (CoreLocationManager.getInstance().hasLocation()) {
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager has normal location");
            LogFileWriter.getInstance().putLocation(AppUtil.getTag(), CoreLocationManager.getInstance().getLocation());
            timeoutLocation = CoreLocationManager.getInstance().getLocation();
        }

        // タイムアウト時は取得済みの位置情報で登録し、CoreLocationManagerを止める
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs timeoutDelay after onReceive. It enrolls the fallback only when no update
                // has enrolled yet and some location was found. It then stops the manager unless
                // the listener has already stopped it.
                if (!didEnrollByUpdatedLocation && timeoutLocation != null) {
                    LogFileWriter.getInstance().putString(AppUtil.getTag(),"will enroll timeoutLocation as current location");
                    SignificantLocationChangeService.enrollDeviceToken(timeoutLocation);
                }

                if (!CoreLocationManager.getInstance().isRunning) {
                    LogFileWriter.getInstance().putString(AppUtil.getTag(),"CoreLocationManager is already stopped(maybe updated location...see above line)");
                    return;
                }
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "stop CoreLocationManager because time out occured");
                CoreLocationManager.getInstance().stop();
            }
        }, timeoutDelay);
    }

    private boolean isDetectingHostname = false;

    private void setupHostname(final int index, final Context context, final Intent intent) {

        if (isDetectingHostname) {
            return;
        }
        isDetectingHostname = true;

        if (index >= AppConfig.HOSTNAMES.size()) {
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "No hostname candidate !");
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Set forcely 0 index hostname. -> " + AppConfig.HOSTNAMES.get(0));
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
            handler.post(new Runnable() {
                @Override
                public void run() {

                    onReceive(context, intent);
                }
            });
            return;
        }

        final String hostname = AppConfig.HOSTNAMES.get(index);

        Thread th =  new Thread(new Runnable(){
            @Override
            public void run() {

                HttpsURLConnection connection = null;

                try {
                    String url_string = URLStringFactory.URLStringForHostnameDetecting(hostname) + ":443";
                    Log.e(AppUtil.getTag(), url_string);
                    URL url = new URL(url_string);
                    connection = (HttpsURLConnection)url.openConnection();

                    if (AppConfig.DEBUG) {

                        // 証明書チェックを行う実装
                        TrustManager[] tms = new TrustManager[] { new X509TrustManager() {
                            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                                if (certs == null || certs.length <= 0) {
                                    // 証明書が無い場合は落とす
                                    throw new IllegalArgumentException("Invalid arguement.");
                                }

                                // 期限切れの場合は落とす
                                certs[0].checkValidity();
                            }
                        } };

                        SSLContext sslContext = null;
                        sslContext = SSLContext.getInstance("SSL");
                        sslContext.init(null, tms, new SecureRandom());
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    connection.setReadTimeout(5 * 1000);
                    connection.setConnectTimeout(5 * 1000);
                    connection.connect();

                    int response_code = connection.getResponseCode();
                    if (response_code >= 400) {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "Response code is >= 400. Retry !");
                        connection.disconnect();
                        isDetectingHostname = false;
                        setupHostname(index + 1, context, intent);
                        return;
                    }

                    connection.disconnect();
                    isDetectingHostname = false;
                    AppConfig.getInstance().setHostname(hostname);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            onReceive(context, intent);
                        }
                    });

                } catch (Exception e) {

                    LogFileWriter.getInstance().putString(AppUtil.getTag(), "Exception occured. " + e.getMessage() + " Retry !");
                    if (connection != null) {
                        connection.disconnect();
                    }
                    isDetectingHostname = false;
                    setupHostname(index + 1, context, intent);

                }
            }
        });
        th.start();
    }

    private void fetchDeviceToken(final Context context, final Intent intent) {
    }
}
