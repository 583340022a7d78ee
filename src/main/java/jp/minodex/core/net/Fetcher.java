/*
 * Base for a request that shows and hides a progress indicator, with subclasses supplying the
 * indicator, the fetch and the success handling. On failure it hides the indicator through a
 * Handler post and reports the error, or an unknown-error note when none is given, to the log
 * server via the fragment's activity.
 */
package jp.minodex.core.net;

import android.os.Handler;
import android.support.v4.app.Fragment;

import jp.minodex.core.application.AppUtil;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

public abstract class Fetcher {
    /**
     * Created with the object, so it posts to the Looper of the thread that built the Fetcher, and
     * that thread must have a Looper.
     */
    public Handler handler = new Handler();
    public Fragment fragment;

    public Fetcher(Fragment _fragment) {
        this.fragment = _fragment;
    }

    abstract public void presentIndicator();
    abstract public void fetch();
    abstract public void fetchSuccess(String response);
    abstract public void hideIndicator();

    /**
     * フェッチが失敗した際の処理を行います。
     *
     * 主な処理は、下記です。
     *  1. インディケータの非表示
     *  2. サーバーにエラー情報を送信
     *
     * @param e 失敗した際に発生した例外。null の場合は不明なエラーとして送信します。
     */
    public void fetchFailure(Exception e) {
        // 1. hide fetcher's indicator.

        handler.post(new Runnable() {
            @Override
            public void run() {
                hideIndicator();
            }
        });

        // 2. Send error log to server.
        LogData logData = new LogData();
        logData.prettyFunction = AppUtil.getTag();
        if (e != null) {
            logData.message = "Error occured. See exception message in \"response\". ";
            logData.response = e.getMessage();
        } else {
            logData.message = "Unknown error occured.";
            logData.response = "No exception message.";
        }
        Logger.getInstance().send(fragment.getActivity(), logData);
    }
}
