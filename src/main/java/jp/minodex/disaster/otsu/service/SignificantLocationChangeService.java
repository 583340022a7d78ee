package jp.minodex.disaster.otsu.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;

/**
 * 位置情報の定期登録サービス
 *
 * While it runs (started and bound by the app or by BootCompletedReceiver), it broadcasts ACTION
 * to SignificantLocationChangeReceiver every INTERVAL through AlarmManager.
 * The receiver finds the device's location and enrols the device token for that area with
 * enrollDeviceToken, so that the server can send pushes for the area the device is in. The
 * service runs in the foreground (with a notification) so that the system does not stop it, and
 * the broadcasts stop when the service is destroyed.
 */
public class SignificantLocationChangeService extends Service {

    /**
     * Action of the broadcast received by SignificantLocationChangeReceiver.
     */
    public static final String ACTION = "jp.minodex.disaster.otsu.service.SignificantLocationChangeService.ACTION";

    /** Time between two broadcasts. */
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private static final String NOTIFICATION_CHANNEL_ID = "jp.minodex.disaster.otsu.significant_location_change";
    /** Push notifications use the ids 3 to 13 (FCMService), so 1 is free. */
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new SignificantLocationChangeServiceBinder();

    public class SignificantLocationChangeServiceBinder extends Binder {
        public SignificantLocationChangeService getService() {
            return SignificantLocationChangeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        presentForegroundNotification();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent());
        super.onDestroy();
    }

    /**
     * Starts (or restarts) the periodic broadcast; the first one goes out after INTERVAL.
     */
    public void schedule() {
        LogFileWriter.getInstance().putString(AppUtil.getTag(), "schedule SignificantLocationChangeService.ACTION");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pendingIntent());
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(this, SignificantLocationChangeReceiver.class);
        intent.setAction(ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(this, 0, intent, flags);
    }

    private void presentForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.service_significant_location_change), NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.service_significant_location_change))
                .setContentText(getString(R.string.service_significant_location_change_notification_body))
                .setSmallIcon(R.drawable.notification_small_icon)
                .setOngoing(true)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Enrols the device token for the prefecture and city of the location: reverse geocodes it and
     * sends the enrolment request, both off the calling thread. Does nothing without a device token
     * or while an enrolment is still running. May be called from any thread.
     */
    public static void enrollDeviceToken(final Location location) {
        final String deviceToken = UserDefaults.getInstance().getDeviceToken();
        if (location == null || deviceToken == null) {
            return;
        }

        synchronized (SignificantLocationChangeService.class) {
            if (AppConfig.getInstance().isEnrollingDeviceToken()) {
                return;
            }
            AppConfig.getInstance().setEnrollingDeviceToken(true);
        }

        LogFileWriter.getInstance().putString(AppUtil.getTag(), "enroll device token");
        LogFileWriter.getInstance().putLocation(AppUtil.getTag(), location);

        // ReverseGeocoder delivers on the main thread and keeps its callbacks for that thread only.
        new Handler(Looper.getMainLooper()).post(() ->
                ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {
                    @Override
                    public void reverseGeocodingSuccess(final String prefecture, final String city) {
                        new Thread(() -> {
                            try {
                                String URLString = URLStringFactory.URLStringForEnrollingDeviceToken(deviceToken,
                                        new LatLng(location.getLatitude(), location.getLongitude()), prefecture, city);
                                if (URLString == null) {
                                    throw new Exception("URLString is null.");
                                }
                                Log.e(AppUtil.getTag(), URLString);
                                HttpClient.getString(URLString);
                                LogFileWriter.getInstance().putString(AppUtil.getTag(), "enrolled device token: " + prefecture + " " + city);
                            } catch (Exception e) {
                                Log.e(AppUtil.getTag(), "Exception occured on enrolling device token.", e);
                            } finally {
                                AppConfig.getInstance().setEnrollingDeviceToken(false);
                            }
                        }).start();
                    }

                    @Override
                    public void reverseGeocodingFailure(Exception error) {
                        Log.e(AppUtil.getTag(), "Reverse geocoding failed; device token not enrolled.", error);
                        AppConfig.getInstance().setEnrollingDeviceToken(false);
                    }
                }));
    }
}
