/*
 * Plays an MP3 fetched over the network after up to three user confirmations. playNetMp3 runs the
 * ringer mode, music volume and wired headset checks in that order. Each check either goes
 * straight back into playNetMp3 or shows a yes/no overlay; its yes button marks the check done and
 * re-enters playNetMp3. Once all three flags are set, the bytes are fetched, written to a temp
 * file in the external cache and handed to a MediaPlayer, whose callbacks switch the assigned
 * button between pause and play icons. onPause stops playback, deletes the temp file and sets the
 * music volume back down if the check raised it.
 */
package jp.minodex.core.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import jp.minodex.core.application.MainApplication;
import jp.minodex.disaster.otsu.R;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link NetAudioFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NetAudioFragment extends NetFragment {

    /**
     * On confirm, the music volume becomes max / 10 with integer division, but never below 1. For
     * example, a max of 15 gives 1, and a max of 5 gives 1.
     */
    private static int VOLUME_COEFFICIENT = 10;

    /**
     * Button whose icon and click handler track playback; the icon updates are skipped while it is
     * null, so it should be set before playback starts.
     */
    private Button playingButton;

    /**
     * Temp file that holds the last fetched audio; onPause deletes it.
     */
    private File mp3;

    private MediaPlayer mediaPlayer;

    /**
     * Each flag stays true once its check passes, so later plays skip that check. Answering no
     * sets it false, so the next play asks again.
     */
    private Boolean isHeadsetChecked = false;
    private Boolean isRingerModeChecked = false;
    private Boolean isAudioVolumeChecked = false;
    /**
     * Set only when the volume confirmation raised the music volume from 0; onPause uses it to put
     * the volume back.
     */
    private Boolean isAudioVolumeChanged = false;

    private String URL;

    public NetAudioFragment() {}

    public static NetAudioFragment newInstance() {
        return new NetAudioFragment();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The player is stopped and released before its temp file is deleted.
        stop();

        // 一時保存用にファイルを使っていたが、この画面から離れる場合は、これを削除しておく。
        if (mp3 != null && mp3.exists()) {

            if (mp3.delete()) {
                Log.e("Snipet", "Temporary file is removed.");
            }
        }

        // 音量を変更している場合は、この画面を離れるタイミングで、これを元に戻す。
        if (isAudioVolumeChanged) {

            AudioManager audioManager = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            // Sets the music volume to 0, which is the level it had when checkAudioVolume raised
            // it.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * Last of the three checks. Yes plays the audio; no only closes the overlay, so nothing plays
     * until playNetMp3 is called again.
     */
    private void checkHeadset(final String URL) {

        AudioManager audioManager = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {

            presentConfirm(
                    R.layout.headset_confirm,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isHeadsetChecked = true;
                            hideOverlayView();
                            playNetMp3(URL);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isHeadsetChecked = false;
                            hideOverlayView();
                        }
                    }
            );
        }
        // 特に有線接続がない場合は、このままの状態で再度呼び出して次のチェックへと処理を加える
        else {

            isHeadsetChecked = true;
            playNetMp3(URL);
        }
    }

    private void checkRingerMode(final String URL) {

        AudioManager audioManager = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();

        // マナーモード中かどうかをチェックして処理。
        if (mode == AudioManager.RINGER_MODE_VIBRATE || mode == AudioManager.RINGER_MODE_SILENT) {

            presentConfirm(
                    R.layout.ringer_mode_confirm,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isRingerModeChecked = true;
                            hideOverlayView();
                            playNetMp3(URL);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isRingerModeChecked = false;
                            hideOverlayView();
                        }
                    }
            );
        }
        // 特にマナーモードではない場合は、このままの状態で再度呼び出して次のチェックへと処理を加える
        else {

            isRingerModeChecked = true;
            playNetMp3(URL);
        }
    }

    private void checkAudioVolume(final String URL) {

        final AudioManager audioManager = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // 音量が0かどうかをチェックして処理。
        if (streamVolume == 0) {

            presentConfirm(
                    R.layout.audio_volume_confirm,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isAudioVolumeChecked = true;

                            int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // For example, a max of 25 gives 25 / 10 = 2. The Math.max floor keeps
                            // small maxima from giving 0, which would leave playback silent.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, maxStreamVolume / VOLUME_COEFFICIENT), 0);
                            isAudioVolumeChanged = true;

                            hideOverlayView();
                            playNetMp3(URL);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isAudioVolumeChecked = false;
                            hideOverlayView();
                        }
                    }
            );
        }
        // 音量が0ではない場合は、このままの状態で再度呼び出して次のチェックへと処理を加える
        else {

            isAudioVolumeChecked = true;
            playNetMp3(URL);
        }
    }

    /**
     * Re-entered after each passed check; at most one confirm is pending at a time, because each
     * unchecked step returns right after starting its check.
     */
    public void playNetMp3(final String URL) {

        // マナーモードのチェックを先にやっておく
        if (!isRingerModeChecked) {
            checkRingerMode(URL);
            return;
        }

        // 音量をチェックして0だった場合に、それをオーバーライドさせる。
        if (!isAudioVolumeChecked) {
            checkAudioVolume(URL);
            return;
        }

        // イヤホンが挿さっている場合は確認する
        if (!isHeadsetChecked) {
            checkHeadset(URL);
            return;
        }

        this.URL = URL;

        // The callbacks run on the main handler, so the file writes and prepare below run on the
        // main thread.
        fetch(URL, new ByteArrayListener() {

            @Override
            public void onSucceeded(byte[] data) {

                try {

                    // 受信したデータを一時ファイルに書き出し、MediaPlayerで読み込む
                    mp3 = File.createTempFile("temporary", ".mp3", MainApplication.getContext().getExternalCacheDir());
                    // createTempFile picks a unique name and creates an empty file. It is deleted
                    // here and recreated by the FileOutputStream below. Any exception in this
                    // block goes to onFailed, which only prints it.
                    if (mp3.exists() && !mp3.delete()) {
                        throw new Exception("Can't delete temporary file (" + mp3.getAbsolutePath() + ").");
                    }

                    Log.e("Snipet", mp3.getAbsolutePath());

                    FileOutputStream fos = new FileOutputStream(mp3);
                    fos.write(data);
                    fos.close();

                    FileInputStream fis = new FileInputStream(mp3);

                    mediaPlayer = new MediaPlayer();
                    // The player keeps its own reference to the data source, so the stream can be
                    // closed right after.
                    mediaPlayer.setDataSource(fis.getFD());
                    fis.close();

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {

                            // 再生を開始し、一時停止ボタンを表示
                            mediaPlayer.start();
                            playing();
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            // 再生ボタンを表示
                            completed();
                        }
                    });

                    // Prepares synchronously; playback and the pause icon start from the prepared
                    // listener set above.
                    mediaPlayer.prepare();
                }
                catch (Exception e) {
                    onFailed(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                // Fetch and playback failures are only printed; the button and flags are left
                // unchanged.
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the pause icon and makes the button toggle between pause and resume while the player
     * exists.
     */
    private void playing() {

        if (playingButton == null) {
            return;
        }

        // 一時停止ボタンを表示
        final Drawable play = getResources().getDrawable(R.drawable.audio_play);
        final Drawable pause = getResources().getDrawable(R.drawable.audio_pause);
        playingButton.setCompoundDrawablesWithIntrinsicBounds(pause, null, null, null);

        playingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 再生中なら一時停止、それ以外なら再開する
                if (mediaPlayer == null) {
                    // After stop() releases the player, taps on the button do nothing.
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playingButton.setCompoundDrawablesWithIntrinsicBounds(play, null, null, null);
                } else {
                    mediaPlayer.start();
                    playingButton.setCompoundDrawablesWithIntrinsicBounds(pause, null, null, null);
                }
            }
        });
    }

    /**
     * Resets the icon to play and releases the player. Calling it again with no player only resets
     * the icon, and the button's last click handler is kept.
     */
    public void stop() {

        if (playingButton != null) {
            final Drawable play = getResources().getDrawable(R.drawable.audio_play);
            playingButton.setCompoundDrawablesWithIntrinsicBounds(play, null, null, null);
        }

        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * After playback ends, the button becomes a replay control that rewinds to the start and hands
     * control back to playing().
     */
    private void completed() {

        if (playingButton == null) {
            return;
        }

        // 再生ボタンを表示
        final Drawable play = getResources().getDrawable(R.drawable.audio_play);
        playingButton.setCompoundDrawablesWithIntrinsicBounds(play, null, null, null);

        playingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rewinds to the start, because a player that has finished playing stays at its
                // end position.
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                playing();
            }
        });
    }

    public Button getPlayingButton() {
        return playingButton;
    }

    public void setPlayingButton(Button playingButton) {
        this.playingButton = playingButton;
    }
}
