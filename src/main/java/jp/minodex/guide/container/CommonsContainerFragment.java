/*
 * Hosts the disaster-information tab. The first time its activity is created, it creates one
 * CommonsFragment and pushes it as the root of the container's stack. Later connectivity changes
 * go to that same root fragment, which getFirstFragment also hands out.
 */
package jp.minodex.guide.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.CommonsFragment;

/**
 * 防災情報コンテナ
 *
 */
public class CommonsContainerFragment extends BaseContainerFragment {

    /** 初期画面のフラグメント */
    private CommonsFragment		firstFragment;

    /** Viewの初期化済みフラグ */
    private boolean				isViewInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag makes initView run only once for each container instance, so a repeated
        // onActivityCreated does not push a second root fragment.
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
        this.firstFragment = new CommonsFragment();
        this.pushFragment(this.firstFragment, false);
    }

    /**
     * ネットワーク接続状態が変わったことを、下位のFragmentに伝える
     * @param constantlyFlag ネットワーク接続状態変化フラグ true : 接続 false : 非接続
     */
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean constantlyFlag) {
        // firstFragment stays null until onActivityCreated has run initView, so this method must
        // only be called after that.
        if (constantlyFlag) {
            firstFragment.setupOnline();
        }else{
            firstFragment.setupOffline();
        }
    }

    /**
     * 初期画面のフラグメント (the push intent opens its alert through it)
     */
    public CommonsFragment getFirstFragment() {
        return firstFragment;
    }
}
