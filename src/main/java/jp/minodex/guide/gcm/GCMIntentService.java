/*
 * Turns a received push payload into either a full-screen dialog or a status-bar notification.
 * Both public methods read title, body and id from the intent's extras and return without doing
 * anything if the extras or any of the three strings are missing. generateLocalDialog forwards the
 * payload to GCMDialogActivity, and generateLocalNotification builds a notification whose tap
 * opens MainActivity with the payload. The notification path shares notificationIdentifier in the
 * AppConfig singleton, advancing it on each call and using it as both notification id and
 * PendingIntent request code.
 */
package jp.minodex.guide.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;

public class GCMIntentService extends IntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * 明示的にアクティビティ画面を起動してローカル通知を制御する
     * @param context コンテキスト
     * @param intent インテント
     */
    public void generateLocalDialog(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // 受信したペイロードのチェック
        String title = extras.getString(context.getString(R.string.gcm_key_for_title));
        String body = extras.getString(context.getString(R.string.gcm_key_for_body));
        String id = extras.getString(context.getString(R.string.gcm_key_for_id));
        // All three values are required; a payload lacking any one of them produces no dialog and
        // no error.
        if (title == null || body == null || id == null) {
            return;
        }

        // ローカル通知とダイアログを生成するアクティビティを立ち上げ
        Intent ni = new Intent(getBaseContext(), GCMDialogActivity.class);
        // NEW_TASK is needed because the activity is started from a service context, which has no
        // activity task of its own to start into.
        ni.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ni.putExtra(context.getString(R.string.gcm_key_for_title), title);
        ni.putExtra(context.getString(R.string.gcm_key_for_body), body);
        ni.putExtra(context.getString(R.string.gcm_key_for_id), id);

        // アクティビティの開始
        getBaseContext().startActivity(ni);
    }

    /**
     * ステータスバー上に通知を表示するモード
     * @param context コンテキスト
     * @param intent インテント
     */
    public void generateLocalNotification(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // 受信したペイロードのチェック
        String title = extras.getString(context.getString(R.string.gcm_key_for_title));
        String body = extras.getString(context.getString(R.string.gcm_key_for_body));
        String id = extras.getString(context.getString(R.string.gcm_key_for_id));
        // Same all-or-nothing check as in generateLocalDialog.
        if (title == null || body == null || id == null) {
            return;
        }

        // アプリケーション設定に持っている通知の送信IDがmax値を超えているか
        if (AppConfig.getInstance().notificationIdentifier >= 5) {
            // 通知可能な限界に達しているので0から始めたリセット
            AppConfig.getInstance().notificationIdentifier = 0;
        }
        // 通知送信IDをインクリメントしつつ決定する
        AppConfig.getInstance().notificationIdentifier++;

        // Androidにおける通知タップ時に起動するアクティビティのIntentを記述する
        Intent ni = new Intent(context, MainActivity.class);
        ni.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
        ni.putExtra(context.getString(R.string.gcm_key_for_title), title);
        ni.putExtra(context.getString(R.string.gcm_key_for_body), body);
        ni.putExtra(context.getString(R.string.gcm_key_for_id), id);
        ni.putExtra(context.getString(R.string.gcm_key_for_notification_id), AppConfig.getInstance().notificationIdentifier);
        // SINGLE_TOP hands the intent to a MainActivity already at the top of the stack instead of
        // creating another instance.
        ni.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Appending the payload id to the data URI makes intents for different messages unequal
        // under Intent.filterEquals, which PendingIntent uses for matching; extras are ignored in
        // that comparison, so without it a reused request code could return a PendingIntent
        // carrying an older message's extras.
        ni.setData(Uri.parse(context.getString(R.string.gcm_intent_dummy_uri) + id));

        Log.e(AppUtil.getTag(), "NID: " + AppConfig.getInstance().notificationIdentifier + " AID:" + id);

        // 作成したインテントをもとにペンディングインテントを作成する
        PendingIntent pi = PendingIntent.getActivity(context, AppConfig.getInstance().notificationIdentifier, ni, 0);

        // ステータスバーに表示されるそのものの通知バー（Notification）を作り始める
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // 文字列と一時画像の設定
        builder.setTicker(context.getString(R.string.app_name)); // ティッカーはアプリ名
        builder.setContentTitle(context.getString(R.string.app_name)); // 要するにアプリ名
        // Title and body are joined with one space into the single line of text.
        builder.setContentText(title + " " + body); // 本文
        builder.setWhen(System.currentTimeMillis());

        // ひゅっと引っ張ったときの内容に、通知タップで起動されるインテントを渡す
        builder.setContentIntent(pi);

        // 通知バーのアイコン
        builder.setSmallIcon(R.drawable.notification_small_icon);

        // パターンをハードコード
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // コンストラクション完了
        Notification notification = builder.build();

        // 通知をステータスバーに画鋲
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The assignment sets the flags to exactly FLAG_AUTO_CANCEL, so the entry is removed from
        // the status bar as soon as the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Posting with an id that is already shown replaces that notification instead of adding a
        // new entry.
        manager.notify(AppConfig.getInstance().notificationIdentifier, notification);
    }
}
