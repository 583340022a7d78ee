/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in UserDefaults and enrolled
 * at once when a location is already known. Each data message becomes a system notification and,
 * below Android 8.0, also a GCMDialogActivity popup. Both paths read the title, body and id from
 * the message data under keys taken from string resources, and show nothing when the title or body
 * is missing. Notification ids come from a counter in AppConfig that all messages share; the same
 * id also serves as the PendingIntent request code.
 */
package jp.minodex.disaster.otsu.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.gcm.GCMDialogActivity;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    @Override
    public void onNewToken(String token){
        Log.e(TAG, "onNewToken");
        // The token is saved before any enrollment, so later code, such as the receiver's check
        // for a stored token, finds it.
        UserDefaults.getInstance().setDeviceToken(token);

        // Enrollment needs a location; without one, nothing is sent here and the token stays in
        // UserDefaults.
        if (CoreLocationManager.getInstance().getLocation() != null) {
            SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getLocation());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){

        Map<String, String> map = remoteMessage.getData();
        // getData normally returns a map, possibly empty; the null checks in both generate methods
        // still cover a null one.
        Log.e(TAG, "onMessageReceived: " + ((map == null) ? "null" : map.toString()));

        // The notification is posted on every Android version; the dialog is an extra step.
        generateLocalNotification(getBaseContext(), map);

        // Android O(8.0)より前のOSではこのタイミングでActivityを表示する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            generateLocalDialog(getBaseContext(), map);
        }
    }

    /**
     * Shows the message as a popup activity. open_url may be null and is passed on as is.
     */
    public void generateLocalDialog(Context context, Map<String, String> map) {

        if (map == null) {
            return;
        }

        String tilte = map.get(context.getString(R.string.gcm_key_for_title));
        String body  = map.get(context.getString(R.string.gcm_key_for_body));
        String open_url  = map.get(context.getString(R.string.gcm_key_for_id));

        // Both the title and the body are required; a message missing either one shows no dialog.
        if (tilte == null || body == null) {
            return;
        }

        Intent intent = new Intent(getBaseContext(), GCMDialogActivity.class);
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity. CLEAR_TOP reuses a GCMDialogActivity already in the task and clears the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(context.getString(R.string.gcm_key_for_title), tilte);
        intent.putExtra(context.getString(R.string.gcm_key_for_body), body);
        intent.putExtra(context.getString(R.string.gcm_key_for_id), open_url);
        getBaseContext().startActivity(intent);
    }

    public void generateLocalNotification(Context context, Map<String, String> map) {

        if (map == null) {
            return;
        }

        // Notification channels exist only from Android 8.0. Creating a channel whose id already
        // exists does not change its importance or light settings, so repeating this on each
        // message keeps the first settings; changing them needs a new channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = null;
            // This channel id must match the one passed to NotificationCompat.Builder below, or
            // the notification is not shown on Android 8.0 and later.
            channel = new NotificationChannel("jp.minodex.disaster.otsu.notification", getString(R.string.title_push_notification_initial), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(channel);
        }
        String title = map.get(context.getString(R.string.gcm_key_for_title));
        String body  = map.get(context.getString(R.string.gcm_key_for_body));
        String open_url  = map.get(context.getString(R.string.gcm_key_for_id));

        if (title == null || body == null) {
            return;
        }

        // The counter wraps: a value above 12 is reset to 2 and then incremented. For example, 12
        // becomes 13, and the next message turns 13 into 2 and then 3. After the first wrap, ids
        // cycle through 3 to 13, and an id reused by notify replaces an older notification still
        // showing under it.
        if (AppConfig.getInstance().notificationIdentifier > 12) {
            AppConfig.getInstance().notificationIdentifier = 2;
        }
        AppConfig.getInstance().notificationIdentifier++;
        int _id = AppConfig.getInstance().notificationIdentifier;

        Intent intent = new Intent(context, MainActivity.class);
        // The type extra marks the intent with a fixed value from resources, next to the message
        // fields under the same keys as the incoming data.
        intent.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
        intent.putExtra(context.getString(R.string.gcm_key_for_title), title);
        intent.putExtra(context.getString(R.string.gcm_key_for_body), body);
        intent.putExtra(context.getString(R.string.gcm_key_for_id), open_url);
        // The counter is read again here and equals _id, so the opened activity receives the id of
        // the notification it came from.
        intent.putExtra(context.getString(R.string.gcm_key_for_notification_id), AppConfig.getInstance().notificationIdentifier);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The data URI makes intents with different open_url values distinct under
        // Intent.filterEquals. String concatenation turns a null open_url into the text null.
        Uri dummy_uri = Uri.parse(context.getString(R.string.gcm_intent_dummy_uri) + open_url);
        intent.setData(dummy_uri);

        Log.e(AppUtil.getTag(), "NID: " + _id + " AID:" + open_url);

        // With _id as the request code and FLAG_UPDATE_CURRENT, a later notification with the same
        // id replaces the earlier PendingIntent's extras, while different ids keep their own.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jp.minodex.disaster.otsu.notification");
        builder.setTicker(context.getString(R.string.app_name));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(title + " " + body);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND);
        final Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel dismisses the notification when it is tapped; sound and vibration are OR-ed
        // into the built notification's defaults.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        manager.notify(_id, notification);

    }
}
