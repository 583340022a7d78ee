/*
 * On the boot-completed broadcast, stores the context in AppConfig and probes the
 * AppConfig.HOSTNAMES candidates in order over HTTPS, each probe on its own background thread. The
 * first candidate answering below 400 becomes AppConfig's hostname. An error status or an
 * exception moves on to the next index, and running out of candidates forces the first one.
 * Afterwards, if the user setting for significant-location-change monitoring is on,
 * SignificantLocationChangeService is started and bound, and serviceConnection calls schedule()
 * once connected.
 */
package jp.minodex.core.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.service.SignificantLocationChangeService;

/**
 * It is used for keeping observing Activity on system boot.
 * A part of crucial observation is performed in this class.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    private Timer timer;
    private static long timerInterval = 1000 * 60;
    private boolean isDetectingHostname;
    private Context context;
    private SignificantLocationChangeService significantLocationChangeService;


    public BootCompletedReceiver() {
        super();
        this.timer = new Timer();
    }

    @Override
    public void onReceive(Context context, Intent instance) {
        // Only BOOT_COMPLETED starts the probe; any other action returns without touching
        // AppConfig.
        if (instance.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.e(AppUtil.getTag(), "System has booted!");
        } else {
            return;
        }
        // Kept in a field because the worker threads and the service-start code read it after
        // onReceive returns.
        this.context = context;
        AppConfig.getInstance().setBroadcastRecieverContext(this.context);
        setupHostname(0);
    }

    private void setupHostname(final int i) {
        // Each step sets the flag and clears it just before recursing to i + 1, so the retry
        // passes this check while a separate call is turned away. The no-candidate branch leaves
        // the flag set, so later calls on this instance do nothing.
        if (isDetectingHostname) {
            return;
        }
        isDetectingHostname = true;

        // With the one candidate AppConfig provides, a failed probe at i = 0 recurses with i = 1.
        // Since 1 >= 1, entry 0 is set anyway, so the hostname is the same whether or not the
        // probe succeeds.
        if (i >= AppConfig.HOSTNAMES.size()) {
            // no candidate left.
            Log.e(AppUtil.getTag(), "No candidate !");
            Log.e(AppUtil.getTag(), "Force set " + AppConfig.HOSTNAMES.get(0) + "!");
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));

            // Start SignificantLocationChangeService
            if (UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
                Intent intent = new Intent(context.getApplicationContext(), SignificantLocationChangeService.class);
                this.context.getApplicationContext().startService(intent);
                context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                context.getApplicationContext().unbindService(serviceConnection);
                context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            return;
        }

        // Captured as final for the Runnable. The probe runs off the calling thread, and each
        // retry starts another thread from inside this one.
        final String hostname = AppConfig.HOSTNAMES.get(i);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection con = null;
                try {
                    String urlString = URLStringFactory.URLStringForHostnameDetecting(hostname) + ":443";
                    Log.e(AppUtil.getTag(), urlString);
                    URL url = new URL(urlString);
                    con = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.DEBUG) {
                        // In debug builds only the validity period of the server certificate is checked.
                        TrustManager[] tm = {
                                new X509TrustManager() {
                                    @Override
                                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                        if (chain == null || chain.length <= 0) {
                                            throw new IllegalArgumentException("Invalid arguement.");
                                        }
                                        X509Certificate cert = chain[0];
                                        cert.checkValidity();
                                    }

                                    @Override
                                    public X509Certificate[] getAcceptedIssuers() {
                                        return new X509Certificate[0];
                                    }

                                    @Override
                                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                                        // none
                                    }
                                }
                        };

                        SSLContext sc = SSLContext.getInstance("SSL");
                        sc.init(null, tm, new SecureRandom());

                        con.setSSLSocketFactory(sc.getSocketFactory());
                    }

                    // Five-second limits bound each candidate; a timeout throws and is handled
                    // like any other failure, by trying the next index.
                    con.setReadTimeout(5000);
                    con.setConnectTimeout(5000);
                    con.connect();
                    // Only statuses of 400 and above count as failure, so 3xx responses are
                    // accepted.
                    if (con.getResponseCode() >= 400) {
                        Log.e(AppUtil.getTag(), "Response code is >= 400. Retry !");
                        con.disconnect();
                        isDetectingHostname = false;
                        setupHostname(i + 1);
                        return;
                    }
                    con.disconnect();
                    isDetectingHostname = false;

                    AppConfig.getInstance().setHostname(hostname);

                    // Start SignificantLocationChangeService
                    if (UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
                        Intent intent = new Intent(context.getApplicationContext(), SignificantLocationChangeService.class);
                        context.getApplicationContext().startService(intent);
                        context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                        context.getApplicationContext().unbindService(serviceConnection);
                        context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                } catch (Exception ex) {
                    Log.e(AppUtil.getTag(), "Exception occured. Retry !");
                    if (con != null) {
                        con.disconnect();
                    }
                    isDetectingHostname = false;
                    setupHostname(i + 1);
                }
            }
        });
        thread.start();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Casts to the service's own binder class to reach the instance, then calls schedule()
            // on every connection.
            significantLocationChangeService = ((SignificantLocationChangeService.SignificantLocationChangeServiceBinder) binder).getService();
            significantLocationChangeService.schedule();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the reference and, if a MainActivity is registered, asks it to start the
            // service again.
            significantLocationChangeService = null;
            if (AppConfig.getInstance().getMainActivity() != null) {
                AppConfig.getInstance().getMainActivity().startSignificantLocationChangeService();
            }
        }
    };

}
