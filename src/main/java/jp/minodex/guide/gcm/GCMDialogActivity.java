/*
 * Shows a received push message as an alert dialog that can appear over the lock screen. onCreate
 * reads title, body and id from the launching intent, disables the keyguard through a KeyguardLock
 * kept in a field, and turns the screen on with a wake lock held for at most 30 seconds. The OK
 * button releases the wake lock, opens MainActivity with the same payload and finishes, while the
 * cancel button only releases and finishes. onDestroy re-enables the keyguard through the same
 * lock object that onCreate created.
 */
package jp.minodex.guide.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import jp.minodex.disaster.otsu.MainActivity;
import jp.minodex.disaster.otsu.R;

/**
 * ローカル通知を行うアクティビティ
 */
public class GCMDialogActivity extends Activity {

    private String title, body, id;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Upper bound for the wake lock in milliseconds: 30 * 1000 = 30000, so the screen wake is
     * dropped after 30 s even if neither button is pressed.
     */
    private static long wakeLockTimeout = 30 * 1000; // millseconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インテントのプリパレーション
        Intent i = getIntent();
        // The extra keys are string resources shared with GCMIntentService and
        // presentMainActivity; a missing extra comes back as null and string concatenation then
        // shows it as the text "null" in the dialog.
        this.title = i.getStringExtra(getString(R.string.gcm_key_for_title));
        this.body = i.getStringExtra(getString(R.string.gcm_key_for_body));
        this.id = i.getStringExtra(getString(R.string.gcm_key_for_id));

        // スクリーンのロック（キーガード）を解除する
        KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Kept in a field because onDestroy must call reenableKeyguard on this same instance.
        keyguardLock = manager.newKeyguardLock(getString(R.string.app_firebase_api_project_number));
        keyguardLock.disableKeyguard();

        // 明示的にスクリーンをオンにする（全画面の電源リクエスト機能を使用して起床するように）
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP switches the screen on at once, and ON_AFTER_RELEASE keeps it lit
        // for a short while after release; the variable is final so both button listeners can
        // release it.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                getString(R.string.app_firebase_api_project_number));
        wakeLock.acquire(wakeLockTimeout);

        // アラートビューの表示
        // ---------------------------------------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name))
                .setMessage(this.title + "\n" + this.body)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface oDialog, int oWhich) {

                        // ダイヤログを消す
                        oDialog.cancel();

                        // 電源リクエストの開放
                        if (wakeLock != null && wakeLock.isHeld()) {
                            try {
                                wakeLock.release();
                            } catch (Exception e) {
                            }
                        }

                        // 防災情報メインを直ちに起動する
                        presentMainActivity();

                        // 自身を破棄
                        finish();
                    }
                })
                .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // ダイヤログを消す
                        dialog.cancel();

                        // 電源リクエストの開放
                        if (wakeLock != null && wakeLock.isHeld()) {
                            try {
                                wakeLock.release();
                            } catch (Exception e) {
                            }
                        }

                        // 自身を破棄
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // キーガードのロックを戻す
        keyguardLock.reenableKeyguard();
    }

    /**
     * 防災情報メインアクティビティを起動/前面化する
     */
    private void presentMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and removes the activities above it
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same type, title, body and id extras that GCMIntentService puts into its notification
        // intent, so MainActivity receives one payload shape whether the user came through the
        // dialog or the notification.
        intent.putExtra(getString(R.string.gcm_key_for_type), getString(R.string.gcm_value_for_type));
        intent.putExtra(getString(R.string.gcm_key_for_title), this.title);
        intent.putExtra(getString(R.string.gcm_key_for_body), this.body);
        intent.putExtra(getString(R.string.gcm_key_for_id), this.id);
        startActivity(intent);
    }
}
