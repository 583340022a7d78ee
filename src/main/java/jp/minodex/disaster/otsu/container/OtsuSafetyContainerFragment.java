/*
 * Hosts the safety information screen. The first onActivityCreated creates one OtsuSafetyFragment
 * and pushes it as the starting page. Connectivity changes reported to the container are then
 * forwarded to it as setupOnline or setupOffline, which needs firstFragment to have been set by
 * that first push.
 */
package jp.minodex.disaster.otsu.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.R;
import jp.minodex.disaster.otsu.fragment.OtsuSafetyFragment;

/**
 * 大津市安否コンテナ
 *
 */
public class OtsuSafetyContainerFragment extends BaseContainerFragment
{
	/** 初期画面のフラグメント */
	private OtsuSafetyFragment	    firstFragment;

	/** Viewの初期化済みフラグ */
	private boolean				isViewInited = false;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Stops a repeated onActivityCreated on this instance from pushing a second start
		// fragment.
		if (!this.isViewInited) {
			this.isViewInited = true;
			this.initView();
		}
	}
	
	/**
	 * Viewの初期化
	 */
	private void initView()
	{
		this.firstFragment = new OtsuSafetyFragment();
		this.pushFragment(this.firstFragment, false);
	}

    /**
     * フラグメントにネットワーク接続状態変化フラグを送信
     * @param constantlyFlag ネットワーク接続状態変化フラグ true : 接続 false : 非接続
     */
	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean constantlyFlag) {
        // Needs initView to have run first, since firstFragment stays null until then.
        if (constantlyFlag) {
        	firstFragment.setupOnline();
        }else{
        	firstFragment.setupOffline();
        }
	}	
}
